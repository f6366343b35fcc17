/*
 * Declares broadcasting of text, images, video, cards, audio and files, together with the burn
 * mode that applies to them. broadcastMessages takes a MessageBuilder and a MessageGenerator and
 * returns an Observable of MessageBuilder.
 */
package ak.core;

import app.im.module.ChatMessage;
import app.im.module.MessageBuilder;

import io.reactivex.Observable;

import java.util.ArrayList;

public interface BroadcastView {

    /**
     * A single-method callback, so it can be passed as a lambda that maps a MessageBuilder to a
     * ChatMessage.
     */
    interface MessageGenerator {
        ChatMessage generateMessage(MessageBuilder builder);
    }

    /**
     * 生成可以用来发送“广播消息”的MessageBuilder；
     */
    MessageBuilder decorChatMessageBuilder(MessageBuilder builder);

    Observable<MessageBuilder> broadcastMessages(MessageBuilder builder, MessageGenerator generator);

    void broadcastText(String text);

    void handleBurnSwitch(String burnMode);

    String getCurrentBurnMode();

    void handleImage(ArrayList<String> ouFilePaths, String text);

    /**
     * Takes the same paths as handleImage, plus the burn mode and the no-shot length.
     */
    void broadcastImage(ArrayList<String> ouFilePaths, String burnMode, int noShotLength);

    void broadcastVideo(String videoPath, final String firstFramePath);

    void broadcastCard(String card);

    void broadcastAudio(String path, int duration);

    void broadcastFile(String path);
}
