/*
 * Draws the page titles of a ViewPager as a sliding strip and lets taps switch pages. setViewPager
 * registers this view as the pager's page change listener. onPageScrolled then stores the page
 * position and fractional offset and triggers a redraw. onDraw asks computeTabRects to place every
 * title one view-width apart, shifted by that offset. It pins the current title and any title
 * pushed past the padded edges against those edges without overlap, then draws the visible titles,
 * bolding and cross-fading the one nearest its resting place. onMeasure records the width and
 * height that onDraw uses for the background and the text baseline.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.ViewUtils;

import java.util.ArrayList;

public class FreeRockViewPageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * 横向padding
	 */
	private float padding;
	/**
	 * item之间间距
	 */
	private int itemSpacing;
	
	private ViewPager viewPager;
	
	/**
	 * -1 means no position is known yet; onDraw then reads the pager's current item instead.
	 */
	private int currentPosition = -1;

	/**
	 * Normalized offset at or below this draws the nearest title in fake bold.
	 */
	private static final float BOLD_THRESHOLD = 0.05f;
	/**
	 * Normalized offset at or below this cross-fades the nearest title between the two colours.
	 */
	private static final float FADE_THRESHOLD = 0.25f;
	
	private int textColor;
	private int selectedTextColor;
	
	/**
	 * Updated only by onPageScrollStateChanged; onPageSelected reads it to decide whether to
	 * redraw on its own.
	 */
	private int scrollState;
	
	private float positionOffset;
	
	private final Paint textPaint = new Paint();
	
	private final Rect measureRect = new Rect();
	
	/**
	 * Both bitmaps stay null when the view is built without XML attributes, and onDraw then skips
	 * drawing them.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap footerBitmap;
	/**
	 * srcRect and destRect are created lazily on the first draw and reused afterwards; footerRect
	 * is refilled on every draw.
	 */
	private Rect srcRect;
	private Rect destRect;
	private Rect footerRect;
	
	/**
	 * Set in onMeasure: width and height become destRect's size, and height also feeds the
	 * baseline in computeTabRects.
	 */
	private int width; 
	private int height;
	
	private ViewPager.OnPageChangeListener pageChangeListener;
	
	/**
	 * Tracks which finger is active across multi-touch events in onTouchEvent.
	 */
	private int activePointerId = -1;
	
	private Context context;
	
	public FreeRockViewPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initAttributes(attrs);
	}

	public FreeRockViewPageIndicator(Context context) {
		super(context);
		this.context = context;
		initAttributes(null);
	}
	
	private void initAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.m0);
			// Given in XML, both drawables must be bitmaps. Without attrs there are no bitmaps and
			// none is drawn.
			footerBitmap = ((BitmapDrawable) (a.getDrawable(R.styleable.m0_indicatorFooter))).getBitmap();
			backgroundBitmap = ((BitmapDrawable) (a.getDrawable(R.styleable.m0_indicatorBackground))).getBitmap();
			a.recycle();
		} else {
			footerBitmap = null;
			backgroundBitmap = null;
		}

		textColor = ViewUtils.getColorCompat(android.R.color.darker_gray,getContext().getTheme());
		
		selectedTextColor = ViewUtils.getColorCompat(android.R.color.white,getContext().getTheme());
		
		padding = 6;
		
		itemSpacing = getResources().getDimensionPixelSize(R.dimen.D);
		
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.E));
		textPaint.setAntiAlias(true);
	}
	
	public void setupWithViewPager(ViewPager viewPager, int currentItem) {
		// Order matters: setCurrentItem does nothing until a pager has been stored.
		setViewPager(viewPager);
		setCurrentItem(currentItem);
	}

	@Override
	public void onPageSelected(int position) {
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPosition = position;
			invalidate();// 如果滑动状态为IDLE则重绘,否则留给onPageScrolled调用重绘
		}
		
		// The change is always forwarded, even when the local redraw is left to onPageScrolled.
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		this.positionOffset = positionOffset;// 记录当前的页面position和 position偏移量
		invalidate();// 通知重绘
	}

	/**
	 * 将偏移量归一化到0~0.5之间
	 */
	private float getNormalizedOffset() {
		// Example: offset 0.8 gives 0.2, the distance to the nearer resting page, so the values
		// below are symmetric around 0.5.
		return (positionOffset <= .5 ? positionOffset : 1.0f - positionOffset);
	}
	
	/**
	 * 获取需要的粗体
	 */
	private int getBoldFading() {
		return (getNormalizedOffset() <= BOLD_THRESHOLD ? 1 : 0);
	};

	/**
	 * 如果滑动偏量小于阈值,则使用淡化的效果
	 */
	private int getSelectedFading() {
		// Returns 1 or 0 rather than a boolean; onDraw compares the result with 1.
		return (getNormalizedOffset() <= FADE_THRESHOLD ? 1 : 0);
	}

	/**
	 * 获取顔色改变所需的百分比
	 */
	private float getSelectedFadingPercent() {
		// Goes from 1 at rest down to 0 at the threshold. Example: normalized 0.1 gives (0.25 -
		// 0.1) / 0.25 = 0.6. Past the threshold it turns negative, but onDraw only uses it while
		// getSelectedFading is 1.
		return (FADE_THRESHOLD - getNormalizedOffset()) / FADE_THRESHOLD;
	}

	/**
	 * The scheme of positionOffsets: <br/>
	 * <li>
	 * When moving closing from left to the right <br/>
	 * Tab on the left always goes through: 0-->1 <br/>
	 * Tab on the right always goes through: 1-->0 <br/>
	 * <li>When moving from right to the left--- <br/>
	 * Tab on the left always goes through: 1-->0 <br/>
	 * Tab on the right always goes through: 0-->1 <br/>
	 * We normalize this using {@link #getNormalizedOffset()} <br/>
	 * 进行归一化
	 */
	private int getTabPosition() {
		// Picks the page the scroll is closer to. Example: position 2 at offset 0.6 gives 3.
		return (positionOffset <= .5 ? currentPosition : currentPosition + 1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode()) {
			return;
		}
		if(viewPager == null) {
			return;
		}

		// This assumes the pager has an adapter; setViewPager only stores a pager when it has one.
		final int count = viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		
		canvas.save();
		
		// Covers the whole bitmap and is computed once, since the bitmap does not change after
		// construction.
		if(srcRect == null && backgroundBitmap != null) {
			srcRect = new Rect();
			srcRect.left = 0;
			srcRect.top = 0;
			srcRect.right = backgroundBitmap.getWidth();
			srcRect.bottom = backgroundBitmap.getHeight();
		}
		
		if(destRect == null) {
			destRect = new Rect();
			destRect.left = 0;
			destRect.top = 0;
			destRect.right = width;
			destRect.bottom = height;
		}
		
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, srcRect, destRect, null);
		}
		
		
		if(currentPosition == -1) {
			currentPosition = viewPager.getCurrentItem();
		}
		
		final int cp = getTabPosition();
		final int left = getLeft();
		final int right = getLeft() + getWidth();
		final float leftBound = left + padding;
		final float rightBound = right - padding;
		final int boldFading = getBoldFading();
		final int selectedFading = getSelectedFading();
		final float selectedFadingPercent = getSelectedFadingPercent();

		// Unsigned shift keeps the top byte of the ARGB colour, its alpha, as a value from 0 to
		// 255.
		final int textAlpha = textColor >>> 24;
		
		final ArrayList<Rect> tabRects = computeTabRects(textPaint);
		// set left and right to page 'current position'
		{
			// The current page's title is clamped first, so the loops below can stack neighbours
			// against it.
			final Rect rect = tabRects.get(currentPosition);
			final float regionWidth = rect.right - rect.left;
			// Scenario 1: The region is before the screen. We clamp it to the
			// screen
			if (rect.left < leftBound) {
				this.clampLeft(rect, regionWidth, left);
			}
			if (rect.right > rightBound) {
				this.clampRight(rect, regionWidth, right);
			}
		}
		// Now let's fill the region up until it meets a restriction
		if (currentPosition > 0) {
			for (int i = currentPosition - 1; i >= 0; i--) {
				Rect rect = tabRects.get(i);
				if (rect.left < leftBound) {
					final float regionWidth = rect.right - rect.left;
					this.clampLeft(rect, regionWidth, left);
					// Now let's move left until it's not intersecting with the
					// right
					Rect rectAfter = tabRects.get(i + 1);
					if (rect.right + itemSpacing > rectAfter.left) {
						rect.left = (rectAfter.left - (int) regionWidth - itemSpacing);
						rect.right = (rect.left + (int) regionWidth);
					}
				}
			}
		}
		// Mirror of the left pass: titles past the right bound are pinned, then pushed to start
		// itemSpacing after the previous title.
		if (currentPosition < count - 1) {
			for (int i = currentPosition + 1; i < count; i++) {
				Rect rect = tabRects.get(i);
				if (rect.right > rightBound) {
					float regionWidth = rect.right - rect.left;
					this.clampRight(rect, regionWidth, right);
					// Now let's move right until it's not intersecting with the
					// left
					Rect rectBefore = tabRects.get(i - 1);
					if (rect.left + itemSpacing < rectBefore.right) {
						rect.left = (rectBefore.right + itemSpacing);
						rect.right = (rect.left + (int) regionWidth);
					}
				}
			}
		}
		for (int i = 0; i < count; i++) {
			Rect rect = tabRects.get(i);
			// Check if the region is not obscured, only render if it's visible
			if ((rect.left > left && rect.left < right)
					|| (rect.right > left && rect.right < right)) {
				// setColor resets the alpha each iteration, clearing any fade applied to the
				// previous title.
				textPaint.setColor(textColor);
				// Render bold text if it's supposed to be bold
				if (i == cp && boldFading == 1) {
					textPaint.setFakeBoldText(true);
				} else {
					textPaint.setFakeBoldText(false);
				}
				if (i == cp && selectedFading == 1) {
					// First pass fades the normal colour out. Example: alpha 255 and percent 0.6
					// give 255 - 153 = 102.
					final int alpha = textAlpha
							- (int) (textAlpha * selectedFadingPercent);
					textPaint.setAlpha(alpha);
				}
				String text = getPageTitle(i);
				canvas.drawText(text, 0, text.length(), rect.left,
						rect.bottom, textPaint);
				// Second pass draws the same text over it in the selected colour with alpha scaled
				// by percent, here 153, so the two colours cross-fade.
				if (i == cp && selectedFading == 1) {
					textPaint.setColor(selectedTextColor);
					final int alpha = (int) ((selectedTextColor >>> 24) * selectedFadingPercent);
					textPaint.setAlpha(alpha);
					canvas.drawText(text, 0, text.length(), rect.left,
							rect.bottom, textPaint);
				}
			}
		}
		
		final int cHeight = getHeight();
		if(footerRect == null) {
			footerRect = new Rect();
		}
		if (footerBitmap != null) {
			// Centres the footer horizontally and sits it on the bottom edge of the view.
			footerRect.left = getWidth() / 2 - footerBitmap.getWidth() / 2;
			footerRect.top = cHeight - footerBitmap.getHeight();
			footerRect.right = footerRect.left + footerBitmap.getWidth();
			footerRect.bottom = footerRect.top + footerBitmap.getHeight();
			canvas.drawBitmap(footerBitmap, null, footerRect, null);
		}
		canvas.restore();
	}

	/**
	 * Calculates the rectangles of all tabs.
	 */
	private ArrayList<Rect> computeTabRects(Paint paint){
		// Builds new rects on every call, so onDraw can clamp them freely without affecting the
		// next frame.
		ArrayList<Rect> tabRects = new ArrayList<Rect>();
		final int count = viewPager.getAdapter().getCount();
		final int width = getWidth();
		final int halfWidth = width /2;
		
		for(int i=0; i < count; i++){
			Rect tabRect = new Rect();
			String text = getPageTitle(i);
			tabRect.right = (int) paint.measureText(text, 0, text.length());
			final int textWidth = tabRect.right - tabRect.left;
			final Paint.FontMetrics fm = textPaint.getFontMetrics();
			// A baseline that centres one text line vertically within the measured height; onDraw
			// uses rect.bottom as the drawText baseline.
			final int yPos = (int) ((height) - ((height - fm.bottom + fm.top)/2)
					- fm.bottom);
			final int shift = currentPosition;
			// Each title is centred, then moved one full view width per page away from the current
			// position, minus the scroll offset. Example: width 600, text 100, i = 3, current 2,
			// offset 0.25 gives 250 + 0.75 * 600 = 700.
			final float xPos = (halfWidth - textWidth / 2f)
					+ (i - shift - positionOffset) * (width);
			tabRect.left = (int) xPos;
			tabRect.right = (int) xPos + textWidth;
			tabRect.top = 0;
			tabRect.bottom = yPos;
			tabRects.add(tabRect);
		}
		return tabRects;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cWidth = 0, cHeight = 0;
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The width is taken from the spec size whatever its mode.
		cWidth = specWidth;
		final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specHeightMode == MeasureSpec.EXACTLY) {
			cHeight = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			measureRect.setEmpty();
			measureRect.bottom = (int) (textPaint.descent() - textPaint
					.ascent());//文字当前行的总高度
			// Without an exact height, the height is one text line plus the footer bitmap's height
			// plus itemSpacing above and below.
			cHeight = measureRect.bottom - measureRect.top +
					(footerBitmap == null ? 0 : footerBitmap.getHeight()) + itemSpacing * 2;
		}
		width = cWidth;
		height = cHeight;
		// Finally, set the height and width,
		this.setMeasuredDimension(cWidth, cHeight);
	}

	/*
	 * This is the function for left-bound restriction- we have to pass in the
	 * entire rect because we have to modify it directly w/o making a new
	 * instance (and in Java, primitives are pass by value)
	 */
	private void clampLeft(Rect rect, float regionWidth, int left) {
		// Keeps the measured width and moves the rect so it starts at the padded left edge.
		rect.left = (int) (left + padding);
		rect.right = (int) (left + padding + regionWidth);
	}

	/*
	 * This is the function for right-bound restriction- we have to pass in the
	 * entire rect because we have to modify it directly w/o making a new
	 * instance (and in Java, primitives are pass by value)
	 */
	private void clampRight(Rect rect, float regionWidth, int right) {
		// Keeps the measured width and moves the rect so it ends at the padded right edge.
		rect.right = (int) (right - padding);
		rect.left = (int) (rect.right - regionWidth);
	}
	
	public void setOnPageChangeLisener(ViewPager.OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}
	
	public void setViewPager(ViewPager viewPager) {
		if(viewPager == null) {
			return;
		}
		
		if(this.viewPager != null) {
			// Detaching happens before the adapter check, so the previous pager stops reporting
			// even when the new one is rejected.
			this.viewPager.setOnPageChangeListener(null);
		}
		
		// A pager without an adapter is not stored, since onDraw and onTouchEvent call
		// getAdapter().getCount() without checking for null.
		if(viewPager.getAdapter() == null) {
			return;
		}

		this.viewPager = viewPager;
		this.viewPager.setOnPageChangeListener(this);
		this.invalidate();
	}
	
	public void setCurrentItem(int item) {
		if(viewPager == null) {
			return;
		}
		
		viewPager.setCurrentItem(item);
		// Set directly as well, so the next draw uses the new item even before any scroll callback
		// arrives.
		currentPosition = item;
		this.invalidate();
	}

	public String getPageTitle(int position){
		if ( viewPager != null && viewPager.getAdapter() != null ) {
			CharSequence title = viewPager.getAdapter().getPageTitle(position);
            // A null title becomes an empty string, so measuring and drawing always get text.
            return title != null ? title.toString() : "";
        }
		return "";
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The base View handling runs first; if it consumes the event, no page switching happens.
		if (super.onTouchEvent(ev)) {
			return true;
		}
		if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) {
			return false;
		}

		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			//判断ViewPager的Item移动
			final int count = viewPager.getAdapter().getCount();
			final int width = getWidth();
			// Tap zones: with width 600, halfWidth is 300 and sixthWidth is 100. A tap left of 200
			// goes back one page and a tap right of 400 goes forward one page. Both divisions are
			// integer divisions done before the conversion to float.
			final float halfWidth = width / 2;//一半宽度
			final float sixthWidth = width / 6;//六分之一宽度
			
			final float leftThird = halfWidth - sixthWidth;//左边六分之一边界
			final float rightThird = halfWidth + sixthWidth;//右边六分之一边界
			final float eventX = ev.getX();
			if(eventX < leftThird) {//左边
				//如果不是第一页,切换到上一页
				if(currentPosition > 0) {
					// A cancelled gesture in a side zone is still consumed but does not change the
					// page.
					if(action != MotionEvent.ACTION_CANCEL) {
						viewPager.setCurrentItem(currentPosition - 1);
					}
					return true;
				}
			}else if(eventX > rightThird) {//右边
				//如果不是最后一页,切换到下一页
				if(currentPosition < count - 1) {
					if(action != MotionEvent.ACTION_CANCEL) {
						viewPager.setCurrentItem(currentPosition + 1);
					}
					return true;
				}
			}

			// Reached for taps in the middle zone or at the first or last page.
			activePointerId = MotionEvent.INVALID_POINTER_ID;
			if (viewPager.isFakeDragging()) {
				viewPager.endFakeDrag();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			activePointerId = MotionEventCompat.getPointerId(ev,
					index);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			final int index = MotionEventCompat.getActionIndex(ev);
			final int pointerId = MotionEventCompat
					.getPointerId(ev, index);

			if (pointerId == activePointerId) {
				// When the active finger lifts, the other of the first two pointers becomes the
				// active one.
				final int newPointerIndex = index == 0 ? 1 : 0;
				activePointerId = MotionEventCompat.getPointerId(ev,
						newPointerIndex);
			}
			break;
		}

		// Returning true for every other action keeps the rest of the gesture coming to this view.
		return true;
	}

}
