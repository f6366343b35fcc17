/*
 * Generic base adapter that keeps rows in an ArrayList, which update refills in place. Subclasses
 * supply row views by overriding getView, which returns null here.
 */
package app.im.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListBaseAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ArrayList<T> items;

    public ListBaseAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        // A null list becomes an empty one, so items is never null after construction; a non-null
        // list is kept as is and shared with the caller.
        if (items == null) {
            this.items = new ArrayList<T>();
        } else {
            this.items = items;
        }
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * 刷新数据
     *
     * @param list
     */
    public void update(List<T> list) {
        // A null list leaves the rows unchanged and sends no notification, while an empty list
        // clears them.
        if (list != null) {
            items.clear();
            for (T t : list) {
                items.add(t);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list; changes made through it show only after notifyDataSetChanged.
     */
    public ArrayList<T> getItems() {
        return items;
    }
}
