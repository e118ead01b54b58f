/*
 * Keeps a list of Boolean flags parallel to the adapter's items so each row can be shown as
 * checked or unchecked, in single or multiple choice mode. Each method that changes items (set,
 * insert, remove, sort, clear) first updates the flags, a running checked count and, in single
 * mode, the checked position, and then calls the base adapter, so flag i stays paired with item i.
 * Most of these methods record the previous count and position and fire OnChoiceListener callbacks
 * only when those values changed. bindItem works out the checked state for each row and passes it
 * to the subclass's four-argument bindItem.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SelectableAdapter<E, RVH extends BaseRecyclerAdapter.BaseViewHolder> extends BaseRecyclerAdapter<E, RVH>
        implements SelectionHandler<E> {

    /**
     * One flag per item, in item order. The append, removeFrom and range methods use its size as
     * the item count.
     */
    private final List<Boolean> selectedItems = new ArrayList<>();

    // 选中的数量
    private int checkedCount = 0;
    /**
     * Defaults to multiple choice, and only setChoiceMode changes it.
     */
    private ChoiceMode choiceMode = ChoiceMode.CHOICE_MODE_MULTIPLE;
    // 单选模式时，记录选中的item
    private int checkedPosition = -1;
    /**
     * Optional. Both notify methods check it for null, so without a listener the callbacks are
     * simply skipped.
     */
    private OnChoiceListener choiceListener;

    /**
     * Turns negative indexes into 0 and rejects only indexes past the end. An index equal to the
     * size is allowed so that inserts can append. Example: with 4 flags, -3 becomes 0, 4 is
     * accepted and 5 throws.
     */
    private int checkPosition(int indexAt) {
        if (indexAt > selectedItems.size()) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (indexAt < 0) indexAt = 0;
        return indexAt;
    }

    /**
     * SelectAll 操作核心业务
     *
     * @param selectAll 是否选中所有
     */
    private void applySelectAll(boolean selectAll) {
        // The previous values are kept so that listeners fire only when selectAll or
        // clearSelection actually changes something.
        int prevCount = checkedCount;
        int prevPosition = checkedPosition;
        if (selectAll) {
            // Select-all is ignored in single mode and when the count already equals the item
            // count, so it never checks every row in single mode.
            if (choiceMode != ChoiceMode.CHOICE_MODE_MULTIPLE || prevCount >= getItemCount()) {
                return;
            }
            // 做一次全部选中动作
            Collections.fill(selectedItems, true);

            checkedCount = getItemCount();
        } else {
            if (prevCount <= 0) {
                return;
            }
            // 做一次全部取消选中操作
            Collections.fill(selectedItems, false);

            checkedCount = 0;
            // Only single mode tracks a position, so multiple mode leaves checkedPosition as it
            // is.
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                checkedPosition = -1;
            }
        }
        // The whole list is rebound because any number of rows may have changed.
        if (prevCount != checkedCount) {
            notifyDataSetChanged();
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }

    /**
     * A valid position is 0 or more and below the adapter's item count.
     */
    private boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    /**
     * 从当前列表中收集对应状态的item
     * @param selected 选中还是未选中 true表示选中 false表示未选中
     * @return List<E>
     */
    private List<E> collectItemsByState(boolean selected) {
        final List<E> results = new ArrayList<>();
        // Loops over the flag list rather than the items, so it relies on both having the same
        // length, and reads getItem at each matching index.
        for (int i = 0, size = selectedItems.size(); i < size; i++) {
            if (isChecked(i) == selected) {
                results.add(getItem(i));
            }
        }
        return results;
    }


    /**
     * Rebuilds the flags as all unchecked for a list passed to a constructor. A null list leaves
     * the flags as they are. The count is not touched because it starts at 0.
     */
    private void resetSelectionState(List<E> items) {
        if (items != null) {
            selectedItems.clear();
            for (E item : items) {
                selectedItems.add(false);
            }
        }
    }


    // 这是非公开方法
    // 用于通知ChoiceListener变化
    // 如果在子类中需要对某些步骤进行访问，请在子类中以公共方式调用
    protected void notifyCheckedCountChanged() {
        if (choiceListener != null) {
            choiceListener.onCheckedCountChanged(checkedCount);
        }
    }

    /**
     * Position callbacks go out only in single mode, even if the field changed while in multiple
     * mode.
     */
    protected void notifyCheckedPositionChanged() {
        if (choiceListener != null && choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            choiceListener.onCheckedPositionChanged(checkedPosition);
        }
    }

    /**
     * 设置当前选择的模式
     *
     * @param choiceMode the choice mode
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        // Switching to single mode clears every selection, so at most one flag can be set
        // afterwards. Switching to multiple mode keeps the existing flags.
        if (this.choiceMode != choiceMode) {
            this.choiceMode = choiceMode;
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                checkedPosition = -1;
                clearSelection();
            }
        }
    }

    public ChoiceMode getChoiceMode() {
        return choiceMode;
    }

    /**
     * Replaces all items and flags at once. In single mode a requested selection is turned off,
     * because checking every item would leave more than one row checked. In multiple mode the
     * count becomes the list size or 0. Example: 5 items with selected=true give a count of 5 in
     * multiple mode and 0 in single mode.
     */
    public void setItemsWithSelection(List<E> items, boolean selected) {
        selectedItems.clear();

        int prevCount = checkedCount;
        int prevPosition = checkedPosition;

        // 在设置新的item列表前，checkedPosition清空
        checkedPosition = -1;

        if (!isNullOrEmpty(items)) {
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                // update selected data
                if (selected) {
                    selected = false;
                }
                // update selected count
                checkedCount = 0;
            } else {
                // update selected count
                checkedCount = selected ? items.size() : 0;
            }

            // record item state
            for (int i = 0, size = items.size(); i < size; i++) {
                selectedItems.add(selected);
            }
        } else {
            checkedCount = 0;
        }
        // The flags are rebuilt before the base call, so they already match the new items when it
        // runs.
        super.setItems(items);

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }

    /**
     * 是否处于选中状态
     *
     * @param position 该item的顺序
     * @return true表示处于被选中的状态，false表示没有被选中。
     */
    public boolean isChecked(int position) {
        // Reads the flag directly without a bounds check, so an out-of-range index throws the
        // list's exception. isSelected is the checked variant.
        return selectedItems.get(position);
    }

    public void setChoiceListener(OnChoiceListener l) {
        choiceListener = l;
    }

    @Override
    public void clearSelection() {
        applySelectAll(false);
    }

    @Override
    public List<E> getSelectedItems() {
        return collectItemsByState(true);
    }

    @Override
    public List<E> getAllItems() {
        return collectItemsByState(true);
    }

    @Override
    public void selectItem(int position) {
        if (!isValidPosition(position)) {
            return;
        }
        int prevCount = checkedCount;
        int prevPosition = checkedPosition;
        // Inverts the current flag, so calling this twice on a row unchecks it again.
        boolean selected = !isChecked(position);
        selectedItems.set(position, selected);

        if (isChecked(position)) {
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                // 清空上一个选中的状态
                if (checkedPosition != -1
                        && checkedPosition != position) {
                    selectedItems.set(checkedPosition, false);
                }
                // 模拟单选效果
                checkedPosition = position;
                checkedCount = 1;
            } else {
                // 多选模式，一次增加一个
                checkedCount++;
            }
        } else {
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                checkedPosition = -1;
            }
            // The flag was true before it was inverted, so the count drops by one in both modes.
            checkedCount--;
        }

        notifyDataSetChanged();

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }


    @Override
    public void clear() {
        selectedItems.clear();
        super.clear();

        if (checkedCount > 0) {
            checkedCount = 0;
            notifyCheckedCountChanged();
        }
        if (checkedPosition != -1) {
            checkedPosition = -1;
            notifyCheckedPositionChanged();
        }
    }

    @Override
    public void selectAll() {
        applySelectAll(true);
    }

    @Override
    public void deselectItem(int position) {
        // 判断是否为有效位置，
        // 判断是否是已经处于选中的状态。
        if (isValidPosition(position) && isChecked(position)) {
            // Unlike selectItem, this only turns a checked row off and never turns one on.
            selectedItems.set(position, false);
            checkedCount--;

            checkedPosition = -1;

            notifyDataSetChanged();
            // Both listeners are called here without comparing before and after values. The
            // position callback still reaches the listener only in single mode.
            notifyCheckedCountChanged();
            notifyCheckedPositionChanged();
        }
    }


    @Override
    public void sort(Comparator<? super E> comparator) {
        // Flags are cleared before sorting because they are stored by index and would no longer
        // line up with the reordered items.
        Collections.fill(selectedItems, false);
        super.sort(comparator);

        if (checkedCount > 0) {
            checkedCount = 0;
            notifyCheckedCountChanged();
        }

        if (checkedPosition != -1) {
            checkedPosition = -1;
            notifyCheckedPositionChanged();
        }
    }

    @Override
    public void toggleItem(int position) {
        // Only turns a row on. An invalid position or an already checked row returns without
        // changes, so unlike selectItem this never unchecks.
        if (!isValidPosition(position) || isChecked(position)) {
            return;
        }

        int prevCount = checkedCount;
        int prevPosition = checkedPosition;

        // update count &position
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            // In single mode the previously checked row is unchecked first, so only the new row
            // stays set.
            if (prevPosition != -1)
                selectedItems.set(prevPosition, false);

            checkedPosition = position;
            checkedCount = 1;
        } else {
            // 多选
            checkedCount = prevCount + 1;
        }

        selectedItems.set(position, true);
        notifyDataSetChanged();

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }

    @Override
    public final void bindItem(RVH holder, int position, E item) {
        boolean checked = isChecked(position);
        // check single choice mode
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            // 在单选模式下，记录当前选中的位置；当该值与当前的某个位置相同时，
            // 这个位置处于被选中的状态。否则处于未被选中的状态。
            checked = checkedPosition == position && checked;
        }
        // The subclass receives the adjusted state. Because this version is final, subclasses
        // cannot replace how that state is worked out.
        bindItem(holder, position, item, checked);
    }

    /**
     * Subclasses draw the row here. The selected value has already been adjusted for the choice
     * mode.
     */
    public abstract void bindItem(RVH holder, int position, E item, boolean selected);

    @Override
    public int getSelectedCount() {
        return checkedCount;
    }

    @Override
    public void setItems(List<E> items) {
        // Plain setItems always starts with nothing checked.
        setItemsWithSelection(items, false);
    }

    @Override
    public boolean isSelected(int position) {
        // Bounds-checked form of isChecked: out-of-range positions give false instead of throwing.
        return isValidPosition(position) && isChecked(position);
    }


    @Override
    public void removeRange(int from, int count) {
        // A negative count does nothing, and a count of exactly 1 is handed to removeItem.
        if (count < 0) return;

        if (count == 1) {
            removeItem(from);
            return;
        }

        int start = checkPosition(from);
        int to = start + count - 1;
        // The end index is clamped to the last flag, so a count that runs past the end removes
        // only what exists. Example: 6 flags, from 4 and count 5 give to = 8, which is clamped to
        // 5, so indexes 4 and 5 are removed.
        if (to > selectedItems.size() - 1) {
            to = selectedItems.size() - 1;
        }

        // 删除时，不得不每次都做一次判断。
        int prevCount = checkedCount;
        int prevPosition = checkedPosition;
        // In single mode, a checked row inside the range clears the position, and a checked row
        // after the range shifts left by the number removed. Example: with range 2..4, position 7
        // becomes 4.
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE && start <= prevPosition && prevPosition <= to) {
            checkedPosition = -1;
        } else if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE && prevPosition > to) {
            checkedPosition = prevPosition - (to - start + 1);
        }

        // delete from selectedItems
        Boolean removeResult;
        // Removing from the end of the range backwards keeps the lower indexes in place while the
        // loop runs.
        for (int i = to; i >= start; i--) {
            removeResult = selectedItems.remove(i);
            if (removeResult != null && removeResult) {
                checkedCount--;
            }
        }

        // The base call receives the caller's from and count, not the clamped range.
        super.removeRange(from, count);

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }


    /**
     * Inserts one item with its flag. In single mode a checked insert unchecks the earlier row and
     * takes over the position. An unchecked insert at or before the checked row moves that
     * position one step right. Example: with position 3, an unchecked insert at 2 makes it 4.
     */
    public void insertItemWithSelection(E item, int atIndex, boolean checked) {
        atIndex = checkPosition(atIndex);

        int prevCount = checkedCount;
        int prevPosition = checkedPosition;

        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            if (checked) {
                checkedCount = 1;
                // The old flag is cleared before the add shifts indexes, so prevPosition still
                // points at the right row.
                if (prevPosition != -1)
                    selectedItems.set(prevPosition, false);
            }
        } else {
            if (checked) {
                checkedCount = prevCount + 1;
            }
        }

        selectedItems.add(atIndex, checked);
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            if (checked) {
                checkedPosition = atIndex;
            } else if (checkedPosition >= atIndex) {
                checkedPosition++;
            }
        }

        super.insert(item, atIndex);

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }

    public void appendItemWithSelection(E item, boolean checked) {
        // Appends by inserting at the flag list's size, which checkPosition accepts.
        insertItemWithSelection(item, selectedItems.size(), checked);
    }

    @Override
    public void removeFrom(int to) {
        // Removes everything from the given index to the end by turning it into a range count.
        removeRange(to, selectedItems.size() - to);
    }


    @Override
    public boolean removeItem(int item) {
        int prevCount = checkedCount;
        int prevPosition = checkedPosition;

        if (item != -1) {
            // The removed flag decides the bookkeeping. A checked row lowers the count, or resets
            // the count and position in single mode. An unchecked row only moves a later
            // single-mode position one step left.
            Boolean removeResult = selectedItems.remove(item);
            if (removeResult) {
                if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                    checkedCount = 0;
                    checkedPosition = -1;
                } else {
                    checkedCount--;
                }
                notifyCheckedCountChanged();
            } else if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                if (checkedPosition != -1 && checkedPosition > item) {
                    checkedPosition--;
                }
            }
        }

        boolean removedResult = super.removeItem(item);
        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }

        return removedResult;
    }

    @Override
    public void insert(E item, int atIndex) {
        insertItemWithSelection(item, atIndex, false);
    }

    /**
     * Inserts several items, all with the same flag value. A one-element list goes through
     * insertItemWithSelection, so single mode can still check that item. For longer lists single
     * mode forces checked to false, since otherwise several rows would be selected.
     */
    public void insertItemsWithSelection(List<E> items, int atIndex, boolean checked) {
        if (isNullOrEmpty(items)) {
            return;
        }

        // 仅添加了一项
        if (items.size() == 1) {
            insertItemWithSelection(items.get(0), atIndex, checked);
            return;
        }

        int insertAt = checkPosition(atIndex);

        int prevCount = checkedCount;
        int prevPosition = checkedPosition;
        if (checked) {
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                // 单选模式下不批量选中
                checked = false;
            } else {
                checkedCount = prevCount + items.size();
            }
        }

        List<Boolean> checkedStates = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i += 1) {
            checkedStates.add(checked);
        }
        // The flags are inserted as a block at the clamped index. A single-mode position at or
        // after that index moves right by the number inserted. Example: position 5 with three
        // items inserted at 2 becomes 8.
        selectedItems.addAll(insertAt, checkedStates);
        checkedStates.clear();
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE && checkedPosition >= insertAt) {
            checkedPosition += items.size();
        }

        // The base call gets the caller's atIndex, not the clamped insertAt.
        super.insertAll(items, atIndex);

        if (prevCount != checkedCount) {
            notifyCheckedCountChanged();
        }
        if (prevPosition != checkedPosition) {
            notifyCheckedPositionChanged();
        }
    }


    @Override
    public void insertAll(List<E> items, int atIndex) {
        insertItemsWithSelection(items, atIndex, false);
    }

    public void appendItemsWithSelection(List<E> items, boolean checked) {
        insertItemsWithSelection(items, selectedItems.size(), checked);
    }

    @Override
    public void addAll(List<E> items) {
        appendItemsWithSelection(items, false);
    }

    /**
     * Receives count changes in both modes. Position changes arrive only in single mode, with -1
     * meaning nothing is checked.
     */
    public interface OnChoiceListener {

        /**
         * 选择数量发生变化
         *
         * @param checkedCount 当前选中数量
         */
        void onCheckedCountChanged(int checkedCount);

        /**
         * 在单选模式下，当前选中项位置发生变化
         *
         * @param checkedPosition 当前选中项所在位置，-1表示没有选中
         */
        void onCheckedPositionChanged(int checkedPosition);

    }

    public enum ChoiceMode {
        /**
         * 单选模式
         */
        CHOICE_MODE_SINGLE,
        /**
         * 多选模式
         */
        CHOICE_MODE_MULTIPLE
    }


    /**
     * With no initial items, the flag list starts empty and grows as items are set or inserted.
     */
    public SelectableAdapter(Context context) {
        super(context);
    }

    public SelectableAdapter(Context context, E[] items) {
        super(context, items);
        // Arrays.asList wraps the array, so the same flag reset as in the list constructor
        // applies.
        resetSelectionState(Arrays.asList(items));
    }

    public SelectableAdapter(Context context, List<E> items) {
        super(context, items);
        resetSelectionState(items);
    }
}
