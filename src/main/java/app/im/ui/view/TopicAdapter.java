/*
 * Binds a list of Topic objects to ak_topic_item rows, showing each topic's name and count and
 * attaching one shared click listener. The listener reads the Topic back from the clicked row's
 * tag. refreshTopics swaps in a new list and rebinds every row.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Topic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The topics offered above the chat input: name and use count. Each row carries its Topic as its
 * tag for the click listener.
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicHolder> {

    private final LayoutInflater inflater;
    private ArrayList<Topic> topics;
    private View.OnClickListener clickListener;

    public TopicAdapter(Context context, ArrayList<Topic> topics) {
        this.inflater = LayoutInflater.from(context);
        this.topics = topics;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void refreshTopics(ArrayList<Topic> topics) {
        this.topics = topics;
        notifyDataSetChanged();
    }

    @Override
    public TopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TopicHolder(inflater.inflate(R.layout.ak_topic_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TopicHolder holder, int position) {
        Topic topic = topics.get(position);
        holder.itemView.setTag(topic);
        // The listener is read at bind time, so a later setClickListener reaches only rows bound
        // after it.
        holder.itemView.setOnClickListener(clickListener);
        holder.name.setText(topic.name);
        // The count is turned into a String before setText.
        holder.count.setText(String.valueOf(topic.count));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return topics == null ? 0 : topics.size();
    }

    /**
     * Looks up both text views once per created row, so binding never searches the view tree.
     */
    static class TopicHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        TopicHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.ak_topic_name);
            count = (TextView) v.findViewById(R.id.ak_topic_count);
        }
    }
}
