/*
 * Holds one search result: a type code, an ID name, a count and a display nickname, with plain
 * getters and setters.
 */
package app.im.module;

public class SearchResultModel {
    private int type;

    /**
     * ID
     */
    private String name;

    /**
     * 群包含数
     */
    private int count;

    /**
     * 昵称
     */
    private String displayName;

    public SearchResultModel() {
        // These defaults mark an empty result: type -1 and name "", while count stays 0 and
        // displayName stays null.
        type = -1;
        name = "";
    }

    public SearchResultModel(int type, String name, int count, String displayName) {
        this.type = type;
        this.name = name;
        this.count = count;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        // Prints all four fields in declaration order, e.g. "SearchResultModel [type=1, name=a,
        // count=3, displayName=b]".
        return "SearchResultModel [type=" + type + ", name=" + name + ", count=" + count + ", displayName="
                + displayName + "]";
    }

}
