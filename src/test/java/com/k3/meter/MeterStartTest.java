/*
 * Runs one full launch with native graphics, so the rendered Bitmap holds real pixels that the
 * final asserts can sample at known places.
 */
package com.k3.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.FloatRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches Meter on a phone held at a tilt, runs its frames and writes one to
 * target/meter.png. It also tests that the start loads the art and draws every part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterStartTest {

	@Test
	public void startsAndRendersEveryPart() throws Exception {
		Device.setUp(true);
		MeterApp app = Device.start().get();
		assertTrue(app.initialized);

		Device.tilt(1.7f, -0.85f, 9.6f);
		Device.heading(123.4f);
		// The step holds the app's monitor, the same way MeterAppTest steps the game.
		synchronized (app) {
			app.updateGame(12);
		}
		Bitmap frame = Device.render(app);
		try (FileOutputStream out = new FileOutputStream("target/meter.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.printf("Meter: levels %.1f° and %.1f°, heading %.1f°, %.0f dpi; picture in target/meter.png%n",
				Math.toDegrees(app.displayX), Math.toDegrees(app.displayY), app.displayZ, app.dpi);

		// The heading 123.4 reaches displayZ; the 0.01 tolerance allows for float rounding.
		assertEquals(123.4f, app.displayZ, 0.01f);
		assertNotNull(app.titleFont);
		assertTrue(app.bannerHeight() > 0);
		// The buy button's rectangle anchors the pixel check: offset 10, 30 must read the same in
		// the buy image and in the frame.
		FloatRect buy = app.buttonRect(4);
		assertTrue(buy.width > 0);
		// The buy button and the banner below it show.
		assertEquals(app.markerImages[4].bitmap.getPixel(10, 30), frame.getPixel((int)buy.x + 10, (int)buy.y + 30));
		// Five pixels in from the bottom-left corner falls inside the banner strip, and that pixel
		// must have this fixed colour.
		assertEquals(0xFF606060, frame.getPixel(5, frame.getHeight() - 5));
	}
}
