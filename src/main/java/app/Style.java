/*
 * Base for text drawing: a subclass sets height and draws through the canvas of the CanvasRenderer
 * it is given.
 */
package app;

import app.core.graphics.CanvasRenderer;

/**
 * A text style: draws text in a colour at a point. height is the distance between lines.
 */
public abstract class Style {
	public float height;

	public abstract void drawText(CanvasRenderer renderer, Color color, float x, float y, String text, CanvasRenderer.Alignment alignment);
}
