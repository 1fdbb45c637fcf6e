/*
 * A LinkedList capped at a fixed size: adding at either end evicts from the opposite end, so the
 * list keeps only the newest entries.
 */
package app.advertising;

import java.util.LinkedList;

final class BoundedLinkedList<E> extends LinkedList<E> {

    private int capacity;

    public BoundedLinkedList(int capacity) {
        this.capacity = capacity;
    }

    public boolean addAndCheckFull(E o) {
        addLast(o);
        // This is true only when the size equals capacity, so once the list fills, every later
        // call also returns true.
        return size() == capacity;
    }

    @Override
    public void addFirst(E e) {
        super.addFirst(e);

        while(size() > capacity) {
            super.removeLast();
        }
    }

    @Override
    public void addLast(E e) {
        super.addLast(e);

        while(size() > capacity) {
            super.removeFirst();
        }
    }
}
