/*
 * Turns annotated beans into TreeNode rows for a tree view, reading id, parent id, label and extra
 * data by reflection. getSortedNodes builds and links the nodes, then lists each root followed
 * depth-first by its subtree, expanding nodes down to a given level; filterVisibleNode later keeps
 * only rows whose parents are open. Nodes are kept in the static nodeCache by id, so rebuilds
 * reuse the same objects and their state.
 */
package app.im.ui.view;

import annotation.TreeExtraAnnotation;
import annotation.TreeIdAnnotation;
import annotation.TreeLabelAnnotation;
import annotation.TreeParentIdAnnotation;
import app.im.R;
import app.im.module.TreeNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TreeNodeUtils {
	
	// 按id缓存已创建的TreeNode，重复构建时复用
	public static ConcurrentHashMap<String, TreeNode> nodeCache;
	
	/**
	 * 传入普通bean的集合，转化为排序后的Node
	 * 
	 * @param beans
	 * @param defaultExpandLevel
	 *            默认展开层级 ,从1开始计数
	 * @param flag
	 */
	public static <T> List<TreeNode> getSortedNodes(List<T> beans,
			int defaultExpandLevel, boolean flag)
			throws IllegalArgumentException, IllegalAccessException {
		List<TreeNode> result = new ArrayList<TreeNode>();
		// 将用户数据转化为List<Node>
		List<TreeNode> nodes = buildTree(beans);

		// 拿到根节点
		List<TreeNode> rootNodes = getRootNodes(nodes);
		// 遍历根节点
		for (TreeNode node : rootNodes) {
			// Roots are level 1; with defaultExpandLevel 2, roots and their children are expanded,
			// and deeper nodes are not touched.
			addNodeRecursive(result, node, defaultExpandLevel, 1);
		}

		return result;

	}

	/**
	 * 过滤出可见的Node
	 * 
	 * @param nodes
	 *            所有的TreeNode
	 */
	public static List<TreeNode> filterVisibleNode(List<TreeNode> nodes) {
		List<TreeNode> result = new ArrayList<TreeNode>();

		for (TreeNode node : nodes) {
			// 如果为跟节点，或者上层目录为展开状态
			if (node.isRoot() || node.isParentExpand()) {
				// Refreshed because the expand state may have changed since the build.
				updateIcon(node);
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * 将bean转化为TreeNode，并建立节点间的父子关系
	 * 
	 * @param beans
	 */
	private static <T> List<TreeNode> buildTree(List<T> beans)
			throws IllegalArgumentException, IllegalAccessException {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		TreeNode temp = null;

		for (T bean : beans) {
			String id = "-1";
			String pId = "-1";
			Class beanClass = bean.getClass();
			// Only fields declared on the bean's own class are scanned, not inherited ones.
			Field[] fields = beanClass.getDeclaredFields();
			Object extra = null;
			String label = null;
			for (Field field : fields) {
				// 找到id
				if (field.getAnnotation(TreeIdAnnotation.class) != null) {
					field.setAccessible(true);
					id = (String) field.get(bean);

				}
				// 找到pId
				if (field.getAnnotation(TreeParentIdAnnotation.class) != null) {
					field.setAccessible(true);
					pId = (String) field.get(bean);

				}
				// 找到label
				if (field.getAnnotation(TreeLabelAnnotation.class) != null) {
					field.setAccessible(true);
					label = (String) field.get(bean);
				}
				// 找到附加数据
				if (field.getAnnotation(TreeExtraAnnotation.class) != null) {
					field.setAccessible(true);
					extra = field.get(bean);
				}
				// id、pId、label和附加数据都已找到时停止查找
				if (!"-1".equals(id) && !"-1".equals(pId) && label != null && extra != null) {
					// Stops early only once all four are set, so a null extra value means every
					// field is scanned.
					break;
				}
			}
			// 去掉根目录。
			if ("0".equals(id) ) {
				// A bean with id "0" gets no node, so nothing is linked to it as parent.
				continue;
			}
			if (nodeCache==null){
				nodeCache=new ConcurrentHashMap<String, TreeNode>(beans.size());
			}
			// A cached node keeps its other state, such as expand, and has its children cleared
			// because links are rebuilt below.
			temp = nodeCache.get(id);
			if (temp==null){
				temp = new TreeNode(id, pId, label);
				nodeCache.put(id, temp);
			}else{
				temp.setId(id);
				temp.setpId(pId);
				temp.setName(label);
				temp.getChildren().clear();
			}
			
			temp.extra = extra;
			nodes.add(temp);
		}
		/**
		 * 设置TreeNode间的关系，按树形结构组织
		 */
		for (int i = 0; i < nodes.size(); i++) {
			// Each pair is compared once and linked in whichever direction matches, so parents may
			// come before or after children in the bean list; cost grows with the square of the
			// node count.
			TreeNode node = nodes.get(i);
			for (int j = i + 1; j < nodes.size(); j++) {
				TreeNode n = nodes.get(j);
				if (n.getpId().equals(node.getId())) {
					node.getChildren().add(n);
					n.setParent(node);
				} else if (n.getId().equals(node.getpId())) {
					n.getChildren().add(node);
					node.setParent(n);
				}
			}
		}

		for (TreeNode n : nodes) {
			updateIcon(n);
		}
		return nodes;
	}

	/**
	 * 获取根节点
	 * 
	 * @param nodes
	 */
	private static List<TreeNode> getRootNodes(List<TreeNode> nodes) {
		List<TreeNode> root = new ArrayList<TreeNode>();
		for (TreeNode node : nodes) {
			if (node.isRoot()) {
				root.add(node);
			}
		}
		return root;
	}

	/**
	 * 插入 TreeNode
	 * 
	 * @param nodes
	 * @param node
	 * @param defaultExpandLevel
	 * @param currentLevel
	 */
	private static void addNodeRecursive(List<TreeNode> nodes, TreeNode node,
			int defaultExpandLevel, int currentLevel) {
		nodes.add(node);
		// Expansion is only switched on here, never off.
		if (defaultExpandLevel >= currentLevel) {
			node.setExpand(true);
		}
		// 叶子节点直接返回
		if (node.isLeaf())
			return;
		// 为所有的孩子节点增加条目
		for (int i = 0; i < node.getChildren().size(); i++) {
			addNodeRecursive(nodes, node.getChildren().get(i),
					defaultExpandLevel, currentLevel + 1);
		}
	}

	/**
	 * 设置Node 展开/关闭 图标
	 * 
	 * @param node
	 */
	private static void updateIcon(TreeNode node) {
		// Leaves get -1 instead of a drawable.
		if (node.getChildren().size() > 0 && node.isExpand()) {
			node.setIcon(R.drawable.arrow_down);
		} else if (node.getChildren().size() > 0 && !node.isExpand()) {
			node.setIcon(R.drawable.arrow_right);
		} else
			node.setIcon(-1);
	}
}
