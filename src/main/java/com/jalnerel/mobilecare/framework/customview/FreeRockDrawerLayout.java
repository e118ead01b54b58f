/*
 * Adds an on/off switch, menuIsShow, to the androidx DrawerLayout that gates opening and touch
 * handling, and reports each drawer opening and closing to one SidemenuListener. Each of the three
 * constructors registers the same kind of DrawerListener through setDrawerListener, and that
 * listener reads the sidemenuListener field when a callback fires. While the switch is off, both
 * openDrawer overloads return without opening, setMenuIsShow(false) closes the drawers, and the
 * two touch overrides skip DrawerLayout and return the inverse of isEnabled(). Exceptions from the
 * superclass touch methods are caught and dropped.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer layout that can be switched off with setMenuIsShow. While it is off, openDrawer calls are
 * dropped and touch events never reach the parent.
 */
public class FreeRockDrawerLayout extends DrawerLayout {

	DrawerLayout.DrawerListener drawerListener;
	private SidemenuListener sidemenuListener;
	/**
	 * Starts true, so a new layout acts like a plain DrawerLayout until setMenuIsShow(false) is
	 * called.
	 */
	private boolean menuIsShow = true;

	public FreeRockDrawerLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The opened and closed callbacks report onOpenChanged(true) and onOpenChanged(false).
		// sidemenuListener is read when each callback fires, so it may be set after construction.
		// The other two callbacks do nothing.
		drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(true);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(false);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
		};

		this.setDrawerListener(drawerListener);
	}

	/**
	 * LayoutInflater calls this two-argument form for XML layouts, and it installs the same open
	 * and close reporting as the other constructors.
	 */
	public FreeRockDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(true);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(false);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
		};

		this.setDrawerListener(drawerListener);
	}

	public FreeRockDrawerLayout(Context context) {
		super(context);
		drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(true);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (null != sidemenuListener) {
					sidemenuListener.onOpenChanged(false);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
		};

		this.setDrawerListener(drawerListener);
	}

	@Override
	public void openDrawer(int drawerLockMode) {
		// While the menu is off the request is dropped, and the caller gets no sign that nothing
		// opened.
		if (!menuIsShow) {
			return;
		}
		super.openDrawer(drawerLockMode);
	}

	@Override
	public void openDrawer(View drawerView) {
		if (!menuIsShow) {
			return;
		}
		super.openDrawer(drawerView);
	}

	public boolean getMenuIsShow() {
		return menuIsShow;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (menuIsShow) {
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
			}
		}

		// Reached when the menu is off or the superclass threw. An enabled layout returns false so
		// its children get the gesture, and a disabled one returns true and intercepts it.
		return !isEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (menuIsShow) {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
			}
		}

		// Same fallback as interception: false when enabled, which leaves the event unconsumed,
		// and true when disabled.
		return !isEnabled();
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		try {
			// Any exception thrown while passing the request up the view tree is caught and
			// dropped.
			super.requestDisallowInterceptTouchEvent(disallowIntercept);
		} catch (Exception e) {
		}
	}

	public void setMenuIsShow(boolean menuIsShow) {
		this.menuIsShow = menuIsShow;
		// Turning the menu off also calls closeDrawers(). Turning it on calls nothing.
		if (!this.menuIsShow) {
			closeDrawers();
		}
	}

	/**
	 * Can be replaced or set to null at any time, and null stops the open and close reports.
	 */
	public void setSidemenuListener(SidemenuListener sidemenuListener) {
		this.sidemenuListener = sidemenuListener;
	}

	public interface SidemenuListener {
		void onOpenChanged(boolean isOpen);
	}
}
