package com.elvavo.chat;

/**
 * Each feature has a wire name and a numeric value. The value is not the ordinal: NONE is declared
 * last (ordinal 15) but has value 0.
 */
public enum ChatFeatureType {
	CALL_AUDIO("com.elvavo.feature.call.audio",1),
	CALL_VIDEO("com.elvavo.feature.call.video",2),
	TEXT("com.elvavo.feature.text",3),
	SHARING_IMAGE("com.elvavo.feature.sharing.image",4),
	SHARING_AUDIO("com.elvavo.feature.sharing.audio",5),
	SHARING_VIDEO("com.elvavo.feature.sharing.video",6), 
	SHARING_STICKER("com.elvavo.feature.sharing.sticker",7),
	SHARING_ANIMATION("com.elvavo.feature.sharing.animation",8), 
	EPHEMERAL("com.elvavo.feature.ephemeral",9),
	MUC_TEXT("com.elvavo.feature.muc.text",10),
	MUC_AUDIO("com.elvavo.feature.muc.audio",11),
	SHARING_ITUNES("com.elvavo.feature.sharing.itunes",12),
	SHARING_YOUTUBE("com.elvavo.feature.sharing.youtube",13),
	SHARING_VOICESTICKER("com.elvavo.feature.sharing.sound.effect",14),
	SHARING_YOUKU("com.elvavo.feature.sharing.youku",15),
    NONE("com.elvavo.feature.none",0);
	
	private String name;
	private int value;
	
	/**
	 * @param name The feature name.
	 * @param value The feature value.
	 */
	private ChatFeatureType(String name, int value) {
		this.name = name;
		this.value = value;
	}
	
	/**
     *
     * @return The feature name.
     *
     */
	public String getName() {
		return name;
	}

	/**
     *
     * @return The feature value.
     *
     */

	public int getValue() {
		return value;
	}

	/**
	 * Convert a string value to ChatFeatureType
	 * @param chatFeatureName The enum name.
	 * @return The ChatFeatureType.
	 */
	public static ChatFeatureType fromString(String chatFeatureName) {
	    // Matches constant names such as "TEXT", not feature names such as
	    // "com.elvavo.feature.text". Null or any unmatched input yields NONE rather than throwing.
	    ChatFeatureType chatFeatureType;
	    try {
	        chatFeatureType = valueOf(chatFeatureName);
	    } catch (Exception e) {
	        chatFeatureType = NONE;
	    }
	    return chatFeatureType;
    }
	
}
