/*
 * Feeds a RecyclerView with a list of ScanItem rows, plus an optional header view that takes
 * adapter position 0, so every mapping between adapter positions and list indexes shifts by one
 * while a header is set. Each row shows an icon, a label, a size below Android O, and a check
 * toggle. The toggle flips isNeedRepair under the shared lock and reports to
 * TaskKillActionListener, which forwards to MemoryBoosterActivity. setItems must come before the
 * RecyclerView asks for the count, because the list is read without a null check, and setListener
 * must come before any click. Rows slide in once with staggered delays, and the header animates
 * once after each setHeader.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.taskkill.helper.TaskKillHelper;
import com.jalnerel.mobilecare.clean.booster.taskkill.ui.MemoryBoosterActivity;
import com.jalnerel.mobilecare.clean.scan.model.ScanItem;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.framework.util.SizeFormatter;

import java.util.ArrayList;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskKillViewHolder> {

    private Context context;
    private TaskKillHelper helper;
    private ArrayList<ScanItem> items;
    private TaskKillActionListener listener;
    private View headerView;
    /**
     * Shown as the leading number in the header text, which is written when the header holder is
     * built.
     */
    private int headerCount = 0;
    /**
     * Set by setHeader and cleared as soon as the header animation starts, so rebinding the header
     * does not replay it.
     */
    private boolean headerAnimationPending;
    /**
     * Highest adapter position already animated; rebinding a row at or below it, as when scrolling
     * back, skips the slide-in.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Set when any row's entry animation finishes; after that no row animates at all.
     */
    private boolean entryAnimationEnded = false;
    /**
     * Supplied by the caller; the check toggle holds this monitor while it flips the flag and
     * calls killItem.
     */
    private final Object lock;

    /**
     * Static, so it is shared by every adapter instance. The constructor resets it to true and
     * disableEnterAnimation clears it. In this code it only gates the TaskKillActionListener
     * callbacks.
     */
    private static boolean enterAnimationEnabled = true;

    private final static int TYPE_HEADER = 0;
    private final static int TYPE_ITEM = 1;

    public TaskAdapter(Context context, TaskKillHelper helper, final Object lock){
        this.context = context;
        this.helper = helper;
        this.lock = lock;
        enterAnimationEnabled = true;
    }

    /**
     * removeItemAt expects adapter positions, so the list index gets one added while a header is
     * shown. Passing true makes removeItemAt call back into this method; both are synchronized on
     * the adapter and Java monitors are reentrant, so the nested call does not block.
     */
    private synchronized void removeCheckedItems() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isNeedRepair()) {
                removeItemAt(headerView == null ? i : i + 1, true);
            }
        }
    }

    /**
     * Reads the holder's current adapter position rather than the bind argument; with a header,
     * adapter position 3 maps to list index 2.
     */
    private int getAdjustedPosition(TaskKillViewHolder holder) {
        int adjustedPosition = holder.getAdapterPosition();
        if (headerView != null) {
            adjustedPosition--;
        }
        return adjustedPosition;
    }

    /**
     * Starts 200px lower and fully transparent, then rises and fades in over 300 ms.
     */
    private void playHeaderEnterAnimation(View view) {
        headerAnimationPending = false;
        view.setTranslationY(200);
        view.setAlpha(0);
        view.animate().translationY(0).alpha(1)
                .setInterpolator(new DecelerateInterpolator(0.5f))
                .setDuration(300).start();
    }

    /**
     * The start delay grows with the adapter position, header included. With a header, the first
     * row (position 1) waits 300 ms and the third row (position 3) waits 900 ms.
     */
    private void playEntryAnimation(View view, int position) {
        if (entryAnimationEnded) {
            return;
        }

        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationX(500);
            view.setAlpha(0);

            view.animate().translationX(0)
                    .alpha(1)
                    .setStartDelay(position * 300)
                    .setInterpolator(new DecelerateInterpolator(0.5f))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            entryAnimationEnded = true;
                        }
                    })
                    .start();
        }
    }

    public static void disableEnterAnimation() {
        enterAnimationEnabled = false;
    }

    @Override
    public int getItemCount() {
        // The header counts as one extra row.
        return headerView == null ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return TYPE_ITEM;
        } else if (position == 0) {
            return TYPE_HEADER;
        } else {
            // 默认都是 TYPE_ITEM
            return TYPE_ITEM;
        }
    }

    /**
     * An index past the end is ignored silently, while an index equal to the size appends. The
     * notification is shifted by one when a header is present.
     */
    public void insertItem(int index, ScanItem scanItem) {
        if (index <= items.size()) {
            items.add(index, scanItem);
            int adjustedIndex = headerView != null ? index + 1 : index;
            notifyItemInserted(adjustedIndex);
        }
    }

    public void addItem(ScanItem scanItem) {
        insertItem(items.size(), scanItem);
    }

    /**
     * Returns the adapter's own list, not a copy, so outside changes need a matching notify call.
     */
    public ArrayList<ScanItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(final TaskKillViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // The header only animates while a setHeader call is still pending.
            if (headerAnimationPending) {
                playHeaderEnterAnimation(holder.itemView);
            }
        } else if (type == TYPE_ITEM) {
            playEntryAnimation(holder.itemView, position);
            int adjustedPosition = getAdjustedPosition(holder);
            if (adjustedPosition <= items.size()) {
                final ScanItem item = items.get(adjustedPosition);
                // Stores the layout position on the item, so it is refreshed on every bind.
                item.setPosition(holder.getLayoutPosition());

                if (item.getIconDrawable() != null) {
                    holder.iconView.setImageDrawable(item.getIconDrawable());
                } else {
                    // Falls back to looking up the icon by package name when the item carries
                    // none.
                    holder.iconView.setImageDrawable(PackageUtils.getIconDrawableByPackage(item.getPkgName()));
                }

                // When the label is null, the title keeps whatever text the recycled view last
                // showed.
                if (item.getLabel() != null) {
                    holder.titleText.setText(item.getLabel());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    holder.subtitleText.setVisibility(View.GONE);
                } else {
                    // The decimal count depends on the length of the first part when formatted
                    // with 0 decimals: length 1 reformats with 2, length 2 with 1, and anything
                    // longer stays at 0.
                    String[] subTitleStr = SizeFormatter.formatSizeParts(item.getSize(), 0);
                    if (subTitleStr[0].length() == 1) {
                        subTitleStr = SizeFormatter.formatSizeParts(item.getSize(), 2);
                    } else if (subTitleStr[0].length() == 2) {
                        subTitleStr = SizeFormatter.formatSizeParts(item.getSize(), 1);
                    }
                    String subTitleEndStr = subTitleStr[0] + subTitleStr[1];
                    holder.subtitleText.setText(subTitleEndStr);
                }

                // w2 is shown while isNeedRepair is set, v2 otherwise; the toggle listener uses
                // the same mapping.
                if (item.isNeedRepair()) {
                    holder.checkView.setImageResource(R.mipmap.w2);
                } else {
                    holder.checkView.setImageResource(R.mipmap.v2);
                }

                // Items that the helper cache reports as task items get no toggle, and their check
                // view tag is left untouched.
                if (helper.cache.isTaskItem(item)) {
                    holder.checkView.setVisibility(View.GONE);
                } else {
                    holder.checkView.setVisibility(View.VISIBLE);
                    holder.checkView.setTag(item);
                }

                // The click listener reads this tag and the adapter position when the click
                // happens, so it reports the item currently bound.
                holder.itemView.setTag(item);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick((ScanItem) holder.itemView.getTag(), holder.itemView, holder.getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public TaskKillViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The header holder wraps headerView itself; every other row is inflated from R.layout.n4.
        if (headerView != null && viewType == TYPE_HEADER) {
            return new TaskKillViewHolder(headerView);
        } else {
            View layout = LayoutInflater.from(this.context).inflate(R.layout.n4, viewGroup, false);
            return new TaskKillViewHolder(layout);
        }
    }

    /**
     * Only acts when a header exists and the argument is true: it drops the header, notifies
     * removal at position 0 and returns false. Otherwise it returns the argument unchanged.
     */
    public boolean dismissHeader(boolean headerDismissed) {
        if (headerView != null && headerDismissed) {
            headerView = null;
            headerDismissed = false;
            notifyItemRemoved(0);
        }
        return headerDismissed;
    }

    public void removeItem(int position) {
        removeItemAt(position, false);
    }

    /**
     * position is an adapter position. When it maps below zero (header present, position 0), the
     * first item is removed instead. With removeChecked set, the removal is notified and the
     * removeCheckedItems scan follows.
     */
    public synchronized void removeItemAt(int position, boolean removeChecked) {
        int bindPosition = (headerView == null)
                ? position : position - 1;
        if (bindPosition < 0) {
            bindPosition = position;
        }
        items.remove(bindPosition);
        if (removeChecked) {
            // The removal is notified before the nested scan, so each notification matches the
            // list as it was at that removal.
            notifyItemRemoved(position);
            removeCheckedItems();
        } else {
            notifyItemRemoved(position);
        }
    }

    public class TaskKillViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleText;
        private TextView subtitleText;
        private ImageView checkView;

        public TaskKillViewHolder(View view) {
            super(view);
            // header
            if (view == headerView) {
                TextView headerText = (TextView) view.findViewById(R.id.Mg);
                headerText.setText(headerCount + " " +
                        LanguageResourceLoader.getString("task_kill_power_booster_alert_red"));

                Button headerButton = (Button) view.findViewById(R.id.M3);
                headerButton.setText(LanguageResourceLoader.getString("task_kill_power_booster"));

                TextView headerText2 = (TextView) view.findViewById(R.id.Zb);
                headerText2.setText(LanguageResourceLoader.getString("task_kill_power_booster_alert_white"));

                headerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // listener is read at click time, so setListener may come after the
                        // holders are built.
                        listener.onHeaderButtonClick();
                    }
                });
            } else {
                iconView = (ImageView) view.findViewById(R.id.F);
                titleText = (TextView) view.findViewById(R.id.Be);
                subtitleText = (TextView) view.findViewById(R.id.Ae);
                checkView = (ImageView) view.findViewById(R.id.ye);
                checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The icon is updated here directly, without a rebind, and killItem runs
                        // while the lock is still held.
                        synchronized (lock) {
                            ScanItem scanitem = (ScanItem) view.getTag();
                            scanitem.setNeedRepair(!scanitem.isNeedRepair());
                            if (scanitem.isNeedRepair()) {
                                checkView.setImageResource(R.mipmap.w2);
                            } else {
                                checkView.setImageResource(R.mipmap.v2);
                            }
                            listener.killItem(scanitem);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the reference without notifying; call notifyDataSetChanged if the list is replaced
     * after binding.
     */
    public void setItems(ArrayList<ScanItem> items) {
        this.items = items;
    }

    public void setHeader(View headerView, int headerCount) {
        this.headerView = headerView;
        this.headerCount = headerCount;
        this.headerAnimationPending = true;
        // A full refresh is needed because adding the header shifts every row by one position.
        notifyDataSetChanged();
    }

    public void setListener(TaskKillActionListener listener) {
        this.listener = listener;
    }

    interface TaskKillItemListener {
        void onItemClick(ScanItem item, View view, int number);
        void onHeaderButtonClick();
    }

    public static class TaskKillActionListener implements TaskKillItemListener{
        private MemoryBoosterActivity activity;

        public TaskKillActionListener(@NonNull MemoryBoosterActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(ScanItem item, View view, int number) {
            // Ignored once disableEnterAnimation has cleared the static flag.
            if (enterAnimationEnabled) {
                activity.onItemMenuRequested(item, number);
            }
        }

        /**
         * Private, yet the holder's toggle listener can call it because nested classes share
         * access within the same top-level class.
         */
        private void killItem(ScanItem item) {
            if (enterAnimationEnabled) {
                activity.adjustTotalForItem(item);
            }
        }

        @Override
        public void onHeaderButtonClick() {
            // Unlike the other two callbacks, this one is not gated by the static flag.
            activity.jumpToPowerBooster();
        }
    }
}
