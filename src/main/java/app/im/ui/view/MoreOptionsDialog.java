package app.im.ui.view;

import app.im.AppResources;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

public class MoreOptionsDialog extends BaseDialog {
    private ListView listView;

    public MoreOptionsDialog(Context context) {
        super(context, AppResources.LayoutRes.dialog_more_options);
        // listView is looked up here, so setAdapter and setOnItemClickListener can be called right
        // after construction.
        initListView();
    }

    private void initListView() {
        listView = (ListView) findViewById(AppResources.IdRes.dialog_list);
    }

    public void setAdapter(LockModeAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }
}
