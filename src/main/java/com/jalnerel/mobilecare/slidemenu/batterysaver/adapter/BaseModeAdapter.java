package com.jalnerel.mobilecare.slidemenu.batterysaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the battery modes: a subclass names the row layout and binds each row.
 */
public abstract class BaseModeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<?> items = new ArrayList<Object>();

    public BaseModeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract int getLayoutId();

    public abstract void bindView(View parent, int position);

    public void setItems(List<?> items) {
        this.items = items == null ? new ArrayList<Object>() : items;
    }

    public View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutId(), parent, false);
        }
        bindView(convertView, position);
        return convertView;
    }
}
