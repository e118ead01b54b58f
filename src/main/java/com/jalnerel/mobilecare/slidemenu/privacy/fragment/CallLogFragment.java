/*
 * Shows call-log records from PrivacyDao as list rows. bindItem fills each CallLogViewHolder with
 * the call type, duration and time from the record's CallLogInfo, and switches the row between
 * normal and select mode. A long press on a row's content calls enterEditMode; while the list is
 * in select mode that listener is taken off and a check icon shows whether the row is checked.
 * onViewCreated hides the restore button and gives the other action button an icon and label for
 * call records.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyHelperBase;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;

import java.util.List;

public class CallLogFragment extends PrivacyRecordFragment<CallLogFragment.CallLogViewHolder>
		implements View.OnLongClickListener {

	@Override
	protected void onRecordsLoaded(List<PrivacyDao.PrivacyRecord> records) {
	}

	@Override
	public void bindItem(CallLogViewHolder viewHolder, int position, PrivacyDao.PrivacyRecord record, boolean checked, boolean inSelectMode) {
		CallLogInfo log = record.callLog;
		// Records without call-log data are left unbound, so a recycled holder keeps the texts of
		// the row it showed before.
		if (log == null) {
			return;
		}

		String callTypeText = null;
		if (log.mCallType == Calls.OUTGOING_TYPE) {
			callTypeText = getStringByKey("privacy_outgoing_call");
		} else if (log.mCallType == Calls.INCOMING_TYPE) {
			callTypeText = getStringByKey("privacy_incoming_call");
		} else {
			callTypeText = getStringByKey("privacy_missed_call");
		}
		viewHolder.typeLabel.setText(callTypeText);
		viewHolder.durationLabel.setText(formatDuration(record.callLog.mDuration));

		viewHolder.dateLabel.setText(PrivacyHelperBase.formatTime(record.callLog.mCallDate));

		if (inSelectMode) {
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
			if (checked) {
				viewHolder.checkIcon.setImageResource(R.mipmap.w2);
			} else {
				viewHolder.checkIcon.setImageResource(R.mipmap.v2);
			}
			// Removing the listener keeps a long press during selection from calling enterEditMode
			// again; the listener is set again once select mode ends.
			viewHolder.contentContainer.setOnLongClickListener(null);
		} else {
			viewHolder.checkIcon.setVisibility(View.GONE);
			viewHolder.contentContainer.setOnLongClickListener(this);
		}
	}

	@Override
	public CallLogViewHolder createItemViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
		View itemView = inflater.inflate(R.layout.l3, parent, false);
		return new CallLogViewHolder(itemView, adapter);
	}

	@Override
	public boolean onLongClick(View v) {
		return enterEditMode(v);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		restoreButton.setVisibility(View.GONE);
		reboundButton.setImageResource(R.mipmap.m5);
		((TextView) view.findViewById(R.id.privacy_record_button_word)).setText(getStringByKey("privacy_call_up"));
	}

	public static class CallLogViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

		public View contentContainer;
		public ImageView thumbnailView;
		public TextView typeLabel;
		public TextView durationLabel;
		public TextView dateLabel;
		public ImageView checkIcon;

		/**
		 * Looks each child view up once, so bindItem can set them directly on every rebind.
		 */
		public CallLogViewHolder(View itemView, PrivacyRecordFragment<CallLogViewHolder>.RecordAdapter adapter) {
			super(itemView, adapter);
			contentContainer = findView(itemView, R.id.w9);
			thumbnailView = findView(itemView, R.id.J6);
			typeLabel = findView(itemView, R.id.k8);
			durationLabel = findView(itemView, R.id.Q4);
			dateLabel = findView(itemView, R.id.M4);
			checkIcon = findView(itemView, R.id.ad);
		}
	}

	/**
	 * DateHelper.formatDuration takes an int, so the stored long is narrowed before formatting.
	 */
	private String formatDuration(long duration) {
		return DateHelper.formatDuration((int) duration);
	}
}
