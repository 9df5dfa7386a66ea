package unnamed;

public class Node {
	Object value;
 	Node next;
	Node(ObjectQueue q) {};
	public Node() {
	}
}
