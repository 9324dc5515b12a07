/*
 * Holds one singly linked node: an element plus the following node, which is null at the end of
 * the list.
 */
package zaldenor.util;

class Link {

    Object  data;
    Link    next;

    Link(Object data, Link next) {
        this.data = data;
        this.next = next;
    }
}
