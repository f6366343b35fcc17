/*
 * Fills the preview screen for an image message: showMessage reveals the image view, makes a tap
 * close the activity and loads the attachment path through Glide, or shows a placeholder drawable
 * when the message has no path.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.ChatMessage;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the image of a message full screen (a tap closes it).
 */
public class ImagePreviewActivity extends BaseMessagePreviewActivity {

    @Override
    protected void showMessage(ChatMessage message) {
        ImageView imageView = (ImageView) findViewById(R.id.ak_preview_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(v -> finish());
        String path = getAttachmentPath(message);
        if (path != null) {
            Glide.with(this).load(path).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.pictures_no);
        }
    }
}
