package ak.im.ui.activity.lock;

/**
 * The lock screen activity as seen by its fragments: whether the back key may leave the lock.
 */
public interface LockActivityHost {
    void setCanBack(boolean canBack);

    boolean isCanBack();
}
