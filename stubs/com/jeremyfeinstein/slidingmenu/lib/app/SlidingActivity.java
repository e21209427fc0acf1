/*
 * Replacement for the SlidingMenu library's SlidingActivity, which no registry here serves: own
 * code written from the app's calls. The menu is laid over the content once onCreate has set it,
 * so later setContentView calls keep it.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends SherlockActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void setBehindContentView(int layoutResId) {
		slidingMenu.setMenu(layoutResId);
	}

	/** Finds the menu's views too, before the menu is laid over the content. */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		return view != null ? view : slidingMenu.findViewById(id);
	}

	/** Opens the menu when the bundle holds "SlidingActivityHelper.open" true, else shows the content. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Laid over the content here; the library instead moves the window's content into the
		// sliding menu.
		getWindow().addContentView(slidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		boolean open = savedInstanceState != null && savedInstanceState.getBoolean("SlidingActivityHelper.open");
		slidingMenu.setVisibility(open ? View.VISIBLE : View.GONE);
	}
}
