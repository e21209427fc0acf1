/*
 * Replacement for the SlidingMenu library, which no registry here serves: own code written from
 * the app's calls. The menu view shows at the left over the content, as wide as the parent less
 * the behind offset, with the shadow drawable as a strip at its edge; toggle() opens and closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout menuFrame;
	private final View shadow;
	private int touchModeAbove;
	private int shadowWidth;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		menuFrame.setClickable(true);
		shadow = new View(context);
		addView(menuFrame);
		addView(shadow);
		setVisibility(GONE);
		// A tap on the content beside the open menu closes it in full-screen touch mode.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (touchModeAbove == TOUCHMODE_FULLSCREEN) toggle();
			}
		});
	}

	/** Only LEFT is known: the menu always opens at the left. */
	public void setMode(int mode) {
	}

	/**
	 * Used only to close the menu on a tap in this stub, which has no drag; in the library the
	 * mode sets where a swipe may start.
	 */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** The content beside the open menu is dimmed by this share, 0 to 1. */
	public void setFadeDegree(float degree) {
		setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	public void setMenu(int layoutResId) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame);
	}

	public void toggle() {
		// Shows or hides at once in this stub; the library slides the content aside with an
		// animation.
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		menuFrame.measure(MeasureSpec.makeMeasureSpec(width - behindOffset, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		shadow.measure(MeasureSpec.makeMeasureSpec(shadowWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = menuFrame.getMeasuredWidth();
		menuFrame.layout(0, 0, menuWidth, b - t);
		shadow.layout(menuWidth, 0, menuWidth + shadowWidth, b - t);
	}
}
