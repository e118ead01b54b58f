/*
 * ListView whose drag scrolling can be vetoed. Each ACTION_MOVE is swallowed while the installed
 * MoveInterceptor's allowsMove() returns false. Other actions, and moves when no interceptor is
 * set, go to ListView.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class FreeRockListView extends ListView {

	public interface MoveInterceptor {
		boolean allowsMove();
	}

	private MoveInterceptor moveListener;

	public FreeRockListView(Context context) {
		super(context);
	}

	public FreeRockListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FreeRockListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		switch (action) {
		default:
			break;

		case MotionEvent.ACTION_MOVE:
			if (null != moveListener && !moveListener.allowsMove()) {
				// Consuming the move without calling ListView keeps the list from scrolling.
				return true;
			}

			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * null removes the veto.
	 */
	public void setMoveListener(MoveInterceptor moveListener) {
		this.moveListener = moveListener;
	}
}
