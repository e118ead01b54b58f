/*
 * Binds a list of AppItem entries to a RecyclerView, with each row showing the item's label and
 * icon in a view inflated from one layout. The holder looks up its two child views once when it is
 * created. onBindViewHolder then only copies values into them.
 */
package com.jalnerel.mobilecare.pruductpromotion.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;

import java.util.List;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference; getItemCount reads its current size, and a null list shows no rows.
     */
    private List<AppItem> apps;

    public AppAdapter(Context context, List<AppItem> list) {
        this.context = context;
        this.apps = list;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return this.apps == null ? 0 : this.apps.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.label.setText(apps.get(position).label);
        holder.icon.setImageDrawable(apps.get(position).icon);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView can add the view itself.
        return new AppViewHolder(inflater.inflate(R.layout.O, parent, false));
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView icon;

        public AppViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.J0);
            label = (TextView) view.findViewById(R.id.K0);
        }


    }
}
