/*
 * Runs the launched activity for 60 rounds of 100 ms. Each round first creates the surfaces now
 * shown and then lets the main looper run. Afterwards it prints the title, subtitle and visible
 * texts and renders the decor view into a PNG. createSurfaces and printTexts both walk the view
 * tree depth first from the decor view.
 */
package com.valririo.networkmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start command, not a test: launches MainActivity under Robolectric, lets it run
 * for a few seconds, prints the texts its screen shows and saves a screenshot.
 * -Dpage=N opens page N first; -Dscreenshot=FILE names the PNG (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(Integer.getInteger("page", 0));
		// Sixty rounds of 100 ms make about six seconds. Surfaces are looked for again each round
		// because a page can show new ones later, so a surface's callbacks get surfaceCreated once
		// per round.
		for (int i = 0; i < 60; i++) {
			createSurfaces(activity.getWindow().getDecorView());
			// idleFor moves the main looper's clock on 100 ms and runs whatever falls due, and the
			// real sleep lets background threads keep pace.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getActionBar().getTitle() + " | " + activity.getActionBar().getSubtitle());
		printTexts(decor);
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file);
	}

	/** The phone creates a shown SurfaceView's surface; Robolectric leaves that to its caller. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView && view.isShown()) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		// A view that is not shown, or lies wholly off screen like a pager page out of view, is
		// skipped together with all its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
