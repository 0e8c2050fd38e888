/*
 * Carries only the inherited requestId, which ties it to its request, under the JSON type name
 * ReportUserResponse.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Acknowledges a ReportUserRequest.
 */
@JsonTypeName("ReportUserResponse")
public class MUSSReportUserResponse extends MUSSResponse {
    private static final long serialVersionUID = -6710960785101813542L;
}
