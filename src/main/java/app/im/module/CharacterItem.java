/*
 * Mutable pair of an int id and a character string, read and written through getId/setId and the
 * character getter and setter.
 */
package app.im.module;

/**
 *
 * 字符bean
 */
public class CharacterItem {

    private int itemId;
    private String character;

    public int getId() {
        return itemId;
    }

    public void setId(int id) {
        this.itemId = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }


}
