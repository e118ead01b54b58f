/*
 * Shows a list of apps, optionally topped by a header row, each with an on/off toggle whose state
 * is stored per app. A caller supplies rows through setAppList or filterApps, and may supply a
 * header through setHeaderView. When a header is set, it takes adapter position 0 and every app
 * index is shifted by one through getAppPosition. Flipping a toggle writes the new state into the
 * row, persists it through AppInfoDao, shows a short toast and sends an app-changed event through
 * EventCenter. appList must be set before RecyclerView asks for the item count.
 */
package com.jalnerel.mobilecare.slidemenu.notification.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.ToggleButton;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.notification.AppInfoDao;
import com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppCleanAdapter extends RecyclerView.Adapter<AppCleanAdapter.AppViewHolder> {


    /**
     * View type of the optional header at position 0; every other position is TYPE_ITEM.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    private Context context;
    private List<AppInfo> appList;
    /**
     * Optional header; when non-null it adds one row at position 0 and offsets every app index by
     * one.
     */
    private View headerView;
    /**
     * Created in the constructor and re-created in the toggle listener if it is ever null.
     */
    private AppInfoDao notificationManager;

    /**
     * Holds either the header or an app row; only app rows look up icon, name and toggle, so those
     * fields stay null in the header holder.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        ToggleButton toggleButton;

        public AppViewHolder(View v) {
            super(v);
            // Identity comparison works because onCreateViewHolder builds the header holder from
            // this exact headerView instance.
            if (v == headerView) {
                TextView textView = (TextView) v.findViewById(R.id.header_tip);
                textView.setText(LanguageResourceLoader.getString("notify_set_tip"));
            } else {
                iconView = (ImageView) v.findViewById(R.id.app_icon);
                nameView = (TextView) v.findViewById(R.id.app_name);
                toggleButton = (ToggleButton) v.findViewById(R.id.app_toggle);
            }
        }
    }


    public AppCleanAdapter(Context context) {
        this.context = context;
        notificationManager = new AppInfoDao(context);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // The header has nothing to bind; its tip text was set once in the holder constructor.
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // Converts the layout position to an appList index, e.g. layout position 3 with a header
        // maps to app index 2.
        final int p = getAppPosition(holder);
        final AppInfo appInfo = appList.get(p);
        // Prefers the cached bitmap and otherwise asks PackageUtils for the package's icon.
        if (appInfo.icon != null) {
            holder.iconView.setImageBitmap(appInfo.icon);
        } else {
            holder.iconView.setImageDrawable(PackageUtils.getIconDrawableByPackage(appInfo.pkgName));
        }
        holder.nameView.setText(appInfo.appName);
        if (appInfo.isChecked) {
            holder.toggleButton.setChecked(true);
        } else {
            holder.toggleButton.setChecked(false);
        }
        // A new listener is set on every bind so a recycled toggle acts on the row it now shows;
        // it captures p and appInfo from this bind.
        holder.toggleButton.setOnCheckChangedListener(new ToggleButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean c) {
                // The state is read from the button itself rather than from the callback argument.
                appInfo.isChecked = holder.toggleButton.isChecked();
                appList.set(p, appInfo);
                if (notificationManager == null) {
                    notificationManager = new AppInfoDao(context);
                }
                notificationManager.updateApp(appInfo);
                if (appInfo.isChecked) {
                    Toast.makeText(context, String.format(LanguageResourceLoader.getString("notify_clean_open_tip"), appInfo.appName), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, String.format(LanguageResourceLoader.getString("notify_clean_close_tip"), appInfo.appName), Toast.LENGTH_SHORT).show();
                }

                // Sent after every toggle, in either direction, once the database update has been
                // requested.
                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_notification_app_changed");
            }
        });
    }


    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder is used only when a header is set; otherwise every view type inflates
        // an app row.
        if (headerView != null && viewType == TYPE_HEADER) {
            return new AppViewHolder(headerView);
        }
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notification_app, parent, false));

    }


    @Override
    public int getItemCount() {
        // One extra row for the header, e.g. 5 apps with a header gives 6.
        return headerView == null ? appList.size() : appList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return TYPE_ITEM;
        }

        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }


    /**
     * Null or empty text restores the given list unchanged; otherwise keeps only apps whose name
     * matches according to StringUtils.contains, then redraws every row. The unfiltered list is
     * stored by reference, not copied.
     */
    public void filterApps(List<AppInfo> list, String text) {
        if (TextUtils.isEmpty(text)) {
            setAppList(list);
            notifyDataSetChanged();
            return;
        }

        List<AppInfo> filterList = new ArrayList<>();
        for (AppInfo info : list) {
            if (StringUtils.contains(info.appName, text)) {
                filterList.add(info);
            }
        }

        setAppList(filterList);

        notifyDataSetChanged();
    }

    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Subtracts one for the header, e.g. layout position 1 with a header is app 0, and position 0
     * without a header is also app 0.
     */
    public int getAppPosition(AppViewHolder holder) {
        int position = holder.getLayoutPosition();
        if (headerView != null) {
            return position - 1;
        }
        return position;
    }
}
