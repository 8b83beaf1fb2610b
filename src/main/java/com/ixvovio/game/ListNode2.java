/*
 * Implements an intrusive doubly linked list in which one class plays two roles. A head uses
 * firstChild, lastChild and childCount, while an element uses its siblings, its parent and a
 * values payload. Callers supply the element nodes and attach data while inserting. unlink uses
 * the parent link to fix up the head it belongs to.
 */
package com.ixvovio.game;

public final class ListNode2 {
	private ListNode2 lastChild;
	private int childCount = 0;
	private ListNode2 parent;
	int[] values;
	ListNode2 nextSibling;
	private ListNode2 prevSibling;
	ListNode2 firstChild;

	/**
	 * Clears only the head. Nodes that were linked keep their sibling and parent fields until they
	 * are inserted again.
	 */
	public static final void reset(ListNode2 list) {
		list.firstChild = null;
		list.lastChild = null;
		list.childCount = 0;
	}

	/**
	 * On an empty list this returns null, which unlink accepts as a no-op.
	 */
	public static final ListNode2 removeFirstChild(ListNode2 list) {
		ListNode2 first = list.firstChild;
		ListNode2.unlink(first);
		return first;
	}

	/**
	 * Expects a node that is not currently linked. Its old links are overwritten, not detached.
	 */
	public static final void insertFirst(ListNode2 list, ListNode2 node,
			int[] values) {
		ListNode2 first = list.firstChild;
		node.values = values;
		if(first != null) {
			node.nextSibling = first;
			node.prevSibling = first.prevSibling;
			if(node.prevSibling != null) {
				node.prevSibling.nextSibling = node;
			}
			if(list.firstChild == first) {
				list.firstChild = node;
			}
		} else {
			node.nextSibling = list.firstChild;
			node.prevSibling = null;
			list.firstChild = node;
		}
		if(node.nextSibling != null) {
			node.nextSibling.prevSibling = node;
		}
		if(list.lastChild == null) {
			list.lastChild = node;
		}
		list.childCount++;
		node.parent = list;
	}

	/**
	 * Mirror of insertFirst, appending after lastChild.
	 */
	public static final void insertLast(ListNode2 list, ListNode2 node,
			int[] values) {
		ListNode2 last = list.lastChild;
		node.values = values;
		if(last != null) {
			node.prevSibling = last;
			node.nextSibling = last.nextSibling;
			if(node.nextSibling != null) {
				node.nextSibling.prevSibling = node;
			}
			if(list.lastChild == last) {
				list.lastChild = node;
			}
		} else {
			node.prevSibling = list.lastChild;
			node.nextSibling = null;
			list.lastChild = node;
		}
		if(node.prevSibling != null) {
			node.prevSibling.nextSibling = node;
		}

		if(list.firstChild == null) {
			list.firstChild = node;
		}
		list.childCount++;
		node.parent = list;
	}

	/**
	 * A node with no parent only has its sibling links cleared, and the count stays unchanged.
	 */
	public static final void unlink(ListNode2 node) {
		if(node != null) {
			ListNode2 list;
			if((list = node.parent) != null) {
				list.childCount--;
				if(node == list.firstChild) {
					list.firstChild = node.nextSibling;
				}
				if(node == list.lastChild) {
					list.lastChild = node.prevSibling;
				}
				if(node.nextSibling != null) {
					node.nextSibling.prevSibling = node.prevSibling;
				}
				if(node.prevSibling != null) {
					node.prevSibling.nextSibling = node.nextSibling;
				}
				node.parent = null;
			}
			node.prevSibling = null;
			node.nextSibling = null;
		}
	}
}
