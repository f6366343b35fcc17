package app.im.module;

/**
 * One directory ("classify") of the private cloud: 0 is the default directory, 1 the collection,
 * the server gives user-made ones higher ids. Natural order is by directory id. Setters return the
 * item so they can be chained.
 */
public class ClassifyItem implements Comparable<ClassifyItem> {

    private long directoryId;

    private long parentId;

    private String name;

    /**
     * 目录中的文件数
     */
    private long count;

    public long getDirectoryId() {
        return directoryId;
    }

    public ClassifyItem setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public long getParentId() {
        return parentId;
    }

    public ClassifyItem setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getName() {
        return name;
    }

    public ClassifyItem setName(String name) {
        this.name = name;
        return this;
    }

    public long getCount() {
        return count;
    }

    public ClassifyItem setCount(long count) {
        this.count = count;
        return this;
    }

    @Override
    public int compareTo(ClassifyItem o) {
        return directoryId < o.directoryId ? -1 : (directoryId == o.directoryId ? 0 : 1);
    }

    @Override
    public String toString() {
        return "ClassifyItem{directoryId=" + directoryId + ", parentId=" + parentId + ", name='" + name + "', count="
                + count + "}";
    }
}
