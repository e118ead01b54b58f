package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;

/**
 * A floating button that slides away while its list scrolls down and rebounds when it scrolls
 * back up.
 */
public class ReboundImageView extends ImageView {

  private static final int SLIDE_DURATION_MS = 200;

  private boolean hidden;
  private int actionDownImageRes;
  private int actionCancelImageRes;
  private RecyclerView recyclerView;
  private AbsListView listView;

  private final RecyclerView.OnScrollListener recyclerListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
      onListScrolled(dy);
    }
  };

  public ReboundImageView(Context context) {
    this(context, null);
  }

  public ReboundImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The image while a finger is down, and the one it returns to. */
  public void setActionDownImageRes(int resId) {
    actionDownImageRes = resId;
  }

  public void setActionCancelImageRes(int resId) {
    actionCancelImageRes = resId;
    setImageResource(resId);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN && actionDownImageRes != 0) {
      setImageResource(actionDownImageRes);
    } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && actionCancelImageRes != 0) {
      setImageResource(actionCancelImageRes);
    }
    return super.onTouchEvent(event);
  }

  public void attachToRecyclerView(FreeRockRecyclerView view) {
    release();
    recyclerView = view;
    view.addOnScrollListener(recyclerListener);
  }

  public void attachRecyclerView(FreeRockRecyclerView view) {
    attachToRecyclerView(view);
  }

  public void attachToScrollView(AbsListView view) {
    release();
    listView = view;
    view.setOnScrollListener(new AbsListView.OnScrollListener() {
      private int lastFirst;

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
        onListScrolled(first - lastFirst);
        lastFirst = first;
      }
    });
  }

  private void onListScrolled(int dy) {
    if (dy > 0 && !hidden) {
      hidden = true;
      animate().translationY(((View) getParent()).getHeight() - getTop()).setInterpolator(null)
          .setDuration(SLIDE_DURATION_MS);
    } else if (dy < 0 && hidden) {
      hidden = false;
      animate().translationY(0).setInterpolator(new OvershootInterpolator()).setDuration(SLIDE_DURATION_MS);
    }
  }

  /** A word laid over this button (a sibling in its layout) slides away and back, and hides, with it. */
  public void carryWord(final View word) {
    getViewTreeObserver().addOnPreDrawListener(() -> {
      word.setTranslationY(getTranslationY());
      word.setVisibility(getVisibility());
      return true;
    });
  }

  /** Back in place at once, e.g. when the screen returns. */
  public void reset() {
    hidden = false;
    animate().cancel();
    setTranslationY(0);
  }

  public void resetState() {
    reset();
  }

  public void resume() {
    reset();
  }

  public void release() {
    animate().cancel();
    if (recyclerView != null) {
      recyclerView.removeOnScrollListener(recyclerListener);
      recyclerView = null;
    }
    if (listView != null) {
      listView.setOnScrollListener(null);
      listView = null;
    }
  }
}
