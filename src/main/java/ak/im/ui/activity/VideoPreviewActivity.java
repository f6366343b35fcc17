/*
 * Plays a message's video attachment in a VideoView with standard media controls and closes at
 * once when there is no path. Playback rewinds to the start when it finishes, is paused in onPause
 * and is stopped in onDestroy.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.ChatMessage;

import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of a message full screen.
 */
public class VideoPreviewActivity extends BaseMessagePreviewActivity {

    private VideoView videoView;

    @Override
    protected void showMessage(ChatMessage message) {
        videoView = (VideoView) findViewById(R.id.ak_preview_video);
        videoView.setVisibility(View.VISIBLE);
        String path = getAttachmentPath(message);
        if (path == null) {
            finish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        // Rewinding on completion lets the controls play the video again from the start.
        videoView.setOnCompletionListener(mp -> videoView.seekTo(0));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView stays null if showMessage never ran, so both lifecycle hooks check it.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
