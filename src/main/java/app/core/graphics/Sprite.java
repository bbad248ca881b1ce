/*
 * Wraps a decoded Bitmap. The static loaders read assets through AppContext.instance, so its app
 * must be set first.
 */
package app.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.Size;
import app.core.AppContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image loaded from the app's assets.
 */
public class Sprite {
	public Bitmap bitmap;

	public Sprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Sprite load(String name) {
		// try-with-resources closes the asset stream after decoding. A missing asset becomes an
		// IllegalArgumentException with the IOException as its cause.
		try (InputStream in = AppContext.instance.app.getAssets().open(name)) {
			return new Sprite(BitmapFactory.decodeStream(in));
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Missing asset " + name, e);
		}
	}

	public static Sprite loadScaled(String name, float scale) {
		Bitmap bitmap = load(name).bitmap;
		// Rounds each side and keeps it at least 1, since createScaledBitmap rejects zero sizes.
		// Width 10 at scale 0.04 rounds 0.4 to 0 and becomes 1; width 100 at 0.5 gives 50.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return new Sprite(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	public int getWidth() { return bitmap.getWidth(); }
	public int getHeight() { return bitmap.getHeight(); }
	public Size getSize() { return new Size(getWidth(), getHeight()); }
}
