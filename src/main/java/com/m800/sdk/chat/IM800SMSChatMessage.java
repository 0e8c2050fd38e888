package com.m800.sdk.chat;

public interface IM800SMSChatMessage extends IM800TextChatMessage {

    /**
     * Enum type for SMS error code
     */
    public enum SMSError {
        /**
         * The codes are not contiguous: 2 is unused, and NoResponse and Unknown take negative
         * codes.
         */
        NoError(0),
        NotEnoughCredit(1),
        PartiallyFailed(3), // One or more targets could not be reached
        NoResponse(-1),
        Unknown(-2),
        ;

        /**
         * This is the gateway code, not ordinal(); for example, PartiallyFailed has ordinal 2 but
         * code 3.
         */
        public final int code;

        private SMSError(int code) {
            this.code = code;
        }
    }

    /**
     * Get user's phone number that the SMS is sent to.
     * @return User's phone number
     */
    String getRecipientPhoneNumber();

    /**
     * Get error returned by SMS gateway.
     * @return SMS gateway error
     */
    SMSError getError();

    /**
     * Get cost of this SMS
     * @return Cost of this SMS
     */
    double getCost();

    /**
     * Get message count in this SMS
     * @return Count of this SMS
     */
    int getMessageCount();

    /**
     * Get number of messages sent by SMS gateway
     * @return Number of sent messages
     */
    int getSentCount();

}
