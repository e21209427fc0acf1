/*
 * Stand-in for the Vungle video ad service, which is not rebuilt: no network and no player. After
 * init one video is available; displayIncentivizedAdvert plays it at once as fully watched and
 * uses it up.
 */
package com.vungle.sdk;

import android.content.Context;

public class VunglePub {
	private static final double VIDEO_SECONDS = 30;
	private static EventListener listener;
	private static boolean videoAvailable;

	public interface EventListener {
		void onVungleAdStart();

		void onVungleAdEnd();

		void onVungleView(double watchedSeconds, double totalAdSeconds);
	}

	public static void init(Context context, String appId) {
		videoAvailable = true;
	}

	public static void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	public static boolean isVideoAvailable() {
		return videoAvailable;
	}

	public static boolean isVideoAvailable(boolean debug) {
		return videoAvailable;
	}

	public static void displayIncentivizedAdvert(boolean showClose) {
		if (!videoAvailable) return;
		videoAvailable = false;
		if (listener == null) return;
		listener.onVungleAdStart();
		listener.onVungleView(VIDEO_SECONDS, VIDEO_SECONDS);
		listener.onVungleAdEnd();
	}

	public static void onPause() {
	}

	public static void onResume() {
	}
}
