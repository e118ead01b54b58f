/*
 * Supplies the rows of the ignore list screen from TableRecord entries saved in TableStore. Each
 * row shows the app's icon and label, and in some cases the recorded path; its remove icon opens a
 * confirmation dialog. Confirming deletes the record from the store and from this list, and adds
 * the VirusInfo built by the activity's toVirusInfo to the activity's removedInfos. When the last
 * record goes, the activity's empty view is shown and its list container hidden instead of
 * refreshing.
 */
package com.jalnerel.mobilecare.security.lantavia.ui.adapter;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tablerecord.TableRecord;
import ignorelist.TableStore;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaIgnoreActivity;

import java.io.File;
import java.util.List;

public class LantaViaIgnoreAdapter extends RecyclerView.Adapter<LantaViaIgnoreAdapter.IgnoreViewHolder> {
    private final String TAG = "LantaViaIgnoreAdapter";

    private LantaViaIgnoreActivity activity;

    private LayoutInflater inflater;
    /**
     * Held by reference, so removing a record here also changes the list the caller passed in.
     */
    List<TableRecord> ignoredViruses;

    public LantaViaIgnoreAdapter(LantaViaIgnoreActivity activity, List<TableRecord> ignoredViruses) {
        this.activity = activity;
        this.ignoredViruses = ignoredViruses;
        this.inflater = LayoutInflater.from(activity);

        LogUtils.logInfoTagged(TAG, "mVirusInfoLi st size:" + this.ignoredViruses.size());
        for (TableRecord virusInfo : this.ignoredViruses) {
            LogUtils.logInfoTagged(TAG, "package:" + virusInfo.packageName);
        }
    }

    @Override
    public int getItemCount() {
        return ignoredViruses.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so RecyclerView never rebinds a holder from
        // another row. This keeps row state such as a path view set to GONE, which
        // onBindViewHolder never resets, from leaking into other rows.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull IgnoreViewHolder holder, int position) {
        TableRecord record = ignoredViruses.get(position);

        // The lookup uses the record's filePath. When no ApplicationInfo is found, the row keeps
        // its layout defaults and gets no remove listener.
        ApplicationInfo applicationInfo = PackageUtils.findApplicationInfo(record.filePath);
        if (applicationInfo != null) {
            Drawable drawable = PackageUtils.getIconDrawable(applicationInfo);
            if (drawable != null) {
                holder.getIconView().setImageDrawable(drawable);
            } else holder.getIconView().setImageResource(R.mipmap.A);
            holder.getNameView().setText(PackageUtils.getAppLabel(applicationInfo));
            // Installed packages whose entry is not a file path show no path
            if (!PackageUtils.isPackageInstalled(record.packageName) || record.filePath.contains(File.separator)) {
                holder.getPathView().setText(record.filePath);
            } else {
                holder.getPathView().setVisibility(View.GONE);
            }
            holder.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is captured at bind time, so the dialog acts on this row's record
                    // even if positions shift later.
                    showRemoveDialog(record);
                }
            });
        }
    }

    @NonNull
    @Override
    public IgnoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.n0, parent, false);
        return new IgnoreViewHolder(view);
    }

    class IgnoreViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView pathView;
        private ImageView removeButton;

        public IgnoreViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.j2);
            nameView = itemView.findViewById(R.id.k2);
            pathView = itemView.findViewById(R.id.h2);
            removeButton = itemView.findViewById(R.id.i2);

            removeButton.setImageResource(R.mipmap.X1);
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getPathView() {
            return pathView;
        }

        public ImageView getRemoveButton() {
            return removeButton;
        }
    }

    private void showRemoveDialog(TableRecord record) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessageText(activity.getLocalizedString("bit_defender_ignore_list_dialog_message"));
        dialog.setPositiveButton(activity.getLocalizedString("cancel"), null);
        // The confirming action is on the negative button; the positive cancel button has no
        // listener.
        dialog.setNegativeButton(activity.getLocalizedString("remove"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                // The store entry is deleted first, so the result screen's ignore filter no longer
                // matches this record the next time it loads records.
                TableStore store = new TableStore(activity);
                store.deleteRecord(record);
                ignoredViruses.remove(record);
                // The removed record is kept as a VirusInfo in the activity, so the activity holds
                // every record removed while it is open.
                activity.removedInfos.add(activity.toVirusInfo(record));
                // When the list becomes empty, the panels are swapped instead of refreshing a list
                // that is now hidden.
                if (!ignoredViruses.isEmpty()) {
                    notifyDataSetChanged();
                } else {
                    activity.emptyView.setVisibility(View.VISIBLE);
                    activity.listContainer.setVisibility(View.GONE);
                }
            }
        });
        dialog.show();
    }

}
