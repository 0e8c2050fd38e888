package com.m800.sdk.credit;

/**
 * <p/>
 * Credit manager interface for monitoring the credit details and
 * updates.
 */
public interface IM800CreditManager
{
    /**
     * Retrieve the current account status.
     *
     * @return The account status type.
     */
    AccountState getAccountStatus();

    /**
     * Gets the current balance of the credit account.
     * @return balance amount
     */
    double getBalance();

    /**
     * Get the expiry timestamp of the credit account.
     *
     * @return the expiry timestamp
     */
    long getExpiryTimestamp();

    /**
     * Checks whether the credit of current user is still active.
     *
     * @return <b>true</b> if credit is active, otherwise <b>false</b>
     */
    boolean isCreditActive();

    /**
     * Retrieves the currency code of current balance
     * @return currency code.
     */
    int getCurrencyCode();

    /**
     * Adds a new credit listener instance. A new listener will receive credit update calls
     * automatically.
     *
     * @param listener an instance to be notified when credit is updated.
     * @return <b>true</b> if the listener is not in the list previously, otherwise <b>false</b>
     */
    boolean addCreditListener(IM800CreditListener listener);

    /**
     * Removes the listener instance from the credit update call list.
     *
     * @param listener an instance to be removed
     * @return <b>true</b> if is found in the list previously, otherwise <b>false</b>
     */
    boolean removeCreditListener(IM800CreditListener listener);

    /**
     * The credit listener. Implement this listener to get credit update calls in your application layer.
     */
    interface IM800CreditListener
    {
        /**
         * This method will be invoked when credit is changed.
         * You can get updated information from the parameter "manager".
         *
         * @param manager the credit manager showing the updated credit information.
         */
        void onCreditUpdated(IM800CreditManager manager);
    }

    /**
     * The enumeration for account status of Credit
     */
    static public enum AccountState
    {
        /**
         * Each code is the integer stored for the account status; get(int) maps it back to a
         * constant, so these numbers must stay unique and unchanged.
         */
        ACTIVE(1), SUSPENDED(2), DEACTIVATED(3);

        int code;
        AccountState(int code){
            this.code = code;
        }
        
        /**
         * Returns the same integer that get(int) accepts, so get(x.getCode()) always returns x.
         */
        public int getCode()
        {
            return code;
        }
        
        /**
         * Linear scan over the three constants. An unknown code, such as 0 or 4, returns null, so
         * callers of getAccountStatus() must handle null.
         */
        static public AccountState get(int code)
        {
            for (AccountState state : AccountState.values() )
            {
                if (code == state.code)
                    return state;
            }

            return null;
        }
    }
}
