/*
 * A Jackson-bound element with a type (text, image or link) and free-form content. Setting the
 * content derives either a plain message or a link target. The derived fields are marked
 * @JsonIgnore, so only type and content go in and out of JSON.
 */
package com.elvavo.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class EmbeddedJsonElement {
    
    public static enum Type {
        text,
        image,
        link
    }
    
    private Type type;
    private Object content;
    
    @JsonIgnore
    private String href;
    @JsonIgnore
    private String message;
    
    public EmbeddedJsonElement() {}
    
    public void setType(Type type) {this.type = type;}
    public Type getType() {return type;}
    
    /**
     * String content becomes the message. Map content supplies href from its "href" key, or from
     * "src" when "href" is absent. Null or other content derives nothing and leaves earlier
     * derived values in place.
     */
    public void setContent(Object content) {
        this.content = content;
        
        if(null == content) return;
        
        if(content instanceof String) {
            message = (String)content;
        }
        else if(content instanceof Map<?,?>) {
            // These casts throw ClassCastException if the keys hold values that are not Strings.
            href = (String)(((Map<?,?>)content).get("href"));
            if(null == href) href = (String)(((Map<?,?>)content).get("src"));
        }
    }
    public Object getContent() {return content;}
   
    @JsonIgnore
    public String getHref() {return href;}
    
    @JsonIgnore
    public String getMessage() {return message;}
}
