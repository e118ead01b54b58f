/*
 * Adds check state to BaseItemAdapter by keeping checkedStates parallel to the item list, one
 * Boolean per item at the same index. It also keeps a running count of checked items and, in
 * single-choice mode, the index of the one checked item. Each override that adds, inserts,
 * removes, replaces, sorts or clears items updates these in step with the base list. Most mutators
 * save the previous count and position, apply the change, and call the ChoiceListener only for
 * values that changed. Row views come from createCheckableView, which receives the item's current
 * check state.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class CheckableItemAdapter<E>
        extends BaseItemAdapter<E> implements SelectableList<E> {

    /**
     * Single mode allows at most one checked item; multiple mode, the default, allows any number.
     */
    public enum ChoiceMode {
        CHOICE_MODE_SINGLE, CHOICE_MODE_MULTIPLE
    }

    /**
     * Receives selection changes; a position of -1 means no item holds the single-mode check.
     */
    public interface ChoiceListener {
        void onCheckedPositionChanged(int position);

        void onCheckedCountChanged(int count);
    }

    /**
     * Must match the item list in length and order, because createView and isSelected index into
     * it by position.
     */
    private List<Boolean> checkedStates = new ArrayList<Boolean>();

    /**
     * Cached number of true entries in checkedStates, so getSelectedCount need not scan.
     */
    private int checkedCount = 0;
    
    /**
     * Index of the checked item, or -1 when none is checked; the single-mode branches keep it
     * current.
     */
    private int checkedPosition = -1;
    
    private ChoiceListener listener;
    
    private ChoiceMode choiceMode = ChoiceMode.CHOICE_MODE_MULTIPLE;
    
    public abstract View createCheckableView(int position, View convertView, ViewGroup parent,
            LayoutInflater inflater, boolean checked);
    
    public CheckableItemAdapter(Context context) {
        super(context);
    }

    /**
     * Walks checkedStates by index and maps each match to its item, so results keep list order.
     */
    private List<E> getItemsWithState(boolean checked) {
        List<E> result = new ArrayList<E>();
        
        int count = checkedStates.size();
        for (int i = 0; i < count; i++) {
            if (checkedStates.get(i) == checked) {
                result.add(getItem(i));
            }
        }
        return result;
    }

    private void dispatchCountChanged() {
        if (listener != null) {
            listener.onCheckedCountChanged(checkedCount);
        }
    }

    private void dispatchPositionChanged() {
        if (listener != null) {
            listener.onCheckedPositionChanged(checkedPosition);
        }
    }

    /**
     * Checking all happens only in multiple mode and only when some item is unchecked, so
     * selectAll does nothing in single mode. For example, with 5 items and 2 checked, all 5 become
     * checked, the count changes from 2 to 5, views refresh and the count listener fires.
     * Unchecking resets the position only in single mode.
     */
    private void setAllChecked(boolean checked) {
        int previousCount = checkedCount;
        int previousPosition = checkedPosition;
        if (checked) {
            if (choiceMode == ChoiceMode.CHOICE_MODE_MULTIPLE) {
                if (checkedCount < getCount()) {
                    Collections.fill(checkedStates, true);
                    checkedCount = getCount();
                }
            } 
        } else {
            if (checkedCount > 0) {
                Collections.fill(checkedStates, false);
                checkedCount = 0;
                if (choiceMode  == ChoiceMode.CHOICE_MODE_SINGLE) {
                    checkedPosition = -1;
                }
            }
        }
        // Views refresh and listeners fire only when something changed, so repeated calls stay
        // silent.
        if (previousCount != checkedCount) {
            notifyDataSetChanged();
            dispatchCountChanged();
        }
        if (previousPosition != checkedPosition) {
            dispatchPositionChanged();
        }
    }
    
    private boolean isValidPosition(int position) {
        return position < getCount();
    }

    /**
     * Inserts an item and its state at index, shifting later states. In single mode, a checked
     * insert unchecks the old item first, while its index is still valid before the add shifts it.
     * For example, with index 2 checked, an unchecked insert at 1 moves checkedPosition to 3,
     * while a checked insert at 1 clears index 2 and sets checkedPosition to 1.
     */
    public void insertItemWithState(E object, int index, boolean checked) {
        int previousCount = checkedCount;
        int previousPosition = checkedPosition;
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            if (checked) {
                checkedCount = 1;
                if (previousPosition != -1) {
                    checkedStates.set(previousPosition, false);
                }
            }
        } else {
            if (checked) {
                checkedCount++;
            }
        }
        checkedStates.add(index, checked);
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            if (checked) {
                checkedPosition = index;
            } else if (checkedPosition >= index) {
                checkedPosition++;
            }
        }

        // The base insert refreshes views after the state list already holds the new entry, so
        // createView sees matching lengths.
        super.insertItem(object, index);

        if (previousCount != checkedCount) {
            dispatchCountChanged();
        }
        if (previousPosition != checkedPosition) {
            dispatchPositionChanged();
        }
    }
    
    /**
     * Replaces all items and gives every item the same state. In multiple mode, 4 items with
     * checked true give a count of 4, and a null or empty list gives 0.
     */
    public void replaceItemsWithState(List<E> items, boolean checked) {
        checkedStates.clear();
        int previousCount = checkedCount;
        int previousPosition = checkedPosition;
        checkedPosition = -1;
        if (!isEmptyCollection(items)) {
            boolean cs;
            // single choice never starts with a checked item
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                cs = false;
                checkedCount = 0;
            } else {
                cs = checked;
                checkedCount = checked ? items.size() : 0;
            }
            for (int i = 0, size = items.size(); i < size; i++) {
                checkedStates.add(cs);
            }
        } else {
            checkedCount = 0;
        }
        // States are rebuilt before the base call notifies, so views drawn after the refresh find
        // one state per item.
        super.setItems(items);
        if (previousCount != checkedCount) {
            dispatchCountChanged();
        }
        if (previousPosition != checkedPosition) {
            dispatchPositionChanged();
        }
    }

    public void setChoiceListener(ChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * choiceMode is assigned before clearSelection, so setAllChecked takes its single-mode branch
     * and resets checkedPosition. Switching to multiple mode keeps the current states.
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        if (this.choiceMode != choiceMode) {
            this.choiceMode = choiceMode;
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                clearSelection();
            }
        }
    }
    
    @Override
    public void clearSelection() {
        setAllChecked(false);
    }

    @Override
    public List<E> getSelectedItems() {
        return getItemsWithState(true);
    }
    
    @Override
    public List<E> getUnselectedItems() {
        return getItemsWithState(false);
    }

    @Override
    public void addItem(E object) {
        addItemWithState(object, false);
    }

    /**
     * Appends an item and its state. In single mode, a checked item takes over the check and
     * checkedPosition becomes the last index. For example, with 3 items and index 0 checked,
     * adding a checked item clears index 0 and sets checkedPosition to 3.
     */
    public void addItemWithState(E object, boolean checked) {
        int previousCount = checkedCount;
        int previousPosition = checkedPosition;
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
            if (checked) {
                checkedCount = 1;
                if (previousPosition != -1) {
                    checkedStates.set(previousPosition, false);
                }
            }
        } else {
            if (checked) {
                checkedCount++;
            }
        }
        checkedStates.add(checked);
        if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE && checked) {
            checkedPosition = checkedStates.size() - 1;
        }
        super.addItem(object);

        if (previousCount != checkedCount) {
            dispatchCountChanged();
        }
        if (previousPosition != checkedPosition) {
            dispatchPositionChanged();
        }
    }

    /**
     * Flips the state at position. If that checks it in single mode, any other checked item is
     * unchecked and the count stays 1; if it unchecks it, the count drops and the single-mode
     * position becomes -1. For example, in single mode with index 1 checked, select(3) clears
     * index 1 and sets checkedPosition to 3, and select(3) again leaves nothing checked. Views
     * refresh even when no listener is called.
     */
    @Override
    public void select(int position) {
        if (isValidPosition(position)) {
            int previousCount = checkedCount;
            int previousPosition = checkedPosition;

            checkedStates.set(position, !checkedStates.get(position));
            if (checkedStates.get(position)) {
                if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                    if (checkedPosition != -1 && checkedPosition != position) {
                        checkedStates.set(checkedPosition, false);
                    }
                    checkedPosition = position;
                    checkedCount = 1;
                } else {
                    checkedCount++;
                }
            } else {
                if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                    checkedPosition = -1;
                }
                checkedCount--;
            }

            notifyDataSetChanged();
            if (previousCount != checkedCount) {
                dispatchCountChanged();
            }
            
            if (previousPosition != checkedPosition) {
                dispatchPositionChanged();
            }
        }
    }

    @Override
    public void deselect(int position) {
        if (isValidPosition(position) && !checkedStates.get(position)) {
            int previousCount = checkedCount;
            int previousPosition = checkedPosition;
            
            if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                if (previousPosition != -1) {
                    checkedStates.set(previousPosition, false);
                }
                checkedPosition = position;
                checkedCount = 1;
            } else {
                checkedCount++;
            }

            checkedStates.set(position, true);
            notifyDataSetChanged();
            if (previousCount != checkedCount) {
                dispatchCountChanged();
            }
            if (previousPosition != checkedPosition) {
                dispatchPositionChanged();
            }
        }
    }

    /**
     * Unchecks a checked position and checks an unchecked one.
     */
    @Override
    public void toggleSelection(int position) {
        if (isValidPosition(position)) {
            if (checkedStates.get(position)) {
                checkedStates.set(position, false);
                checkedCount--;
                checkedPosition = -1;
                notifyDataSetChanged();
                dispatchCountChanged();
                dispatchPositionChanged();
            } else {
                select(position);
            }
        }
    }

    @Override
    public void selectAll() {
        setAllChecked(true);
    }
    
    @Override
    public int getSelectedCount() {
        return checkedCount;
    }

    /**
     * Positions at or past the end read as unselected.
     */
    @Override
    public boolean isSelected(int position) {
        if (isValidPosition(position)) {
            return checkedStates.get(position);
        }
        return false;
    }

    /**
     * States are tied to indexes, so sorting would leave them on the wrong items. Every item is
     * therefore unchecked before the base sort refreshes views, and the count and position are
     * reset and reported only if they had changed.
     */
    @Override
    public void sort(Comparator<? super E> comparator) {
        Collections.fill(checkedStates, false);
        super.sort(comparator);
        if (checkedCount > 0) {
            checkedCount = 0;
            dispatchCountChanged();
        } 
        if (checkedPosition != -1) {
            checkedPosition = -1;
            dispatchPositionChanged();
        }
    }

    /**
     * States are cleared before the base clear notifies, so both lists are empty when views
     * refresh.
     */
    @Override
    public void clear() {
        checkedStates.clear();
        super.clear();
        if (checkedCount > 0) {
            checkedCount = 0;
            dispatchCountChanged();
        }
        if (checkedPosition != -1) {
            checkedPosition = -1;
            dispatchPositionChanged();
        }
    }
    
    /**
     * Removes the first item equal to obj together with its state, and the removed Boolean tells
     * whether a checked item left. In single mode, removing an unchecked item before the checked
     * one shifts checkedPosition down; for example, with index 4 checked, removing index 2 makes
     * it 3. An item that is not in the list changes no state.
     */
    @Override
    public boolean removeItem(E obj) {
        int previousCount = checkedCount;
        int previousPosition = checkedPosition;
        
        int index = indexOfItem(obj);
        if (index != -1) {
            if (checkedStates.remove(index)) {
                if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE) {
                    checkedCount = 0;
                    checkedPosition = -1;
                } else {
                    checkedCount--;
                }
                dispatchCountChanged();
            } else {
                if (choiceMode == ChoiceMode.CHOICE_MODE_SINGLE 
                        && checkedPosition != -1
                        && checkedPosition > index) {
                    checkedPosition--;
                }
            }
        }
        
        boolean ret = super.removeItem(obj);
        
        if (previousCount != checkedCount) {
            dispatchCountChanged();
        }
        if (previousPosition != checkedPosition) {
            dispatchPositionChanged();
        }
        return ret;
    }
    
    @Override
    public void setItems(List<E> items) {
        replaceItemsWithState(items, false);
    }
    
    @Override
    public void insertItem(E object, int index) {
        insertItemWithState(object, index, false);
    }

    /**
     * Passes the state at the same index, which relies on checkedStates being as long as the item
     * list.
     */
    @Override
    public View createView(int position, View convertView, ViewGroup parent,
            LayoutInflater inflater) {
        return createCheckableView(position, convertView,
                parent, inflater, checkedStates.get(position));
    }

}
