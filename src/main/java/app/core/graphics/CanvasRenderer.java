/*
 * Keeps a matrix and a clip as state. Each draw applies that state inside its own canvas save and
 * restore, and save and restore stack the state itself.
 */
package app.core.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.FloatRect;
import app.IntRect;

import java.util.ArrayDeque;

/**
 * Draws on a canvas under a current matrix and clip. The clip is given in the matrix's
 * coordinates, so it turns with what is drawn.
 */
public class CanvasRenderer {
	public enum Alignment {
		Center
	}

	public Canvas canvas;
	public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	public Rect tmpRect = new Rect();
	public RectF tmpRectF = new RectF();
	public Rect bounds = new Rect();

	public Matrix matrix;
	public IntRect clip;
	/**
	 * Each entry is a two-slot array because ArrayDeque rejects null elements, yet a null matrix
	 * or clip must still be saved.
	 */
	private final ArrayDeque<Object[]> saved = new ArrayDeque<Object[]>();

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public void setClip(IntRect clip) {
		this.clip = clip;
	}

	public void save() {
		// Saves references, not copies, so changing a saved Matrix in place also changes what
		// restore brings back.
		saved.push(new Object[] { matrix, clip });
	}

	public void restore() {
		// Popping with nothing saved throws NoSuchElementException, so each restore must pair with
		// an earlier save.
		Object[] state = saved.pop();
		matrix = (Matrix)state[0];
		clip = (IntRect)state[1];
	}

	/**
	 * Applies the matrix and the clip to the canvas. Callers wrap it in canvas.save and restore.
	 */
	public void applyClip() {
		// Concatenating first puts the clip into the matrix's coordinates; each step is skipped
		// when its value is null.
		if (matrix != null) canvas.concat(matrix);
		if (clip != null) canvas.clipRect(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);
	}

	public void drawBitmap(float x, float y, Sprite sprite) {
		canvas.save();
		applyClip();
		canvas.drawBitmap(sprite.bitmap, x, y, paint);
		canvas.restore();
	}

	public void drawBitmapInRect(FloatRect rect, Sprite sprite) {
		canvas.save();
		applyClip();
		tmpRectF.set(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
		// A null source rectangle scales the whole bitmap into the target rectangle.
		canvas.drawBitmap(sprite.bitmap, null, tmpRectF, paint);
		canvas.restore();
	}
}
