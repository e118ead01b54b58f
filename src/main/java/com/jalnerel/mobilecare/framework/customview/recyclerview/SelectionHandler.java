/*
 * Declares selection over a list of items by position, with calls to change the selection and to
 * read back the selected items.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import java.util.List;

public interface SelectionHandler<E> {
    void clearSelection();

    List<E> getAllItems();

    int getSelectedCount();

    List<E> getSelectedItems();

    boolean isSelected(int position);

    void selectAll();

    void selectItem(int position);

    void deselectItem(int position);

    void toggleItem(int position);
}
