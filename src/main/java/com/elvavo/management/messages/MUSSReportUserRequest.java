/*
 * Request naming a target user by username and carrier name, registered for Jackson as
 * "ReportUserRequest"; it keeps the inherited toString, which omits both target fields.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("ReportUserRequest")
public class MUSSReportUserRequest extends MUSSRequest {
    private static final long serialVersionUID = 6036648077715299957L;

    private String targetUsername;
    private String targetCarrierName;

    public String getTargetUsername() {
        return targetUsername;
    }

    public void setTargetUsername(String targetUsername) {
        this.targetUsername = targetUsername;
    }

    public String getTargetCarrierName() {
        return targetCarrierName;
    }

    public void setTargetCarrierName(String targetCarrierName) {
        this.targetCarrierName = targetCarrierName;
    }
}
