package com.jalnerel.mobilecare.slidemenu.batterysaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.slidemenu.batterysaver.helper.BatterySipperLoader;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatterySipper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the battery usage list: icon, name and share of the drain of each sipper.
 */
public class BatteryUsageAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<BatterySipperLoader.SipperItem> items = new ArrayList<BatterySipperLoader.SipperItem>();

    public BatteryUsageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<BatterySipperLoader.SipperItem> items) {
        this.items = items == null ? new ArrayList<BatterySipperLoader.SipperItem>() : items;
    }

    /**
     * Removes the rows of an uninstalled package; true when one was removed.
     */
    public boolean removeByPackage(String packageName) {
        boolean removed = false;
        Iterator<BatterySipperLoader.SipperItem> it = items.iterator();
        while (it.hasNext()) {
            BatterySipper sipper = it.next().getSipper();
            if (packageName != null && packageName.equals(sipper.defaultPackageName)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            notifyDataSetChanged();
        }
        return removed;
    }

    /**
     * Redraws the row the user came back from.
     */
    public void refreshAt(int position) {
        if (position >= 0 && position < items.size()) {
            notifyDataSetChanged();
        }
    }

    public void release() {
        items = new ArrayList<BatterySipperLoader.SipperItem>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BatterySipperLoader.SipperItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.battery_usage_item, parent, false);
        }
        BatterySipper sipper = getItem(position).getSipper();
        ((ImageView) convertView.findViewById(android.R.id.icon)).setImageDrawable(sipper.appIcon);
        ((TextView) convertView.findViewById(android.R.id.title)).setText(sipper.appName);
        ((TextView) convertView.findViewById(android.R.id.summary))
                .setText(String.format(Locale.getDefault(), "%.1f%%", sipper.totalPercent));
        ((ProgressBar) convertView.findViewById(android.R.id.progress))
                .setProgress((int) Math.round(sipper.totalPercent));
        return convertView;
    }
}
