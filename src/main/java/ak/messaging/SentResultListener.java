/*
 * Callback receiving a ChatMessage together with its SendResult.
 */
package ak.messaging;

import ak.event.SendResult;
import app.im.module.ChatMessage;

public interface SentResultListener {
    void onSentResult(ChatMessage msg, SendResult result );
}
