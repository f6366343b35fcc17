/*
 * Preview for burn-after-read text and voice messages. A text message shows its content. A voice
 * message plays its attachment path once, and the label switches from playing to done when
 * playback completes or fails. The player is released in onDestroy, while the base class's finish
 * does the burning.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.ChatMessage;
import app.utils.Logger;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a burn-after-read message that is not an image or a video: its text, or, for a voice
 * message, plays the voice once. Closing the screen burns a received message.
 */
public class BurnMsgViewActivity extends BaseMessagePreviewActivity {

    private MediaPlayer player;

    @Override
    protected void showMessage(ChatMessage message) {
        TextView textView = (TextView) findViewById(R.id.ak_preview_text);
        textView.setVisibility(View.VISIBLE);
        if ("audio".equals(message.getType())) {
            String path = getAttachmentPath(message);
            textView.setText(R.string.ak_burn_audio_playing);
            // With no attachment path, nothing is played.
            if (path != null) {
                try {
                    player = new MediaPlayer();
                    player.setDataSource(path);
                    player.setOnCompletionListener(mp -> textView.setText(R.string.ak_burn_audio_done));
                    // prepare is synchronous, so playback starts as soon as it returns. Any
                    // failure in these steps shows the done text instead.
                    player.prepare();
                    player.start();
                } catch (Exception e) {
                    Logger.w("BurnMsgViewActivity", "play burn audio failed:" + e.getMessage());
                    textView.setText(R.string.ak_burn_audio_done);
                }
            }
        } else {
            textView.setText(message.getContent());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player whether playback finished or not, so closing early also stops the
        // voice.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
