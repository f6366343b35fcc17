package app.utils;

import java.util.Comparator;

import app.im.module.ArrayContentMessage2;
import app.im.module.MessageSearchResult;
import app.im.module.SearchResultModel;

/**
 * Orders search results of one kind. Messages (type 5) and call logs (type 10): newest first by
 * their timestamp. Users (1), groups (3), channels (19) and anything else: by display name in
 * pinyin order, then by name.
 */
public class ResultComparator implements Comparator<SearchResultModel> {

    private final int type;

    public ResultComparator(int type) {
        this.type = type;
    }

    @Override
    public int compare(SearchResultModel m1, SearchResultModel m2) {
        if (type == 5 || type == 10) {
            int c = compareTimes(time(m2), time(m1));
            if (c != 0) {
                return c;
            }
        }
        int c = pinyin(m1.getDisplayName()).compareTo(pinyin(m2.getDisplayName()));
        if (c != 0) {
            return c;
        }
        return nonNull(m1.getName()).compareTo(nonNull(m2.getName()));
    }

    private static String time(SearchResultModel m) {
        if (m instanceof MessageSearchResult) {
            return ((MessageSearchResult) m).getmTimeStamp();
        } else if (m instanceof ArrayContentMessage2) {
            return ((ArrayContentMessage2) m).getmTimes();
        }
        return null;
    }

    /**
     * Timestamps are decimal milliseconds: a longer one is later; equal lengths compare as text.
     */
    private static int compareTimes(String t1, String t2) {
        t1 = nonNull(t1);
        t2 = nonNull(t2);
        if (t1.length() != t2.length()) {
            return t1.length() < t2.length() ? -1 : 1;
        }
        return t1.compareTo(t2);
    }

    private static String pinyin(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        String py = PinyinUtils.getPingYin(name);
        return py == null ? name.toLowerCase() : py.toLowerCase();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
