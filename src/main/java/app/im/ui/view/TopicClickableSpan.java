/*
 * Makes a piece of text tappable as a topic link. A tap opens a chat screen through
 * AppUtils.startChatActivity with the topic's with field, the given name and the topic itself. The
 * text is drawn without the usual underline.
 */
package app.im.ui.view;

import app.im.module.Topic;
import ak.im.ui.activity.IBaseActivity;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.utils.AppUtils;

public class TopicClickableSpan extends ClickableSpan {

    private Topic topic;
    private OnTopicClickListener listener;
    private String topicName;

    public TopicClickableSpan(Topic topic, IBaseActivity activity, String name) {
        this.topic = topic;
        this.topicName = name;
        // The lambda ignores its argument and reads the stored topic and name, and it keeps a
        // reference to the activity for later taps.
        listener = topic1 -> AppUtils.startChatActivity(activity.getActivity(), this.topic.with, null, topicName, this.topic);
    }

    @Override
    public void onClick(View widget) {
        if (null != listener) {
            listener.handleTopicClick(topic);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    public interface OnTopicClickListener {
        void handleTopicClick(Topic topic);
    }

}
