/*
 * Shows a panel that slides up, runs PaymentScanner.scan in the background and updates one list
 * row per reported step, then slides down and removes itself. Control runs from onViewCreated to
 * slideIn, and then to startScan when the slide-in animation ends. The stop/ok button calls
 * stopScan, which cancels the task and calls slideOut; when the slide-out ends, the fragment is
 * removed and the listener is notified. The hiding and scanDone flags are shared between the
 * button handler and the task callbacks, and they decide whether a finished scan turns the payment
 * guard preference on.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.BackgroundTask;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentScanner;
import com.jalnerel.mobilecare.security.paymentsecurity.helper.PaymentScanner.ScanStep;

import java.util.List;

public class PaymentGuardFragment extends BaseFragment {

    private RippleButton stopButton;
    private ResultAdapter adapter;
    private FreeRockRecyclerView recyclerView;
    private RelativeLayout container;

    private OnScanFinishedListener listener;
    /**
     * Held so onDestroy and stopScan can cancel it; it stays null until the slide-in animation has
     * ended.
     */
    private BackgroundTask<Void, ScanStep, Void> scanTask;
    /**
     * Set to true only when stopScan runs while hiding is true, that is, when the scan is stopped
     * before it completes; onPostExecute then leaves the preference untouched.
     */
    private boolean scanDone;
    /**
     * True from the start of the slide-in until onPostExecute or stopScan clears it; it marks the
     * window in which the scan is pending or running.
     */
    private boolean hiding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.D2, container, false);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        container = (RelativeLayout) findViewInView(view, R.id.Cc);
        recyclerView = (FreeRockRecyclerView) findViewInView(view, R.id.x9);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // 2 is View.OVER_SCROLL_NEVER, so the list shows no overscroll effect.
        ViewCompat.setOverScrollMode(recyclerView, 2);
        // Rows start from PaymentScanner.getScanItems(); progress updates later change these same
        // ScanStep objects in place instead of replacing the list.
        adapter = new ResultAdapter(getActivity(), PaymentScanner.getScanItems());
        recyclerView.setAdapter(adapter);
        // Together with the interceptor below, disabling the list makes it ignore all touches;
        // nothing in this class enables it again.
        recyclerView.setEnabled(false);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            // Swallow touches while the list is disabled
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return !recyclerView.isEnabled();
            }

            // Receives the events intercepted above and does nothing with them, so scrolls and row
            // taps are dropped.
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }
        });

        // This is the only view registered through findClickableInView here, so onViewClick is
        // reached from this button; its label changes from stop to ok once the scan finishes.
        stopButton = (RippleButton) findClickableInView(view, R.id.U3);
        stopButton.setRippleColor(getColorById(R.color.X0));
        stopButton.setText(getStringByKey("stop"));

        ((TextView)findViewInView(view, R.id.Gf)).setText(getStringByKey("payment_guard_scan_tips"));

        // Reset so a new view starts from the pre-scan state; hiding becomes true once slideIn
        // starts.
        scanDone = false;
        hiding = false;
        // The slide-in, and through its end callback the scan, starts only after the container's
        // layout pass.
        ViewUtils.runOnceOnLayout(container, new Runnable() {
            @Override
            public void run() {
                slideIn();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels a running scan when the fragment is destroyed; scanTask is still null if the
        // slide-in never finished.
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        super.onDestroy();
    }

    public void setListener(OnScanFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onViewClick(View v) {
        // Disabled first so repeated taps cannot start a second cancel and slide-out; it is not
        // re-enabled because the fragment is removed afterwards.
        stopButton.setEnabled(false);
        stopScan();
    }

    /**
     * Public so the host can end the scan too. Example: if stopped mid-scan, hiding is true, so
     * scanDone becomes true, and if onPostExecute still runs it will not turn the guard preference
     * on. If pressed after completion (ok label), hiding is already false and only the cancel and
     * slide-out run.
     */
    public void stopScan() {
        // Stopped while the scan was still running
        if (hiding) {
            scanDone = true;
            hiding = false;
        }

        if (scanTask != null) {
            scanTask.cancel(true);
        }
        // Runs regardless of scanTask, which is null if the slide-in has not ended yet.
        slideOut();
    }

    private void slideIn() {
        // Y moves from one full container height below its place (RELATIVE_TO_SELF 1) to its place
        // (0) with X fixed, so the panel rises from the bottom over 500 ms.
        Animation a = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(500);
        a.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The scan begins only once the panel is fully in place.
                startScan();
            }
        });
        container.startAnimation(a);
        // Set after the animation has started, which opens the window in which stopScan marks the
        // scan as stopped.
        hiding = true;
    }

    private void slideOut() {
        // The reverse of slideIn: Y goes from 0 to one container height, sinking the panel out of
        // view.
        Animation a = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setDuration(500);
        a.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view would jump back into place when the animation ends,
                // so the animation is cleared and the container hidden before removal.
                container.clearAnimation();
                container.setVisibility(View.GONE);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(PaymentGuardFragment.this);
                // commitAllowingStateLoss avoids the IllegalStateException that commit() throws
                // after the host has saved its state; the cost is that this removal can be lost on
                // restore.
                transaction.commitAllowingStateLoss();

                // The listener is optional and is told only after the removal has been committed.
                if (listener != null) {
                    listener.onScanFinished();
                }
            }
        });
        container.startAnimation(a);
    }

    private void startScan() {
        // Takes no input, publishes ScanStep progress items and returns no result.
        scanTask = new BackgroundTask<Void, ScanStep, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Each step reported by PaymentScanner.scan is forwarded through publishProgress
                // to onProgressUpdate; totalSize is passed along but not used.
                PaymentScanner.scan((item, totalSize) -> publishItem(item,  totalSize));
                return null;
            }

            private void publishItem(ScanStep item, int totalSize) {
                publishProgress(item);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Closes the stop window, so a later tap on the button only slides the panel out.
                hiding = false;
                // Example: a scan that ran to the end without a stop leaves scanDone false, so the
                // payment guard is switched on in PaymentGuardPrefs.
                if (!scanDone) {
                    PaymentGuardPrefs.getInstance().setPaymentGuardOn(true);
                }

                // The button is only relabelled while the host activity still exists, because the
                // task can outlive it.
                if (!isActivityGone()) {
                    stopButton.setText(getStringByKey("ok"));
                }
            }

            @Override
            protected void onProgressUpdate(ScanStep... values) {
                // Updates that arrive after the activity is gone are dropped.
                if (isActivityGone()) {
                    return;
                }

                ScanStep item = values[0];

                // Rows are matched by type, not by position: the first row with the same type
                // takes the step's fields, and a step with an unmatched type changes nothing.
                for (ScanStep t : adapter.getItems()) {
                    if (t.type == item.type) {
                        t.copyFrom(item);
                        // Refreshes every row, not just the changed one.
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        scanTask.execute();
    }

    /**
     * An inner class so that createViewHolder can pass the fragment's adapter field.
     */
    class ResultAdapter extends BaseRecyclerAdapter<ScanStep, ResultViewHolder> {

        public ResultAdapter(Context context, List<ScanStep> items) {
            super(context, items);
        }

        @Override
        public void bindItem(ResultViewHolder holder, int position, ScanStep item) {
            holder.title.setText(item.title);

            // Types 1 to 4 each get a fixed icon; any other type keeps whatever icon the recycled
            // holder last showed.
            switch (item.type) {
                case 1:
                    holder.icon.setImageResource(R.mipmap.V4);
                    break;
                case 2:
                    holder.icon.setImageResource(R.mipmap.U4);
                    break;
                case 3:
                    holder.icon.setImageResource(R.mipmap.W4);
                    break;
                case 4:
                    holder.icon.setImageResource(R.mipmap.X4);
                    break;
            }

            // State 0 hides both indicators, state 1 shows the spinner, state 2 shows one status
            // icon and every other value shows a second status icon. Each branch sets both views,
            // so recycled rows never keep stale visibility.
            switch (item.state) {
                case 0:
                    holder.progress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    holder.statusIcon.setImageResource(R.mipmap.c6);
                    break;
                default:
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    holder.statusIcon.setImageResource(R.mipmap.M4);
                    break;
            }
        }

        @Override
        public ResultViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.A2, parent, false);
            // Passes the fragment's adapter field, which is this same instance once onViewCreated
            // has assigned it.
            return new ResultViewHolder(view, adapter);
        }
    }

    /**
     * Looks up the four row views once per holder so bindItem can set them directly.
     */
    static class ResultViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        ImageView icon;
        TextView title;
        ImageView statusIcon;
        ProgressBar progress;

        public ResultViewHolder(View itemView, ResultAdapter adapter) {
            super(itemView, adapter);

            icon = (ImageView) findView(itemView, R.id.J6);
            title = (TextView) findView(itemView, R.id.ha);
            statusIcon = (ImageView) findView(itemView, R.id.Nd);
            progress = (ProgressBar) findView(itemView, R.id.mb);
        }
    }

    /**
     * Implemented by the host to learn when the panel has slid out and been removed, whether it
     * was stopped or ran to the end.
     */
    public interface OnScanFinishedListener {
        void onScanFinished();
    }

}
