package app.im.module;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The "load more" row at the end of one department's members in the organisation address book
 * (id "0" for the root). status: 0 click to load, 1 loading, 2 complete, 3 load failed. One item
 * is kept per department id, and items with the same id are equal.
 */
public class LoadStatusItem {

    private static final ConcurrentHashMap<String, LoadStatusItem> items = new ConcurrentHashMap<>();

    private final String id;

    private int level;

    private int status;

    private LoadStatusItem(String id, int level) {
        this.id = id;
        this.level = level;
    }

    /**
     * Returns the row of department id, made on first use, at the given tree level.
     */
    public static LoadStatusItem getLoadStatus(String id, int level) {
        LoadStatusItem item = items.get(id);
        if (item == null) {
            item = new LoadStatusItem(id, level);
            LoadStatusItem old = items.putIfAbsent(id, item);
            if (old != null) {
                item = old;
            }
        }
        item.level = level;
        return item;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof LoadStatusItem && id != null && id.equals(((LoadStatusItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
