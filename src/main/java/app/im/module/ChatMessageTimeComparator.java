package app.im.module;

import java.util.Comparator;

public class ChatMessageTimeComparator implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage lhs, ChatMessage rhs) {
        // Two null timestamps are equal. A null timestamp on the left sorts first. Otherwise, a null one on the right sorts last.
        if (null == lhs.getTimestamp() && null == rhs.getTimestamp()) {
            return 0;
        }
        if (null == lhs.getTimestamp()) {
            return Integer.MIN_VALUE;
        }
        if (null == rhs.getTimestamp()) {
            return Integer.MAX_VALUE;
        }
        return lhs.getTimestamp().compareTo(rhs.getTimestamp());
    }

}
