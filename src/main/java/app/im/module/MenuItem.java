package app.im.module;

/**
 * One entry of a message's long-press menu: the operation it stands for and the text shown.
 */
public class MenuItem {

    /**
     * 操作类型
     */
    private int mOpType;

    /**
     * 显示的文字
     */
    private String content;

    public MenuItem(int opType, String content) {
        this.mOpType = opType;
        this.content = content;
    }

    public int getmOpType() {
        return mOpType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
