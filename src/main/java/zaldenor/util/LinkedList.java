/*
 * Implements a singly linked list with an internal cursor kept as `pre`, the node before the
 * current one. `nextElement`, `insert` and `remove` move or use that cursor, and `reset` returns
 * it to the head. `elements` returns an independent enumeration that does not touch the cursor.
 */
package zaldenor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class LinkedList {

    private Link head;
    private Link tail;
    /**
     * When null, the cursor is at `head`. Otherwise the current node is `pre.next`, so a cursor
     * past the last node sees null.
     */
    private Link pre;
    private int  len;
    
    public void append(Object obj) {
    	Link newnode = new Link(obj, null);
        if(head == null) {
            head = tail = newnode;
        }
        else {
            tail.next = newnode;		// last
            tail = newnode;
        }
        ++len;
    }

    public Object currentElement() {
        Link cur;
        if((cur = cursor()) == null) {
            throw new NoSuchElementException();
        }
        return(cur.data);
    }

    private Link cursor() {
        return(pre == null ? head : pre.next);
    }

    public Enumeration elements() {
        return(new ListEnumeration(head));
    }

    public boolean hasMoreElements() {
        return(cursor() != null);
    }

    /**
     * Links the new node before the current one and makes it `pre`, so the current element does
     * not change. For example, in A,B after `nextElement()` returns A, inserting X gives A,X,B
     * with the cursor still on B.
     */
    public void insert(Object obj) {
    	Link newnode = new Link(obj, cursor());
        if(pre != null) {
            pre.next = newnode;
            if(pre == tail)  tail = newnode;
        }
        else {
            if(head == null) {
                head = tail = newnode;
            }
            else {
                head = newnode;
            }
        }
        pre = newnode;
        ++len;
    }

    /**
     * Returns the current element and advances past it, so consecutive calls yield the elements in
     * order.
     */
    public Object nextElement() {
        Link next = (pre == null ? head : pre.next);
        if(next == null) {
            throw new NoSuchElementException();
        }
        pre = next;
        return(pre.data);
    }

    /**
     * Unlinks the current node while `pre` stays put, so the following element becomes current. In
     * A,B,C with the cursor on B, removing B leaves the cursor on C.
     */
    public Object remove() {
        Link cur;
        if((cur = cursor()) == null) {
            throw new NoSuchElementException();
        }
        // Removing the last node moves `tail` back to `pre`, which is null when the list becomes
        // empty.
        if(tail == cur)  tail = pre;	// last
        if(pre != null)  pre.next = cur.next;
        else             head = cur.next;
        --len;
        return(cur.data);
    }

    public void reset() {
        pre = null;
    }

    public int size() {
        return(len);
    }
}
