package ak.im.listener;

/**
 * Business:软键盘监听接口
 */
public interface SoftKeyboardListener {
    /**
     * 软键盘开启监听
     */
    void softKeyboardOpen();

    /**
     * 软键盘关闭监听
     */
    void softKeyboardClose();
}
