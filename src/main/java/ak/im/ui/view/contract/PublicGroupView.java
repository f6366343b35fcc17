package ak.im.ui.view.contract;

import java.util.List;

import app.im.module.Group;

/**
 * The public group search list (PublicGroupFragment) as driven by PublicGroupPresenterImpl.
 */
public interface PublicGroupView {
    void showQueringDialog();

    void dismissQueringDialog();

    void notifyDataSetChanged();

    void initAdapter(List<Group> groups);

    void setLoadStatus(int status, String keyword);

    void setTotalGroupCount(long total);
}
