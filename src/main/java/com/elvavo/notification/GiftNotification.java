/*
 * Base for gift notifications that reads the gift name, item id and icon from the bundle. It turns
 * the message, item and icon into a cached embedded-JSON string. buildContentJson builds one row
 * of three elements (text, store link, image), serialises it with the shared JsonMapper and keeps
 * the result. Later calls return that stored string.
 */
package com.elvavo.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;
import com.elvavo.json.EmbeddedJsonElement;
import com.elvavo.json.JsonMapper;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class GiftNotification extends PushNotification {
    private String contentJson = null;

    @Nullable
    public String buildContentJson() {
        // Only a successful result is cached. If serialising failed, contentJson is still null and
        // the next call rebuilds. Once built, later bundle changes to message, item or icon are
        // not reflected.
        if (contentJson == null) {
            // The outer list holds one inner list, so the JSON is shaped like [[text, link,
            // image]].
            List<List<EmbeddedJsonElement>> content = Lists.newArrayList();
            List<EmbeddedJsonElement> list = Lists.newArrayList();
            content.add(list);

            // Add text
            EmbeddedJsonElement text = new EmbeddedJsonElement();
            text.setType(EmbeddedJsonElement.Type.text);
            text.setContent(getMessage());
            list.add(text);

            // Add link
            EmbeddedJsonElement link = new EmbeddedJsonElement();
            link.setType(EmbeddedJsonElement.Type.link);
            Map<String, String> linkContent = Maps.newHashMap();
            String item = getItem();
            linkContent.put("href", Strings.isNullOrEmpty(item) ? "inapp://store/" : "inapp://store/store_detail/?itemid=" + item);
            link.setContent(linkContent);
            list.add(link);

            // Add image
            EmbeddedJsonElement image = new EmbeddedJsonElement();
            image.setType(EmbeddedJsonElement.Type.image);
            Map<String, String> imageContent = Maps.newHashMap();
            imageContent.put("href", getIcon());
            image.setContent(imageContent);
            list.add(image);

            try {
                contentJson = JsonMapper.getMapper().writeValueAsString(content);
            } catch (JsonProcessingException e) {
                ElvavoLog.error("Error on creating GiftSentNotification ElvavoJson", e);
            }
        }

        return contentJson;
    }

    public String getName() {
        return getString("name");
    }

    /**
     * Gift item id
     */
    public String getItem() {
        return getString("item");
    }

    /**
     * Gift item icon
     */
    public String getIcon() {
        return getString("icon");
    }
}
