package app.ui.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * WheelAdapter which provides views for items to display in WheelView
 */
public interface WheelAdapter
{
    /**
     * Gets count of items in wheel
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets view for item with specified index
     * @param index the item index
     * @param cachedView the someone cachedView that might be reused, or null
     * @param parent the parent ViewGroup
     * @return the wheel item View
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Gets view that will be shown before or after wheel items as padding
     * @param cachedView the someone cachedView that might be reused, or null
     * @param parent the parent ViewGroup
     * @return the wheel item padding View
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the observer.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     *
     * @param observer the observer.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
