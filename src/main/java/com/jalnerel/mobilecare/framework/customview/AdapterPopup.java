/*
 * Shows a popup that stacks one view per adapter position vertically, with each row as wide as the
 * anchor view. buildContent, an override of PopupBase, inflates the popup's container layout and
 * asks the adapter for every position's view. It gives each row an ItemClickHandler that remembers
 * the row's position, then sets the whole layout as the popup content. A row click first dismisses
 * the popup if dismissOnClick is set, then passes the row view and its position to the listener,
 * if there is one. showPopup opens the popup through the inherited show with zero offsets and a
 * fixed style.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

public class AdapterPopup extends PopupBase {

    /**
     * Taken from AppEnvironment rather than from the anchor, and used only to obtain the layout
     * inflater.
     */
    private Context context = AppEnvironment.getContext();
    protected LayoutInflater inflater;
    protected BaseAdapter adapter;
    private OnItemClickListener itemClickListener;
    /**
     * Starts as true; each click reads it at that moment, so setDismissOnClick affects the clicks
     * that follow.
     */
    private boolean dismissOnClick = true;

    public AdapterPopup(View anchor, OnItemClickListener itemClickListener, BaseAdapter adapter) {
        super(anchor);
        this.itemClickListener = itemClickListener;
        this.adapter = adapter;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDismissOnClick(boolean dismiss) {
        dismissOnClick = dismiss;
    }

    @Override
    protected void buildContent() {
        // Inflated without a parent; the rows are added below to the container found inside it.
        View popupContentView = inflater.inflate(R.layout.a1, null);
        LinearLayout popupContainer = (LinearLayout) popupContentView.findViewById(R.id.U8);

        // Every row gets the anchor's measured width, which is zero if the anchor has not been
        // measured yet.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(anchor.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // convertView is null, so the adapter builds a fresh view for each row; the rows are
            // built once, so later adapter changes do not reach an open popup.
            View itemView = adapter.getView(i, null, popupContainer);
            // The handler captures the index, so the listener receives the adapter position rather
            // than a position found from the view.
            itemView.setOnClickListener(new ItemClickHandler(itemView, i));
            popupContainer.addView(itemView, rowParams);
        }
        setContentView(popupContentView);
    }

    static OnItemClickListener getItemClickListener(AdapterPopup instance) {
        return instance.itemClickListener;
    }

    static boolean isDismissOnClick(AdapterPopup instance) {
        return instance.dismissOnClick;
    }

    public class ItemClickHandler implements View.OnClickListener {

        private View itemView;
        private int position;

        public ItemClickHandler(View itemView, int position) {
            super();
            this.itemView = itemView;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Dismissal happens before the listener is called, so the listener runs with the popup
            // already closing.
            if (isDismissOnClick(AdapterPopup.this)) {
                dismiss();
            }
            if (getItemClickListener(AdapterPopup.this) != null) {
                getItemClickListener(AdapterPopup.this).onItemClick(itemView, position);
            }
        }

    }

    public void showPopup() {
        show(0, 0, R.style.n0);
    }

    public interface OnItemClickListener {

        /**
         * Called when an item view of the popup has been clicked.
         * 
         * @param position
         *            The position of the view in the adapter.
         */
        void onItemClick(View v, int position);

    }
}
