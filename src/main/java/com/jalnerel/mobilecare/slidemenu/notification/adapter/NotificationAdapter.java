/*
 * Lists captured notifications and removes a row when it is tapped or swiped away, counting each
 * removal in removedCount. Both paths funnel into removeItem: a tap goes through the holder's
 * onClick, and a swipe goes through onItemDismiss, which SwipeDismissCallback calls. Each removal
 * notifies RecyclerView and sends a num-changed event carrying the removed package name. Emptying
 * the list also clears notifications through NotificationCleaner. setNotifications must be called
 * before the list is shown, and rows are removed from that very list object.
 */
package com.jalnerel.mobilecare.slidemenu.notification.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.slidemenu.notification.NotificationCleaner;
import com.jalnerel.mobilecare.slidemenu.notification.model.NotificationInfo;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NewNotificationResultActivity;
import com.jalnerel.mobilecare.slidemenu.notification.ui.NotificationCleanActivity;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> implements OnItemDismissListener {


    /**
     * Used to inflate rows and reach NotificationCleaner; when it is a NotificationCleanActivity,
     * it is also closed and used to start the result screen.
     */
    private Context context;

    private List<NotificationInfo> notificationList;
    /**
     * Taken from the context in the constructor to load app icons for notifications without a
     * bitmap.
     */
    private PackageManager packageManager;
    /**
     * Running count of rows removed through removeItem; it only grows, and it feeds both the
     * result screen and getTotalCount.
     */
    private int removedCount = 0;

    /**
     * 移除item
     *
     * @param position
     */
    private synchronized void removeItem(int position) {
        LogUtils.logInfoTagged("notifyCancel", "mInfoList.size()-->" + notificationList.size());
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1) from a holder no longer
        // in the adapter, are ignored, so nothing is removed or sent.
        if (notificationList.size() > 0 && position < notificationList.size() && position >= 0) {
            // The package name is read before removal so the event below can still carry it.
            String pkgName = notificationList.get(position).getPkgName();
            notificationList.remove(position);
            LogUtils.logInfoTagged("notifyCancel", "removed mInfoList.size()-->" + notificationList.size());
            // Incremented before the empty check so the result screen's count includes this last
            // row.
            removedCount++;
            // Removing the last row clears all notifications through NotificationCleaner. Only
            // when hosted by NotificationCleanActivity does it close that screen and open the
            // result screen with the total removed; any other host just drops the row.
            if (notificationList.size() == 0) {
                NotificationCleaner.getInstance(context).clearNotification();
                if (context instanceof NotificationCleanActivity) {
                    ((NotificationCleanActivity) context).finish();
                    Intent intent = new Intent(context, NewNotificationResultActivity.class);
                    intent.putExtra(NewNotificationResultActivity.KEY_CLEAN_NUM, removedCount);
                    context.startActivity(intent);
                } else {
                    notifyItemRemoved(position);
                }
            } else {
                LogUtils.logInfoTagged("notifyCancel", "notifyItemRemoved-->" + position);
                notifyItemRemoved(position);
            }
            // Sent for every successful removal, including the one that empties the list.
            EventCenter.getInstance().sendStringEvent(
                    "com.jalnerel.mobilecare.event.action_notification_num_changed",
                    "key_num_changed", pkgName);
            LogUtils.logInfoTagged("notifyCancel", "remove-->" + position);
        }
    }

    /**
     * 类似ListView 的OnItemClick
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        RelativeLayout container;

        TextView titleView;
        TextView textView;
        TextView timeView;
        View rootView;

        /**
         * Replaced on each bind from the row's NotificationInfo; null means a tap does nothing.
         */
        PendingIntent pendingIntent;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            container = (RelativeLayout) itemView.findViewById(R.id.notification_item_container);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            titleView = (TextView) itemView.findViewById(R.id.notification_title);
            textView = (TextView) itemView.findViewById(R.id.notification_text);
            timeView = (TextView) itemView.findViewById(R.id.notification_time);
            // The whole row is the click target.
            itemView.setOnClickListener(this);

        }

        /**
         * Exposed so SwipeDismissCallback can recolour the row while it is swiped.
         */
        public View getRootView() {
            return rootView;
        }

        /**
         * 点击Item的时候
         *
         * @param v
         */
        @Override
        public void onClick(View v) {
            // Rows without a PendingIntent ignore taps and stay in the list.
            if (pendingIntent != null) {
                try {
                    LogUtils.logInfoTagged("notifyCancel", "click position-->" + getAdapterPosition());
                    // The row is removed before the intent is sent, so it is gone even if send
                    // throws CanceledException.
                    removeItem(getAdapterPosition());
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }


        void setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
        }
    }


    public NotificationAdapter(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    public void setNotifications(List<NotificationInfo> notifications) {
        this.notificationList = notifications;
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // Tries the stored bitmap first, then the installed app's icon, then the default icon when
        // the package is not found.
        NotificationInfo info = notificationList.get(position);
        if (info.getIcon() != null) {
            holder.iconView.setImageBitmap(info.getIcon());
        } else {

            try {
                Drawable icon = packageManager.getApplicationIcon(info.getPkgName());
                holder.iconView.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                holder.iconView.setImageResource(R.mipmap.default_app_icon);
            }
        }

        holder.titleView.setText(info.getTitle());
        holder.textView.setText(info.getText());
        holder.timeView.setText(DateHelper.formatHourMinute(info.getTime()));
        // Set on every bind so a recycled holder never fires the previous row's intent.
        holder.setPendingIntent(info.getPendingIntent());
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationViewHolder(LayoutInflater.from(context).
                inflate(R.layout.item_notification_clean, parent, false));
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Rows still shown plus rows removed, e.g. 3 removed with 4 left gives 7.
     */
    public int getTotalCount() {
        return removedCount + getItemCount();
    }

    @Override
    public void onItemDismiss(int position) {
        LogUtils.logInfoTagged("notifyCancel", "onItemDismiss-->" + position);
        removeItem(position);
    }
}
