/*
 * Each comparison walks up to four keys in turn, each fetched by a helper that checks the row's
 * runtime type and falls back to a neutral value: 0 for the sort number, "#" for the letter, ""
 * for pinyin and name. Kinds a helper does not list, such as Group in sortNumber, get that
 * fallback, so mixed lists sort without failing casts. The helpers share no state; only the
 * alphabetOnly flag, fixed at construction, changes the path.
 */
package app.utils;

import java.util.Comparator;

import app.im.module.ContactWrapper;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.Organization;
import app.im.module.User;

/**
 * Orders contact rows of mixed kinds (User, GroupUser, Group, Organization, ContactWrapper).
 * By default the sort number of a user (priority of a department) comes first, the bigger the
 * earlier; then the section letter A-Z with "#" last; then the pinyin of the name; then the name.
 * With alphabetOnly the sort number is ignored, so rows stay grouped by their section letter.
 */
public class ContactComparator implements Comparator<Object> {

    private final boolean alphabetOnly;

    public ContactComparator() {
        this(false);
    }

    public ContactComparator(boolean alphabetOnly) {
        this.alphabetOnly = alphabetOnly;
    }

    @Override
    public int compare(Object o1, Object o2) {
        if (!alphabetOnly) {
            // Arguments are swapped so larger numbers come first: sort numbers 5 and 2 give
            // Float.compare(2, 5) = -1, placing the 5 row earlier.
            int c = Float.compare(sortNumber(o2), sortNumber(o1));
            if (c != 0) {
                return c;
            }
        }
        String l1 = sortLetters(o1);
        String l2 = sortLetters(o2);
        // Two "#" rows are equal here and fall through to pinyin; a "#" against a letter always
        // sorts after it.
        if (!l1.equals(l2)) {
            if ("#".equals(l1)) {
                return 1;
            }
            if ("#".equals(l2)) {
                return -1;
            }
            return l1.compareTo(l2);
        }
        int c = pinyin(o1).compareTo(pinyin(o2));
        if (c != 0) {
            return c;
        }
        return name(o1).compareTo(name(o2));
    }

    private static float sortNumber(Object o) {
        if (o instanceof User) {
            return ((User) o).getmSortNumber();
        } else if (o instanceof GroupUser) {
            return ((GroupUser) o).getmSortNumber();
        } else if (o instanceof Organization) {
            return ((Organization) o).getmPriority();
        } else if (o instanceof ContactWrapper) {
            ContactWrapper w = (ContactWrapper) o;
            // A wrapper around a user takes the user's sort number, otherwise its own priority.
            return w.getmUser() != null ? w.getmUser().getmSortNumber() : w.getmPriority();
        }
        return 0;
    }

    private static String sortLetters(Object o) {
        String letters = null;
        if (o instanceof User) {
            letters = ((User) o).getSortLetters();
        } else if (o instanceof GroupUser) {
            letters = ((GroupUser) o).getSortLetters();
        } else if (o instanceof Organization) {
            letters = ((Organization) o).getSortLetters();
        } else if (o instanceof ContactWrapper && ((ContactWrapper) o).getmUser() != null) {
            letters = ((ContactWrapper) o).getmUser().getSortLetters();
        } else {
            // Rows without stored sort letters (Group, or a wrapper with no user) take the
            // upper-cased first pinyin character, e.g. pinyin "zhang" gives "Z".
            String py = pinyin(o);
            if (py.length() > 0) {
                letters = py.substring(0, 1).toUpperCase();
            }
        }
        // Only a single upper-case letter passes; null, "ab" or "3" become "#".
        return letters != null && letters.matches("[A-Z]") ? letters : "#";
    }

    private static String pinyin(Object o) {
        String py = null;
        if (o instanceof User) {
            py = ((User) o).getNamepy();
        } else if (o instanceof GroupUser) {
            py = ((GroupUser) o).getNamepy();
        } else if (o instanceof Organization) {
            py = ((Organization) o).getNamepy();
        } else if (o instanceof ContactWrapper && ((ContactWrapper) o).getmUser() != null) {
            py = ((ContactWrapper) o).getmUser().getNamepy();
        } else {
            String name = name(o);
            if (name.length() > 0) {
                // This pinyin is recomputed from the name on every comparison, since nothing
                // caches it.
                py = PinyinUtils.getPingYin(name);
            }
        }
        return py == null ? "" : py;
    }

    private static String name(Object o) {
        String name = null;
        if (o instanceof User) {
            name = ((User) o).getDisplayName();
        } else if (o instanceof GroupUser) {
            name = ((GroupUser) o).getDisplayName();
        } else if (o instanceof Organization) {
            name = ((Organization) o).name;
        } else if (o instanceof Group) {
            name = ((Group) o).getNickName();
        } else if (o instanceof ContactWrapper) {
            name = ((ContactWrapper) o).getmName();
        }
        // Null names map to "", so compareTo never receives null.
        return name == null ? "" : name;
    }
}
