/*
 * Receives XMPP message packets, queues them, and drains the queue on one background task that
 * classifies each packet and updates the local database. processPacket enqueues each packet and
 * starts processIncomingMessageTask when none is running. The task converts each packet to an
 * ElvavoMessage and replies with a receipt if one was requested. It then runs the server, client,
 * displayed and SMS receipt handlers and the error handler before falling through to
 * processIncomingMessage. Incoming content is stored in a chat room, applied as a profile event,
 * or, when system-tagged, parsed into a push notification that updates credit, provisioning or
 * store data and is offered to the connection's notification listeners. The listener is a single
 * shared instance; static methods read its processed-receipt list and reset the offline counter.
 */
package com.elvavo.chat;

import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.store.ApplyingHolder;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.database.ChatMessageTable;
import com.elvavo.database.ChatRoom;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.json.ElvavoJsonMessageFactory;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.notification.BalanceInfoNotification;
import com.elvavo.notification.ChatNotification;
import com.elvavo.notification.EarnCreditUpdateNotification;
import com.elvavo.notification.GiftNotification;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.NotificationParser;
import com.elvavo.notification.ProfileUpdateNotification;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.SyncNotification;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;

public class MessageListener implements PacketListener {

	private static final String TAG = MessageListener.class.getSimpleName();
	/**
	 * Counts delayed messages across the whole process; only resetOfflineMessageCounter clears it,
	 * never the processing loop itself.
	 */
	private static int offlineMessageCount = 0;

	/**
	 * Unbounded FIFO between processPacket on the caller's thread and the background task, so
	 * packets are handled in arrival order.
	 */
	private final LinkedBlockingQueue<Message> incomingMessages = new LinkedBlockingQueue<Message>();
	
	/**
	 * Ids of packets that carried a server or client receipt, appended once per receipt; the same
	 * id can appear more than once, and removeProcessedReceipt drops one occurrence at a time.
	 */
	private final List<String> processedReceiptIds = new ArrayList<String>();
	
	private static volatile MessageListener instance = null;
	
	/**
	 * Handle of the drain task; when it is null or done, a new task must be submitted before
	 * queued packets are processed.
	 */
	private Future<?> processTask = null;
	
	private final ElvavoConnectImpl connection;
	
	private MessageListener(ElvavoConnectImpl connection) {
		this.connection = connection;
	}
	
	@Nonnull
	public static synchronized MessageListener getInstance(ElvavoConnectImpl connection) {
		if (instance == null) {
			instance = new MessageListener(connection);
		}
		
		return instance;
	}
	
	/**
	 * Returns false before any instance exists; otherwise it does a linear search of the receipt
	 * id list.
	 */
	public static boolean isReceiptProcessed(String packetId) {
		return instance == null ? false : instance.processedReceiptIds.contains(packetId);
	}
	
	public static void removeProcessedReceipt(String packetId) {
		if (instance != null) {
			instance.processedReceiptIds.remove(packetId);
		}
	}
	
	@Override
	public synchronized void processPacket(Packet packet) {
		incomingMessages.add((Message) packet);
		if (processTask == null || processTask.isDone()) {
			processTask = ServiceExecutor.submit(processIncomingMessageTask);
		}
	}
	
	/**
	 * Cancels with interruption, which makes the task's current or next poll throw
	 * InterruptedException and end the loop; packets still queued wait for the next processPacket
	 * to start a new task.
	 */
	public synchronized void cancelProcessing() {
		if (processTask != null) {
			processTask.cancel(true);
		}
	}
	
	/**
	 * Handles a packet that no receipt handler claimed. The order matters: duplicates by message
	 * id are dropped first, then profile events are applied, then system-tagged notifications are
	 * handled, and only what remains is stored in a chat room.
	 */
	private void processIncomingMessage(@Nonnull ElvavoMessage elvavoMsg) {
		if (ChatMessageTable.hasMessage(elvavoMsg.getMessageId())) {
			ElvavoLog.warn("MessageListener:processIncomingMessage", "The message:"
					+ elvavoMsg.getMessageId()
					+ " is already in the Database.  Drop the duplicate message");
			
			return;
		}

		MessageElementFactory.Event event = (MessageElementFactory.Event) elvavoMsg.getElement(MessageElementType.EVENT);
		
		if (event != null) {
			ElvavoLog.debug("MessageListener:processIncomingMessage", "The message:"
					+ elvavoMsg.getMessageId() + "(" + elvavoMsg.getContentType().toString()
					+ ") is an incoming event.");
			
			processUserProfileEvent(elvavoMsg.from, event);
			
			return;
		}
		
		ElvavoLog.debug("MessageListener:processIncomingMessage", "The message:"
				+ elvavoMsg.getMessageId() + "(" + elvavoMsg.getContentType().toString()
				+ ") is going to save in the Database.");

		// Parsing runs for every non-event message, not only system-tagged ones, so its side
		// effects (gift body rewrite, store transactions, social alerts, room id assignment) also
		// apply to ordinary messages.
		PushNotification notification = parseNotificationBody(elvavoMsg);
		
		MessageElementFactory.TagsElement tagsElement = (MessageElementFactory.TagsElement) elvavoMsg.getElement(MessageElementType.TAGS);
		
		if (tagsElement != null && tagsElement.isSystemTag()) {
			processNotification(elvavoMsg, notification);
			return;
		}
		
		// The json content type is set only after the system-tag branch has returned, so
		// notification messages are typed inside processNotification instead.
		if (ElvavoJsonMessageFactory.isJsonMessage(elvavoMsg.getBody())) {
			elvavoMsg.setContentType(IM800Message.MessageContentType.json);
		}
		
		boolean updated = false;
		
		//check if this message is chat state message
		boolean chatStateMsg = !elvavoMsg.hasContent() &&
				elvavoMsg.getExtensionCount() == 1 &&
				elvavoMsg.findElement(null, "http://jabber.org/protocol/chatstates") != null;
		
		ElvavoChatRoom room = null;
		
		room = ElvavoChatRoom.getRoomById(elvavoMsg.getDbMessage().getRoomId());
		// A missing room is created from the message and updated=true is passed to insertMessage;
		// an existing room is used with false.
		if (room == null && !chatStateMsg) {
			// a group message for a room that does not exist must carry a group joined element
			if (elvavoMsg.getChatType() == ElvavoChatType.GROUP) {
				MessageElementFactory.GroupJoinedElement groupJoined = (MessageElementFactory.GroupJoinedElement) elvavoMsg.getElement(
						MessageElementType.GROUP_JOINED);
				
				// Without a non-empty chatRooms list the message is dropped, so a bare group
				// message never creates a group room.
				if (groupJoined == null || groupJoined.chatRooms == null || groupJoined.chatRooms.isEmpty()) {
					ElvavoLog.info("A MUC message received from not existing group: "
							+ elvavoMsg.toXml());
					
					return;
				}
			}
			
			updated = true;
			room = ElvavoChatRoom.getRoomForMessage(elvavoMsg);
		}
		
		// mark incoming message as read by the user, if user is visiting it
		boolean markRead = TextUtils.equals(ElvavoChatRoom.getCurrentRoomId(), elvavoMsg.getRoomId());
		
		if (markRead) {
			elvavoMsg.setStatus(IM800Message.MessageStatus.INCOMING_READ);
		} else {
			elvavoMsg.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
		}
		
		if (room != null) {
			room.insertMessage(elvavoMsg, null, updated);

			if (markRead) {
				// Runs after insertMessage, so the room is marked read once the new message is
				// stored.
				DatabaseFactory.ChatRoomQueries.markRoomRead(room.getRoomId());
			}

			// A read receipt goes out only for messages marked read at once (the visited room)
			// that carry content and are not control messages, so chat state messages never
			// trigger one.
			if (elvavoMsg.getStatus() == IM800Message.MessageStatus.INCOMING_READ
					&& elvavoMsg.hasContent()
					&& ! elvavoMsg.getContentType().isControlMessage()) {
				// send read receipt of the incoming message
				room.sendReadReceipt(elvavoMsg);
			}
		} else {
			ElvavoLog.info("Got a chat state message from a not existing chatroom." + elvavoMsg.getMessageId());
		}
	}
	
	/**
	 * Only UserProfile events are applied; each item is cast to UserProfile and written for the
	 * sender, and other event types are ignored.
	 */
	private void processUserProfileEvent(String from, MessageElementFactory.Event<?> event) {
		if (event.eventType == MessageElementFactory.Event.EventType.UserProfile) {
			for (Object item : event.getItems()) {
				UserProfile profile = (UserProfile) item;
				DatabaseFactory.UserProfileQueries.updateUserProfile(from, profile, null);
			}
		}
	}
	
	/**
	 * Applies a system-tagged message. ignored starts true for balance, profile and sync
	 * notifications, so those are never stored in a chat room; earn-credit and other types are
	 * stored unless a listener claims them. A null notification is stored as a plain custom
	 * message from the team address.
	 */
	private void processNotification(ElvavoMessage elvavoMsg, PushNotification notification) {
		boolean ignored = false;
		
		if (notification != null) {
			// set message delay
			MessageElementFactory.DelayElement delay = (MessageElementFactory.DelayElement) elvavoMsg.getElement(MessageElementType.XMPP_DELAY);
			if (delay != null) {
				notification.setDelay(delay.getStamp());
			}
			
			if (notification instanceof BalanceInfoNotification) {
				BalanceInfoNotification bn = (BalanceInfoNotification) notification;
				MUMSCreditInformation creditInfo = new MUMSCreditInformation();
				// Currency, expiration date and balance arrive as strings; a non-numeric value
				// throws NumberFormatException, which is outside the try block below and leaves
				// processNotification.
				int currencyCode = Integer.parseInt(bn.getCurrency());
				int accountStatus = bn.getAccountStatus();
				int creditStatus = bn.getCreditStatus();
				// expiration date is given in seconds since 1900, convert to milliseconds since 1970
				long creditExpirationTimestamp = Long.parseLong(bn.getExpirationDate() + "000") - 2208988800000L;
				
				creditInfo.setCurrentBalance(Double.parseDouble(bn.getBalance()));
				creditInfo.setCreditExpirationTimestamp(creditExpirationTimestamp);
				creditInfo.setCurrencyCode(currencyCode);
				creditInfo.setAccountStatus(accountStatus);
				creditInfo.setCreditStatus(creditStatus);
				ElvavoDatabase.CreditSettings.setCreditInformation(creditInfo);
				ignored = true;
			} else if (notification instanceof EarnCreditUpdateNotification) {
				EarnCreditUpdateNotification ec = (EarnCreditUpdateNotification) notification;
				// Only a positive top-up is added to the stored balance, for example 5.0 plus a
				// top-up of 2 stores 7.0; zero or negative values leave it untouched. ignored
				// stays false, so the message may still be stored.
				MUMSCreditInformation creditInfo = ElvavoDatabase.CreditSettings.getCreditInformation();
				
				if (ec.getTopupValue() > 0) {
					creditInfo.setCurrentBalance(creditInfo.getCurrentBalance() + ec.getTopupValue());
					ElvavoDatabase.CreditSettings.setCreditInformation(creditInfo);
				}
			} else if (notification instanceof ProfileUpdateNotification) {
				ElvavoDatabase.ProvisionSettings.applyNotification((ProfileUpdateNotification) notification);
				ignored = true;
			} else if( notification instanceof SyncNotification) {
				ignored = true;
			}
			
			// The notification's own message text replaces the body, so the stored message carries
			// that text instead of the notification payload.
			if (notification.getMessage() != null) {
				elvavoMsg.setBody(notification.getMessage());
				if(ElvavoJsonMessageFactory.isJsonMessage(notification.getMessage())) {
					elvavoMsg.setContentType(IM800Message.MessageContentType.json);
				}
			}
			
			// broadcast to all system notification listeners
			connection.broadcastSystemNotification(notification);
			
			try {
				// wait for system listener to be ready
				while (true) {
					// Loops until at least one listener is registered. Each empty check waits up
					// to five seconds on the connection's monitor, so a notify on the connection
					// wakes it early; otherwise the background task blocks here.
					Set<NotificationFilter> listeners = connection.getNotificationListeners();
					
					if (listeners == null || listeners.size() == 0) {
						synchronized (connection) {
							ElvavoLog.debug("Wait for System NotificationListeners ready");
							connection.wait(5000);
							ElvavoLog.debug("System NotificationListeners is ready");
						}						
					} else {
						for (NotificationFilter listener : listeners) {
							// The non-short-circuit | calls matches on every listener even after
							// one returns true, and it keeps a true that was set before the loop.
							ignored = listener.matches(notification) | ignored;
						}
						
						if (ignored) {
							ElvavoLog.debug("ignored default action by listener");
							return;
						} else {
							break;
						}
					}
				}
				
				// not handled by any listener: save it to the chat room unless it was pushed
				if(!notification.isPushed()) {
					// Stored system messages are attributed to the team address, not to the
					// original sender.
					elvavoMsg.setFrom(ChatAddresses.getTeamJid());
					String roomId = elvavoMsg.getDbMessage().getRoomId();
					
					// A message without a room id takes its peer member's key as the room id; if
					// it has neither, it is logged and dropped.
					if (roomId == null) {
						ElvavoChatMember participant = elvavoMsg.getPeerMember();
						if (participant == null) {
							ElvavoLog.error("NO PARTICIPANT in chat room"+ elvavoMsg.toXml());
							return;
						}
						roomId = participant.getKeyString();
						elvavoMsg.getDbMessage().setRoomId(roomId);
					}
					ElvavoChatRoom chatroom = ElvavoChatRoom.getRoomById(roomId);
					boolean update = false;
					
					if (chatroom == null) {
						chatroom = ElvavoChatRoom.getRoomForMessage(elvavoMsg);
						update = true;
					}
					// unread by default
					elvavoMsg.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
					elvavoMsg.notification = notification;
					chatroom.insertMessage(elvavoMsg, null, update);
				}
			} catch (Exception e) {
				// InterruptedException from wait is also caught here, which clears the interrupt,
				// so the drain loop carries on; any other failure is logged and the loop continues
				// with the next packet.
				ElvavoLog.error("error running listener:", e);
			}
		} else {
			// Repeats the room resolution above without attaching a notification or consulting
			// listeners.
			ElvavoLog.debug("Received custom message: " + elvavoMsg.getBody());
			elvavoMsg.setFrom(ChatAddresses.getTeamJid());
			String roomId = elvavoMsg.getDbMessage().getRoomId();
			
			if (roomId == null) {
				ElvavoChatMember participant = elvavoMsg.getPeerMember();
				if (participant == null) {
					ElvavoLog.error("NO PARTICIPANT in chat room"+ elvavoMsg.toXml());
					return;
				}
				roomId = participant.getKeyString();
				elvavoMsg.getDbMessage().setRoomId(roomId);
			}
			ElvavoChatRoom chatroom = ElvavoChatRoom.getRoomById(roomId);
			boolean update = false;
			
			if (chatroom == null) {
				chatroom = ElvavoChatRoom.getRoomForMessage(elvavoMsg);
				update = true;
			}
			// unread by default
			elvavoMsg.setStatus(IM800Message.MessageStatus.INCOMING_UNREAD);
			chatroom.insertMessage(elvavoMsg, null, update);
		}
	}
	
	// Process the message if message is in the following case
	// 1. Message is kind of Sms Receipt
	// 2. Message contains error, and is regarded as the Sms Receipt
	private boolean processSmsReceipt (@Nonnull ElvavoMessage message)
	{
		// Returns true whenever a receipt element is found, even when the chat message is missing,
		// so the packet is not handled as a new incoming message.
		boolean updated = false;
		MessageElementType messageElementType = MessageElementType.SMS_RECEIPT;
		MessageElementFactory.ReceiptElement smsReceiptElement = (MessageElementFactory.ReceiptElement)message.getElement(messageElementType);
		int errorCode = 0;
		// Error packets may carry the receipt inside the error's extensions. The error text sets a
		// fallback errorCode, which stays 0 when no error is present.
		if (smsReceiptElement == null && message.error != null)
		{
			List<PacketExtension> extensions = message.error.getExtensions();
			String errorMessage = message.error.getMessage();
			if (errorMessage != null)
			{
				// Matching is case-insensitive; any other text maps to Unknown.
				switch (errorMessage.toLowerCase())
				{
				case "in-sufficient money":
					errorCode = DBSmsMessage.SmsError.NotEnoughMoney.mErrorCode;
					break;
				case "message partially failed":
					errorCode = DBSmsMessage.SmsError.PartiallyFailed.mErrorCode;
					break;
				default:
					errorCode = DBSmsMessage.SmsError.Unknown.mErrorCode;
					break;
				}
			}
			// Obtain the Sms Receipt from the extensions of the message
			if (extensions != null)
			{
				for (PacketExtension extension : extensions)
				{
					// When several extensions match both namespace and element name, the last one
					// wins.
					if (messageElementType.getNamespace().equalsIgnoreCase(extension.getNamespace()) &&
							messageElementType.getName().equalsIgnoreCase(extension.getElementName()))
					{
						smsReceiptElement = (MessageElementFactory.ReceiptElement)extension;
					}
				}
			}
		}
		if (smsReceiptElement != null)
		{
			String messageId = message.getMessageIdString();
			RecordManager recordManager = new RecordManager();
			ChatMessageTable dbChatMessage = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage(messageId, false, recordManager);
			if (dbChatMessage == null)
			{
				ElvavoLog.wtf("The receipt for the message is not inserted to DB yet!!!");
				updated = true;
			}
			else
			{
				// smsSuccessCount holds getFailedSegmentCount. The success count written below is
				// segments minus that value, clamped at 0: 3 segments with 1 failed gives 2, and 1
				// segment with 2 failed gives 0.
				Integer smsCount = smsReceiptElement.getSegmentCount();
				Integer smsSuccessCount = smsReceiptElement.getFailedSegmentCount();
				Integer smsErrorCode = smsReceiptElement.getCode();
				Double smsCost = smsReceiptElement.getCost();
				if (smsErrorCode != null)
				{
					// A code in the receipt overrides the code derived from the error text.
					errorCode = DBSmsMessage.SmsError.fromCode(smsErrorCode).mErrorCode;
				}
				smsCount = smsCount == null ? 0 : smsCount;
				smsSuccessCount = smsSuccessCount == null ? 0 : smsSuccessCount;
				DBSmsMessage dbSmsMessage = DatabaseFactory.SmsMessageQueries.findOrCreateSmsForMessage(dbChatMessage, true, recordManager);
				if (dbSmsMessage != null)
				{
					dbSmsMessage.setSmsSuccessCount(smsCount - smsSuccessCount >= 0 ? smsCount - smsSuccessCount : 0);
					dbSmsMessage.setSmsCount(smsCount);
					dbSmsMessage.setSmsCost(smsCost==null?0:smsCost);
					dbSmsMessage.setSmsErrorCode(errorCode);
				}
				else
				{
					ElvavoLog.error(TAG, "Failed to update SMS data, id = " + messageId);
				}
				// Client received requires status "success" and a failed count that differs from
				// the segment count. For example, 3 segments with 3 failed is marked delivery
				// failed even with status success. Missing counts default to 0, so 0 against 0 is
				// also marked failed.
				if ("success".equalsIgnoreCase(smsReceiptElement.getStatus()) && 
						smsCount.intValue() != smsSuccessCount.intValue())
				{
					dbChatMessage.setStatus(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED);
				}
				else
				{
					dbChatMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
				}
				// One saveAll persists both the SMS row and the chat message status through the
				// shared RecordManager.
				recordManager.saveAll();
				updated = true;
			}
		}
		return updated;
	}
	
	/**
	 * Synchronized on the listener instance, the same lock that processPacket and cancelProcessing
	 * hold.
	 */
	private synchronized boolean processReceipt(@Nonnull ElvavoMessage message, @Nonnull MessageElementType messageElementType) {
		boolean updated = false;
		
		MessageElementFactory.GenericElement receiptElement = null;
		IM800Message.MessageStatus messageStatus = null;
		
		// Only SERVER_RECEIPT and CLIENT_RECEIPT are handled; any other type leaves receiptElement
		// null, and the method returns false.
		switch (messageElementType) {
		case SERVER_RECEIPT:
			receiptElement = (MessageElementFactory.GenericElement) message.getElement(MessageElementType.SERVER_RECEIPT);
			messageStatus = IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED;
			
			if (receiptElement != null) {
				ElvavoLog.debug(TAG, "[processReceipt] Receipt server received for message:" + message.getMessageId());
				processedReceiptIds.add(message.getMessageId());
			}
			
			break;
		case CLIENT_RECEIPT:
			receiptElement = (MessageElementFactory.GenericElement) message.getElement(MessageElementType.CLIENT_RECEIPT);
			messageStatus = IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED;
			
			if (receiptElement != null) {
				ElvavoLog.debug(TAG, "[processReceipt] Receipt client received for message:" + message.getMessageId());
				processedReceiptIds.add(message.getMessageId());
			}
			
			break;
		default:
			;
		}
		
		if (receiptElement != null)	{
			String messageId = message.getMessageId();
			
			RecordManager recordManager = new RecordManager();
			
			// The stored message is looked up by the receipt packet's own message id.
			ChatMessageTable dbChatMessage = DatabaseFactory.ChatMessageQueries.findChatMessage(messageId,false, false, recordManager);
			if (dbChatMessage != null) {
				// Status only moves forward. A server receipt cannot replace client received, and
				// a client receipt applies over anything but itself. For SMS, any receipt is
				// accepted unless the message is already server received, client received or
				// delivery failed. For example, a late server receipt after CLIENT_RECEIVED is
				// logged and ignored.
				IM800Message.MessageStatus dbMessageStatus = dbChatMessage.getStatus();
				// Check whether the direction of the message is OUTGOING and
				// the new message status is one of the Outgoing status
				if (dbChatMessage.getDirection() == IM800Message.MessageDirection.OUTGOING &&
						(
						(
						(dbChatMessage.getContentType() == IM800Message.MessageContentType.sms) &&
						(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != dbMessageStatus) &&
						(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != dbMessageStatus) &&
						(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED != dbMessageStatus)
						) ||
						(
						(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED == messageStatus) &&
						(IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED != dbMessageStatus) &&
						(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != dbMessageStatus)
						) || 
						(
						(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED == messageStatus) &&
						(IM800Message.MessageStatus.OUTGOING_CLIENT_RECEIVED != dbMessageStatus)
						))) {
					dbChatMessage.setStatus(messageStatus);
					recordManager.saveAll();
					updated = true;
					
					if (messageStatus == IM800Message.MessageStatus.OUTGOING_SERVER_RECEIVED) {
						ElvavoLog.debug(TAG, "[processReceipt] message:" + message.getMessageId() + " update status to SERVER RECEIVED");
					} else {
						ElvavoLog.debug(TAG, "[processReceipt] message:" + message.getMessageId() + " update status to CLIENT RECEIVED");
					}
				} else {
					ElvavoLog.error(TAG, "[processReceipt] Incorrect message status to update:" + messageStatus + " for message:" + messageId + "  old status:" + dbMessageStatus);
				}
			} else {
				ElvavoLog.error(TAG, "Failed to update status:" + messageStatus + " for message:" + messageId);
			}

			// Set even when the status was rejected or the message was not found, so any receipt
			// packet counts as handled and skips incoming processing.
			updated = true;
		}
		
		return updated;
	}

	/**
	 * Marks outgoing messages as read by the sender of a displayed receipt; returns true whenever
	 * the receipt element exists, even when a later lookup fails.
	 */
	private boolean processDisplayedReceipt(@Nonnull ElvavoMessage displayedReceipt) {
		boolean handled = false;
		MessageElementType messageElementType = MessageElementType.DISPLAYED_RECEIPT;
		MessageElementFactory.GenericElement receiptElement = (MessageElementFactory.GenericElement) displayedReceipt.getElement(messageElementType);
		if (receiptElement == null) {
			return handled;
		}
		handled = true;
		// The id inside the receipt element names the displayed message, not the packet's own id.
		String messageId = receiptElement.getId();
		// if messageId is empty, no need to go further
		if (TextUtils.isEmpty(messageId)) {
			ElvavoLog.error(TAG, "[processDisplayedReceipt] message id in receipt is empty!");
			return handled;
		}
		RecordManager recordManager = new RecordManager();
		ChatMessageTable dbChatMessage = DatabaseFactory.ChatMessageQueries.findChatMessage(messageId, false, false, recordManager);
		if (dbChatMessage == null) {
			ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find message, id = " + messageId);
			return handled;
		}
		ChatRoom dbChatRoom = DatabaseFactory.ChatRoomQueries.findOrCreateChatRoom(dbChatMessage.getRoomId(), false, recordManager);
		if (dbChatRoom == null) {
			ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find room, id = " + dbChatMessage.getRoomId());
			return handled;
		}
		// The receipt is accepted when the displayed message is outgoing, or when it is incoming
		// in a group room and the receipt did not come from the multicast address.
		boolean isGroupChat = dbChatRoom.getChatType() == ElvavoChatType.GROUP;
		// Check if the message is OUTGOING message
		// or the receipt is sent by group chat
		if (dbChatMessage.getDirection() != IM800Message.MessageDirection.OUTGOING &&
				(!isGroupChat ||
						dbChatMessage.getDirection() != IM800Message.MessageDirection.INCOMING ||
						TextUtils.equals(ChatAddresses.getMulticastJid(), displayedReceipt.getFrom()))) {
			ElvavoLog.error(TAG, "[processDisplayedReceipt] invalid message! id = " + messageId);
			return handled;
		}
		// Find unread outgoing message from DB
		// Find the messages of the room sent no later than the current message and not read by the recipient.
		String selection = "roomId=? AND direction=? AND date<=? AND (recipientRead=? OR recipientRead IS NULL)";
		String[] args = new String[4];
		args[0] = dbChatMessage.getRoomId();
		args[1] = String.valueOf(IM800Message.MessageDirection.OUTGOING.ordinal());
		args[2] = String.valueOf(
				dbChatMessage.getDateOrDefault(-2L)
		);
		// recipientRead is matched as 0 or NULL, so messages never flagged are included.
		args[3] = "0";
		List<ChatMessageTable> readMessages =
				recordManager.query(ElvavoTable.ChatMessage, selection, args);
		if (readMessages.isEmpty()) {
			ElvavoLog.error(TAG, "[processDisplayedReceipt] failed to find unread outgoing messages in room " + dbChatMessage.getRoomId() + " before row id " + dbChatMessage.getId());
			return handled;
		}
		String jabberId = displayedReceipt.getFrom();
		// The sender joins each message's read set, and the set ignores repeats. For example, with
		// expectedReadCount 3 and readers {a, b}, a receipt from c reaches 3 and flags the message
		// read, while a second receipt from b leaves the count at 2.
		for (ChatMessageTable readMessage : readMessages) {
			int expectedReadCount = readMessage.getExpectedReadCount();
			Set<String> readJidSet = readMessage.getReadJidSet();
			readJidSet.add(jabberId);
			readMessage.setReadJidSet(readJidSet);
			int readCount = readJidSet.size();
			// If all recipients have read this message, update the recipientRead flag.
			if (expectedReadCount <= readCount) {
				readMessage.setRecipientRead(true);
				ElvavoLog.debug(TAG, "[processDisplayedReceipt] message is read! id = " + readMessage.getMessageId());
			} else {
				ElvavoLog.info(TAG, "[processDisplayedReceipt] message readCount = " + readCount + ", expectedReadCount = " + expectedReadCount + ", messageId = " + readMessage.getMessageId());
			}
		}
		// All modified rows are saved together, including those still below their expected count,
		// so partial read sets persist.
		recordManager.saveAll();
		return handled;
	}
	
	/**
	 * Any packet with an XMPPError returns true, which makes the drain loop skip incoming
	 * processing and offline counting for it.
	 */
	private boolean processError(ElvavoMessage message) {
		boolean updated = false;
		XMPPError xmppError = message.error;
		if (xmppError != null)
		{
			String messageId = message.getMessageId();
			XMPPError.Type xmppErrorType = xmppError.getType();
			String xmppErrorCondition = xmppError.getCondition();
			String xmppErrorMessage = xmppError.getMessage();
			ElvavoLog.error("MessageListener", "[processError]" + " messageId:" + messageId
					+ " xmppErrorType:" + xmppErrorType
					+ " xmppErrorCondition:" + xmppErrorCondition
					+ " xmppErrorMessage:" + xmppErrorMessage);
			
			RecordManager recordManager = new RecordManager();
			ChatMessageTable dbChatMessage = DatabaseFactory.ChatMessageQueries.findOrCreateChatMessage(messageId, true, recordManager);
			if (dbChatMessage != null) {
				IM800Message.MessageStatus messageStatus = dbChatMessage.getStatus();
				IM800Message.MessageDirection messageDirection = dbChatMessage.getDirection();
				ElvavoLog.error("MessageListener", "[processError]" + " messageId:" + messageId
						+ " messageStatus:" + messageStatus
						+ " messageDirection:" + messageDirection);
				if (messageDirection == IM800Message.MessageDirection.INCOMING) {
					ElvavoLog.error("MessageListener", "[processError] XMPPError found in incoming message!");
					dbChatMessage.setStatus(IM800Message.MessageStatus.INCOMING_INVALID);
				} else if (messageDirection == IM800Message.MessageDirection.OUTGOING) {
					ElvavoLog.error("MessageListener", "[processError] XMPPError found in outgoing message!?");
					// Only messages still processing or delivering become delivery failed;
					// messages already received or failed keep their status.
					switch (messageStatus) {
					case OUTGOING_PROCESSING:
					case OUTGOING_DELIVERING:
						dbChatMessage.setStatus(IM800Message.MessageStatus.OUTGOING_DELIVERY_FAILED);
						break;
					default:
						// nothing to do
						break;
					}
				}
			}
			// Runs even when no chat message was found.
			recordManager.saveAll();
			updated = true;
		}
		return updated;
	}
	
	/**
	 * Returns null for a null body or when NotificationParser.parse returns null; a parsed
	 * notification may rewrite the message, store transactions or replace social alerts before it
	 * is returned.
	 */
	private PushNotification parseNotificationBody(@Nonnull ElvavoMessage elvavoMsg) {
		String notificationJsonData = elvavoMsg.getBody();
		if (notificationJsonData == null) {
			return null;
		}
		
		PushNotification notification = NotificationParser.parse(notificationJsonData);
		if (notification != null) {
			if (notification instanceof GiftNotification) {
				GiftNotification gn = (GiftNotification) notification;
				// Gift notifications replace the body with the built content JSON and carry the
				// gift name as an XMPP nick element.
				elvavoMsg.setBody(gn.buildContentJson());
				
				MessageElementFactory.XmppNickElement nickElement = new MessageElementFactory.XmppNickElement();
				nickElement.setNickname(gn.getName());
				elvavoMsg.addElement(nickElement);
			}
			
			if (notification instanceof ApplyingHolder) {
				ServerApplying transaction = ((ApplyingHolder) notification).getApplying();
				
				if (transaction != null) {
					RecordManager recordManager = new RecordManager();
					DBStoreTransaction dbTransaction = DatabaseFactory.StoreTransactionQueries.findTransaction(transaction.getItem(), recordManager);
					
					// A transaction is stored as ClaimedNotViewed when it is absent locally or
					// present but unclaimed; one already claimed is left untouched.
					if (dbTransaction == null) {
						// No transaction in local DB
						DatabaseFactory.StoreTransactionQueries.applyServerApplyingWith(transaction, DBStoreTransaction.TransactionState.ClaimedNotViewed, recordManager, true);
						recordManager.saveAll();
					} else if (!dbTransaction.isClaimed()) {
						// Transaction in local DB is not yet claimed
						DatabaseFactory.StoreTransactionQueries.hasTransaction(dbTransaction.getTransactionId());
						DatabaseFactory.StoreTransactionQueries.applyServerApplyingWith(transaction, DBStoreTransaction.TransactionState.ClaimedNotViewed, recordManager, true);
						recordManager.saveAll();
					}
				}
			}
			
			if (notification instanceof MessageElementProvider) {
				IdentityElement element = ((MessageElementProvider) notification).getMessageElement();
				
				if (element != null) {
					elvavoMsg.setIdentityElement(element);
				}
				
				// Setting the room id here means processNotification finds it already set and
				// skips its peer-member fallback.
				ElvavoChatMember member = elvavoMsg.getPeerMember();
				if (member != null) {
					elvavoMsg.getDbMessage().setRoomId(member.getKeyString());
				}
			}
			
			if (notification instanceof ChatNotification) {
				// Existing social alerts are deleted first, so the notification's alerts replace
				// them instead of adding to them.
				DatabaseFactory.SocialAlertQueries.deleteSocialAlerts();
				DatabaseFactory.SocialAlertQueries.saveSocialAlerts(((ChatNotification) notification).getAlerts());
			}
		}
		
		return notification;
	}
	
	/**
	 * Runs until the queue stays empty for ten minutes or the thread is interrupted, then clears
	 * processTask so the next processPacket submits a fresh task.
	 */
	private final Runnable processIncomingMessageTask = new Runnable() {
		
		
		@Override
		public void run() {
			while (true) {
				Message xmppMessage;
				try {
					xmppMessage = incomingMessages.poll(10, TimeUnit.MINUTES);
					if (xmppMessage == null) {
						break;
					}
				} catch (InterruptedException e) {
					ElvavoLog.info(TAG, e.getMessage());
					break;
				}
				
				// RoomTextCache records progress text under the packet id, before and after
				// conversion.
				ElvavoChatRoom.RoomTextCache.putText(xmppMessage.getPacketID(), "Message received by listener");
				ElvavoMessage elvavoMessage = ElvavoMessage.fromPacket(xmppMessage);
				ElvavoChatRoom.RoomTextCache.putText(xmppMessage.getPacketID(), "Converting to ElvavoMessage finished");
				
		    	// The receipt reply goes out before any local processing, so it is sent even for
		    	// duplicates and error packets.
		    	if (elvavoMessage.hasRequestReceipt()) {
		    		// Create a client receipt packet and send it
		    		ElvavoMessage receipt = elvavoMessage.createReceipt(xmppMessage.getPacketID());
            if ( receipt != null ) {
            	ElvavoChannel channel = MessageListener.this.connection.getChannel();
            	if (channel != null) {
                channel.sendMessage(receipt);}
            	else {
            		ElvavoLog.error("elvavoChannel is null! Cannot reply receipt!");
            	}
            }
		    	}
		    	
		    	// The non-short-circuit | makes all four handlers run on every packet; any true
		    	// result marks it as a receipt and keeps it away from processIncomingMessage.
		    	boolean updated = processReceipt(elvavoMessage, MessageElementType.SERVER_RECEIPT)
		    			| processReceipt(elvavoMessage, MessageElementType.CLIENT_RECEIPT)
		    			| processDisplayedReceipt(elvavoMessage)
		    			| processSmsReceipt(elvavoMessage);
		    	
					// Error packets stop here, after the receipt handlers have seen them, and are
					// not counted as offline messages.
					if ( processError(elvavoMessage) ) {
            continue;
          }
		    	if (!updated) {
		    		processIncomingMessage(elvavoMessage);
		    	}
		    	
		    	if (elvavoMessage.getElement(MessageElementType.XMPP_DELAY) != null) {
		    		int batchSize = ElvavoDatabase.ProvisionSettings.offlineMessageBatchSize.getOrDefault(100);
		    		offlineMessageCount++;
		    		ElvavoLog.info(TAG, "Received Offline Message " +  offlineMessageCount + "/" + batchSize);
		    		// Once the count reaches the batch size (default 100), every further delayed
		    		// message calls startSession again until resetOfflineMessageCounter clears the
		    		// count; for example, the 100th and the 101st both trigger it.
		    		if (offlineMessageCount >= batchSize) {
		    			ElvavoChannel elvavoChannel = MessageListener.this.connection.getChannel();
		    			if ( elvavoChannel != null ) {
				    		ElvavoLog.info(TAG, "Request OfflineFetch again.");
		    				elvavoChannel.startSession();
		    			}
		    		}
		    	}
			}
			
			ElvavoLog.info("mProcessIncomingMessageTask stopped");
			processTask = null;
		}
	};

  /**
   * Clears the shared counter so the next offline batch is counted from zero.
   */
  public static void resetOfflineMessageCounter() {
    ElvavoLog.info(TAG, "Reset Offline Message Counter");
    offlineMessageCount = 0;
  }
}
