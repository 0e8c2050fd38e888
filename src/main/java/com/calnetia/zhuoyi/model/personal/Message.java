/*
 * Mutable holder for one inbox message with a getter and setter for each string field, so a row or
 * a push can be copied into it field by field.
 */
package com.calnetia.zhuoyi.model.personal;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * A message of the inbox (message_history; pushes are saved as these). id is the row id as text.
 */
public class Message extends BaseModel {
    /**
     * Text, so comparing or sorting ids as strings puts "10" before "9"; parse them to order by
     * row.
     */
    private String id;
    private String biz_id;
    private String content;
    private String type;
    private String time;
    /**
     * Null when the message carries no link.
     */
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBiz_id() {
        return biz_id;
    }

    public void setBiz_id(String biz_id) {
        this.biz_id = biz_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
