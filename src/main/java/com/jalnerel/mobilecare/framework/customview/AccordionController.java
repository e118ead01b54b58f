package com.jalnerel.mobilecare.framework.customview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;

import java.util.Hashtable;

/**
 * Animates a vertical list of item views in an AbsoluteLayout. Opening an item slides every later
 * item down by the header view's height to make room below it, and closing slides them back up.
 * Child 0 of the container is always headerView; item n sits at child n + 1 and has id n.
 */
public class AccordionController {
	public interface ItemProvider {
		/**
		 * @return null to signal end of sequence, any left over views are
		 *         removed from the layout
		 */
		public View getItemView(View convertView, int index);
	}

	private FreeRockAbsoluteLayout container;
	private ScrollView scrollView;
	private View headerView;
	private ItemProvider viewProvider;
	private View expandedView = null;
	private ChildMetrics firstItem;
	private boolean animating = false;
	private Hashtable<View, ChildMetrics> childMetrics = new Hashtable<View, AccordionController.ChildMetrics>();
	private boolean ready = false;
	private boolean clickEnabled = true;
	private long animDuration = 300;
	private int viewportHeight = 0;
	private int innerViewId = -1;
	private int pendingIndex = -1;

	private class ChildMetrics {
		public int width, height, top;

		@SuppressWarnings("unused")
		public int left;
	}

	public AccordionController(View header, View footer, ScrollView scrollView,
			FreeRockAbsoluteLayout absoluteLayout, ItemProvider viewProvider) {
		super();

		this.scrollView = scrollView;
		this.container = absoluteLayout;
		this.headerView = footer;
		this.viewProvider = viewProvider;

		// need to wait until the children have been laid out before processing
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// viewportHeight is taken once, from the first nonzero scroll view height, and is
				// not updated after that.
				int t = scrollView.getHeight();
				if (viewportHeight == 0 && t > 0) {
					viewportHeight = scrollView.getHeight();
				}

				// layoutChildren runs once per ready cycle. populate clears ready so that the next
				// global layout lays the items out again.
				if (container.getChildCount() > 0 && ready == false) {
					ready = true;
					layoutChildren();
				}

			}
		};
		container.getViewTreeObserver().addOnGlobalLayoutListener(listener);

		container.setMotionEventListener(new FreeRockAbsoluteLayout.MotionEventListener() {
			public boolean onTouchEvent(MotionEvent event) {
				return false;
			}

			public boolean onInterceptTouch(MotionEvent event) {
				// We can't let stray click events get into the layout we have
				// so we intercept touch event when
				// an animation is running
				return animating;
			}
		});

		// Added first so that headerView is always child 0. Its height becomes the slide distance
		// for every move.
		container.addView(headerView);
	}

	

	// called when a slide anim finishes
	private void onSlideFinished(boolean started, boolean toSlide) {
		// started is true after an expand and false after a collapse. Only a collapse hides the
		// header, and toSlide then forces a redraw.
		animating = false;
		if (!started) {
			headerView.setVisibility(View.GONE);
			if (toSlide) {
				container.invalidate();
			}
		}
	}

	// called to kick off a close anim
	private void collapse(View toExpandedView) {
		// Returning while animating keeps two slide sets from shifting the same layout params
		// twice.
		if (animating) {
			return;
		}

		if (innerViewId > 0) {
			View innerView = this.expandedView.findViewById(innerViewId);
			if (innerView != null) {
				innerView.setVisibility(View.GONE);
			}
		}

		animating = true;
		int c = container.getChildCount();

		// Ids are item indexes, so id + 1 is the open item's container index; only the items after
		// it move.
		int i = this.expandedView.getId() + 1; // the first subview to animate
		this.expandedView = null;
		boolean none = true;
		// for each subview, slide up
		// the last one to slide up continues on to expand the appropriate
		// sub-view
		for (int j = c - 1; j > i; j--) {
			Animation anim = createSlideAnimation(firstItem.height);
			// Only the item directly below the closed one ends the collapse, and with an anchor it
			// goes on to open that anchor.
			boolean last = j == i + 1;
			View childAt = container.getChildAt(j);
			SlideAnimationListener al = new SlideAnimationListener(childAt,
					-firstItem.height, last, false);
			al.setAnchor(toExpandedView);
			anim.setAnimationListener(al);
			childAt.startAnimation(anim);
			none = false;
		}

		// The open item is the last one, so only the header has to move back.
		if (none) {
			// no sub-views to close, animate the "more" label back into view
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) headerView
					.getLayoutParams();
			int t = lp.y;
			int h = lp.height;

			// Example: header at y 560 with height 40 and a viewport of 580 gives 600 > 580, so it
			// is hidden without animation.
			if (t + h > viewportHeight) {
				// current "more"/"all" view is off the screen
				animating = false;
				headerView.setVisibility(View.GONE);
				if (toExpandedView != null) {
					expandChild(toExpandedView, toExpandedView.getId() + 1);
				}
			} else {
				// The header moves up by its height at once, and animateHeaderIn plays from
				// +height to 0, so it appears to slide up.
				setChildY(headerView, t - h);
				animateHeaderIn(toExpandedView);
			}
		}
	}

	// called to kick off an open anim
	// index is the startIndex, children below this will move
	private void expandChild(View child, int index) {
		int c = container.getChildCount();
		// index is the container index of the opened item. An index past the last child does
		// nothing.
		if (animating || index >= c) {
			return;
		}
		this.expandedView = child;
		animating = true;

		if (innerViewId > 0) {
			View innerView = child.findViewById(innerViewId);
			if (innerView != null) {
				innerView.setVisibility(View.VISIBLE);
			}
		}

		// for each sub-child below 'index', slide it down towards the
		// bottom of the layout
		// the last one to animate finishes the expansion
		int i = c - 1;
		boolean last = index == i;

		ChildMetrics childMetric = childMetrics.get(child);

		int t = childMetric.top + childMetric.height;
		// setChildY also makes the header visible, directly below the opened item.
		AbsoluteLayout.LayoutParams lp = setChildY(headerView, t);

		boolean done = true;
		for (int j = i; j > index; j--) {
			// Mirror of collapse: the layout moves down by the header height and the animation
			// starts from -height.
			Animation anim = createSlideAnimation(-firstItem.height);
			boolean lastToAnimate = j == index + 1;
			View childAt = container.getChildAt(j);
			anim.setAnimationListener(new SlideAnimationListener(childAt,
					firstItem.height, lastToAnimate, true));
			childAt.startAnimation(anim);

			done = false;
		}

		int bottom = lp.y + lp.height;
		// Example: header bottom 900, scrollY 200 and viewport 600 give delta 700, so the list
		// scrolls by 100.
		int delta = bottom - scrollView.getScrollY();

		// the last item scrolls fully down, otherwise scroll just enough to
		// show the expanded item
		if (last) {
			Runnable slideRun = new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			};
			// Posted so the scroll runs after the new layout has been applied.
			scrollView.post(slideRun);
		} else {
			if (delta > (viewportHeight)) {
				int slideDelta = delta - (viewportHeight);
				scrollView.smoothScrollBy(0, slideDelta);
			}
		}
		// The header only slides in when no item moved and it fits in the viewport; otherwise
		// animating is cleared here if no item moved, or by the last slide to finish.
		if (last && done
				&& ((lp.y + lp.height) <= (viewportHeight))) {
			animateHeaderOut();
		} else if (done) {
			animating = false;
		}
	}

	// restore the "more" view to its original position
	private void animateHeaderIn(final View scrollAfter) {
		// Starts one header height lower, where the header sat before setChildY moved it.
		Animation animation = new TranslateAnimation(0, 0,
				headerView.getHeight(), 0);
		animation.setFillEnabled(true);
		animation.setDuration(animDuration);

		animation.setAnimationListener(new Animation.AnimationListener() {
			private boolean ended = false;

			@Override
			public void onAnimationEnd(Animation animation) {
				if (ended) {
					return;
				}
				// guard against repeated end callbacks
				ended = true;
				headerView.clearAnimation();
				// With a target, the collapse chains into opening it; otherwise it ends with a
				// redraw.
				if(scrollAfter!=null){
					onSlideFinished(false, false);
					expandChild(scrollAfter, scrollAfter.getId() + 1);
				} else {
					onSlideFinished(false, true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		headerView.startAnimation(animation);
	}

	// slide the "more" view down into place below the expanded child
	private void animateHeaderOut() {
		// Starts one header height up, over the opened item, and slides down into its slot.
		Animation animation = new TranslateAnimation(0, 0,
				-headerView.getHeight(), 0);
		animation.setFillEnabled(true);
		animation.setDuration(animDuration);

		animation.setAnimationListener(new Animation.AnimationListener() {
			private boolean ended = false;

			@Override
			public void onAnimationEnd(Animation animation) {
				if (ended) {
					return;
				}
				// guard against repeated end callbacks
				ended = true;
				headerView.clearAnimation();
				onSlideFinished(true, false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		headerView.startAnimation(animation);
	}

	/**
	 * Moves its view's layout y by dy as soon as it is built, so the paired animation must start
	 * at -dy for the view to appear to travel.
	 */
	private class SlideAnimationListener implements Animation.AnimationListener {
		private View view;
		private boolean last, expand;
		private boolean ended = false;
		private View anchor = null;

		SlideAnimationListener(final View view, int dy, boolean last,
				boolean expand) {
			this.view = view;
			this.last = last;
			this.expand = expand;

			view.setVisibility(View.VISIBLE);

			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view
					.getLayoutParams();
			lp.y += dy;
			view.setLayoutParams(lp);

		}

		void setAnchor(View toSlideTo) {
			this.anchor = toSlideTo;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (ended) {
				return;
			}
			// guard against repeated end callbacks
			ended = true;
			view.clearAnimation();
			// Expands and collapses with no anchor end here. A collapse with an anchor then opens
			// the anchor.
			if (last && (expand || anchor == null)) {
				onSlideFinished(expand, true);
			} else if (last) {
				onSlideFinished(expand, false);
				expandChild(anchor, anchor.getId() + 1);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	};

	private Animation createSlideAnimation(int dy) {
		Animation animation = new TranslateAnimation(0, 0, dy, 0);
		animation.setFillEnabled(true);
		animation.setDuration(animDuration);
		return animation;
	}

	public int getExpandedId() {
		// Returns the item index set by populate, or -1 when no item is open.
		return expandedView == null ? -1 : expandedView.getId();
	}

	private void layoutChildren()

	{
		childMetrics.clear();
		// Set for the whole pass so the container intercepts touches until layout ends.
		animating = true;

		int t = 0;
		int c = container.getChildCount();
		int fullHeight = 0;

		boolean found = false;
		for (int i = 0; i < c; i++) {
			// the first child is hidden, the rest are laid out one below
			// another

			int visibility = i == 0 ? View.GONE : View.VISIBLE;
			View view = container.getChildAt(i);

			// Uses the view's current laid-out height, which is why layout waits for a global
			// layout pass.
			ChildMetrics child = layoutChild(view, container.getWidth(),
					view.getHeight(), t, visibility);

			// Example: a header of 40 and three items of 100 give fullHeight 340, with the items
			// at y 0, 100 and 200. Inserting the header under any item still fits.
			fullHeight += child.height;
			if (i != 0) {
				t += child.height;
			} else {
				this.firstItem = child;
			}

			// Child i holds item i - 1, so this reopens the item passed to populate without
			// animation.
			if (pendingIndex >= 0 && (i - 1) == pendingIndex) {
				found = true;
				expandedView = view;
				View lastInner = view.findViewById(innerViewId);
				if (lastInner != null) {
					lastInner.setVisibility(View.VISIBLE);
				}
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) headerView
						.getLayoutParams();
				lp.y = child.top + child.height;
				headerView.setLayoutParams(lp);

				headerView.setVisibility(View.VISIBLE);
				// Items after the reopened one start below the inserted header.
				t += lp.height;
			}
		}
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		lp.height = fullHeight;
		container.setLayoutParams(lp);
		animating = false;
		if (!found) {
			headerView.setVisibility(View.GONE);
			expandedView = null;
		} else {
			Runnable slideRun = new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			};

			// Whenever an item is reopened, the list scrolls fully down.
			scrollView.post(slideRun);
		}
	}

	private ChildMetrics layoutChild(View view, int w, int h, int top, int vis) {
		ChildMetrics child = new ChildMetrics();

		child.width = w;
		child.height = h;
		child.top = top;
		childMetrics.put(view, child);
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, 0, top);
		view.setLayoutParams(lp);
		view.setVisibility(vis);
		return child;
	}

	private AbsoluteLayout.LayoutParams setChildY(View view, int y) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		lp.y = y;
		view.setLayoutParams(lp);
		view.setVisibility(View.VISIBLE);
		return lp;
	}

	/**
	 * Fills items from the provider, reusing existing item views as convertView. startIndex is the
	 * item to reopen on the next layout pass.
	 */
	public void populate(int startIndex) {
		boolean foundAnyNew = false;
		this.pendingIndex = startIndex;

		// hide all but the first
		int trimIndex = container.getChildCount();
		// Starts at 1 so headerView keeps its visibility.
		for (int i = 1; i < trimIndex; i++) {
			container.getChildAt(i).setVisibility(View.GONE);
		}

		int i = 0;
		while (true) {
			View nextInContainer = container.getChildCount() > (i + 1) ? container
					.getChildAt(i + 1) : null;
			boolean isNew = null == nextInContainer;

			View next = viewProvider.getItemView(nextInContainer, i);

			if (next == null) {
				// done, remove any left over in the layout
				for (int j = i + 1; j < trimIndex; j++) {
					// Each removal shifts later children down, so index i + 1 is removed trimIndex
					// - i - 1 times.
					container.removeViewAt(i + 1);
					foundAnyNew = true;
				}

				if (expandedView != null && innerViewId > 0) {
					View oldExpandedChild = expandedView.findViewById(innerViewId);
					if (oldExpandedChild != null) {
						oldExpandedChild.setVisibility(View.GONE);
					}
				}

				// force a new layout pass
				if (foundAnyNew
						|| this.expandedView != null) {
					// ready stays true when nothing was added or removed and no item was open, and
					// then layoutChildren does not run again.
					ready = false;
				}
				return;
			}

			next.setVisibility(View.VISIBLE);

			// Only new views get an id and a listener; a reused view at child i + 1 already has id
			// i.
			if (isNew) {
				foundAnyNew = true;
				container.addView(next);
				next.setId(i);
				next.setOnClickListener(childClickListener);
			}
			i++;
		}
	}

	private View.OnClickListener childClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!clickEnabled) {
				return;
			}

			int id = view.getId();
			if (expandedView == null) {
				// Turns the item index into its container index.
				id++;
				expandChild(view, id);
			} else if (view == expandedView) {
				collapse(null);
			} else {
				// Closes the open item, and its last slide then opens this one.
				collapse(view);
			}
		}
	};

	/**
	 * Only ids above 0 are shown on expand and hidden on collapse.
	 */
	public void setInnerViewId(int innerViewId) {
		this.innerViewId = innerViewId;
	}

	public void setClickEnabled(boolean b) {
		clickEnabled = b;

	}
}
