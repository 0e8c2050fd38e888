package com.m800.sdk.setting;

import com.m800.sdk.IM800Management.M800Language;

/**
 * This interface could get or update preference including whether changes to be synchronized to server or not from
 * user's UI.
 *
 */
public interface IM800UserPreference {
    
    /*****************************************
     * Methods of IM800UserPreference
     ****************************************/
    
    
    /**
     * Add a listener to receive callbacks of preference change.
     * 
     * @param listener IM800UserPreferenceListener
     * @see IM800UserPreferenceListener
     */
    public void addListener(IM800UserPreferenceListener listener);
    
    
    /**
     * Remove a listener.
     * 
     * @param listener IM800UserPreferenceListener
     */
    public void removeListener(IM800UserPreferenceListener listener);
    
    
    /**
     * Remove all listeners.
     * 
     */
    public void clearListeners();
    
    
    /**
     * Display user's caller ID.
     * 
     * @param active boolean
     */
    public void showMyCallerId(boolean active);
    
    
    /**
     * 
     * Check if user's caller ID is displayed.
     * 
     * @return isEnabled boolean
     * true:  Display user's caller ID.
     * false: Hide user's caller ID.
     */
    public boolean isShowingMyCallerId();
    
    
    /**
     * Display other people's caller ID.
     * 
     * @param active boolean
     */
    public void showOthersCallerId(boolean active);
    
    
    /**
     * Display other people's caller ID.
     * 
     * @return isEnabled boolean
     * true:  Display other people's caller ID.
     * false: Hide other people's caller ID.
     */
    public boolean isShowingOthersCallerId();
    
    
    /**
     * Share user's presence.
     * 
     * @param active boolean
     */
    public void shareMyPresence(boolean active);
    
    
    /**
     * Share user's presence.
     * 
     * @return isEnabled boolean
     * true:  Share user's presence.
     * false: Don't share user's presence.
     */
    public boolean isSharingMyPresence();
    
    
    /**
     * Enable recommend contacts to other contacts via email or SMS.
     * 
     * @param active boolean
     */
    public void enableRecommendation(boolean active);
    
    
    /**
     * Enable recommend contacts to other contacts via email or SMS.
     * 
     * @return isEnabled boolean
     * true:  Enable recommend contacts to other contacts via email.
     * false: Disable recommend contacts to other contacts via email.
     */
    public boolean isRecommendationEnabled();
    
    
    /**
     * Enable find people by phone number on the same phone PIN.
     * 
     * @param active boolean
     */
    public void enableFindUsersByPinPhone(boolean active);
    
    
    /**
     * Enable find people by phone number on the same phone PIN.
     * 
     * @return isEnabled boolean
     * true:  Enable find people by phone number on the same phone PIN.
     * false: Disable find people by phone number on the same phone PIN.
     */
    public boolean isFindUsersByPinPhoneEnabled();
    
    
    /**
     * Enable find people having a chat to you through the same free Wi-Fi hotspot.
     * 
     * @param active boolean
     */
    public void enableFindUsersByLocation(boolean active);
    
    
    /**
     * Enable find people having a chat to you through the same free Wi-Fi hotspot.
     * 
     * @return isEnabled boolean
     * true:  Enable find people having a chat to you through the same free Wi-Fi hotspot.
     * false: Disable find people having a chat to you through the same free Wi-Fi hotspot.
     */
    public boolean isFindUsersByLocationEnabled();
    
    
    /**
     * Set the display language.
     * 
     * @param language M800Language
     * @see M800Language
     */
    public void setLanguage(M800Language language);

    /**
     * Set the display language.
     *
     * @param language String
     * @deprecated Use {@link #setLanguage(M800Language)}
     */
    @Deprecated
    public void setLanguage(String language);
    
    
    /**
     * Get the display language. If there is no local language data, request data from server.
     * 
     * @param defaultLanguage M800Language
     * Default language.
     * 
     * @return language M800Language
     * User preference language. Default value==defaultLanguage when no local data.
     */
    public M800Language getLanguage(M800Language defaultLanguage);

    /**
     * Get the display language. If there is no local language data, request data from server.
     *
     * @param defaultLanguage String
     * Default language.
     *
     * @return language String
     * User preference language. Default value==defaultLanguage when no local data.
     * @deprecated Use {@link #getLanguage(M800Language)}
     */
    @Deprecated
    public String getLanguage(String defaultLanguage);
    
    
    /**
     * Check if user receives message notification.
     * 
     * @return isEnabled boolean
     * true:  User receives message notification.
     * false: User does not receive message notification.
     */
    public boolean isMessageNotificationEnabled();
    
    
    /**
     * Enable user to receive message notification.
     * 
     * @param active boolean
     * true:  User can receive message notification.
     * false: User can not receive message notification.
     */
    public void enableMessageNotification(boolean active);
    
       
    /**
     * Send the displayed (seen) receipt when the recipient reads the message.
     * 
     * @param active boolean
     * true:  Send the displayed (seen) receipt when the recipient reads the message.
     * false: Don't send the displayed (seen) receipt when the recipient reads the message.
     */
    public void enableDisplayedReceipt(boolean active);
    
    /**
     * Get the boolean value whether sending the display (seen) receipt when the recipient reads the message.
     * 
     * @return isEnabled boolean
     * true:  Send the displayed (seen) receipt when the recipient reads the message.
     * false: Don't send the displayed (seen) receipt when the recipient reads the message.
     */
    public boolean isDisplayedReceiptEnabled();

    /**
     * Start/Stop SDK synchronize user's settings from server.
     *
     * @param enable boolean
     */
    void syncData(boolean enable);

    /**
     * Indicates whether SDK is synchronizing user's settings from server.
     *
     * @return boolean
     */
    boolean isDataSyncing();

    /**
     * Indicates whether data have been synced.
     *
     * @return boolean Return {@code true} if have been synced, otherwise, return {@code false}.
     */
    boolean isDataSynced();

    /**
     * Get last sync time stamp.
     *
     * @return The last sync time stamp.
     */
    long getLastSyncTime();
    
    /*****************************************
     * IM800UserPreferenceListener
     ****************************************/
    public interface IM800UserPreferenceListener {
        /**
         * Callback when user display caller ID is updated.
         * 
         * @param displayed boolean
         * true:  Display caller ID.
         * false: Hide caller ID.
         */
        public void onShowingMyCallerId(boolean displayed);
        
        
        /**
         * Callback when other people's caller ID display is updated.
         * 
         * @param displayed boolean
         * true:  Display other people's caller ID.
         * false: Hide other people's caller ID.
         */
        public void onShowingOthersCallerId(boolean displayed);
        
        
        /**
         * Callback when user presence sharing is updated.
         * 
         * @param sharing boolean
         * true:  Share user's presence.
         * false: Don't share user's presence.
         */
        public void onSharingMyPresence(boolean sharing);
        
        
        /**
         * Callback when user recommendation is updated.
         * 
         * @param enabled boolean
         * true:  Enable recommend contacts to other contacts via email.
         * false: Disable recommend contacts to other contacts via email.
         */
        public void onRecommendationEnabled(boolean enabled);
        
        
        /**
         * Callback when finding users by phone PIN is enabled or disabled.
         * 
         * @param enabled boolean
         * true:  Enabled to find people by phone number on the same phone PIN.
         * false: Disabled to find people by phone number on the same phone PIN.
         */
        public void onFindUsersByPinPhoneEnabled(boolean enabled);
        
        
        /**
         * Callback when finding users by location is enabled or disabled.
         * 
         * @param enabled boolean
         * true:  Enabled to find people having a chat to you through the same free Wi-Fi hotspot.
         * false: Disabled to find people having a chat to you through the same free Wi-Fi hotspot.
         */
        public void onFindUsersByLocationEnabled(boolean enabled);
       
        
        /**
         * Callback when receiving message notification is enabled or disabled.
         * 
         * @param enabled boolean
         * true:  Enable message notification.
         * false: Disable message notification.
         */
        public void onMessageNotificationEnabled(boolean enabled);
        
        /**
         * Callback when sending the display (seen) receipt is enabled or disabled
         * 
         * @param enabled boolean
         * true:  Send the displayed (seen) receipt when the recipient reads the message.
         * false: Don't send the displayed (seen) receipt when the recipient reads the message.
         */
        public void onDisplayedReceiptEnabled(boolean enabled);

        /**
         * Callback when language is updated.
         *
         * @param m800Language M800Language
         */
        public void onLanguageUpdated(M800Language m800Language);

        /**
         * Callback when user data syncing status changed.
         *
         * @param syncing boolean
         */
        public void onSyncStatusChanged(boolean syncing);
    }
}
