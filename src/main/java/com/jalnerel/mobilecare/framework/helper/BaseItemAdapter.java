/*
 * Backs an Android BaseAdapter with its own ArrayList and sends every change through
 * notifyIfEnabled, so attached views refresh unless notifications are switched off. Subclasses
 * only build row views in createView, where getView hands them the shared LayoutInflater.
 * getItemId uses the position as the id.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


public abstract class BaseItemAdapter<E> extends BaseAdapter implements EditableList<E> {

    private List<E> items;

    private LayoutInflater inflater;

    private boolean notifyOnChange;

    public BaseItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<E>();
        notifyOnChange = true;
    }

    @Override
    public List<E> getItems() {
        // Returns the live backing list, not a copy, so changes made through it send no change
        // notification.
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        // Positions at or past the end give null rather than an exception.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, inflater);
    }

    public abstract View createView(int position, View convertView, ViewGroup parent,
            LayoutInflater inflater);

    public <T> T findView(View parent, int id) {
        // This is an unchecked cast whose type comes from the assignment target, so a wrong type
        // fails with ClassCastException where the result is used.
        return (T) parent.findViewById(id);
    }

    @Override
    public void clear() {
        items.clear();
        notifyIfEnabled();
    }

    @Override
    public void sort(Comparator<? super E> comparator) {
        Collections.sort(items, comparator);
        notifyIfEnabled();
    }

    @Override
    public void setItems(List<E> l) {
        // The elements are copied into the backing list, so later changes to the caller's list do
        // not reach the adapter. A null or empty argument leaves the adapter empty but still
        // notifies.
        items.clear();
        if (!isEmptyCollection(l)) {
            items.addAll(l);
        }
        notifyIfEnabled();
    }

    @Override
    public void addItem(E object) {
        // Null items are ignored and cause no notification.
        if (object != null) {
            items.add(object);
            notifyIfEnabled();
        }
    }

    @Override
    public boolean removeItem(E obj) {
        boolean ret = false;
        if (obj != null) {
            ret = items.remove(obj);
            // Notifies even when the item was not found and nothing changed.
            notifyIfEnabled();
        }
        return ret;
    }

    @Override
    public void insertItem(E object, int index) {
        if (object != null) {
            // The index must lie in 0..size, otherwise ArrayList throws IndexOutOfBoundsException.
            items.add(index, object);
            notifyIfEnabled();
        }
    }

    protected void notifyIfEnabled() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int indexOfItem(E obj) {
        return items.indexOf(obj);
    }

    public boolean isNotifyOnChange() {
        return notifyOnChange;
    }

    protected boolean isEmptyCollection(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * With false, changes are applied silently and the caller must call notifyDataSetChanged
     * itself, for example after a batch of additions.
     */
    public void setNotifyOnChange(boolean value) {
        notifyOnChange = value;
    }

}
