package ak.im.ui.view.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.im.module.ChatMessage;

/**
 * The attachment manager list (AttachFileManageFragment) as driven by
 * AttachFileManagePresenterImpl.
 */
public interface FileManageView {
    void initAdapter(List<ChatMessage> attachments, HashMap<String, ChatMessage> pendingDownloadMsgList);

    void notifyDataSetChanged();

    void setLoadStatus(int status, String operation);

    void refreshViewAfterSelectItem(int pos, int selectCount);

    void refreshViewAfterDeleteFiles();

    void sendBroadcast(String sessionType, String fileName, ArrayList<String> fileKeyList);

    void refreshMiyunClassifyTitle(long count);

    void showLoading(boolean show);

    void onlyRefreshSelectView();

    void showToast(String text);
}
