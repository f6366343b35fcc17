/*
 * Shows a tree of nodes as a flat list, indenting each row by its depth. The constructor builds
 * sorted root nodes from the data through TreeNodeUtils, keeps only the visible ones, and sets an
 * item click handler on the ListView. A click toggles the node's expansion, rebuilds the visible
 * list and refreshes, then calls the optional listener. Subclasses build each row in
 * getConvertView.
 */
package app.im.ui.view;

import app.im.module.TreeNode;
import app.utils.ConvertUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class BaseTreeAdapter<T> extends BaseAdapter {
    /**
     * Left padding per tree level; a node at level 2 gets 2 * INDENT.
     */
    public static final int INDENT = ConvertUtils.dip2px(23);
    protected List<TreeNode> rootNodes;
    /**
     * Derived from rootNodes by filterVisibleNode; rebuilt after every expand or collapse and
     * every refresh, and read by getCount, getItem and getView.
     */
    protected List<TreeNode> visibleNodes;
    protected LayoutInflater inflater;
    protected Context context;
    protected int defaultExpandLevel;


    public abstract View getConvertView(TreeNode node, int position, View convertView, ViewGroup parent);

    private OnTreeNodeClickListener onTreeNodeClickListener;

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        this.onTreeNodeClickListener = onTreeNodeClickListener;
    }

    /**
     * @param defaultExpandLevel 默认展开等级
     * @param datas              数据
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public BaseTreeAdapter(ListView view, Context context, List<T> datas, int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException {
        this.context = context;
        this.defaultExpandLevel = defaultExpandLevel;
        /**
         * 对数据进行排序
         */
        rootNodes = TreeNodeUtils.getSortedNodes(datas, defaultExpandLevel, false);
        /**
         * 获取展开的节点
         */
        visibleNodes = TreeNodeUtils.filterVisibleNode(rootNodes);
        inflater = LayoutInflater.from(context);

        // The expansion is toggled before the listener runs, so the listener gets the node found
        // at this position in the rebuilt visible list.
        view.setOnItemClickListener((parent, v, position, id) -> {
            expandOrCollapse(position);
            if (onTreeNodeClickListener != null) {
                onTreeNodeClickListener.onClick(visibleNodes.get(position), position);
            }
        });

    }

    /**
     * 展开或收起
     *
     * @param position
     */
    public void expandOrCollapse(int position) {
        TreeNode treeNode = visibleNodes.get(position);

        if (treeNode != null) {
            // Leaves can't expand, so clicking one leaves the list unchanged and sends no refresh.
            if (treeNode.isLeaf())
                return;
            // 点击之后展开与闭合
            treeNode.setExpand(!treeNode.isExpand());

            visibleNodes = TreeNodeUtils.filterVisibleNode(rootNodes);// 选择性地将节点显示出来。

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode node = visibleNodes.get(position);
        View view = getConvertView(node, position, convertView, parent);
        // Only the left padding grows with depth; top, right and bottom are fixed at 3 pixels,
        // e.g. level 0 gets 0 left padding.
        view.setPadding(node.getLevel() * BaseTreeAdapter.INDENT, 3, 3, 3);
        return view;
    }

    /**
     * 相关数据发生变化时调用，刷新视图
     */
    public void refreshData(List<T> datas) {
        try {
            // Passes true as the last argument where the constructor passes false. If
            // IllegalAccessException is thrown, it is only printed and the previous nodes stay
            // shown.
            rootNodes = TreeNodeUtils.getSortedNodes(datas, defaultExpandLevel, true);
            /**
             * 获取展开的节点
             */
            visibleNodes = TreeNodeUtils.filterVisibleNode(rootNodes);
            notifyDataSetChanged();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public interface OnTreeNodeClickListener {
        void onClick(TreeNode node, int position);
    }
}
