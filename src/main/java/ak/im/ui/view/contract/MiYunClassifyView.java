package ak.im.ui.view.contract;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import app.im.module.ClassifyItem;

/**
 * The cloud classification list screen (MiYunClassifyActivity) as driven by
 * MiyunClassifyPresenterImpl.
 */
public interface MiYunClassifyView {
    void showLoading(boolean isLoading);

    void refreshListView(ArrayList<ClassifyItem> classifyItems);

    void refreshNameCheckTips(boolean invalid, String content);

    /**
     * @param capacity key: used bytes, value: total bytes
     */
    void refreshMiyunCapacity(Map.Entry<Long, Long> capacity);

    void showPGDialog(String message, String title);

    void showPGDialog(String message, String title, boolean canBackCancel);

    void dismissPGDialog();

    void showToast(int resId);

    void showToast(String msg);

    Context getContext();
}
