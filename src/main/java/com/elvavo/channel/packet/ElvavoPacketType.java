/*
 * Maps a Smack IQ type onto this enum by upper-casing its string form; a name with no match, or
 * any failure, becomes NONE.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public enum ElvavoPacketType {
	NONE,
	GET,
	SET,
	RESULT,
	ERROR;
	
	public static ElvavoPacketType fromType(IQ.Type iqType){
		assert(iqType != null);
		ElvavoPacketType type = null;
		try {
			type = ElvavoPacketType.valueOf(iqType.toString().toUpperCase());
		} catch(Exception e){
		}
		
		return (type != null) ? type : ElvavoPacketType.NONE;		
	}
}
