/*
 * Walks a chain of nodes from a starting node by following `next` links. Its position is separate
 * from the list's own cursor.
 */
package zaldenor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ListEnumeration implements Enumeration {
    private Link cursor;

    public ListEnumeration(Link cur) {
        cursor = cur;
    }

    public boolean hasMoreElements() {
        return(cursor != null);
    }

    /**
     * Throws once the chain is exhausted. Otherwise it returns the current node's data and steps
     * to the next node.
     */
    public Object nextElement() {
        Object retval;
        if(cursor == null) {
            throw new NoSuchElementException();
        }
        retval = cursor.data;
        cursor = cursor.next;
        return(retval);
    }
}
