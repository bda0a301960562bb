/*
 * Robolectric tests of ShowcaseQueue. Items are shown one at a time over the activity's decor
 * view, and each item's listener records its show and hide events in a shared list, which the
 * tests compare as text. A one-shot item counts as seen through a "hasShot" plus id flag in the
 * "showcase_internal" preferences, which the tests set directly. Idling the main looper lets
 * posted work run before each check.
 */
package com.github.drabedor.showcaseview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseQueueTest {
	private Activity activity;
	private final List<String> events = new ArrayList<String>();
	private final ShowcaseView.ConfigOptions oneShot = new ShowcaseView.ConfigOptions();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		oneShot.shotType = ShowcaseView.TYPE_ONE_SHOT;
	}

	private ShowcaseView.OnShowcaseEventListener listener(final String name) {
		return new ShowcaseView.OnShowcaseEventListener() {
			public void onShowcaseViewHide(ShowcaseView view) {
				events.add("hide " + name);
			}

			public void onShowcaseViewShow(ShowcaseView view) {
				events.add("show " + name);
			}
		};
	}

	/** The showcases now over the activity. */
	private List<ShowcaseView> shown() {
		List<ShowcaseView> views = new ArrayList<ShowcaseView>();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView)
				views.add((ShowcaseView) decor.getChildAt(i));
		return views;
	}

	/**
	 * Clicks the last child of the showcase's first child, which these tests treat as the OK
	 * button.
	 */
	private static void pressOk(ShowcaseView showcase) {
		ViewGroup box = (ViewGroup) showcase.getChildAt(0);
		((Button) box.getChildAt(box.getChildCount() - 1)).performClick();
	}

	@Test
	public void showsItemsOneAfterAnotherSkippingRedundantOnesAndTellsTheirListeners() {
		// Marks item 1 as already seen, so the queue should skip it and show the card first.
		activity.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().putBoolean("hasShot1", true).commit();
		ShowcaseQueue queue = new ShowcaseQueue(activity);
		queue.addView(1, oneShot, android.R.id.content, "Seen", "already shown once", listener("seen"));
		queue.addView(2, oneShot, android.R.id.content, "Card", "tap a card here", listener("card"));
		queue.addActionBarItem(3, oneShot, 42, "Menu", "more here", listener("menu"));
		queue.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shown().size());
		assertEquals("[show card]", events.toString());
		// The item on screen still counts in size, so two means the card and the menu, with the
		// seen item dropped.
		assertEquals(2, queue.size());

		pressOk(shown().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[show card, hide card, show menu]", events.toString());
		assertEquals(1, shown().size());
		pressOk(shown().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, queue.size());
		assertEquals(0, shown().size());
	}

	@Test
	public void aShowcaseThatTurnsRedundantAfterShowingIsDroppedASecondLater() {
		ShowcaseQueue queue = new ShowcaseQueue(activity);
		queue.addView(5, oneShot, android.R.id.content, "Card", "tap a card here", listener("card"));
		queue.addView(6, oneShot, android.R.id.content, "Sync", "sync here", listener("sync"));
		queue.show();
		shadowOf(Looper.getMainLooper()).idle();
		// The card is marked seen while it is on screen; just over a second later the queue has
		// dropped it with no hide event and shown sync.
		activity.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE).edit().putBoolean("hasShot5", true).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, queue.size());
		assertEquals("[show card, show sync]", events.toString());
	}
}
