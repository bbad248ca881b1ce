package app.core.graphics;

import android.graphics.Matrix;

/**
 * A transform for CanvasRenderer.setMatrix.
 */
public class CopyableMatrix extends Matrix {
}
