/*
 * Singly linked list cell holding one value and the next cell.
 */
package unnamed;

public class Node {
	Object value;
 	Node next;
	public Node() {
	}
}
