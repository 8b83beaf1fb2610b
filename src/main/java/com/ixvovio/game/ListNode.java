package com.ixvovio.game;

public final class ListNode {

	/**
	 * first is the end whose next is null, and last is the end whose prev is null. Walking from
	 * first follows prev links, and walking from last follows next links.
	 */
	ListNode first;
	ListNode last;
	int size = 0;
	ListNode owner;
	Vehicle item;
	ListNode prev;
	ListNode next;

	/**
	 * Reset list to empty state.
	 *
	 * @param list the list
	 *
	 */
	public static final void reset(ListNode list) {
		// Only the header is cleared. Nodes still in the list keep their links and owner.
		list.first = null;
		list.last = null;
		list.size = 0;
	}

	/**
	 * Remove and return first node in list.
	 *
	 * @param list the list
	 *
	 * @return	 Node
	 */
	public static final ListNode removeFirst(ListNode list) {
		// On an empty list this returns null, and unlink ignores it.
		final ListNode node = list.first;
		unlink(node);
		return node;
	}

	/**
	 * Insert node in list after specified node, or as first node if none is specified
	 *
	 * @param list the list
	 *
	 * @param after the node after which the new node will be inserted,
	 *		  or <tt>null</tt> if the new node is to be inserted
	 *		  as the first node in the list.
	 *
	 * @param node	   the new node to insert.
	 *
	 * @param item the object to associate with the new node.
	 *
	 */
	public static final void insertAfter(ListNode list, ListNode after, ListNode node, Vehicle item) {
		node.item = item;

		if (after != null) {
			node.prev = after;
			node.next = after.next;
			if (node.next != null) node.next.prev = node;
			// after is taken toward the first end, so inserting after first makes the new node
			// first.
			if (list.first == after) list.first = node;
		} else {
			node.prev = list.first;
			node.next = null;
			list.first = node;
		}

		if (node.prev != null) node.prev.next = node;

		if (list.last == null) list.last = node;

		list.size++;
		// owner lets unlink fix the list's ends and size from the node alone.
		node.owner = list;
	}

	/**
	 * Insert node in list before specified node, or as last node if none is specified
	 *
	 * @param list the list
	 *
	 * @param before  the node before which the new node will be inserted,
	 *		  or <tt>null</tt> if the new node is to be inserted
	 *		  as the last node in the list.
	 *
	 * @param node	   the new node to insert.
	 *
	 * @param item the object to associate with the new node.
	 *
	 */
	public static final void insertBefore(ListNode list, ListNode before, ListNode node, Vehicle item) {
		node.item = item;

		if (before != null) {
			node.next = before;
			node.prev = before.prev;
			if (node.prev != null) node.prev.next = node;
			// In the same way, inserting before last makes the new node last.
			if (list.last == before) list.last = node;
		} else {
			node.next = list.last;
			node.prev = null;
			list.last = node;
		}

		if (node.next != null) node.next.prev = node;
		if (list.first == null) list.first = node;
		list.size++;
		node.owner = list;
	}

	/**
	 * Unlink node from list. This method breaks all bonds to other nodes.
	 *
	 * @param node the node
	 */
	public static final void unlink(ListNode node) {
		// A node with no owner only has its own links cleared. Its neighbours are not touched.
		if (node == null) return;

		ListNode list = node.owner;

		if (list != null) {
			list.size--;
			if (node == list.first) list.first = node.prev;
			if (node == list.last) list.last = node.next;
			if (node.prev != null) node.prev.next = node.next;
			if (node.next != null) node.next.prev = node.prev;
			node.owner = null;
		}

		node.next = node.prev = null;
	}
}
