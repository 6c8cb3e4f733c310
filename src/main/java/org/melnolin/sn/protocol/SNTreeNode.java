package org.melnolin.sn.protocol;

import java.util.ArrayList;
import java.util.List;

import org.melnolin.sn.protocol.message.Variable;

/**
 * Node of a variable tree: a Variable with ordered children. Like Swing's DefaultMutableTreeNode,
 * which Android does not have.
 */
public class SNTreeNode
{

	private final List<SNTreeNode> children = new ArrayList<>();
	private final boolean allowsChildren;
	private SNTreeNode parent = null;
	private Variable userObject;

	public SNTreeNode()
	{
		this(null, true);
	}

	public SNTreeNode(Variable userObject)
	{
		this(userObject, true);
	}

	public SNTreeNode(Variable userObject, boolean allowsChildren)
	{
		this.userObject = userObject;
		this.allowsChildren = allowsChildren;
	}

	public Variable getUserObject()
	{
		return userObject;
	}

	public void setUserObject(Variable userObject)
	{
		this.userObject = userObject;
	}

	/**
	 * Appends the child as last child; it leaves its former parent.
	 */
	public void add(SNTreeNode child)
	{
		if (!allowsChildren)
			throw new IllegalStateException("node does not allow children");
		if (child.parent != null)
			child.parent.children.remove(child);
		child.parent = this;
		children.add(child);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public SNTreeNode getChildAt(int index)
	{
		return children.get(index);
	}

	public SNTreeNode getParent()
	{
		return parent;
	}

	public Iterable<SNTreeNode> children()
	{
		return children;
	}

	@Override
	public String toString()
	{
		return (userObject == null) ? null : userObject.toString();
	}
}
