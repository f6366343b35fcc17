package ak.im.ui.view.contract;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import app.im.module.ChatMessage;
import app.im.module.ProgressItem;
import app.im.ui.view.MessageListAdapter;

/**
 * View side of a chat page's message list: the presenters (ChatRecordPresenter and its single and
 * group subclasses) drive the list through it; BaseChatActivity implements the list part and the
 * concrete chat pages the title and adapter filling.
 */
public interface ChatView {
    View getFirstVisibleItemView(int index);

    int getFirstVisibleItemPosition();

    void bindListViewAdapter(MessageListAdapter adapter);

    void initChatView();

    int getAllChildViewsCount();

    int getLastVisibleItemPosition();

    void updateItemView(int pos, int rpos);

    void notifyDataChanged();

    void notifyItemChanged(int index);

    void notifyMessageReadStatusChanged(int pos, ChatMessage msg);

    void notifyItemDeleted(int index);

    void notifyItemAdded(int index);

    void notifyItemAdded(int index, int count);

    void displayFastDown();

    void hideFastDown();

    RecyclerView getRecyclerView();

    int getChildCount();

    void updateAKeyIcon();

    void positioningMessageListView(int pos, boolean passiveOp, int fromTop);

    void positioningForAfterLoadOnePage(int pos, int fromTop);

    int firstMessageItemFromTop();

    View getChildView(int index);

    void inflateAdapter(List<ProgressItem> items);

    void refreshTitle();
}
