/*
 * A node in a tree with string ids, where pId names the parent's id (default "0") and parent and
 * children hold the actual links. Nothing here keeps pId, parent and children consistent; callers
 * set each link themselves. Depth, root and leaf tests follow the parent and children references,
 * and collapsing a node collapses its whole subtree.
 */
package app.im.module;

import java.util.ArrayList;
import java.util.List;

public class TreeNode
{
    public Object extra;
    private int icon;

	private String id;
	private String pId = "0";
	private String name;
	private boolean expand = false;

	private List<TreeNode> children = new ArrayList<TreeNode>();
	private TreeNode parent;

	public int getIcon()
	{
		return icon;
	}

	public void setIcon(int icon)
	{
		this.icon = icon;
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getpId()
	{
		return pId;
	}

	public void setpId(String pId)
	{
		this.pId = pId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isExpand()
	{
		return expand;
	}

	public List<TreeNode> getChildren()
	{
		return children;
	}

	public void setChildren(List<TreeNode> children)
	{
		this.children = children;
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public void setParent(TreeNode parent)
	{
		this.parent = parent;
	}

	/**
	 * 是否为根节点
	 */
	public boolean isRoot()
	{
		return parent == null;
	}

	/**
	 * 判断父节点是否展开
	 */
	public boolean isParentExpand()
	{
		// A root reports false because it has no parent to be expanded.
		if (parent == null)
			return false;
		return parent.isExpand();
	}

	/**
	 * 是否是叶子界点
	 */
	public boolean isLeaf()
	{
		return children.size() == 0;
	}

	/**
	 * 获取level
	 */
	public int getLevel()
	{
		// Counts parent links recursively: a node whose parent has a null parent is at level 1.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public void setExpand(boolean expand)
	{
		this.expand = expand;
		// Only collapsing propagates: setExpand(false) recursively collapses every descendant,
		// while setExpand(true) changes this node alone.
		if (!expand)
		{
			for (TreeNode node : children)
			{
				node.setExpand(expand);
			}
		}
	}

	/**
	 * 返回条目总数
	 */
	public long getAllChildCount() {
		// Counts leaves under this node, not all descendants: a child with two leaf children adds
		// 2, not 3, and a leaf node itself returns 0.
		long i = 0;
		for (TreeNode node : children) {
			if (node.isLeaf()) {
				i++;
			} else {
				i += node.getAllChildCount();
			}
		}
		return i;
	}

	public TreeNode() {
	}

	public TreeNode(String id, String pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}
}
