package app.utils;

import java.util.Comparator;

import app.im.module.Group;

/**
 * Orders groups by the pinyin of their display name (nickname, else the JID), then by JID.
 */
public class GroupNameComparator implements Comparator<Group> {

    public GroupNameComparator() {
    }

    private static String key(Group g) {
        String name = g.getNickName() != null && g.getNickName().length() > 0 ? g.getNickName() : g.getName();
        return PinyinUtils.getPingYin(name).toLowerCase();
    }

    @Override
    public int compare(Group a, Group b) {
        int c = key(a).compareTo(key(b));
        if (c != 0) {
            return c;
        }
        String na = a.getName() == null ? "" : a.getName();
        String nb = b.getName() == null ? "" : b.getName();
        return na.compareTo(nb);
    }
}
