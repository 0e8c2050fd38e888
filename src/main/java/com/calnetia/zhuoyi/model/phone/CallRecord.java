/*
 * Mutable holder for one call record, with a getter and setter for each field but code, which can
 * only be set. Everything except _id is text, so direction, times and duration must be compared or
 * parsed as strings.
 */
package com.calnetia.zhuoyi.model.phone;

import com.calnetia.zhuoyi.model.BaseModel;

/**
 * One call, as stored in call_history and call_time (the call_time column is callTime) and uploaded
 * by postCall. isCallIn is "0" for outgoing, "1" for incoming. code is not stored.
 */
public class CallRecord extends BaseModel {
    /**
     * An int that defaults to 0 until a row id is set.
     */
    private int _id;
    private String name;
    private String callee;
    private String caller;
    /**
     * Text, not an int, so compare it as a string.
     */
    private String status;
    private String startTime;
    private String endTime;
    /**
     * Compare with "0" or "1" as strings; a null value matches neither.
     */
    private String isCallIn;
    private String lineType;
    private String sessionId;
    /**
     * Text, so any sum of call times needs parsing.
     */
    private String callTime;
    private String code;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getIsCallIn() {
        return isCallIn;
    }

    public void setIsCallIn(String isCallIn) {
        this.isCallIn = isCallIn;
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
