/*
 * Supplies the rows of the scan result screen from a VirusInfo list shared with
 * LantaViaScanResultActivity and carries out the actions a user can take on a threat. Tapping a
 * row opens a details dialog; the row's remove icon and the dialog's buttons all lead to
 * confirmAction, which asks for confirmation before ignoring, uninstalling or deleting. Ignoring
 * saves a TableRecord to TableStore and removes the entry. Deleting removes the entry only when
 * the file was deleted. Uninstalling only starts the uninstaller and leaves removal to the
 * activity's package-removed receiver. Within this adapter, entries leave the list only through
 * removeVirus, which switches the activity to its safe panel once nothing is left.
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
import com.jalnerel.mobilecare.framework.customview.CustomToast;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.security.lantavia.VirusInfo;
import com.jalnerel.mobilecare.security.lantavia.ui.LantaViaScanResultActivity;

import java.io.File;
import java.util.ArrayList;

public class LantaViaScanResultAdapter extends RecyclerView.Adapter<LantaViaScanResultAdapter.ScanResultViewHolder> {
    private final String TAG = "LantaViaScanResultAdapter";

    private LayoutInflater inflater;
    private LantaViaScanResultActivity activity;

    /**
     * Set by setVirusList without copying, so it is the activity's own list; setVirusList must run
     * before the RecyclerView calls getItemCount or onBindViewHolder.
     */
    private ArrayList<VirusInfo> virusList;

    /**
     * Codes passed to confirmAction to choose the dialog text and what its confirm button does.
     */
    private final int ACTION_IGNORE = 0;
    private final int ACTION_UNINSTALL = 1;
    private final int ACTION_DELETE = 2;

    public LantaViaScanResultAdapter(LantaViaScanResultActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setVirusList(ArrayList<VirusInfo> virusList) {
        this.virusList = virusList;
        LogUtils.logInfoTagged(TAG, "mVirusInfoList size:" + this.virusList.size());
    }

    @Override
    public int getItemCount() {
        return virusList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never reused for a different row.
        return position;
    }

    public ArrayList<VirusInfo> getVirusList() {
        // Returns the live list, not a copy, so the activity's receiver iterates and removes
        // through the same object.
        return virusList;
    }

    @Override
    public void onBindViewHolder(@NonNull ScanResultViewHolder holder, int position) {
        VirusInfo virus = virusList.get(position);

        // Rows are filled only when an ApplicationInfo is found for the scanned path; otherwise
        // the row gets no text and no click listeners.
        ApplicationInfo applicationInfo = PackageUtils.findApplicationInfo(virus.getScannedPackage());
        if (applicationInfo != null) {
            Drawable drawable = PackageUtils.getIconDrawable(applicationInfo);
            if (drawable != null) {
                holder.getIconView().setImageDrawable(drawable);
            } else
                holder.getIconView().setImageResource(R.mipmap.A);

            holder.getNameView().setText(PackageUtils.getAppLabel(applicationInfo));
            holder.getPathView().setText(virus.getScannedPackage());

            holder.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isInstalled picks uninstall for installed apps and delete for files, the
                    // same test the details dialog uses.
                    if (virus.isInstalled()) {
                        confirmAction(ACTION_UNINSTALL, virus);
                    } else {
                        confirmAction(ACTION_DELETE, virus);
                    }

                }
            });

            holder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVirusDialog(virus);
                }
            });
        }
    }


    @NonNull
    @Override
    public ScanResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.n0, parent, false);
        return new ScanResultViewHolder(view);
    }

    class ScanResultViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView iconView;
        private TextView nameView;
        private TextView pathView;
        private ImageView removeButton;

        public ScanResultViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            iconView = itemView.findViewById(R.id.j2);
            nameView = itemView.findViewById(R.id.k2);
            pathView = itemView.findViewById(R.id.h2);
            removeButton = itemView.findViewById(R.id.i2);
        }

        public View getRootView() {
            return rootView;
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

    private void showVirusDialog(VirusInfo virusInfo) {
        // Uses the o0 layout and reads its child views through the dialog's rootView.
        MessageDialog dialog = new MessageDialog(activity, R.layout.o0);
        ImageView imageView = (ImageView) dialog.rootView.findViewById(R.id.d5);
        TextView appNameTextView = (TextView) dialog.rootView.findViewById(R.id.b5);
        TextView virusNameName = (TextView) dialog.rootView.findViewById(R.id.f5);
        TextView virusNameValue = (TextView) dialog.rootView.findViewById(R.id.i5);
        TextView pathName = (TextView) dialog.rootView.findViewById(R.id.g5);
        TextView pathValue = (TextView) dialog.rootView.findViewById(R.id.c5);

        virusNameName.setText(activity.getLocalizedString("bit_defender_virus_name"));
        pathName.setText(activity.getLocalizedString("bit_defender_file_path"));

        ApplicationInfo applicationInfo = PackageUtils.findApplicationInfo(virusInfo.getScannedPackage());
        if (applicationInfo != null) {
            Drawable drawable = PackageUtils.getIconDrawable(applicationInfo);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else
                imageView.setImageResource(R.mipmap.A);

            appNameTextView.setText(PackageUtils.getAppLabel(applicationInfo));
            pathValue.setText(virusInfo.getScannedPackage());
            virusNameValue.setText(virusInfo.getThreatName());

            // When an ApplicationInfo was found and the app is installed, the path label and value
            // are hidden.
            if (virusInfo.isInstalled()) {
                pathName.setVisibility(View.GONE);
                pathValue.setVisibility(View.GONE);
            }
        }

        Button ignoreButton = (Button) dialog.rootView.findViewById(R.id.e5);
        Button selectButton = (Button) dialog.rootView.findViewById(R.id.h5);
        ignoreButton.setText(activity.getLocalizedString("ignore"));
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ignore confirmation as a separate dialog, then closes this details
                // dialog.
                confirmAction(ACTION_IGNORE, virusInfo);
                dialog.dismiss();
            }
        });

        if (virusInfo.isInstalled()) {
            selectButton.setText(activity.getLocalizedString("uninstall"));
        } else {
            selectButton.setText(activity.getLocalizedString("delete"));
        }
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (virusInfo.isInstalled()) {
                    confirmAction(ACTION_UNINSTALL, virusInfo);
                } else {
                    confirmAction(ACTION_DELETE, virusInfo);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void confirmAction(int action, VirusInfo virusInfo) {
        String positiveButtonText = "";
        // The cancel label goes on the positive button with no listener. The action runs from the
        // negative button, whose label is chosen per action below.
        MessageDialog dialog = new MessageDialog(activity, "");
        dialog.setPositiveButton(activity.getLocalizedString("cancel"), null);
        switch (action) {
            case ACTION_IGNORE:
                positiveButtonText = activity.getLocalizedString("ignore");
                dialog.setMessageText(activity.getLocalizedString("bit_defender_ignore_dialog_message"));
                break;
            case ACTION_UNINSTALL:
                positiveButtonText = activity.getLocalizedString("uninstall");
                dialog.setMessageText(activity.getLocalizedString("bit_defender_uninstall_dialog_message"));
                break;
            case ACTION_DELETE:
                positiveButtonText = activity.getLocalizedString("delete");
                dialog.setMessageText(activity.getLocalizedString("bit_defender_delete_dialog_message"));
                break;
        }
        dialog.setNegativeButton(positiveButtonText, new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                switch (action) {
                    case ACTION_IGNORE:
                        // The record stores the package name, scanned path and threat name. The
                        // result screen later hides a result when both its package name and
                        // scanned path equal a stored record's.
                        TableRecord record = new TableRecord();
                        record.packageName = virusInfo.getPackageName();
                        record.filePath = virusInfo.getScannedPackage();
                        record.threatName = virusInfo.getThreatName();
                        TableStore ts = new TableStore(activity);
                        ts.saveRecord(record);

                        removeVirus(virusInfo);
                        break;
                    case ACTION_UNINSTALL:
                        String packageName = virusInfo.getPackageName();
                        // Removal is left to the activity's package-removed receiver, so the entry
                        // stays listed until that broadcast arrives.
                        PackageUtils.uninstallPackage(packageName);
                        break;
                    case ACTION_DELETE:
                        String path = virusInfo.getScannedPackage();
                        // The entry leaves the list only when deleteFile reports success; a failed
                        // delete shows a toast and keeps the entry.
                        if (!FileUtils.deleteFile(new File(path))) {
                            CustomToast toast = new CustomToast(activity);
                            toast.setMessageText(activity.getLocalizedString("delete_failed_str"));
                            toast.show();
                        } else {
                            removeVirus(virusInfo);
                        }
                        break;
                }
            }
        });
        dialog.show();
    }

    public void removeVirus(VirusInfo virus) {
        // remove(Object) drops the first element equal to virus and does nothing when there is
        // none.
        virusList.remove(virus);
        // While entries remain, the list is redrawn; when the last one goes, the safe panel
        // replaces the result panel instead.
        if (!virusList.isEmpty()) {
            notifyDataSetChanged();
        } else {
            activity.safeLayout.setVisibility(View.VISIBLE);
            activity.resultLayout.setVisibility(View.GONE);
        }
    }
}
