/*
 * Asks for the user's group memberships. The schema version is chosen on first serialization from
 * the stored app setting, falling back to v1 when that setting is empty or names no enum constant.
 * The chosen version is then cached on the instance for later calls.
 */
package com.elvavo.channel.packet.groupchat;

import android.text.TextUtils;

import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.database.ElvavoDatabase;

public class MembershipRequest extends ElvavoBaseIQ {

    private SchemaVersion schemaVersion = null;

    public enum SchemaVersion {
        v1, v2
    }

    public MembershipRequest() {
    }

    @Override
    public String getChildElementXML() {
        // Resolved only once per instance; later serializations reuse the cached value even if the
        // stored setting changes.
        if (schemaVersion == null) {
            //read the stored schema version
            final String schemaVersionStr = ElvavoDatabase.appConfigSettings.membershipSchemaVersion.getValue();

            if (!TextUtils.isEmpty(schemaVersionStr)) {
                try {
                    // valueOf is case-sensitive: "v2" matches, but "V2" throws
                    // IllegalArgumentException and ends on the v1 default.
                    schemaVersion = SchemaVersion.valueOf(schemaVersionStr);
                } catch (Exception e) {
                    //Unknown version name
                    schemaVersion = null;
                }
            }

            if (schemaVersion == null) {
                //The default is v1
                schemaVersion = SchemaVersion.v1;
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append("<membership");

        //The schema attribute is only sent for versions other than v1
        if (schemaVersion != SchemaVersion.v1) {
            buf.append(" schema=\"").append(schemaVersion.name()).append("\"");
        }

        buf.append(" xmlns=\"urn:elvavo:group\"");
        buf.append(" />");

        return buf.toString();
    }
}
