/*
 * Lists protected short messages as records, each showing the message body and a formatted time.
 * PrivacyRecordFragment creates holders through createItemViewHolder and binds them through
 * bindItem, passing the selection and edit flags. Outside edit mode, a long press on a message
 * reaches enterEditMode through onLongClick. onViewCreated adjusts the shared record buttons after
 * the base class has set them up.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacy.helper.PrivacyHelperBase;

import java.util.List;

public class SmsListFragment extends PrivacyRecordFragment<SmsListFragment.SmsViewHolder> implements View.OnLongClickListener {
    /**
     * Caches the content area, body, date and status icon views of one message row.
     */
    public static class SmsViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        public TextView labelView;
        public View contentView;
        public TextView bodyView;
        public TextView dateView;
        public ImageView statusIcon;

        public SmsViewHolder(@NonNull View itemView, PrivacyRecordFragment<SmsViewHolder>.RecordAdapter adapter) {
            super(itemView, adapter);
            contentView = findView(itemView, R.id.w9);
            bodyView = (TextView) findView(itemView, R.id.k8);
            dateView = (TextView) findView(itemView, R.id.M4);
            statusIcon = (ImageView) findView(itemView, R.id.ad);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The base call must come first, because restoreButton and reboundButton are used right
        // after it.
        super.onViewCreated(view, savedInstanceState);

        // For messages the restore button is hidden, the rebound button gets its own image, and
        // the button label comes from getStringByKey.
        restoreButton.setVisibility(View.GONE);
        reboundButton.setImageResource(R.mipmap.u5);
        ((TextView) view.findViewById(R.id.privacy_record_button_word)).setText(getStringByKey("privacy_send_messages"));
    }

    @Override
    public SmsViewHolder createItemViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.m3, parent, false);
        return new SmsViewHolder(itemView, adapter);
    }

    /**
     * Nothing extra is done when the records finish loading.
     */
    @Override
    protected void onRecordsLoaded(List<PrivacyDao.PrivacyRecord> records) {

    }

    @Override
    public void bindItem(SmsViewHolder holder, int position, PrivacyDao.PrivacyRecord item, boolean isSelected, boolean isEditable) {
        ShortMessageInfo shortMessage = item.shortMessage;
        // A record without a short message leaves the holder's views as they were.
        if (shortMessage != null) {
            holder.bodyView.setText(shortMessage.body);
            // Times go through PrivacyHelperBase.formatTime: today's messages show only HH:mm,
            // others from this year MM-dd, and those from earlier years yyyy-MM-dd.
            holder.dateView.setText(PrivacyHelperBase.formatTime(item.shortMessage.date));
            holder.contentView.setOnLongClickListener(this);

            // In edit mode the status icon shows the selected or unselected image and long press
            // is switched off. Otherwise the icon is gone and long press goes to this fragment
            // again.
            if (isEditable) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                if (isSelected)
                    holder.statusIcon.setImageResource(R.mipmap.w2);
                else
                    holder.statusIcon.setImageResource(R.mipmap.v2);
                holder.contentView.setOnLongClickListener(null);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.contentView.setOnLongClickListener(this);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns the result of enterEditMode, which tells the view system whether the long press
        // was consumed.
        return enterEditMode(v);
    }
}
