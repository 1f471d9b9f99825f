/*
 * On Android versions before Ice Cream Sandwich, this pager decides on each touch move whether the
 * nearest enclosing support ViewPager may intercept the gesture. It keeps horizontal drags for
 * itself unless it is already scrolled to its first or last page and the drag heads outward.
 * touchX and touchY hold the previous event's position, and locked keeps control here until the
 * gesture ends; newer versions just delegate.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

public class ViewPager extends android.support.v4.view.ViewPager {

	private float touchX, touchY;
	private boolean locked;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void requestDisallowOuterPagerInterceptTouchEvent(boolean disallowIntercept) {
		ViewParent parent = getParent();
		// Walks up to the first ancestor ViewPager; if there is none, no request is made.
		while (parent != null && !(parent instanceof android.support.v4.view.ViewPager)) {
			parent = parent.getParent();
		}
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallowIntercept);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {// 按下事件
				requestDisallowOuterPagerInterceptTouchEvent(true);
				locked = false;
			} else {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					int deltaX = (int) Math.abs(touchX - ev.getX());
					int deltaY = (int) Math.abs(touchY - ev.getY());
					// If deltaY is 0 while deltaX is positive, k becomes infinite, so the move
					// counts as horizontal.
					if (deltaX > 0 || deltaY > 0) {
						// 计算斜率
						double k = (double) deltaX / (double) deltaY;
						// 以竖直方向为主时，允许父控件拦截该事件
						if (k <= 1) {
							// 锁定后就一直锁定
							if (!locked) {
								requestDisallowOuterPagerInterceptTouchEvent(false);
							}
						} else {
							// 判断位置
							int right = getMeasuredWidth() + getScrollX();
							int all = getAdapter().getCount() * getMeasuredWidth();
							int sel = (int) ev.getX();
							// For example, with scrollX at 0 and the finger moving from x 100 to
							// 120, the outer pager may take over.
							if ((getScrollX() <= 0 && (int) touchX < sel) || (right >= all && (int) touchX > sel)) {
								// 放开
								if (!locked) {
									requestDisallowOuterPagerInterceptTouchEvent(false);
								}
							} else {
								// 锁定
								requestDisallowOuterPagerInterceptTouchEvent(true);
								locked = true;
							}
						}
					}
				} else {
					// Every action other than down or move releases the outer pager and clears the
					// lock.
					requestDisallowOuterPagerInterceptTouchEvent(false);
					locked = false;
				}
			}
			// Saved after each event so the next move is measured from here.
			touchX = ev.getX();
			touchY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

}
