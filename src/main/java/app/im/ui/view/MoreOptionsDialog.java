/*
 * Dialog holding one list view, filled by a LockModeAdapter and click listener that callers pass
 * in. The list view is looked up in the constructor, so both setters can be called as soon as the
 * dialog is built.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

public class MoreOptionsDialog extends BaseDialog {
    private ListView listView;

    public MoreOptionsDialog(Context context) {
        super(context, R.layout.dialog_more_options);
        initListView();
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.dialog_list);
    }

    public void setAdapter(LockModeAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }
}
