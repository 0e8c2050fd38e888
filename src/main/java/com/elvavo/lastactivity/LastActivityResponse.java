/*
 * An IQ whose child element is a jabber:iq:last query carrying the idle time in a seconds
 * attribute, written out from the seconds field on each call.
 */
package com.elvavo.lastactivity;

import android.util.Xml;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Last activity query carrying the idle seconds
 */
public class LastActivityResponse extends ElvavoBaseIQ {

    /**
     * Defaults to 0, so a response with no value set reports zero idle seconds.
     */
    private long seconds = 0;

    @Override
    public String getChildElementXML() {

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter stringWriter = new StringWriter();
        try {
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startTag("jabber:iq:last","query");
            // Example: seconds 90 gives a query element with seconds="90" in the jabber:iq:last
            // namespace; the serializer chooses the namespace prefix.
            xmlSerializer.attribute("", "seconds", String.valueOf(seconds));
            xmlSerializer.endTag("jabber:iq:last", "query");

            xmlSerializer.flush();
        } catch (Exception e) {
            // On a serializer error, the failure is logged and whatever was already written is
            // returned, which may be an empty string.
            ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
        }
        return stringWriter.toString();
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
