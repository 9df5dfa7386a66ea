package unnamed;

/* ObjectQueue.class
 * A simple FIFO queue (linked list) of Objects.
 */

public final class ObjectQueue {

    private Node head = null;  // Front of queue
    private Node tail = null;  // Back of queue
    public  int size  = 0;     // Number of items in queue

    /**
     * push(Object obj)
     * Adds an object to the back of the queue.
     * If empty, becomes head; if size==1, becomes tail.
     * Otherwise appends to end and updates tail.
     */
    public final void push(Object obj) {
        Node newNode = new Node();
        newNode.value = obj;
        newNode.next  = null;

        // tail is not set for the first item. While one item is queued only head refers to it, and
        // the second push links the two.
        if (this.size == 0) {
            // Queue is empty, this becomes head
            this.head = newNode;
        } else if (this.size == 1) {
            // Only one item, this becomes tail
            this.tail = newNode;
            this.head.next = this.tail;
        } else {
            // Append to tail
            this.tail.next = newNode;
            this.tail = newNode;
        }

        this.size++;
    }

    /**
     * pop()
     * Removes and returns the front object from the queue.
     * Returns null if queue is empty.
     * Updates head pointer to next node.
     */
    public final Object pop() {
        // An empty queue gives null, which cannot be told apart from a pushed null.
        if (this.size == 0) {
            return null;
        }

        Object result = this.head.value;
        // Only head moves here; tail is left as it is.
        this.head = this.head.next;
        this.size--;

        return result;
    }

}
