/*
 * Unchecked Error subclass that carries an integer code and a domain name alongside the message.
 * The shorter constructors default the domain to SDK's name and take the code from an
 * M800ErrorCode ordinal, so numeric codes follow the enum order. getErrorDomain maps the stored
 * name back to the enum, toString appends domain and code, and toStringMap flattens everything
 * into string pairs.
 */
package com.m800.sdk;

import com.google.common.collect.Maps;

import java.util.Map;

public class M800Error extends Error {
    private static final long serialVersionUID = 376601141325858019L;
    
    private int mCode = 0;
    private String mDomain = null;
    
    public enum M800ErrorDomain{
        XMPP,                   //0
        MUMS,                   //1
        Connect,                //2
        Engine,                 //3
        SDK,                    //4
        Client,                 //5
        System,                 //6
        Network,                //7
        Unknown;                //8
        
        /**
         * Instance method, so it must be called on an existing constant; a null name or one that
         * matches no constant falls back to Unknown.
         */
        public M800ErrorDomain fromName(String name){
            M800ErrorDomain result;
            try {
                result = M800ErrorDomain.valueOf(name);
            } catch (Exception e) {
                result = Unknown;
            }
            return result;
        }
    }
    
    public enum M800ErrorCode{
        None,                   //0
        Cancel,                 //1
        Timeout,                //2
        Busy,                   //3
        Duplicate,              //4
        Redundant,              //5
        IllegalArgument,        //6
        IllegalState,           //7
        NotAuthorized,          //8
        Unknown;                //9
        
        public M800ErrorCode fromCode(int errorCode){
            // Only 1 to 9 index the values; 0 maps to Unknown rather than None, as does any
            // negative or too-large code. For example, 2 gives Timeout and 10 gives Unknown.
            return (errorCode > 0 && errorCode < M800ErrorCode.values().length)?
                    M800ErrorCode.values()[errorCode]:
                    Unknown;
        }
    }
    
    public M800Error(int code, String domain, String message) {
        super(message);
        mCode = code;
        mDomain = domain;
    }

    public M800Error(int code, String message) {
        this(code,M800ErrorDomain.SDK.name(), message);
    }
    
    public M800Error(M800ErrorCode code, String message) {
        this(code.ordinal(),message);
    }
    
    public int getCode() {
        return mCode;
    }
    
    public String getDomain() {
        return mDomain;
    }
    
    public M800ErrorDomain getErrorDomain() {
        M800ErrorDomain result;
        try {
            // Unlike fromName, a null or unrecognised domain falls back to SDK rather than
            // Unknown.
            result = M800ErrorDomain.valueOf(mDomain);
        } catch (Exception e) {
            result = M800ErrorDomain.SDK;
        }
        return result;
    }
    
    public String toString() {
        // Example: code 2 in domain MUMS appends (MUMS:2) after the standard Throwable text.
        return super.toString() + "(" + mDomain + ":" + mCode + ")";
    }
    
    public Map<String, String> toStringMap() {
        Map<String, String> result = Maps.newHashMap();
        
        // The flag is "1" for any code other than None's ordinal 0, whatever the domain.
        if (mCode != M800ErrorCode.None.ordinal()) {
            result.put("Error", "1");
        } else {
            result.put("Error", "0");
        }
        
        result.put("Code", "" + getCode());
        result.put("Domain", getDomain());
        result.put("Message", getMessage());
        
        return result;
    }
}
