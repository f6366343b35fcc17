package ak.im.listener;

/**
 * Activity回调。
 */
public interface ActivityResultCallback {
    /**
     * 回调
     * @param result 回调返回的内容
     * @param finishflag 是否activity结束
     */
    void callback(Object result, boolean finishflag);
    /**
     * 结束activity并清除选择的数据
     */
    void finishActivityAndClearSelectedData();
}
