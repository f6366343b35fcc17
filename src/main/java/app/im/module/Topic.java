package app.im.module;

/**
 * A topic written at the very start of a message as "#text#". name is the whole topic including
 * both '#', with the chat it was used in, count how often it was used there and time the last use
 * (ms). Stored in the topics table (tp, with, count, ts).
 */
public class Topic {

    /**
     * 话题，含首尾的 #
     */
    public String name;

    /**
     * 使用该话题的会话
     */
    public String with;

    /**
     * 使用次数
     */
    public int count;

    /**
     * 最后使用时间
     */
    public long time;

    /**
     * Returns the topic the text starts with ("#abc#" for "#abc# hello"), or null when the text
     * does not start with '#', has no closing '#', or the topic is empty.
     */
    public static String findTopic(String text) {
        if (text == null || text.length() < 3 || text.charAt(0) != '#') {
            return null;
        }
        int end = text.indexOf('#', 1);
        if (end <= 1) {
            return null;
        }
        return text.substring(0, end + 1);
    }

    @Override
    public String toString() {
        return "Topic{name='" + name + "', with='" + with + "', count=" + count + ", time=" + time + "}";
    }
}
