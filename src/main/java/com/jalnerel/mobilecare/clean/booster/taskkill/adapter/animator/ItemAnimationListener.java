/*
 * Callbacks around RecyclerView item animations: one pair for the start and end of a removal, and
 * one pair for an add, which also carries a ViewPropertyAnimatorListener.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.adapter.animator;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

public interface ItemAnimationListener {
    public void onRemoveStarting(RecyclerView.ViewHolder item);
    public void onRemoveFinished(RecyclerView.ViewHolder item);
    public void onAddStarting(RecyclerView.ViewHolder item, ViewPropertyAnimatorListener listener);
    public void onAddFinished(RecyclerView.ViewHolder item, ViewPropertyAnimatorListener listener);
}
