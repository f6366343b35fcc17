package ak.im.listener;

/**
 * Activity回调。
 */
public interface ActivityResultCallback {
    /**
     * 回调
     * @param result 回调返回的内容
     * @param isAdd true 时加入所选, false 时从所选中移除
     */
    void callback(Object result, boolean isAdd);
    /**
     * 结束activity并清除选择的数据
     */
    void finishActivityAndClearSelectedData();
}
