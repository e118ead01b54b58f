package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jalnerel.mobilecare.framework.model.SimpleAnimationListener;

/**
 * An expandable list whose group children fade in when the group opens and fade out before it
 * closes.
 */
public class AnimatedExpandableListView extends ExpandableListView {

  private static final int ANIMATION_DURATION_MS = 250;

  /**
   * The adapter's children come through getGroupChildCount and getGroupChildView.
   */
  public static abstract class AnimatedExpandableAdapter extends BaseExpandableListAdapter {

    public abstract int getGroupChildCount(int groupPosition);

    public abstract View getGroupChildView(int groupPosition, int childPosition, boolean isLastChild,
                                           View convertView, ViewGroup parent);

    @Override
    public final int getChildrenCount(int groupPosition) {
      return getGroupChildCount(groupPosition);
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                   ViewGroup parent) {
      return getGroupChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }
  }

  public AnimatedExpandableListView(Context context) {
    super(context);
  }

  public AnimatedExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public boolean expandGroupAnimated(final int groupPosition) {
    boolean expanded = expandGroup(groupPosition);
    post(new Runnable() {
      @Override
      public void run() {
        for (View child : visibleChildren(groupPosition)) {
          child.startAnimation(fade(0f, 1f));
        }
      }
    });
    return expanded;
  }

  public boolean collapseGroupAnimated(final int groupPosition) {
    View[] children = visibleChildren(groupPosition);
    if (children.length == 0) {
      return collapseGroup(groupPosition);
    }
    Animation last = null;
    for (View child : children) {
      child.startAnimation(last = fade(1f, 0f));
    }
    last.setAnimationListener(new SimpleAnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        collapseGroup(groupPosition);
      }
    });
    return true;
  }

  private Animation fade(float from, float to) {
    Animation animation = new AlphaAnimation(from, to);
    animation.setDuration(ANIMATION_DURATION_MS);
    return animation;
  }

  private View[] visibleChildren(int groupPosition) {
    int count = getExpandableListAdapter() == null || !isGroupExpanded(groupPosition) ? 0
        : getExpandableListAdapter().getChildrenCount(groupPosition);
    java.util.List<View> views = new java.util.ArrayList<>();
    for (int i = 0; i < count; i++) {
      int flat = getFlatListPosition(getPackedPositionForChild(groupPosition, i));
      View view = getChildAt(flat - getFirstVisiblePosition());
      if (view != null) {
        views.add(view);
      }
    }
    return views.toArray(new View[0]);
  }
}
