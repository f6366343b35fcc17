/*
 * Callback that receives a ChatMessage through onRecvResult.
 */
package ak.messaging;

import app.im.module.ChatMessage;

public interface ReceiveResultListener {
    void onRecvResult(ChatMessage msg);
}
