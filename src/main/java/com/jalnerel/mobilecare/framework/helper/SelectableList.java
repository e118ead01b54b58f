package com.jalnerel.mobilecare.framework.helper;

import java.util.List;

/**
 * 具备选择功能的列表接口
 *
 */
public interface SelectableList<E> {
    /**
     * 选中项
     */
    void select(int pos);
    /**
     * 反选项
     */
    void deselect(int pos);

    /**
     * 选中或反选该项
     */
    void toggleSelection(int pos);

    /**
     * 选中所有
     */
    void selectAll();

    /**
     * 清除所有子项选中状态
     */
    void clearSelection();

    /**
     * 是否选中
     */
    boolean isSelected(int i);

    /**
     * 获取选中项数量
     */
    int getSelectedCount();

    /**
     * 获取选中的项
     */
    List<E> getSelectedItems();

    /**
     * 获取未选中的项
     */
    List<E> getUnselectedItems();
}
