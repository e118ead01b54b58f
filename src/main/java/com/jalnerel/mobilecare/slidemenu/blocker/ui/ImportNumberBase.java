/*
 * Shows a checkable list of numbers to import and hands the picked ones back to the caller as a
 * set of BlackWhiteList entries. onCreate binds the views and starts LoadContactsTask, which calls
 * the subclass's onAfterCreate in doInBackground and onDataLoaded in onPostExecute; adapter and
 * cursor must be set by then or the list stays empty. The add listener walks the checked
 * positions, reads number and name from the cursor at the same position, and puts the set into the
 * result intent. A search bar replaces the title hint and forwards typed text to
 * onSearchTextChanged.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ItemViewHolder;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

import java.util.HashSet;

/**
 * Base activity used to import numbers
 */
public abstract class ImportNumberBase extends BaseActivity implements
		android.widget.AdapterView.OnItemClickListener,
		android.view.View.OnClickListener {
	
	/**
	 * Key under which the chosen entries go into the result intent; code reading the result must
	 * use the same key.
	 */
	public static String IMPORT_LIST_EXTRA = "extra_import_list";

	public ListView listView;
	public BaseAdapter adapter;
	/**
	 * Rows are read by list position, so the cursor's row order must match the adapter's.
	 */
	public Cursor cursor;
	private TextView emptyView;
	private TextView hintView;// title hint
	private ViewGroup searchBar;
	private ViewGroup backView2;// back Button
	protected EditText searchInput;// input
	protected ImageView searchButton;// search button
	protected Button addButton;// add number
	protected Button cancelButton;// cancel
	/**
	 * Holds the launching intent, which is reused as the result intent.
	 */
	public Intent intent = null;
	/**
	 * Kept so onDestroy can stop it.
	 */
	protected ImportNumberBase.LoadContactsTask loadTask;// asynchronous load
	private InputMethodManager inputMethodManager;

	/**
	 * Each checked row with a non-empty number becomes one entry stamped with the current time and
	 * a normalized number.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			HashSet<BlackWhiteList> importList = null;
			if (intent != null && listView.getAdapter() != null) {
				importList = new HashSet<BlackWhiteList>();
				int count = listView.getAdapter().getCount();
				// read the checked item in turn
				for (int i = 0; i < count; i++) {
					if (listView.isItemChecked(i)) {
						// Moves the cursor to the checked position so getNumber and getContactName
						// read that row.
						cursor.moveToPosition(i);
						String number = getNumber(cursor);
						String name = getContactName(cursor);
						BlackWhiteList dataInfo = new BlackWhiteList();
						if(!TextUtils.isEmpty(number)){
							if(!TextUtils.isEmpty(name)) dataInfo.setContactName(name);
							// Replaces any contact name set just above, so a number that fails
							// validation is shown with the localized unknown-number text.
							if(!InputValidator.isValidPhoneNumber(number))
								dataInfo.setContactName(getLocalizedString("unknown_number_str"));
							dataInfo.setmDate(System.currentTimeMillis());
							dataInfo.setPhoneNumber(MediaHelper.normalizePhoneNumber(number));
							importList.add(dataInfo);
						}
					}
				}
			}
			// RESULT_OK is set only when at least one entry was collected; otherwise finish runs
			// with the activity's default result.
			if (!importList.isEmpty()) {
				intent.putExtra(IMPORT_LIST_EXTRA, importList);
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			// Cancel returns no list.
			setResult(RESULT_CANCELED);
			finish();
		}

	};

	private TextWatcher textWatcher = new TextWatcher() {

		// Fires on every edit, including the setText("") in onBackPressed, so onSearchTextChanged
		// also receives the cleared query.
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			onSearchTextChanged(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Called from LoadContactsTask.doInBackground; the point where a subclass loads its data into
	 * cursor and adapter.
	 */
	@Override
	public abstract void onAfterCreate();

	/**
	 * Called from onPostExecute just before the adapter is attached to the list.
	 */
	public abstract void onDataLoaded();

	private void showSearchInput() {
		searchInput.requestFocus();
		// Focus is requested first so the soft keyboard attaches to searchInput.
		inputMethodManager.showSoftInput(searchInput, 0);
	}

	public void onBackPressed() {
		// Back first closes an open search bar, clearing the query and restoring the hint and
		// search button. Only when the bar is hidden does it leave the activity.
		if (searchBar.getVisibility() == View.VISIBLE) {
			searchInput.setText("");
			hintView.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		// The view stored in backView2 closes the screen without setting a result.
		if (id == R.id.kg) {
			finish();
		} else if (id == R.id.pg) {
			showSearchInput();
			hintView.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.intent = getIntent();
		// Every view id looked up below must exist in this layout.
		setContentView(R.layout.E1);
		listView = (ListView) findViewById(R.id.t9);
		listView.setOnItemClickListener(this);
		hintView = (TextView) findViewById(R.id.sg);
		ViewUtils.setTextSafely(hintView, getTitleData());
		emptyView = (TextView) findViewById(R.id.B5);
		emptyView.setText(getLocalizedString("no_content"));
		backView2 = (ViewGroup) findViewById(R.id.kg);
		backView2.setOnClickListener(this);
		searchBar = (ViewGroup) findViewById(R.id.rg);
		searchButton = (ImageView) findViewById(R.id.pg);
		searchButton.setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.qg);
		searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
		searchInput.addTextChangedListener(textWatcher);
		inputMethodManager = (InputMethodManager) searchInput.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		addButton = (Button) findViewById(R.id.V3);
		addButton.setText(getLocalizedString("add"));
		// Stays disabled until updateAddButton finds a checked row.
		addButton.setEnabled(false);
		addButton.setOnClickListener(addClickListener);
		cancelButton = (Button) findViewById(R.id.W3);
		cancelButton.setText(getLocalizedString("cancel"));
		cancelButton.setOnClickListener(cancelClickListener);
		// Start loading the list in the background
		loadTask = new ImportNumberBase.LoadContactsTask();
		// Started last, so onAfterCreate and onDataLoaded run after all views above are bound.
		loadTask.execute(new Integer[0]);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the loading task started in onCreate when the activity is destroyed.
        if (loadTask != null) {
            loadTask.stop();
        }
    }

    public void onItemClick(android.widget.AdapterView<?> parent, View view,
                            int position, long id) {
        if (view != null) {
            // Rows carry an ItemViewHolder tag; rows without one, or whose checkbox is disabled,
            // are ignored.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            if (holder != null && holder.checkBox != null
                    && holder.checkBox.isEnabled()) {
                // Toggles the row's checkbox, then recomputes whether add is allowed.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                updateAddButton();
            }
        }
    }

	/**
	 * Enables add when any list position is checked. With 5 rows and only row 3 checked, the loop
	 * still ends with isChecked true. Without an intent or an adapter, count stays 0 and the
	 * button is disabled.
	 */
	protected void updateAddButton() {
		int count = 0;
		if (intent != null && listView.getAdapter() != null) {
			count = listView.getAdapter().getCount();
		}
		boolean isChecked = false;
		for (int i = 0; i < count; i++) {
			if (listView.isItemChecked(i)) {
				isChecked = true;
			}
		}
		addButton.setEnabled(isChecked);
	}

    /**
     *
     * @param text
     *            text to be searched
     */
    public void onSearchTextChanged(CharSequence text) {

    }

    /**
     * Reads the number from column 1; a cursor with another column layout needs this overridden.
     */
    public String getNumber(Cursor c) {
        return c.getString(1);
    }
    
    /**
     * Reads the contact name from column 2, with the same column rule as getNumber.
     */
    public String getContactName(Cursor c) {
        return c.getString(2);
    }

	/**
	 * Async loading task
	 *
	 */
    class LoadContactsTask extends BackgroundTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            onAfterCreate();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onDataLoaded();
            if (adapter == null) {
                return;
            }
            // Attaching the adapter here makes the rows visible only after onDataLoaded has run.
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

	/**
	 * The null check lets this be called before onCreate has bound emptyView.
	 */
	public void setEmptyViewVisibility(int visibility) {
		if (emptyView != null) {
			emptyView.setVisibility(visibility);
		}
	}
}
