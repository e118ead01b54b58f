/*
 * Binds cursor rows to list items that show a title, a summary and a checkbox, with the text
 * supplied by subclasses. newView inflates the row layout and stores its three views in an
 * ItemViewHolder set as the view's tag. bindView later reads that tag, fills the text through
 * getTitle and getSummary, and copies the check state from the activity's listView at the cursor's
 * current position.
 */
package com.jalnerel.mobilecare.framework.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.jalnerel.mobilecare.framework.customview.ItemViewHolder;
import com.jalnerel.mobilecare.slidemenu.blocker.ui.ImportNumberBase;

public abstract class ImportNumberCursorAdapter extends CursorAdapter {

	/**
	 * Source of the list's checked state; bindView reads its listView field for every row.
	 */
	private ImportNumberBase activity;
	/**
	 * Overwritten on every bindView call, so it only ever refers to the last bound row.
	 */
	private  ItemViewHolder holder;
	private final LayoutInflater inflater;
	
	public ImportNumberCursorAdapter(ImportNumberBase activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Relies on the tag set in newView, so every view passed here must have been created by
		// this adapter.
		holder = (ItemViewHolder) view.getTag();
		holder.title.setText(getTitle(context, cursor));
		holder.subtitle.setText(getSummary(context, cursor));
		int position = cursor.getPosition();
		// Check state comes from the ListView rather than the row view, so a recycled view shows
		// the check of the row it now displays.
		holder.checkBox.setChecked(activity.listView.isItemChecked(position));
	}

	@Override
	@SuppressLint("InflateParams")
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(com.jalnerel.mobilecare.R.layout.D1, null);
		ItemViewHolder holder = new ItemViewHolder();
		holder.title = (TextView) v.findViewById(android.R.id.title);
		holder.subtitle = (TextView) v.findViewById(android.R.id.summary);
		holder.checkBox = (CheckBox) v.findViewById(android.R.id.toggle);
		v.setTag(holder);
		return v;
	}
	
	protected abstract String getTitle(Context context, Cursor cursor);
	
	protected abstract String getSummary(Context context, Cursor cursor);
	
}
