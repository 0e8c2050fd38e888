// Stand-in for the forked Smack's single-sign-on packet (can't be had): a packet of the fork's own
// login exchange. The login of tcp.a is standard SASL, so none is ever made; the code only lists
// the class among packets it tolerates.
package org.jivesoftware.smack.packet;

public class SSOPacket extends Packet {
    @Override
    public CharSequence toXML() {
        return "";
    }
}
