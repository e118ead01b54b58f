/*
 * Extends the expandable list with two features: a header drawn over the top rows that shows the
 * first visible group and is pushed up as the next group's row reaches it, and animated expand and
 * collapse of groups. The header comes from a HeaderUpdateListener. It is measured and laid out
 * with the list, drawn last, refreshed on each scroll, and takes touches in its band before the
 * list does. The animated entry points mark the group's GroupState in the PinnedHeaderAdapter as
 * animating and notify the adapter. The adapter then reports a shortened child list whose last row
 * is a ChildContainerView that paints the real child views while HeaderAnimation changes its
 * height. When the animation ends the state is cleared and the adapter notified again so real rows
 * return; for a collapse, the group is collapsed only at that point.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class FreeRockPinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
	private static final String TAG = "FreeRockPinnedHeaderExpandableListView";
	private static final boolean DEBUG = false;
	/**
	 * Milliseconds, returned by getAnimationDuration and applied to every expand and collapse
	 * animation.
	 */
	private static final int ANIMATION_DURATION = 300;
	/**
	 * createHeaderView is called once per setOnHeaderUpdateListener call; updateHeaderView then
	 * fills that same view with the group of the first visible row on each header refresh.
	 */
	public interface HeaderUpdateListener {
		public View createHeaderView();

		public void updateHeaderView(View headerView, int groupId);
	}
	private PinnedHeaderAdapter adapter;
	private View headerView;
	/**
	 * Header subview hit on ACTION_DOWN; an ACTION_UP over the same clickable view clicks it.
	 */
	private View pressedView;
	/**
	 * Measured header size from onMeasure; zero while no header is set.
	 */
	private int headerWidth;
	private int headerHeight;
	/**
	 * Set by a down inside the header band, so a toggle on up only follows a press that began
	 * there.
	 */
	private boolean touchingHeader = false;
	protected boolean clickToggleEnabled = true;
	/**
	 * Caller's scroll listener; the list keeps itself registered and forwards both callbacks here.
	 */
	private OnScrollListener userScrollListener;
	private HeaderUpdateListener headerUpdateListener;
	/**
	 * Subclasses supply real children through getRealChildrenCount, getRealChildView and the
	 * getReal type methods; the final overrides swap in the animation container while a group is
	 * animating.
	 */
	public static abstract class PinnedHeaderAdapter extends BaseExpandableListAdapter {
		/**
		 * Per-group animation state, created lazily by getGroupState and keyed by group position.
		 * height is -1 when nothing is saved, otherwise the container height last set by
		 * HeaderAnimation.
		 */
		private static class GroupState {
			boolean animating = false;
			boolean expanding = false; // if closing = false
			/**
			 * Index of the first child painted inside the animated container; children before it
			 * are returned as zero-height placeholders.
			 */
			int visibleCount;
			int height = -1;
		}
		private FreeRockPinnedHeaderExpandableListView listView;
		private SparseArray<GroupState> groupStates = new SparseArray<GroupState>();

		private GroupState getGroupState(int groupPosition) {
		        GroupState state = groupStates.get(groupPosition);
			if (state == null) {
				state = new GroupState();
				groupStates.put(groupPosition, state);
			}
			return state;
		}

		private void setListView(FreeRockPinnedHeaderExpandableListView listView) {
			this.listView = listView;
		}

		/**
		 * Marking the group animating switches getChildrenCount and getChildView to the container
		 * path until finishGroupAnimation runs.
		 */
		private void beginCollapse(int groupPosition, int firstVisibleChildPosition) {
			GroupState groupState = getGroupState(groupPosition);
			groupState.animating = true;
			groupState.visibleCount = firstVisibleChildPosition;
			groupState.expanding = false;
		}

		private void beginExpand(int groupPosition, int firstVisibleChildPosition) {
			GroupState groupState = getGroupState(groupPosition);
			groupState.animating = true;
			groupState.visibleCount = firstVisibleChildPosition;
			groupState.expanding = true;
		}

		private void finishGroupAnimation(int groupPosition) {
			GroupState groupState = getGroupState(groupPosition);
			groupState.animating = false;
		}

		/**
		 * Default params for real child views that arrive without any, so getChildView can read a
		 * height; WRAP_CONTENT means they are measured unconstrained.
		 */
		protected ViewGroup.LayoutParams newLayoutParams() {
			return new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
		}

		public abstract int getRealChildrenCount(int groupPosition);

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View recycledView,
				ViewGroup parent);

		public int getRealChildTypeCount() {
			return 1;
		}

		public int getRealChildType(int groupPosition, int childPosition) {
			return 0;
		}

		/**
		 * Type 0 is reserved for ChildContainerView and real types are shifted up by one, so the
		 * recycler never hands a container to getRealChildView or a real row to the container
		 * path; getChildTypeCount adds the matching extra type.
		 */
		public final int getChildType(int groupPosition, int childPosition) {
			GroupState groupState = getGroupState(groupPosition);
			if (groupState.animating) {
				return 0;
			} else {
				return getRealChildType(groupPosition, childPosition) + 1;
			}
		}

		public final int getChildTypeCount() {
			return getRealChildTypeCount() + 1;
		}

		public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, final ViewGroup parent) {
			final GroupState groupState = getGroupState(groupPosition);
			if (groupState.animating) {
				final ChildContainerView containerView;
				if (convertView instanceof ChildContainerView) {
					containerView = (ChildContainerView) convertView;
				} else {
					containerView = new ChildContainerView(parent.getContext());
					containerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
				}
				if (childPosition < groupState.visibleCount) {
					ViewGroup.LayoutParams params = containerView.getLayoutParams();
					params.height = 0;
					return containerView;
				} else {
					// Rebuilds the container from freshly created real child views starting at
					// visibleCount, measured at the list's width, and stops once their heights
					// reach the list's measured height.
					final ExpandableListView expandableListView = (ExpandableListView) parent;
					containerView.clearChildren();
					containerView.setDivider(expandableListView.getDivider(), parent.getMeasuredWidth(), expandableListView
							.getDividerHeight());
					int widthSpec = MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY);
					int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
					int expectedHeight = parent.getMeasuredHeight();
					int totalHeight = 0;
					int childCount = getRealChildrenCount(groupPosition);
					for (int i = groupState.visibleCount; i < childCount; ++i) {
						View childView = getRealChildView(groupPosition, i, i == childCount - 1, null, parent);
						AbsListView.LayoutParams params = (LayoutParams)childView.getLayoutParams();
						if (params == null) {
							params = (AbsListView.LayoutParams)newLayoutParams();
							childView.setLayoutParams(params);
						}
						// A positive fixed height is measured exactly; zero, WRAP_CONTENT and
						// MATCH_PARENT all take the unconstrained spec.
						if (params.height > 0) {
							childView.measure(widthSpec, MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
						} else {
							childView.measure(widthSpec, heightSpec);
						}
						totalHeight += childView.getMeasuredHeight();
						LogUtils.logInfoTagged("celiang", "" + childView.getMeasuredHeight());
						if (totalHeight < expectedHeight) {
							containerView.addChild(childView);
						} else {
							containerView.addChild(childView);
							// The remaining height is estimated as totalHeight / (i + 1) times the
							// children after i; e.g. with visibleCount 0, childCount 10 and
							// children 0..2 summing 900, i is 2 and 300 * 7 = 2100 is added,
							// giving 3000.
							totalHeight += (totalHeight / (i + 1)) * (childCount - i - 1); // estimate rest height
                                                        break;
						}
					}
					// The tag records which animation was started on this container (null or 0
					// idle, 1 expanding, 2 collapsing), so repeated getChildView calls during
					// layout do not restart it.
					Integer tag = (Integer)containerView.getTag();
					if (tag == null) {
						tag = 0;
					}
					if (groupState.expanding && tag != 1) {
						// Expansion grows from 0 to the measured or estimated height; on end the
						// state is cleared and the adapter notified so real child rows replace the
						// container.
						Animation anim = new HeaderAnimation(containerView, 0, totalHeight,groupState);
                        anim.setDuration(listView.getAnimationDuration());
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								finishGroupAnimation(groupPosition);
								notifyDataSetChanged();
								containerView.setTag(0);
							}
						});
						containerView.startAnimation(anim);
						containerView.setTag(1);
					} else if (!groupState.expanding && tag != 2) {
                                                // A height saved by HeaderAnimation during an
                                                // unfinished expansion lets the collapse start from
                                                // the height reached; otherwise it starts from the
                                                // measured total.
                                                if (groupState.height == -1) {
                                                    groupState.height = totalHeight;
                                                }
						Animation anim = new HeaderAnimation(containerView, groupState.height, 0, groupState);
                        anim.setDuration(listView.getAnimationDuration());
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								finishGroupAnimation(groupPosition);
								// The group is collapsed only here, after the shrink ends, so its
								// rows stay in the list while the container animates.
								expandableListView.collapseGroup(groupPosition);
								notifyDataSetChanged();
                                                                groupState.height = -1;
                                                                containerView.setTag(0);
							}
						});
						containerView.startAnimation(anim);
						containerView.setTag(2);
					}
					return containerView;
				}
			} else {
				return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
		}

		public final int getChildrenCount(int groupPosition) {
			GroupState groupState = getGroupState(groupPosition);
			if (groupState.animating) {
				// visibleCount zero-height placeholders plus the container; e.g. visibleCount 3
				// gives 4 rows.
				return groupState.visibleCount + 1; // 1 for animation view
			} else {
				return getRealChildrenCount(groupPosition);
			}
		}

		/**
		 * Drops the saved height so the next collapse of this group starts from its measured
		 * height.
		 */
		public void clearSavedHeight(int groupPosition) {
			GroupState groupState = getGroupState(groupPosition);
			groupState.height = -1;
		}
	}

	/**
	 * A plain View that paints a list of child views stacked top to bottom without attaching them,
	 * so several rows can be resized as one row by HeaderAnimation.
	 */
	private static class ChildContainerView extends View {
		private Drawable divider;
		private int dividerWidth, dividerHeight;
		private List<View> childViews = new ArrayList<View>();

		public ChildContainerView(Context context) {
			super(context);
		}

		public void addChild(View child) {
			// Children take the container's width at the moment they are added; their heights come
			// from the measure done in getChildView.
			child.layout(0, 0, getWidth(), child.getMeasuredHeight());
			childViews.add(child);
		}

		public void clearChildren() {
			childViews.clear();
		}

		/**
		 * A null divider leaves any earlier divider in place.
		 */
		public void setDivider(Drawable divider, int width, int height) {
			if (divider != null) {
				this.divider = divider;
				dividerWidth = width;
				dividerHeight = height;
				divider.setBounds(0, 0, width, height);
			}
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			canvas.save();
			if (divider != null) {
				// The Drawable is the list's own divider, whose bounds can change elsewhere
				// between draws, so they are set again before painting.
				divider.setBounds(0, 0, dividerWidth, dividerHeight);
			}
			for (int i = 0, size = childViews.size(); i < size; ++i) {
				View child = childViews.get(i);
				canvas.save();
				// Each child is clipped to its own measured height; the canvas then moves down by
				// that height plus the divider height.
				canvas.clipRect(0, 0, getWidth(), child.getMeasuredHeight());
				child.draw(canvas);
				canvas.restore();
				if (divider != null) {
                                    divider.draw(canvas);
                                    canvas.translate(0, dividerHeight);
                                }
				canvas.translate(0, child.getMeasuredHeight());
			}
			canvas.restore();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			for (int i = 0, size = childViews.size(); i < size; ++i) {
				View child = childViews.get(i);
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}

	/**
	 * Interpolates the view's layout height from start to end and stores each value as the group's
	 * saved height; the constructor applies the start height at once so the first frame does not
	 * jump.
	 */
	private static class HeaderAnimation extends Animation {
		private PinnedHeaderAdapter.GroupState groupState;
		private int startHeight, heightDelta;
		private View animatedView;

		private HeaderAnimation(View view, int startHeight, int endHeight, PinnedHeaderAdapter.GroupState groupState) {
			this.startHeight = startHeight;
			this.heightDelta = endHeight - startHeight;
			this.animatedView = view;
                        this.groupState = groupState;
			view.getLayoutParams().height = startHeight;
			animatedView.requestLayout();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			float progress = interpolatedTime;
			if (progress < 1.0f) {
				// E.g. start 0, end 600, interpolated time 0.25 gives 150; at 1.0 the exact end
				// height is set, so truncation cannot leave it short.
				int height = startHeight + (int) (heightDelta * progress);
				animatedView.getLayoutParams().height = height;
                                groupState.height = height;
				animatedView.requestLayout();
			} else {
				int height = startHeight + heightDelta;
				animatedView.getLayoutParams().height = height;
                                groupState.height = height;
				animatedView.requestLayout();
			}
		}
	}

	public FreeRockPinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FreeRockPinnedHeaderExpandableListView(Context context) {
		super(context);
		init();
	}

	public FreeRockPinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Fading edges are turned off and the list registers itself as scroll listener, which leaves
	 * userScrollListener null.
	 */
	private void init() {
		setFadingEdgeLength(0);
		setOnScrollListener(this);
	}

	/**
	 * Only clickable views count as hits; bounds are inclusive on all four sides and in the
	 * parent's coordinates.
	 */
	private boolean isPointInView(View v, int x, int y) {
		if (v.isClickable() && y >= v.getTop() && y <= v.getBottom() && x >= v.getLeft()
				&& x <= v.getRight()) {
			return true;
		}
		return false;
	}

	/**
	 * Scans children from the last index down so the one drawn on top wins; returns the parent
	 * itself when it is not a ViewGroup or no clickable child contains the point.
	 */
	private View findHitChild(View parent, int x, int y) {
		if (!(parent instanceof ViewGroup)) {
			return parent;
		}
		ViewGroup vg = (ViewGroup) parent;
		View hitView = parent;
		int childCount = vg.getChildCount();
		boolean customOrder = isChildrenDrawingOrderEnabled();
		View target = null;
		for (int i = childCount - 1; i >= 0; i--) {
			final int childIndex = customOrder ? getChildDrawingOrder(childCount, i) : i;
			final View child = vg.getChildAt(childIndex);
			if (isPointInView(child, x, y)) {
				target = child;
				break;
			}
		}
		if (target != null) {
			hitView = target;
		}
		return hitView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		final int pos = pointToPosition(x, y);
		// Any event inside the header's vertical band is consumed here and never reaches the list,
		// so rows under the header cannot be tapped directly.
		if (headerView != null && y >= headerView.getTop() && y <= headerView.getBottom()) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				pressedView = findHitChild(headerView, x, y);
				touchingHeader = true;
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// A release over the same clickable subview clicks it; otherwise, if toggling is
				// enabled and the press began in the header, the group of the row under the touch
				// point is expanded or collapsed.
				View upView = findHitChild(headerView, x, y);
				if (upView == pressedView && pressedView.isClickable()) {
					pressedView.performClick();
					invalidate(new Rect(0, 0, headerWidth, headerHeight));
				} else if (clickToggleEnabled) {
					final int groupPosition = getPackedPositionGroup(getExpandableListPosition(pos));
					if (groupPosition != INVALID_POSITION && touchingHeader) {
						if (isGroupExpanded(groupPosition)) {
							collapseGroup(groupPosition);
						} else {
							expandGroup(groupPosition);
						}
					}
				}
				touchingHeader = false;
			}
			return true;
		}
		// Exceptions from the list's own touch handling are swallowed and reported as not handled.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * If the second visible flat row is the next group's row, the header is shifted up by how far
	 * that row overlaps it; e.g. header height 60 and row top 40 give delta 20, placing the header
	 * from -20 to 40. Otherwise it sits at the top, and the listener then fills it for the first
	 * visible group.
	 */
	protected void refreshHeader() {
		if (headerView == null) {
			return;
		}
		final int pos = getFirstVisiblePosition();
		final int group = getPackedPositionGroup(getExpandableListPosition(pos));
		if (getPackedPositionGroup(getExpandableListPosition(pos + 1)) != group + 1) {
			headerView.layout(0, 0, headerWidth, headerHeight);
		} else {
			// getChildAt(1) is the view at flat position pos + 1, the next group's row.
			View nextChildView = getChildAt(1);
			if (nextChildView == null) {
				LogUtils.logWarnTagged(TAG, "Warning : refreshHeader getChildAt(1)=null");
				return;
			}
			if (nextChildView.getTop() <= headerHeight) {
				int delta = headerHeight - nextChildView.getTop();
				headerView.layout(0, -delta, headerWidth, headerHeight - delta);
			} else {
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
		}
		if (headerUpdateListener != null) {
                    headerUpdateListener.updateHeaderView(headerView, group);
                }
	}
	public View getHeadView() {
		return headerView;
        }
	/**
	 * For callers that change what the header shows; only the header's rectangle is invalidated.
	 */
	public void updateHeader() {
		refreshHeader();
		invalidate(new Rect(0, 0, headerWidth, headerHeight));
	}
	/**
	 * enabled also decides whether a release on the header toggles the group under it.
	 */
	public void setGroupClickListenerWithToggle(OnGroupClickListener listener, boolean enabled) {
		this.clickToggleEnabled = enabled;
		super.setOnGroupClickListener(listener);
	}
	/**
	 * Drawn after the rows so the header covers them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null) {
                    drawChild(canvas, headerView, getDrawingTime());
                }
	}
	/**
	 * Keeps the header's current top, which refreshHeader may have made negative, while
	 * re-applying its size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView == null) {
                    return;
                }
		final int top = headerView.getTop();
		headerView.layout(0, top, headerWidth, top + headerHeight);
	}
	/**
	 * The header is measured with the list's own specs; its size feeds layout, refresh and
	 * invalidation.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView == null) {
                    return;
                }
		measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		headerWidth = headerView.getMeasuredWidth();
		headerHeight = headerView.getMeasuredHeight();
	}
	/**
	 * Refreshes the header only when the list has items, then forwards to the caller's listener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
                    refreshHeader();
                }
		if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Only PinnedHeaderAdapter, or null to clear the list, is accepted, because the animated
		// expand and collapse paths call its package-private state methods.
		if (adapter != null && !(adapter instanceof FreeRockPinnedHeaderExpandableListView.PinnedHeaderAdapter)) {
			throw new ClassCastException(adapter.toString() + " must implement FreeRockExpandableListAdapter");
		}
		// The adapter keeps this list to read the animation duration.
		this.adapter = (PinnedHeaderAdapter) adapter;
		if (this.adapter != null) {
			this.adapter.setListView(this);
		}
	}
	/**
	 * Collapses at once, without animation, when the group row is outside the visible children or
	 * its bottom is at or below getBottom(). Returns isGroupExpanded, which is still true after
	 * arming the animation because the group is only collapsed when it ends.
	 */
	public boolean collapseGroupAnimated(int groupPosition) {
		long packedPosition = getPackedPositionForGroup(groupPosition);
		int flatIndex = getFlatListPosition(packedPosition);
		if (flatIndex != -1) {
			int firstVisiblePos = getFirstVisiblePosition();
			flatIndex -= firstVisiblePos;
			if (flatIndex < 0 || flatIndex >= getChildCount()) {
				return collapseGroup(groupPosition);
			}
			View groupView = getChildAt(flatIndex);
			if (groupView.getBottom() >= getBottom()) {
				return collapseGroup(groupPosition);
			}
		}
		int firstVisiblePos = getFirstVisiblePosition();
		long packedPos = getExpandableListPosition(firstVisiblePos);
		int child = getPackedPositionChild(packedPos);
		int group = getPackedPositionGroup(packedPos);
		// child is -1 when the top row is a group row, and a child of another group cannot serve
		// as an index here, so both fall back to 0.
		if (child == -1 || group != groupPosition) {
			child = 0;
		}
		adapter.beginCollapse(groupPosition, child);
		adapter.notifyDataSetChanged();
		return isGroupExpanded(groupPosition);
	}

	@SuppressLint("NewApi")
	public boolean expandGroupAnimated(int groupPosition) {
		long packedPosition = getPackedPositionForGroup(groupPosition);
		int flatIndex = getFlatListPosition(packedPosition);
                if (flatIndex != -1) {
                    flatIndex -= getFirstVisiblePosition();
                    if (flatIndex < getChildCount()) {
                        View groupView = getChildAt(flatIndex);
                        if (groupView != null && groupView.getBottom() >= getBottom()) {
                            adapter.clearSavedHeight(groupPosition);
                            return expandGroup(groupPosition);
                        }
                    }
                }
		adapter.beginExpand(groupPosition, 0);
		return expandGroup(groupPosition);
	}
	/**
	 * Passing this list clears the forwarded listener; the list itself stays registered with the
	 * superclass either way.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		if (l != this) {
			this.userScrollListener = l;
		} else {
			this.userScrollListener = null;
		}
		super.setOnScrollListener(this);
	}

	private int getAnimationDuration() {
		return ANIMATION_DURATION;
	}

    /**
     * Null removes the header and zeroes its size; otherwise a new header is created, filled for
     * the group of the first visible row, and a layout and redraw are requested so it gets
     * measured.
     */
    public void setOnHeaderUpdateListener(HeaderUpdateListener headerUpdateListener) {
		this.headerUpdateListener = headerUpdateListener;
                if (headerUpdateListener == null) {
			headerView = null;
			headerHeight = 0;
			headerWidth = 0;
		} else {
			headerView =  headerUpdateListener.createHeaderView();
			final int pos = getFirstVisiblePosition();
			final int group = getPackedPositionGroup(getExpandableListPosition(pos));
			headerUpdateListener.updateHeaderView(headerView, group);
			requestLayout();
			postInvalidate();
		}
    }
}
