/*
 * Contract for a list-backed collection that callers edit in place, including insertion at a
 * position and sorting with a caller-supplied comparator.
 */
package com.jalnerel.mobilecare.framework.helper;

import java.util.Comparator;
import java.util.List;

/**
 * 带有编辑功能的List
 *
 */
public interface EditableList<E> {
    List<E> getItems();

    void setItems(List<E> items);

    void addItem(E item);

    int indexOfItem(E item);

    void sort(Comparator<? super E> comparator);

    boolean removeItem(E item);

    void clear();

    void insertItem(E item, int index);

}
