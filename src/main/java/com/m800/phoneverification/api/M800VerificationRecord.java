/*
 * Mutable bean describing the outcome of one verification attempt: flow mode, start and end times,
 * success flag, optional failure reason and error, and the request id. Values are stored through
 * setters exactly as given, with no validation or cross-checks between fields.
 */
package com.m800.phoneverification.api;

import javax.annotation.Nullable;

public class M800VerificationRecord {
    private M800FlowMode flowMode;
    /**
     * Both times stay 0 until they are set; nothing here checks that the end time comes after the
     * start time.
     */
    private long startTime;
    private long endTime;
    private boolean success;
    private String failureReason;
    private M800VerificationError error;
    private String requestId;

    /**
     * The getter and setter are named getM800FlowMode and setM800FlowMode, while the field is
     * flowMode.
     */
    public M800FlowMode getM800FlowMode() {
        return flowMode;
    }

    public void setM800FlowMode(M800FlowMode m800FlowMode) {
        this.flowMode = m800FlowMode;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean isSuccess) {
        this.success = isSuccess;
    }

    /**
     * Returns null until a reason is set, for example on a record marked successful.
     */
    @Nullable
    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    @Nullable
    public M800VerificationError getError() {
        return error;
    }

    public void setError(M800VerificationError error) {
        this.error = error;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
