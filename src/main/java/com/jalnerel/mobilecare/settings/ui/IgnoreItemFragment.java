/*
 * Shows the saved ignore-list entries of one scan type and lets the user remove one through a
 * confirmation dialog. The type and title are kept in the fragment's arguments so onCreate can
 * read them back. loadItems reads the matching entries from ScanItemDao and drops the app's own
 * package. onCreateView fills the list once. confirmDeleteItem deletes from the store first, then
 * broadcasts the removal and shrinks the shared items list that ItemAdapter renders.
 */
package com.jalnerel.mobilecare.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.List;

import clean.store.ScanItemDao;

public class IgnoreItemFragment extends BaseFragment {
	protected Context context;
	protected ListView listView;
	protected ItemAdapter adapter;
	protected ScanItemDao scanResultStore;
	protected List<BaseScanItem> items;
	private String enumType;
	private String displayName;
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getEnumType() {
		return enumType;
	}
	
	/**
	 * For the system, which re-creates the page without arguments; onCreate takes its type and name
	 * back from the arguments the other constructor saved.
	 */
	public IgnoreItemFragment() {
		this(null, null);
	}
	
	/**
	 * Context and the store come from process-wide singletons, so nothing here depends on the
	 * fragment being attached yet.
	 */
	public IgnoreItemFragment(String enumType, String displayName) {
		this.context = AppEnvironment.getContext();
		this.scanResultStore = ScanItemDao.getInstance();
		
		this.enumType = enumType;
		this.displayName = displayName;
		Bundle args = new Bundle();
		args.putString("enumType", enumType);
		args.putString("displayName", displayName);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is not null here, because both constructors end by setting a bundle.
		enumType = getArguments().getString("enumType");
		displayName = getArguments().getString("displayName");
	}
	
	/**
	 * An empty result is returned at once. Otherwise at most one entry, the one whose package name
	 * equals the app's own, is removed. The break right after remove ends the for-each before its
	 * iterator advances again, so removing inside the loop does not throw.
	 */
	public List<BaseScanItem> loadItems() {
		List<BaseScanItem> isgnoreList = scanResultStore.listByEnumType(getEnumType());
		if (isgnoreList.isEmpty()) {
			return isgnoreList;
		}
		// The app itself is never shown in the ignore list
		String packageName = context.getPackageName();
		for (BaseScanItem item : isgnoreList) {
			// TextUtils.equals accepts a null package name on either side without throwing.
			if (TextUtils.equals(packageName, item.getPackageName())) {
				isgnoreList.remove(item);
				break;
			}
		}
		return isgnoreList;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.B1, container, false);
		listView = (ListView) rootView.findViewById(R.id.Ni);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// position indexes items directly because ItemAdapter renders that same list in
				// the same order.
				final BaseScanItem item = items.get(position);
				confirmDeleteItem(item, position);
			}
		});
		// items is loaded before the adapter is set, so the first getCount already sees it. The
		// list stays shared with ItemAdapter and the delete callback.
		items = loadItems();
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		return rootView;
	}
	
	private void confirmDeleteItem(final BaseScanItem item, final int position) {
		MessageDialog builder = new MessageDialog(getActivity());
		builder.setMessageText(String.format(getStringByKey("ignore_item_delete_tip_str"),
				item.getItemName()));
		builder.applyThemeColor();
		// The negative button carries the confirming "ok" text and performs the delete. The
		// positive button is the cancel and has no listener.
		builder.setNegativeButton(getStringByKey("ok"),
				new com.jalnerel.mobilecare.framework.customview.MessageDialog.OnButtonClickListener() {
					
					@Override
					public void onButtonClick(Button button) {
						ScanItemDao dao = ScanItemDao.getInstance();
						// Only a successful store removal leads to the broadcast and the list
						// update, so a failed delete leaves the page unchanged.
						if (dao.removeItem(item)) {
							Intent intent = new Intent();
							// The broadcast is limited to the app's own package. Its extras carry
							// the removed entry's package name and the position it had in this
							// list.
							intent.setAction("com.jalnerel.mobilecare.event.action_delete_ignore_refresh_booster");
							intent.setPackage(context.getPackageName());
							intent.putExtra("deleteIgnore", item.getPackageName());
							intent.putExtra("deletePosition", position);
							getActivity().sendBroadcast(intent);
							// The entry is removed by object rather than by position, and the
							// adapter is notified only when the entry was actually in items.
							if (items.remove(item)) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
		builder.setPositiveButton(getStringByKey("cancel"), null);
		builder.show();
	}
	
	/**
	 * Reads the fragment's items field on every call, so a change to that list shows up after
	 * notifyDataSetChanged. A null items list counts as empty.
	 */
	public class ItemAdapter extends BaseAdapter {
		private ItemAdapter() {
			// Resets the enclosing fragment's context field from AppEnvironment.
			context = AppEnvironment.getContext();
		}
		
		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// A recycled row keeps its ItemViewHolder in the view tag, so findViewById runs only
			// once for each inflated row.
			if (convertView != null) {
				holder = (ItemViewHolder) convertView.getTag();
			} else {
				
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.Y3, parent, false);
				holder = new ItemViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.Hc);
				holder.packageView = (TextView) convertView.findViewById(R.id.Fc);
				convertView.setTag(holder);
			}
			
			BaseScanItem item = items.get(position);
			holder.nameView.setText(item.getItemName());
			// Junk-file and privacy-record entries hide the package line, and every other type
			// shows it. Visibility is set in both branches because a recycled row may still carry
			// the other state.
			if ("junkfile_enum".equals(item.getEnumType())
					|| "privacy_record_enum".equals(item.getEnumType())) {
				holder.packageView.setVisibility(View.GONE);
			} else {
				holder.packageView.setVisibility(View.VISIBLE);
				holder.packageView.setText(item.getPackageName());
			}
			return convertView;
		}
		
		private class ItemViewHolder {
			TextView nameView;
			TextView packageView;
		}
	}
	
}
