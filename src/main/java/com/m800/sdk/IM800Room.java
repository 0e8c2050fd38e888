package com.m800.sdk;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * The class which represents user-to-user/group IM chat. A room holds one to one conversation, multiple participants
 * group conversation, or System support. A <code>IM800Room</code> consists of several shared participants, has last
 * message, ephemeral message in local device, messages not read count, etc.
 */
public interface IM800Room {

    /**
     * Participants
     *
     * @return arr - an array of <code>IM800Participant</code>
     */
    public IM800Participant[] getParticipants();


    /**
     * Creation date of the room
     *
     * @return date
     */
    public Date getCreationDate();

    /**
     * The last time room configuration like room name or room avatar is updated
     * @return date
     */
    public Date getLastUpdate();
    
    /**
     * get room owner
     */
    public IM800Participant getOwner();
    
    /**
     * The room name (nil if roomType is LBEG_NATIVE_ROOM_TYPE_1_on_1/LBEG_NATIVE_ROOM_TYPE_SYSTEM) The room name is configured by the room owner.
     *
     * @return room name
     */
    public String getRoomName();


    /**
     * Room Avatar.
     *
     * @return room avatar
     */
    public Bitmap getRoomImage();
    
    /**
     * Room Id 
     * @return room id
     */
    public String getRoomId();
    
    /**
     * Get Draft Message in current room
     * @return String
     */
    public String getDraftMessage();

    /**
     * The chat type
     */
    RoomType getType();
    
    /**
     * Return Mute status of the room
     *
     * @return true if room is on mute, otherwise false
     */
	public boolean isMuted();
	
    /**
     * Return read-only status of the room
     *
     * @return true if room is read-only, otherwise false
     */
    public boolean isReadOnly();



    /**
     * Room kinds returned by getType. The comma after INVALID is legal Java and declares no
     * further constant.
     */
    public enum RoomType {
        NATIVE,
        SYSTEM_TEAM,
        SYSTEM_ASSISTANT,
        SMS,
        GROUP,
        INVALID,

    }
}
