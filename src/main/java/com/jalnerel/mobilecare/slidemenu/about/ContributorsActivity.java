/*
 * Shows contributor names in a two-column grid. onInitData loads the layout, splits one localized
 * comma-separated string into the names list and hands that list to ContributorsAdapter.
 */
package com.jalnerel.mobilecare.slidemenu.about;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ContributorsActivity extends BaseActivity {
	private RecyclerView contributorsList;
	
	private List<String> contributorNames;
	
	private ContributorsAdapter contributorsAdapter;
	
	private List<String> loadContributors() {
		List<String> names = new ArrayList<>();
		String allNames = getLocalizedString("about_str");
		// split keeps any spaces around each name and drops trailing empty parts. An empty string
		// still yields one empty name, so the grid then has a single blank cell.
		String[] arrayNames = allNames.split(",");
		for (int i = 0; i < arrayNames.length; i++) {
			names.add(arrayNames[i]);
		}
		return names;
	}
	
	@Override
	protected Object getTitleData() {
		return getLocalizedString("contributors_title");
	}
	
	@Override
	protected void onInitData(Bundle savedInstanceState) {
		initViews(R.layout.o);
		contributorNames = loadContributors();
		contributorsList = (RecyclerView) findViewById(R.id.G4);
		contributorsList.setLayoutManager(new GridLayoutManager(this, 2));
		contributorsAdapter = new ContributorsAdapter(this, contributorNames);
		contributorsList.setAdapter(contributorsAdapter);
	}
	
}
