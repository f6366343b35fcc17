/*
 * Declares channel detail actions: handling ChannelEvent, showing channel info, following and
 * unfollowing, history, recommending to friends with a card message, and the pin and push
 * switches.
 */
package ak.core;

import app.im.module.ChatMessage;

import ak.event.ChannelEvent;

public interface ChannelDetailView {

    void handleAKChannelEvent(ChannelEvent event);

    void inflateChannelInfo();

    void followChannel();

    void unfollowChannel();

    void checkHistoryMessage();

    void clearHistory();

    String getChannelName();

    ChatMessage getCardMessage();

    void recommendToFriend();

    void stickChannelSwitch(boolean isChecked);

    void toggleReceivePushSwitch();
}
