/*
 * Stand-in for the Pollfish survey service, which is not rebuilt: no network and no panel. After
 * init a survey is ready at once, and show_forced_slide runs it to its end as completed, through
 * the listeners that the activity implements.
 */
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;

public class PollFish {
	private static Activity activity;

	public static void init(Activity activity, String apiKey, Position position, int padding) {
		PollFish.activity = activity;
		if (activity instanceof PollfishSurveyReceivedListener)
			((PollfishSurveyReceivedListener) activity).onPollfishSurveyReceived();
	}

	/** There is no panel to hide. */
	public static void hide() {
	}

	public static void show_forced_slide() {
		Activity shown = activity;
		if (shown instanceof PollfishOpenedListener)
			((PollfishOpenedListener) shown).onPollfishOpened();
		if (shown instanceof PollfishSurveyCompletedListener)
			((PollfishSurveyCompletedListener) shown).onPollfishSurveyCompleted();
		if (shown instanceof PollfishClosedListener)
			((PollfishClosedListener) shown).onPollfishClosed();
	}
}
