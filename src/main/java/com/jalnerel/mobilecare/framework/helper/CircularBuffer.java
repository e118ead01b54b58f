/*
 * Keeps the most recent elements in a fixed ring. add writes at tail, and once the ring is full it
 * moves head forward so the oldest element is overwritten. Index 0 in get, remove and toArray is
 * always the oldest kept element, found by offsetting from head and wrapping once past the array
 * end. The backing array has one spare slot, so head equals tail only when the buffer is empty.
 * Only add, get, remove(int), size, isEmpty, clear and toArray() work; the other collection
 * methods throw UnsupportedOperationException.
 */
package com.jalnerel.mobilecare.framework.helper;

import java.util.Collection;
import java.util.Iterator;

public class CircularBuffer<E> implements Collection<E> {

    private static final int DEFAULT_CAPACITY = 12;

    /**
     * Array index of the oldest kept element.
     */
    int head;

    /**
     * Array index where the next add writes, one past the newest element and wrapping to 0.
     */
    int tail;

    /**
     * Number of kept elements, from 0 up to maxSize; it stops growing once the ring is full.
     */
    int count;

    final int maxSize;

    /**
     * Length is maxSize + 1, and the slot at tail is not part of the contents.
     */
    transient Object[] elements;

    public CircularBuffer(int maxSize) {
        if (maxSize < 0) {
            throw new IllegalArgumentException("capacity < 0: " + maxSize);
        }
        // A zero capacity falls back to the default of 12.
        if (maxSize == 0) {
            maxSize = DEFAULT_CAPACITY;
        }
        this.maxSize = maxSize;
        this.elements = new Object[maxSize + 1];
        this.count = 0;
    }

    @Override
    public synchronized boolean add(E object) {
        elements[tail] = object;
        if (++tail == elements.length) {
            tail = 0;
        }
        // Tail reaching head means the ring was full, so head moves forward and the oldest element
        // drops out. Example with maxSize 2 (array length 3) holding a and b in slots 0 and 1:
        // adding c writes slot 2, tail wraps to 0, head moves to 1, and the contents read b, c.
        if (tail == head) {
            ++head;
        }
        if (head == elements.length) {
            head = 0;
        }
        if (count < maxSize) {
            ++count;
        }
        return true;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> collection) {
        throw new UnsupportedOperationException("addAll() not implement");
    }

    @Override
    public synchronized void clear() {
        // Slots are not emptied; later adds overwrite them.
        head = tail = count = 0;
    }

    @Override
    public synchronized boolean contains(Object object) {
        throw new UnsupportedOperationException("contains() not implement");
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException("containsAll() not implement");
    }

    public E get(int index) {
        // Valid indices run from 0 to count - 1. indexOutOfBounds always throws, so a bad index
        // never reaches the lookup.
        if (0 <= index && index < count) {
            // do nothing
        } else {
            indexOutOfBounds(index, count);
        }
        int idx = index + head;
        if (idx >= elements.length) {
            idx -= elements.length;
        }
        return (E) elements[idx];
    }

    @Override
    public synchronized boolean isEmpty() {
        return count == 0;
    }

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException("iterator() not implement");
    }

    @Override
    public synchronized boolean remove(Object object) {
        throw new UnsupportedOperationException("remove(Object) not implement");
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException("removeAll(Collection<?>) not implement");
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException("retainAll(Collection<?>) not implement");
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public Object[] toArray() {
        Object[] result = new Object[count];
        // Copies from head to the array end first, then any wrapped remainder from slot 0.
        // Example: array length 3, head 2, count 2 gives endSize 1, so slot 2 is copied and then
        // slot 0.
        int endSize = Math.min(count, elements.length - head);
        System.arraycopy(elements, head, result, 0, endSize);
        if (endSize < count) {
            System.arraycopy(elements, 0, result, endSize, count - endSize);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    public synchronized E remove(int index) {
        if (0 <= index && index < count) {
        } else {
            indexOutOfBounds(index, count);
        }
        int idx = index + head;
        if (idx >= elements.length) {
            idx -= elements.length;
        }
        Object result = elements[idx];
        // The target lies in the stretch from head to the array end, past the wrap. Elements after
        // it shift down to close the gap; then slot 0 moves into the last slot, the front part
        // shifts down, and tail moves back by one. When tail is 0 there is no front part, and tail
        // wraps to the last slot.
        if (idx > tail) {
            for (; idx < elements.length - 1; idx++) {
                elements[idx] = elements[idx + 1];
            }
            if (tail == 0) {
                tail = elements.length - 1;
            } else {
                elements[elements.length - 1] = elements[0];
                for (int i = 0; i < tail - 1; i++) {
                    elements[i] = elements[i + 1];
                }
                tail -= 1;
            }
        } else {
            // The target lies between head and tail without wrapping, so only elements before tail
            // shift down one slot. Head never changes on removal.
            for (; idx < tail - 1; idx++) {
                elements[idx] = elements[idx + 1];
            }
            tail -= 1;
        }
        count -= 1;
        return (E) result;
    }

    @Override
    public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException("toArray(T[]) not implement");
    }

    /**
     * Always throws the exception rather than returning it.
     */
    static IndexOutOfBoundsException indexOutOfBounds(int index, int size) {
        throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
    }
}
