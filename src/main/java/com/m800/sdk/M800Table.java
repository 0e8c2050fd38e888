/*
 * Enum constants naming the tables and views the SDK can refer to, covering chat, contacts, users,
 * settings, media history and broadcast messages.
 */
package com.m800.sdk;

public enum M800Table {
	Attribute,
	ChatMessage,
	ChatParticipant,
	ChatRoom,
	M800User,
	NativeContact,
	Relationship,
	Setting,
	SocialContact,
	SocialContactView,
	SocialNetwork,
	UserProfile,
	M800UserView,
	MediaItem,
	BlockedUser,
    YouTubeHistory,
    YouKuHistory,
    iTunesHistory,
    SuggestedProfile,
    BroadcastMessage,
    BroadcastOwningMessageRelationship,
    BroadcastRecipientRelationship;
}
