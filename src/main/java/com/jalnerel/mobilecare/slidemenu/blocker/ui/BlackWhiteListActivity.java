/*
 * Shows and edits one stored list of phone numbers, chosen by the integer passed as the "param1"
 * intent extra, and uses BlackWhiteListDao to load, delete and insert entries. onCreate reads the
 * type, builds the views and the add dialog, and then refreshList loads the entries into the
 * shared items field. The inner adapter, the click handlers and the select-all logic all read that
 * field. Edit mode is entered with the edit button and left with cancel or the back key; it shows
 * a checkbox on each row, and each checkbox's state lives in its entry's choice flag. Delete
 * gathers the flagged entries into selectedItems and asks for confirmation before removing them,
 * while each of the four add options starts an import screen whose returned numbers
 * onActivityResult stores under the current type.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ItemViewHolder;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BlackWhiteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Root of the add dialog's layout; when it is null the add button tries to build the dialog
	 * again before showing it.
	 */
	private ViewGroup addDialogContent;

	private Button editButton;

	/**
	 * Bar holding the add and edit buttons, visible outside edit mode; editBar takes its place
	 * while editing.
	 */
	private View normalBar;

	/**
	 * Select-all box in the edit bar: syncSelectAll sets it from the entries' choice flags, and
	 * clicking it sets every flag in viewOnClick.
	 */
	CheckBox selectAllBox;

	private View editBar;

	private ListView listView;

	private RelativeLayout emptyView;

	private BlackWhiteAdapter adapter;

	/**
	 * Entries of the current type as last loaded by refreshList; the adapter, row clicks,
	 * select-all and collectSelected all read this field, so reassigning it is enough for the
	 * adapter to see new data after a redraw.
	 */
	private List<BlackWhiteList> items = new ArrayList<BlackWhiteList>();

	private BlackWhiteListDao dao = new BlackWhiteListDao(this);

	/**
	 * Stays -1 until onCreate reads the intent; a negative value ends the activity before any view
	 * is set up.
	 */
	private int listType = -1;

	/**
	 * Gates opening the add dialog: set true in onResume, and overwritten by the permission result
	 * for optionalRes 4 with whether every permission was granted.
	 */
	private boolean resumed = false;

	/**
	 * Shared by all four add options, so onActivityResult handles their results the same way.
	 */
	public final int importRequestCode = 200;

	/**
	 * Binds the action bars, list and empty view, sets the localized labels, and picks the title
	 * and empty text by list type; the edit bar starts hidden and select-all starts unchecked. It
	 * also builds the add dialog, so it must run after listType has been read.
	 */
	private void setupViews() {
		normalBar = findViewById(R.id.ua);
		normalBar.setVisibility(View.VISIBLE);
		((Button) findClickableView(R.id.V3)).setText(getLocalizedString("add"));
		listView = (ListView) findViewById(R.id.Y9);
		listView.setDividerHeight(0);
		emptyView = (RelativeLayout) findViewById(R.id.S8);
		TextView tvEmpty = (TextView) findViewById(R.id.Xe);
		editButton = (Button) findClickableView(R.id.W3);
		editButton.setText(getLocalizedString("edit"));
		editBar = findViewById(R.id.P4);
		editBar.setVisibility(View.GONE);
		final Button delete = (Button) findClickableViewIn(editBar,
				R.id.O4);
		delete.setText(getLocalizedString("delete"));
		final Button cancel = (Button) findClickableViewIn(editBar,
				R.id.ac);
		cancel.setText(getLocalizedString("cancel"));
		selectAllBox = (CheckBox) findClickableViewIn(editBar,
				R.id.ad);
		selectAllBox.setChecked(false);

		// type 1 is the black list, anything else the white list
		if (listType == BlackWhiteList.BLACK_LIST) {
			titleView.setText(getLocalizedString("anti_harass_black_list"));
			tvEmpty.setText(getLocalizedString("anti_harass_no_black_list"));
		} else {
			titleView.setText(getLocalizedString("anti_harass_white_list"));
			tvEmpty.setText(getLocalizedString("anti_harass_no_white_list"));
		}

		listView.setOnItemClickListener(this);

		setupAddDialog();
	}

	/**
	 * Renders the outer items field directly, one row per entry, so a reload in refreshList shows
	 * up after notifyDataSetChanged without a new adapter.
	 */
	class BlackWhiteAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public BlackWhiteAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Only a newly inflated row gets a fresh ItemViewHolder, stored as its tag; a recycled
			// row reuses the holder cached on it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.F, parent, false);
				holder = new ItemViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.Ve);
				holder.subtitle = (TextView) convertView.findViewById(R.id.Te);
				holder.checkBox = (CheckBox) convertView
						.findViewById(android.R.id.toggle);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			final BlackWhiteList item = items.get(position);
			holder.title.setText(item.getPhoneNumber());
			// The name line is hidden when the entry has no contact name, so a recycled row does
			// not keep showing a name from an earlier entry.
			if (!TextUtils.isEmpty(item.getContactName())) {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(item.getContactName());
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
			if (!editMode) {
				holder.checkBox.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			// The check state is reset from the entry's flag on every bind, because recycled rows
			// keep the state of whatever entry they last showed.
			holder.checkBox.setChecked(item.isChoice());
			// A new listener is attached on every bind, so a recycled checkbox toggles the entry
			// now at this position and then rechecks whether every entry is selected.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.setChoice(!item.isChoice());
					syncSelectAll();
				}
			});
			return convertView;
		}
	}

	/**
	 * Reloads the current type from the DAO. With no entries it shows the empty view, disables
	 * edit and returns without touching the adapter. Otherwise it creates the adapter once,
	 * reattaches it and redraws.
	 */
	private void refreshList() {
		items = dao.findByType(listType);
		if (items.isEmpty()) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			editButton.setEnabled(false);
			return;
		}
		editButton.setEnabled(true);
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		if (adapter == null) {
			adapter = new BlackWhiteAdapter(this);
		}
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the entries that collectSelected stored and that are still flagged, then schedules
	 * one backup for the type regardless of how many were deleted, leaves edit mode and reloads.
	 * It relies on collectSelected having filled selectedItems first.
	 */
	private void deleteChecked() {
		for (BlackWhiteList list : selectedItems) {
			if (list.isChoice()) {
				dao.deleteEntity(list);
			}
		}
		dao.scheduleBackup(listType);
		editMode = false;
		updateEditMode();
		refreshList();
	}

	/**
	 * The delete action sits on the negative button and cancel on the positive one, whose listener
	 * does nothing.
	 */
	private void showDeleteConfirm() {
		MessageDialog dialog = new MessageDialog(BlackWhiteListActivity.this);
		dialog.setTitleText(getLocalizedString("delete"));
		dialog.setMessageText(getLocalizedString("delete_block_log_dialog_tip"));
		dialog.setNegativeButton(getLocalizedString("delete"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button button) {
				deleteChecked();
			}
		});
		dialog.setPositiveButton(getLocalizedString("cancel"), new MessageDialog.OnButtonClickListener() {
			@Override
			public void onButtonClick(Button button) {
			}
		});
		dialog.applyThemeColor();
		dialog.show();
	}

	/**
	 * Checks the box only when every entry is flagged. Counting stops at the first unflagged
	 * entry, so with three entries and the second one unflagged, selected ends at 1 and the box is
	 * cleared. With no entries the box is left as it is.
	 */
	private void syncSelectAll() {
		if (items.size() > 0) {
			int selected = 0;
			for (BlackWhiteList item : items) {
				if (item.isChoice()) {
					selected++;
				} else {
					break;
				}
			}
			if (selected == items.size()) {
				selectAllBox.setChecked(true);
			} else {
				selectAllBox.setChecked(false);
			}
		}
	}

	/**
	 * True while rows show checkboxes; the adapter reads it on each bind, so a change needs a
	 * redraw, which updateEditMode triggers.
	 */
	private boolean editMode = false;

	private MessageDialog addDialog;

	/**
	 * Acts only if the dialog exists and is still showing, so calling it right after an explicit
	 * dismiss does nothing more.
	 */
	private void dismissAddDialog() {
		if (addDialog != null && addDialog.isShowing()) {
			addDialog.dismiss();
		}
	}

	/**
	 * Builds the add dialog as a full-width layout anchored to the bottom of the window with a
	 * transparent background. Each of its four option rows gets a label, a hidden secondary text
	 * and a visible icon. If the dialog has no root view, the method returns before wiring any
	 * row.
	 */
	private void setupAddDialog() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addDialog = new MessageDialog(BlackWhiteListActivity.this, R.layout.D, params);
		addDialogContent = (ViewGroup) addDialog.getRootView();
		if (addDialogContent == null) {
			return;
		}
		addDialog.setCanceledOnTouchOutside(true);
		Window window = addDialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		// The option rows V, U, W and X all use the same click listener; these are the ids that
		// viewOnClick handles to start the four import screens.
		View cont = addDialogContent.findViewById(R.id.V);
		cont.setOnClickListener(clickListener);
		((TextView) cont.findViewById(R.id.k8)).setText(getLocalizedString("add_number_from_contacts_str"));
		((TextView) cont.findViewById(R.id.Q4)).setVisibility(View.GONE);
		ImageView iv = (ImageView) cont.findViewById(R.id.g7);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.mipmap.E);

		cont = addDialogContent.findViewById(R.id.U);
		cont.setOnClickListener(clickListener);
		((TextView) cont.findViewById(R.id.k8)).setText(getLocalizedString("add_number_from_call_log_str"));
		((TextView) cont.findViewById(R.id.Q4)).setVisibility(View.GONE);
		iv = (ImageView) cont.findViewById(R.id.g7);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.mipmap.E);

		cont = addDialogContent.findViewById(R.id.W);
		cont.setOnClickListener(clickListener);
		((TextView) cont.findViewById(R.id.k8)).setText(getLocalizedString("add_number_from_sms_log_str"));
		((TextView) cont.findViewById(R.id.Q4)).setVisibility(View.GONE);
		iv = (ImageView) cont.findViewById(R.id.g7);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.mipmap.E);

		cont = addDialogContent.findViewById(R.id.X);
		cont.setOnClickListener(clickListener);
		((TextView) cont.findViewById(R.id.k8)).setText(getLocalizedString("manually_add_str"));
		((TextView) cont.findViewById(R.id.Q4)).setVisibility(View.GONE);
		iv = (ImageView) cont.findViewById(R.id.g7);
		iv.setVisibility(View.VISIBLE);
		iv.setImageResource(R.mipmap.E);
	}

	/**
	 * Swaps the two bars to match editMode, clears select-all on entry to edit mode, and redraws
	 * so the row checkboxes appear or hide. The entries' choice flags are not reset here.
	 */
	public void updateEditMode() {
		if (editMode) {
			editBar.setVisibility(View.VISIBLE);
			selectAllBox.setChecked(false);
			normalBar.setVisibility(View.GONE);
		} else {
			editBar.setVisibility(View.GONE);
			normalBar.setVisibility(View.VISIBLE);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Flagged entries captured when delete is pressed; deleteChecked reads them after the user
	 * confirms.
	 */
	private ArrayList<BlackWhiteList> selectedItems;

	/**
	 * Rebuilds the list from scratch on each call, keeping the order of items.
	 */
	public void collectSelected() {
		selectedItems = new ArrayList<BlackWhiteList>();
		for (BlackWhiteList item : items) {
			if (item.isChoice()) {
				selectedItems.add(item);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK skips the import but still reaches the reload below.
		if (resultCode == Activity.RESULT_OK) {
			boolean changed = false;
			switch (requestCode) {
				case importRequestCode:
					HashSet<BlackWhiteList> imports = (HashSet<BlackWhiteList>) data.getSerializableExtra(ImportNumberBase.IMPORT_LIST_EXTRA);
					for (BlackWhiteList list : imports) {
						// Returned numbers take this screen's type before insertion, so the same
						// import screens serve both lists.
						list.setType(listType);
						// The insert is evaluated before the ||, so every number is tried even
						// after one has succeeded; a backup is scheduled once, and only if at
						// least one insert reported success.
						boolean ok = dao.insertIfAbsent(list);
						changed = changed || ok;
					}
					if (changed) {
						dao.scheduleBackup(listType);
					}
					break;
			}
		}
		// Reloads in every case, including cancelled imports and other request codes.
		refreshList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews(R.layout.G);
		listType = getIntent().getIntExtra("param1", -1);
		if (listType < 0) {
			finish();
			return;
		}
		setupViews();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Row taps act only in edit mode: they flip the row's checkbox and copy its new state into the
	 * entry. A tap is ignored when the row has no holder or checkbox, or when the checkbox is
	 * disabled.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!editMode) {
			return;
		}
		BlackWhiteList item = items.get(position);
		if (view == null) {
			return;
		}
		ItemViewHolder holder = (ItemViewHolder) view.getTag();
		if (holder == null) {
			return;
		}
		final CheckBox cb = holder.checkBox;
		if (cb == null) {
			return;
		}
		if (!cb.isEnabled()) {
			return;
		}
		cb.setChecked(!cb.isChecked());
		item.setChoice(cb.isChecked());
		syncSelectAll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open add dialog, then leaves edit mode with a reload; the default
		// handling runs only when neither applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (addDialog != null && addDialog.isShowing()) {
				addDialog.dismiss();
				return true;
			}
			if (editMode) {
				editMode = false;
				updateEditMode();
				refreshList();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean onPermissionResult(int requestCode,
	                                  String[] optionalPermsList,
	                                  int optionalRes,
	                                  boolean[] grantedList) {
		// With optionalRes 4 and a non-empty result array, a single denied permission sets resumed
		// to false, which keeps the add dialog from opening until the next onResume.
		if (grantedList != null && grantedList.length > 0) {
			switch (optionalRes) {
				case 4:
					boolean granted = true;
					for (boolean grant : grantedList) {
						if (!grant) {
							granted = false;
							break;
						}
					}
					resumed = granted;
					break;
			}
		}
		return super.onPermissionResult(requestCode, optionalPermsList, optionalRes, grantedList);
	}

	@Override
	protected void viewOnClick(View v) {
		super.viewOnClick(v);
		switch (v.getId()) {
			case R.id.W3: {
				// Edit is refused for an empty list, matching refreshList disabling the edit
				// button in that state.
				if (items.isEmpty()) {
					return;
				}
				editMode = true;
				updateEditMode();
			}
			break;
			case R.id.V3: {
				if (isDoubleClick()) {
					return;
				}
				// Rebuilds the dialog if it or its content is missing.
				if (addDialog == null || addDialogContent == null) {
					setupAddDialog();
				}
				Animation a = AnimationUtils.loadAnimation(
						AppEnvironment.getContext(), R.anim.h);
				addDialogContent.setAnimation(a);
				// The dialog opens only while resumed is true; otherwise the tap only sets the
				// animation.
				if (resumed) {
					addDialog.show();
				}
			}
			break;
			case R.id.ac: {
				editMode = false;
				updateEditMode();
				refreshList();
			}
			break;
			case R.id.ad: {
				// Sets every entry's flag to the box's new state, then redraws so the row
				// checkboxes follow.
				if (selectAllBox.isChecked()) {
					for (BlackWhiteList item : items) {
						item.setChoice(true);
					}
				} else {
					for (BlackWhiteList item : items) {
						item.setChoice(false);
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
			case R.id.O4: {
				if (isDoubleClick()) {
					return;
				}
				// The selection is captured before confirming; when nothing is flagged, no dialog
				// appears.
				collectSelected();
				if (selectedItems.isEmpty()) {
					return;
				}
				// confirm
				showDeleteConfirm();
			}
			break;
			// add dialog
			case R.id.V: {
				// Each add option closes the dialog and starts its import screen with
				// importRequestCode; dismissAddDialog afterwards acts only if the dialog is still
				// showing.
				addDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(BlackWhiteListActivity.this, ImportFromContacts.class);
				startActivityForResult(intent, importRequestCode);
				dismissAddDialog();
			}
			break;
			case R.id.U: {
				addDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(BlackWhiteListActivity.this, ImportFromCallRecords.class);
				startActivityForResult(intent, importRequestCode);
				dismissAddDialog();
			}
			break;
			case R.id.W: {
				addDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(BlackWhiteListActivity.this, ImportFromSmsRecords.class);
				startActivityForResult(intent, importRequestCode);
				dismissAddDialog();
			}
			break;
			case R.id.X: {
				addDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(BlackWhiteListActivity.this, AddManuallyActivity.class);
				startActivityForResult(intent, importRequestCode);
				dismissAddDialog();
			}
			break;
			default:
				break;
		}
	}

}
