/*
 * Callbacks for channel events, for messages from a channel, and for errors carrying an error type
 * and text.
 */
package com.elvavo.channel;

import com.elvavo.type.ElvavoError;

public interface ChannelEventListener {

    public void onEvent(XmppChannel channel);
    public void onEventMessage(XmppChannel channel, String message);
    public void onErrorEvent(ElvavoError elvavoErrorType, String data);

}
