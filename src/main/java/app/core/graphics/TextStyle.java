/*
 * Sets up one anti-aliased, horizontally centred Paint at construction and recolours it on every
 * draw call.
 */
package app.core.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import app.Color;
import app.Style;

/**
 * Text in a font family, size and weight, centred on the given point. Lines split at '\n' follow
 * one under another.
 */
public class TextStyle extends Style {
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextStyle(String font, float size, boolean bold) {
		paint.setTypeface(Typeface.create(font, bold ? Typeface.BOLD : Typeface.NORMAL));
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		// Font spacing is the recommended distance between baselines, so it serves as the line
		// height.
		height = paint.getFontSpacing();
	}

	@Override
	public void drawText(CanvasRenderer renderer, Color color, float x, float y, String text, CanvasRenderer.Alignment alignment) {
		paint.setARGB(color.a, color.r, color.g, color.b);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// String.split drops trailing empty strings, so "a\n\n" draws only one line.
		String[] lines = text.split("\n");
		renderer.canvas.save();
		renderer.applyClip();
		for (int i = 0; i < lines.length; ++i) {
			// Shifting by −(ascent + descent) / 2 centres the first line on y: ascent −20 and
			// descent 5 put the baseline 7.5 below y. Each later line moves down by height, so the
			// text block grows downward rather than around y.
			renderer.canvas.drawText(lines[i], x, y + i * height - (metrics.ascent + metrics.descent) / 2, paint);
		}
		renderer.canvas.restore();
	}
}
