/*
 * Static helpers that wrap each MUSS request message in its matching typed SourcingRequest
 * subclass and set it as the body. All five follow the same create-then-setBody pattern, so the
 * returned packet is ready to be sent as a sourcing query. The nested classes add nothing but the
 * type argument, which gives each request kind its own class.
 */
package com.elvavo.channel.packet.sourcing;

import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindUsersByLocationRequest;
import com.elvavo.management.messages.MUSSGetRecommendationsRequest;
import com.elvavo.management.messages.MUSSRemoveRecommendationRequest;
import com.elvavo.management.messages.MUSSReportUserRequest;

public class SourcingRequestFactory {

    /**
     * The body is stored by reference, so changes made to it before the stanza is serialized
     * appear in the JSON.
     */
    public static GetRecommendationsPacket createGetRecommendationsPacket(MUSSGetRecommendationsRequest body) {
        GetRecommendationsPacket packet = new GetRecommendationsPacket();
        packet.setBody(body);
        return packet;
    }

    public static RemoveRecommendationPacket createRemoveRecommendationPacket(MUSSRemoveRecommendationRequest body) {
        RemoveRecommendationPacket packet = new RemoveRecommendationPacket();
        packet.setBody(body);
        return packet;
    }

    public static FindUsersByLocationPacket createFindUsersByLocationPacket(MUSSFindUsersByLocationRequest body) {
        FindUsersByLocationPacket packet = new FindUsersByLocationPacket();
        packet.setBody(body);
        return packet;
    }

    public static FindSingleUserPacket createFindSingleUserPacket(MUSSFindSingleUserRequest body) {
        FindSingleUserPacket packet = new FindSingleUserPacket();
        packet.setBody(body);
        return packet;
    }

    public static ReportUserPacket createReportUserPacket(MUSSReportUserRequest body) {
        ReportUserPacket packet = new ReportUserPacket();
        packet.setBody(body);
        return packet;
    }

    /**
     * These empty subclasses construct through the SourcingRequest no-arg constructor, so each
     * inherits type SET and the user.sourcing recipient.
     */
    public static class GetRecommendationsPacket extends SourcingRequest<MUSSGetRecommendationsRequest> {}
    public static class RemoveRecommendationPacket extends SourcingRequest<MUSSRemoveRecommendationRequest> {}
    public static class FindUsersByLocationPacket extends SourcingRequest<MUSSFindUsersByLocationRequest> {}
    public static class FindSingleUserPacket extends SourcingRequest<MUSSFindSingleUserRequest> {}
    public static class ReportUserPacket extends SourcingRequest<MUSSReportUserRequest> {}

}
