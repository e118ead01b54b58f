/*
 * Groups one category's scan results with a count, a total size, a title, a selection flag and the
 * ScanItem list, and can travel in a Parcel. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order: category, count, size, items, selected, title. Count and
 * size are stored as they are set and are not derived from the items.
 */
package com.jalnerel.mobilecare.clean.scan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ResultItem implements Parcelable {

	private ScanCategory category;
	private int count;
	private long size;
	private ArrayList<ScanItem> items;
	private boolean selected;
	private String title;

	public ScanCategory getCategory() {
		return category;
	}

	public int getCount() {
		return count;
	}

	public ArrayList<ScanItem> getItems() {
		return items;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getSize() {
		return size;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setCategory(ScanCategory category) {
		this.category = category;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setItems(ArrayList<ScanItem> items) {
		this.items = items;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The category travels as its ordinal, with -1 for null. Reading indexes
		// ScanCategory.values(), so reordering the enum constants changes which category a parcel
		// maps to.
		dest.writeInt(category == null ? -1 : category.ordinal());
		dest.writeInt(count);
		dest.writeLong(size);
		// Each ScanItem is written through its own Parcelable code. Reading uses ScanItem's class
		// loader to rebuild the items.
		dest.writeList(items);
		// Stored as int 1 or 0. Any non-zero value reads back as true.
		dest.writeInt(selected ? 1 : 0);
		dest.writeString(title);
	}

	public static final Creator<ResultItem> CREATOR = new Creator<ResultItem>() {
		public ResultItem createFromParcel(Parcel in) {
			return new ResultItem(in);
		}
		public ResultItem[] newArray(int size) {
			return new ResultItem[size];
		}
	};

	public ResultItem() {
	}

	private ResultItem(Parcel in) {
		int ordinal = in.readInt();
		// -1 marks a missing category
		this.category = ordinal == -1 ? null : ScanCategory.values()[ordinal];
		this.count = in.readInt();
		this.size = in.readLong();
		this.items = in.readArrayList(ScanItem.class.getClassLoader());
		this.selected = (in.readInt() != 0);
		this.title = in.readString();
	}

}
