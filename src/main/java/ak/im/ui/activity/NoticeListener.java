package ak.im.ui.activity;

/**
 * 通知相关得监听器
 *
 */
public interface NoticeListener{
    /**
     * Receives notice text; the selection callbacks carry no arguments.
     */
    public void setNotice(String message);

    public void onNoticeGroupSelected();

    public void onNoticeContactsSelected();
}
