/*
 * Shows the blocked-call or blocked-message history for one category as a list, with a long-press
 * edit mode for deleting several entries and a popup for adding numbers to the black list. The
 * category comes from the "param1" argument. reloadData pulls that category's entries from
 * BlockHistoryDao into entities, which the inner adapter renders, and each entry's choice flag
 * carries the selection. Page changes, resume, cancel, back and delete each call
 * setEditMode(false), then reloadData, then updateEditBar, so the list, the action bar and the row
 * checkboxes stay in step. Import screens return a set of numbers that is written to the black
 * list, and a block notification event triggers a reload.
 */
package com.jalnerel.mobilecare.slidemenu.blocker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.AddMenuPopupWindow;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockConfig;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyHelperBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The fragment is its own item click and long-click listener, so every row tap is routed by the
 * editMode flag.
 */
public class BlockHistoryListFragment extends BlockerBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected ListView listView;
    private BlockHistoryDao historyDao;
    private BlockHistoryAdapter adapter;
    /**
     * Rows shown by the adapter. It is replaced as a whole on each reload of a non-sms category,
     * and the adapter, select-all and delete all read it.
     */
    private List<BlockHistoryEntity> entities = new ArrayList<>();
    /**
     * Filled by collectSelected from entries whose choice flag is set. Only the delete button uses
     * it.
     */
    private List<BlockHistoryEntity> selectedEntities = new ArrayList<>();
    /**
     * History category taken from the "param1" argument. The values "sms" and "call_log" change
     * how reload and row rendering behave.
     */
    private String category = "";
    private boolean editMode = false;

    private LinearLayout emptyLayout;
    private TextView emptyText;
    private RelativeLayout actionBar;
    private CheckBox selectAllBox;
    private AddMenuPopupWindow addPopup;

    private BlackWhiteListDao blackWhiteListDao;
    private BlockConfig settings = new BlockConfig();
    /**
     * One request code is shared by all four add options, because onActivityResult handles every
     * result the same way.
     */
    private static final int REQUEST_IMPORT = 200;
    private static final int RESULT_SUCCESS = Activity.RESULT_OK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = getArguments().getString("param1");
        LogUtils.logDebug("-----category:" + category);
        FragmentActivity activity = getActivity();
        // An empty or missing category ends the host activity and returns before the DAOs are
        // created or the event is subscribed.
        if (category == null || TextUtils.isEmpty(category)) {
            activity.finish();
            return;
        }
        blackWhiteListDao = new BlackWhiteListDao(activity.getApplicationContext());
        historyDao = new BlockHistoryDao(activity.getApplicationContext());
        // Paired with the unsubscribe in onDestroy. Delivered events arrive at onMessageReceived.
        subscribeMessage("com.jalnerel.mobilecare.event.block_notification");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.r0, container, false);
        listView = (ListView) rootView.findViewById(R.id.J2);
        listView.setDividerHeight(0);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.R8);
        emptyText = (TextView) rootView.findViewById(R.id.We);
        // Default empty text. reloadData replaces it with a tip in the sms category.
        emptyText.setText(getStringByKey("no_content"));
        adapter = new BlockHistoryAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        actionBar = (RelativeLayout) findViewInView(rootView, R.id.c3);
        Button deleteBtn = (Button) findClickableInView(actionBar, R.id.O4);
        deleteBtn.setText(getStringByKey("delete"));
        Button cancelBtn = (Button) findClickableInView(actionBar, R.id.ac);
        cancelBtn.setText(getStringByKey("cancel"));
        selectAllBox = (CheckBox) findClickableInView(actionBar, R.id.ad);
        selectAllBox.setChecked(false);
        // Registers the add button so its clicks reach onViewClick. The returned view is not
        // needed.
        findClickableInView(rootView, R.id.Y);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeMessage("com.jalnerel.mobilecare.event.block_notification");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void reloadData() {
        // The sms category never queries the DAO. It always shows the empty layout with a tip, and
        // entities keeps its previous contents.
        if ("sms".equals(category)) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(getStringByKey("tip_sms_block_up4.4"));
        } else {
            entities = historyDao.getEntriesByCategory(category);
            // A null result from the DAO skips the adapter refresh. The empty layout appears for
            // both null and empty results, and getCount maps null to zero rows.
            if (entities != null) adapter.notifyDataSetChanged();
            if (entities == null || entities.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setEditMode(boolean mode) {
        editMode = mode;
    }

    public void collectSelected() {
        // A new list is built on each call, so it reflects only the current choice flags in
        // entities.
        selectedEntities = new ArrayList<>();
        for (BlockHistoryEntity entry : entities) {
            if (entry.isChoice()) {
                selectedEntities.add(entry);
            }
        }
    }

    @Override
    public boolean onPrePageChange(int direct) {
        setEditMode(false);
        reloadData();
        updateEditBar();
        return super.onPrePageChange(direct);
    }

    public void updateEditBar() {
        // Showing the action bar also closes the add popup. The adapter refresh makes every
        // visible row show or hide its checkbox to match editMode.
        if (editMode) {
            actionBar.setVisibility(View.VISIBLE);
            dismissAddPopup();
        } else {
            actionBar.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onMessageReceived(Intent intent) {
        super.onMessageReceived(intent);
        if (intent != null && "com.jalnerel.mobilecare.event.block_notification".equals(intent.getAction())) {
            reloadData();
        }
    }

    @Override
    protected void onViewClick(View v) {
        Intent intent = new Intent();
        int id = v.getId();
        if (id == R.id.O4) {
            // The selection must be collected before reloadData, which replaces the entities list
            // being read.
            collectSelected();
            setEditMode(false);
            if (!selectedEntities.isEmpty()) {
                for (int i = 0; i < selectedEntities.size(); i++) {
                    BlockHistoryEntity entry = selectedEntities.get(i);
                    historyDao.deleteEntry(entry);
                }
            }
            reloadData();
            updateEditBar();
        } else if (id == R.id.ac) {
            setEditMode(false);
            reloadData();
            updateEditBar();
        } else if (id == R.id.ad) {
            // The box has already toggled itself when this click arrives, so its new state decides
            // whether every entry is chosen or cleared.
            if (selectAllBox.isChecked()) {
                for (BlockHistoryEntity entry : entities) {
                    entry.setChoice(true);
                }
            } else {
                for (BlockHistoryEntity entry : entities) {
                    entry.setChoice(false);
                }
            }
            updateEditBar();
        } else if (id == R.id.Y) {
            // Ignores rapid repeat taps before the popup is built.
            if (isFastClick()) return;
            // mode 3: call and SMS blocking is switched off
            if (settings.getMode() == 3) {
                showShortToast(getStringByKey("call_sms_block_disable_tips"));
                return;
            }
            // A new popup is built on every tap, replacing the reference that the back key and
            // dismissAddPopup check.
            addPopup = new AddMenuPopupWindow(getActivity(), clickListener);
            if (!addPopup.isShowing()) {
                addPopup.showAtLocation((View) getActivity().findViewById(R.id.K2), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else if (id == R.id.V) {
            // Each add option closes the popup and opens its own screen with REQUEST_IMPORT, so
            // every result goes through the same import path.
            addPopup.dismiss();
            intent.setClass(getActivity(), ImportFromContacts.class);
            startActivityForResult(intent, REQUEST_IMPORT);
            dismissAddPopup();
        } else if (id == R.id.U) {
            addPopup.dismiss();
            intent.setClass(getActivity(), ImportFromCallRecords.class);
            startActivityForResult(intent, REQUEST_IMPORT);
            dismissAddPopup();
        } else if (id == R.id.W) {
            addPopup.dismiss();
            intent.setClass(getActivity(), ImportFromSmsRecords.class);
            startActivityForResult(intent, REQUEST_IMPORT);
            dismissAddPopup();
        } else if (id == R.id.X) {
            addPopup.dismiss();
            intent.setClass(getActivity(), AddManuallyActivity.class);
            startActivityForResult(intent, REQUEST_IMPORT);
            dismissAddPopup();
        }
    }

    /**
     * Counts chosen entries from the start and stops at the first unchosen one, so the box is
     * checked only when all entries are chosen. For example, with three entries and the second
     * unchosen, count stops at 1 and the box is cleared. An empty list leaves the box unchanged.
     */
    private void updateSelectAllState() {
        if (entities.size() > 0) {
            int count = 0;
            for (BlockHistoryEntity entry : entities) {
                if (entry.isChoice()) {
                    count++;
                } else {
                    break;
                }
            }
            if (count == entities.size()) {
                selectAllBox.setChecked(true);
            } else {
                selectAllBox.setChecked(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to the import request is handled. Any other result just goes to
        // the superclass.
        if (resultCode == RESULT_SUCCESS) {
            String logInfo;
            if (requestCode == REQUEST_IMPORT) {
                HashSet<BlackWhiteList> importCollection = (HashSet<BlackWhiteList>) data.getSerializableExtra(ImportNumberBase.IMPORT_LIST_EXTRA);

                // Each imported number is set to the black list type before being passed to
                // insertIfAbsent.
                for (BlackWhiteList entry : importCollection) {
                    entry.setType(BlackWhiteList.BLACK_LIST);
                    blackWhiteListDao.insertIfAbsent(entry);
                    logInfo = "result number:" + entry.getPhoneNumber();
                    LogUtils.logDebug(logInfo);
                }
                // After importing, opens BlackWhiteListActivity with "param1" set to 1.
                Intent intent = new Intent();
                intent.setClass(getActivity(), BlackWhiteListActivity.class);
                intent.putExtra("param1", 1);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode, a tap flips the row's checkbox through its ViewHolder and copies the new
        // state to the entry. Rows whose checkbox is disabled ignore the tap.
        if (editMode) {
            BlockHistoryEntity entry = entities.get(position);
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null && holder.checkBox != null) {
                    CheckBox checkBox = holder.checkBox;
                    if (checkBox.isEnabled()) {
                        checkBox.setChecked(!checkBox.isChecked());
                        entry.setChoice(checkBox.isChecked());
                        updateSelectAllState();
                    }
                }
            }
        } else {
            BlockHistoryEntity entry = entities.get(position);
            // Outside edit mode, only unread entries react. They are marked read, the category's
            // unread count is recounted, and the list reloads so the row takes the read colour.
            if (entry.isUnRead()) {
                historyDao.markAsRead(entry);
                //刷新 顶部tab SMS
                int unreadNum = historyDao.countUnread(category);
                // The refresh event is sent for every category except call_log.
                if (!"call_log".equals(category)) {
                    EventCenter.getInstance().sendSerializableEvent("com.jalnerel.mobilecare.event.refresh_unread_sms_count", "param1", unreadNum);
                }
                reloadData();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press always enters edit mode and toggles the pressed row. Returning true
        // consumes the press, so onItemClick does not also fire.
        setEditMode(true);
        BlockHistoryEntity entry = entities.get(position);
        if (view != null) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null && holder.checkBox != null) {
                CheckBox checkBox = holder.checkBox;
                if (checkBox.isEnabled()) {
                    checkBox.setChecked(!checkBox.isChecked());
                    entry.setChoice(checkBox.isChecked());
                    // updateEditBar runs first so the action bar and the row checkboxes are
                    // visible before the select-all box is set.
                    updateEditBar();
                    updateSelectAllState();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves edit mode, then closes an open popup. Only when neither applies
            // does the key reach the superclass.
            if (editMode) {
                setEditMode(false);
                reloadData();
                updateEditBar();
                return true;
            } else if (addPopup != null && addPopup.isShowing()) {
                addPopup.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dismissAddPopup() {
        if (addPopup != null && addPopup.isShowing()) {
            addPopup.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Each resume starts outside edit mode with freshly loaded data, which drops any selection
        // in progress.
        setEditMode(false);
        reloadData();
        updateEditBar();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes the add popup so it does not stay open over a paused screen.
        dismissAddPopup();
        super.onPause();
    }

    /**
     * Row views cached on each row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        TextView numberView;
        TextView dateView;
        TextView bodyView;
        CheckBox checkBox;
    }

    class BlockHistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public BlockHistoryAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return entities != null ? entities.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are list positions, so an id does not follow an entry across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view is reused only if it carries a ViewHolder tag. Otherwise a new row
            // is inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.q0, parent,
                        false);
                holder.numberView = (TextView) convertView.findViewById(R.id.C7);
                holder.dateView = (TextView) convertView.findViewById(R.id.w7);
                holder.bodyView = (TextView) convertView.findViewById(R.id.v7);
                holder.checkBox = (CheckBox) convertView.findViewById(android.R.id.toggle);
                convertView.setTag(holder);
            }
            final BlockHistoryEntity entry = entities.get(position);
            holder.numberView.setText(entry.getPhoneNumber());
            holder.dateView.setText(PrivacyHelperBase.formatTime(entry.getDate()));
            // call_log rows hide the body, and the colour below is applied to the body only when
            // it is visible.
            if ("call_log".equals(category)) {
                holder.bodyView.setVisibility(View.GONE);
            } else {
                holder.bodyView.setVisibility(View.VISIBLE);
                holder.bodyView.setText(entry.getMsgBody());
            }
            // Unread and read entries get different text colours. The colour is set on every bind
            // because a recycled row keeps its previous entry's colour.
            if (entry.isUnRead()) {
                holder.dateView.setTextColor(getResources().getColor(R.color.p0));
                holder.numberView.setTextColor(getResources().getColor(R.color.p0));
                if (holder.bodyView.getVisibility() == View.VISIBLE) {
                    holder.bodyView.setTextColor(getResources().getColor(R.color.p0));
                }
            } else {
                holder.dateView.setTextColor(getResources().getColor(R.color.B));
                holder.numberView.setTextColor(getResources().getColor(R.color.B));
                if (holder.bodyView.getVisibility() == View.VISIBLE) {
                    holder.bodyView.setTextColor(getResources().getColor(R.color.B));
                }
            }
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // The checked state comes from the entry's choice flag on every bind, so a recycled
            // row never shows another entry's tick.
            holder.checkBox.setChecked(entry.isChoice());
            // A direct tap on the checkbox flips the entry's flag here rather than through
            // onItemClick. The listener captures this bind's entry and is replaced on each rebind.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entry.setChoice(!entry.isChoice());
                    updateSelectAllState();
                }
            });
            return convertView;
        }
    }

}
