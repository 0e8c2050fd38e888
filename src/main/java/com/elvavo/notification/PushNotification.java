/*
 * Base push notification that keeps all its values in an Android Bundle and offers a factory
 * mapping type strings to subclasses. create only picks the class; the bundle stays empty until
 * parseFromMap or the setters fill it. Typed getters here and in subclasses all read the protected
 * data bundle. getPushType resolves the stored "type" string again on each call.
 */
package com.elvavo.notification;

import android.os.Bundle;

import com.elvavo.ElvavoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PushNotification {

	/**
	 * T is taken from the caller's target type through unchecked casts. If the caller assigns the
	 * result to a class that does not match the resolved type, ClassCastException is thrown at the
	 * call site.
	 */
	public static <T extends PushNotification> T create(String typeString) {
		
		T what = null;
		
		// Matches code or alias ignoring case, so "C.M.N.B.I" gives BalanceInfo. Text starting
		// with ElvavoUpdate's code gives ElvavoUpdate, and other text or null gives UNKNOWN.
		ElvavoPushNotificationType type = ElvavoPushNotificationType.fromString(typeString);
		
		switch (type)
		{
		
		case IncomingFile:
			what = (T) new IncomingFileNotification();
			break;
		
		case IncomingCall:
			what = (T) new IncomingCallNotification();
			break;
			
		case IncomingCallSocial:
			what = (T) new IncomingCallSocialNotification();
			break;
			
		case IncomingFileSocial:
			what = (T) new IncomingFileSocialNotification();
			break;
		
		case IncomingMessage:
			what = (T) new IncomingMessageNotification();
			break;
			
		case IncomingMessageSoical:
			what = (T) new IncomingMessageSocialNotification();
			break;
			
		case MissedCall:
			what = (T) new CallNotification();
			break;
			
		case MisssedCallSocial:
			what = (T) new SocialCallNotification();
			break;
			
		case BalanceInfo:
			what = (T) new BalanceInfoNotification();
			break;

		case NewJoiner:
			what = (T) new ContactNotification();
			break;
			
		case NewJoinerSocial:
			what = (T) new GroupNotification();
			break;
			
		case EarnCreditUpdate:
			what = (T) new EarnCreditUpdateNotification();
			break;
		
		case ProfileUpdate:
			what = (T) new ProfileUpdateNotification();
			break;
			
		case CustomMessage:
			what = (T) new CustomMessageNotification();
			break;
			
		case PaymentActivationCode:
			what = (T) new BlockNotification();
			break;
			
		case SyncAddressBook:
			what = (T) new SyncNotification();
			break;
			
		case GiftReceived:
			what = (T) new GiftReceivedNotification();
			break;
			
		case SocialGiftReceived:
			what = (T) new SocialIdentityNotification();
			break;
					
		case GiftSent:
			what = (T) new GiftSentNotification();
			break;
			
		case SocialGiftSent:
			what = (T) new SocialUserNotification();
			break;
			
		case ElvavoUpdate:
			what = (T) new PresenceNotification();
			break;
		case SocialAlert:
			what = (T) new ChatNotification();
			break;
				
		// Reached only for UNKNOWN and CreditClaimed, the two types without a case above.
		default:
			//NOTIFICATION FOR THIS TYPE IS NOT PREDECLARED, ASSIGN TO BASIC NOTIFICATION
			ElvavoLog.debug("NO PREDECLARED PUSH NOTIFICATION:" + typeString);
			what = (T)new PushNotification();
		}
		
		return what;
	}
	
	public ElvavoPushNotificationType getPushType() {
		return ElvavoPushNotificationType.fromString(getType());
	}
	
	public String getType() { return data.getString("type"); }
	public void setType(String value) { data.putString("type", value); }
	
	public String getMessage() {return data.getString("message");}
	public void setMessage(String value) { data.putString("message", value); }
	
	/**
	 * Uses the same "attribues" key that setAttributes writes. It returns null if nothing was ever
	 * stored there.
	 */
	public ArrayList<Map<String,String>> getAttributes() {return (ArrayList<Map<String,String>>)data.getSerializable("attribues");}
	public void setAttributes(ArrayList<Map<String,String>> attributes) { data.putSerializable("attribues", attributes); }
	
	protected Bundle data;

    public Bundle getBundle() {
        return data;
    }
	
	public PushNotification()
	{
		data = new Bundle();
	}

    public void setDelay(String delay) {
        data.putString("com.elvavo.notification.delay", delay);
    }

	
	protected final boolean putValue(String name, String value)
	{
		data.putString(name, value);
		return true;
	}
	
	public String getString(String name) {
		return data.getString(name);
	}
	
	@SuppressWarnings("unchecked")
	public boolean parseFromMap(Map<String, Object> dicts)
	{
		boolean parsed = false;
		try {
			// A missing entry makes the loop below throw, and a non-list entry makes this cast
			// throw. Either way parsing returns false, and message and type are never set.
			List<?> attributes = (List<?>) dicts.get("attributes");
			
			
			// This fails on its own for a List that is not an ArrayList; the error is logged and
			// parsing continues.
			try {setAttributes((ArrayList<Map<String,String>>)attributes);}catch(Exception e) { ElvavoLog.error("", e.getMessage(), e); }
			
			// Each value is stored as a string under its name, so a repeated name keeps the last
			// value. Attributes stored before a failure stay in the bundle.
			for(Map<String,String> attributeEntry: (List<Map<String,String>>)attributes)
			{
				Map<String,String> attributeDict = attributeEntry;
				String name = attributeDict.get("name");
				String value = attributeDict.get("value");
				
				if(!putValue(name, value))
				{
					ElvavoLog.error("CANNOT set this attriute: name:" + name + " value:" + value + " will put as string directly");
					data.putString(name, value);
				}
			}
			// Body and type are written after the attributes, so they replace any attribute named
			// "message" or "type". They do so even with null when the map lacks those keys.
			String message = (String) dicts.get("body");
			setMessage(message);
			
			String type = (String) dicts.get("type");
			setType(type);
			
		
			parsed = true;
		}
		catch(Exception e) {
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
			ElvavoLog.error("Failed to parse json");
		}
		
		return parsed;
	}

    public final boolean isPushed() {
        // Reads "com.elvavo.notification.type", not the "type" key used by getType. The match on
        // "pushed" ignores case, and an absent key gives false.
        return "pushed".equalsIgnoreCase(getString("com.elvavo.notification.type"));
    }
}
