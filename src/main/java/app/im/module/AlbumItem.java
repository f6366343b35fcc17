package app.im.module;

/**
 * One picture album of the device: its name, the path of its most recent picture, how many
 * pictures it holds, and whether it is the album chosen.
 */
public class AlbumItem {

    private String name;

    private String recent;

    private int count;

    private boolean check;

    public AlbumItem(String name, String recent, int count, boolean check) {
        this.name = name;
        this.recent = recent;
        this.count = count;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public String getRecent() {
        return recent;
    }

    public int getCount() {
        return count;
    }

    public boolean isCheck() {
        return check;
    }
}
