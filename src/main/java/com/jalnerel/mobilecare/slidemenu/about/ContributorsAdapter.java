/*
 * Binds each string of the given list to one TextView row of a RecyclerView, using an inflater
 * taken from the context passed to the constructor.
 */
package com.jalnerel.mobilecare.slidemenu.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;

import java.util.List;

class ContributorsAdapter
		extends RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder> {
	
	private LayoutInflater inflater;
	/**
	 * Held as given rather than copied, so the adapter shows whatever the caller's list holds. A
	 * null list counts as zero rows.
	 */
	private List<String> names;
	
	class ContributorViewHolder extends RecyclerView.ViewHolder {
		private TextView nameView;
		
		/**
		 * The name view is looked up once per created holder and reused at every bind.
		 */
		ContributorViewHolder(View v) {
			super(v);
			nameView = (TextView) v.findViewById(R.id.G7);
		}
	}
	
	ContributorsAdapter(Context context, List<String> names) {
		this.names = names;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getItemCount() {
		if (names == null) {
			return 0;
		} else {
			return names.size();
		}
	}
	
	@Override
	public void onBindViewHolder(ContributorViewHolder contributorViewHolder, int position) {
		contributorViewHolder.nameView.setText(names.get(position));
	}
	
	@Override
	public ContributorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = inflater.inflate(R.layout.v4, viewGroup, false);
		ContributorViewHolder vh = new ContributorViewHolder(view);
		return vh;
	}
}
