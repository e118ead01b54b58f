/*
 * Defines the list operations an adapter exposes over its items: access by position, insertion and
 * removal by item, position or range, whole-list replacement and sorting.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import java.util.Comparator;
import java.util.List;

public interface ItemCollection<E> {
    void add(E item);

    void addAll(List<E> list);

    void clear();

    E getItem(int position);

    List<E> getItems();

    int indexOf(E item);

    void insert(E item, int position);

    void insertAll(List<E> list, int position);

    boolean remove(E item);

    boolean removeItem(int position);

    void removeRange(int position, int count);

    void setItems(List<E> list);

    void sort(Comparator<? super E> comparator);

    void removeFrom(int startPosition);
}
