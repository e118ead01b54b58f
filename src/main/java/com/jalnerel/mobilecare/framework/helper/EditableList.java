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

    void add(E item);

    int indexOf(E item);

    void sort(Comparator<? super E> comparator);

    boolean remove(E item);

    void clear();

    void insert(E item, int index);

}
