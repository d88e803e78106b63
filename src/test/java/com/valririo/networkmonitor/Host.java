package com.valririo.networkmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the phone does around the app in these tests: time passes on the main thread while the
 * app's timers and background tasks run on theirs.
 */
final class Host {
	private Host() {
	}

	static void run(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass until condition holds, at most millis; says whether it held. */
	static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
		for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 100) {
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** The texts of every row the list's adapter gives, scrolled into view or not. */
	static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			row.measure(0, 0);
			text.append(texts(row));
		}
		return text.toString();
	}

	/** All texts of the shown views under view, one per line. */
	static String texts(View view) {
		StringBuilder text = new StringBuilder();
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
