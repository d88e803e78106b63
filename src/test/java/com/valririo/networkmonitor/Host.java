/*
 * Shared static helpers for the Robolectric tests. launch and service create components and record
 * how to end each one in a static list, which close runs and clears after every test. run and
 * until move the paused main looper forward in steps while also sleeping real time, so that
 * threads off the main looper progress too. rows and texts flatten the views of list rows to text
 * for assertions.
 */
package com.valririo.networkmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What the phone does around the app in these tests: time passes on the main thread while the
 * app's timers and background tasks run on theirs.
 */
final class Host {
	private static final List<Runnable> closers = new ArrayList<Runnable>();

	private Host() {
	}

	/** Starts the activity as the phone does; close() ends it, and with it its timers. */
	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume. Its closer reverses this
		// with pause, stop and destroy.
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		closers.add(() -> controller.pause().stop().destroy());
		return controller;
	}

	static <T extends Service> ServiceController<T> service(Class<T> type) {
		// The service is only created. Tests call startCommand themselves when they need sampling.
		final ServiceController<T> controller = Robolectric.buildService(type).create();
		closers.add(() -> controller.destroy());
		return controller;
	}

	/** Ends what the test left running, so that no timer of it runs into the next test. */
	static void close() {
		for (Runnable closer : closers) {
			try {
				closer.run();
			} catch (RuntimeException alreadyEnded) {
			}
		}
		closers.clear();
	}

	static void run(long millis) throws InterruptedException {
		// Each 50 ms step advances the looper clock and also sleeps 50 ms of real time. Steps
		// round up, so run(120) takes three steps and 150 ms. The final idle then runs whatever is
		// due at that point.
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass until condition holds, at most millis; says whether it held. */
	static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is checked before each 100 ms step, so until(c, 6000) takes at most 60
		// steps. The result comes from one more check, so it can still be true at the limit.
		for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 100) {
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** The texts of every row the list's adapter gives, scrolled into view or not. */
	static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built for every position with no convertView. measure(0, 0) measures
			// it unbounded, so rows off screen are included.
			View row = list.getAdapter().getView(i, null, list);
			row.measure(0, 0);
			text.append(texts(row));
		}
		return text.toString();
	}

	/** All texts of the shown views under view, one per line. */
	static String texts(View view) {
		StringBuilder text = new StringBuilder();
		// Views that are not VISIBLE, and everything under them, add nothing. Buttons count too,
		// as they are TextViews.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
