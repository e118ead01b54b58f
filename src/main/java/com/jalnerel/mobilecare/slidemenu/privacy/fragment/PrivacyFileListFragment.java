/*
 * Lists private files in a RecyclerView by filling in the holder and binding hooks of
 * BasePrivacyListFragment. newInstance passes the value 3 to the base class's createArguments.
 * onViewCreated lets the base class run first and then sets a vertical LinearLayoutManager.
 * createItemHolder inflates layout u3 into a FileViewHolder that is tied to the base adapter.
 * bindItem shows each item's name, its size formatted by Android, and a selection mark. startScan
 * asks the base class to reload the list.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.fragment;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

public class PrivacyFileListFragment extends BasePrivacyListFragment<PrivacyFileListFragment.FileViewHolder> {

    public static PrivacyFileListFragment newInstance(PasswordInfo passwordInfo) {
        PrivacyFileListFragment fragment = new PrivacyFileListFragment();
        Bundle bundle = createArguments(passwordInfo, 3);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getFirstVisiblePosition() {
        return 0;
    }

    @Override
    protected int getLastVisiblePosition() {
        return 0;
    }

    @Override
    protected void bindItem(FileViewHolder holder, int position, PrivacyProtectionInfo item, boolean isSelected) {
        holder.fileNameView.setText(item.getFileName());
        long size = item.getFileSize();

        //Android 原生的 样式
        String formattedFileSize = Formatter.formatFileSize(getActivity(), size);
        holder.fileSizeView.setText(formattedFileSize);

        // GONE removes the selection mark from the layout entirely rather than leaving an empty
        // gap.
        if (isSelected) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected int[] getThumbnailSize() {
        return null;
    }

    @Override
    protected FileViewHolder createItemHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.u3, parent, false);
        // The holder is given the base class's adapter, the PrivacyItemAdapter that
        // FileViewHolder's constructor expects.
        return new FileViewHolder(view, adapter);
    }

    @Override
    public void startScan() {
        // Delegates to the base class's reloadList with the arguments false and true.
        reloadList(false,true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager is set only after the base class's onViewCreated has run.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Finds its four child views once, at construction, so that bindItem can set them without
     * further lookups.
     */
    static class FileViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        ImageView iconView;
        TextView fileNameView;
        TextView fileSizeView;
        ImageView selectedIcon;

        public FileViewHolder(View root, BasePrivacyListFragment<FileViewHolder>.PrivacyItemAdapter adapter) {
            super(root, adapter);
            iconView = (ImageView) findView(root, R.id.J6);
            fileNameView = (TextView) findView(root, R.id.ha);
            fileSizeView = (TextView) findView(root, R.id.Kd);
            selectedIcon = (ImageView) findView(root, R.id.Nd);
        }
    }

}
