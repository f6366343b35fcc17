package app.im.module;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.utils.PinyinUtils;

/**
 * One department of the enterprise's organisation tree. Parsed from the app server's department
 * list (/app/getdepartments) or built from an Akeychat.Department; "0" as parentId marks a
 * department directly under the root. count is the number of members of the whole subtree.
 */
public class Organization {

    /**
     * 部门id
     */
    public String id;

    /**
     * 上级部门id，"0" 表示根节点下
     */
    @SerializedName("parent_id")
    public String parentId;

    /**
     * 部门名称
     */
    public String name;

    /**
     * 部门（含下级部门）人数
     */
    public int count;

    /**
     * 用户在该组织中所填的部门
     */
    public String department;

    private transient int level;

    private transient boolean expanded;

    private transient ArrayList<String> childIds = new ArrayList<>();

    @SerializedName("priority")
    private int mPriority;

    @SerializedName("is_virtual")
    private boolean isVirtual;

    private transient String namepy;

    private transient String sortLetters;

    public String getmId() {
        return id;
    }

    public String getmParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public ArrayList<String> getChildIds() {
        if (childIds == null) {
            childIds = new ArrayList<>();
        }
        return childIds;
    }

    /**
     * Adds a child department id once.
     */
    public void addChildId(String childId) {
        ArrayList<String> ids = getChildIds();
        if (childId != null && !ids.contains(childId)) {
            ids.add(childId);
        }
    }

    public int getmPriority() {
        return mPriority;
    }

    public void setmPriority(int mPriority) {
        this.mPriority = mPriority;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean virtual) {
        isVirtual = virtual;
    }

    public String getDisplayName() {
        return name;
    }

    public String getmDepartmentDisplayName() {
        return name;
    }

    /**
     * Recomputes the pinyin of the name and its section letter (A-Z, or "#").
     */
    public void refreshPinYin() {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        namepy = PinyinUtils.getPingYin(name);
        if (TextUtils.isEmpty(namepy)) {
            sortLetters = "#";
        } else {
            String first = namepy.substring(0, 1).toUpperCase();
            sortLetters = first.matches("[A-Z]") ? first : "#";
        }
    }

    public String getNamepy() {
        return TextUtils.isEmpty(namepy) ? "#" : namepy;
    }

    public String getSortLetters() {
        return TextUtils.isEmpty(sortLetters) ? "#" : sortLetters;
    }

    @Override
    public String toString() {
        return "Organization{id='" + id + "', parentId='" + parentId + "', name='" + name + "', count=" + count
                + ", level=" + level + "}";
    }
}
