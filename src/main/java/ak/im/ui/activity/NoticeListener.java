package ak.im.ui.activity;

/**
 * 通知相关得监听器
 *
 */
public interface NoticeListener{
    /**
     * Receives the type of the notice tab now shown; the change callbacks carry no arguments.
     */
    public void setNoticeType(String type);

    public void onGroupNoticesChanged();

    public void onContactNoticesChanged();
}
