package app.im.module;

import annotation.TreeExtraAnnotation;
import annotation.TreeIdAnnotation;
import annotation.TreeLabelAnnotation;
import annotation.TreeParentIdAnnotation;

/**
 * One node of the contacts' organisation tree: either a user (keyed by user name, mUser set) or a
 * department (keyed by its id, mUser null). TreeNodeUtils reads the annotated fields to build the
 * tree; parentId "0" puts the node under the root.
 */
public class ContactWrapper {

    @TreeIdAnnotation
    private String id;

    @TreeParentIdAnnotation
    public String parentId;

    @TreeLabelAnnotation
    private String mName;

    @TreeExtraAnnotation
    private User mUser;

    private int mPriority;

    public ContactWrapper(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public User getmUser() {
        return mUser;
    }

    /**
     * A user node is labelled with the user's display name.
     */
    public void setmUser(User mUser) {
        this.mUser = mUser;
        if (mUser != null) {
            this.mName = mUser.getDisplayName();
        }
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public int getmPriority() {
        return mPriority;
    }

    public void setmPriority(int mPriority) {
        this.mPriority = mPriority;
    }
}
