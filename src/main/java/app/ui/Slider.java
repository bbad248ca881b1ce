/*
 * Turns an integer value into a thumb offset in pixels and reports the area covered by the track
 * and the thumb's travel.
 */
package app.ui;

import app.IntRect;
import app.MathUtils;
import app.Point;
import app.core.graphics.Sprite;

/**
 * A horizontal slider: a track stretched by length pixels and a thumb at thumbOffset along it,
 * for values 0..max.
 */
public class Slider {
	public Sprite track, thumb;
	public int length, max;
	public int thumbOffset;
	public Point position = new Point(0, 0);

	public Slider(Sprite track, Sprite thumb, int length, int max) {
		this.track = track;
		this.thumb = thumb;
		this.length = length;
		this.max = max;
	}

	public void setValue(int value) {
		// Multiplies before dividing, so only the final step truncates. Value 1 with length 200
		// and max 3 gives 66; value 30 with length 200 and max 100 gives 60. max must not be zero.
		thumbOffset = value * length / max;
	}

	/**
	 * The track plus length wide, as tall as the taller of track and thumb.
	 */
	public IntRect getBounds() {
		return new IntRect(position.x, position.y, track.getWidth() + length, MathUtils.max(track.getHeight(), thumb.getHeight()));
	}
}
