/*
 * Ties the holder's surface lifecycle to the app. Creation marks the surface ready and asks the
 * game to start, a resize asks for a redraw, and destruction clears the flag.
 */
package app.core.graphics;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.core.RenderTarget;

import com.quanevex.qlib.android.QGameApp;

/**
 * The surface that the game draws on. Once it is created the game may start.
 */
public class GameSurfaceView extends SurfaceView implements RenderTarget, SurfaceHolder.Callback {
	public QGameApp app;
	public SurfaceHolder holder;
	public CanvasRenderer canvasRenderer = new CanvasRenderer();

	public GameSurfaceView(QGameApp app) {
		super(app);
		this.app = app;
		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceReady is changed under the app's monitor, the same lock Device.render holds while
		// rendering. tryStartGame is called only after that lock is released.
		synchronized (app) {
			app.surfaceReady = true;
		}
		app.tryStartGame();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		app.requestRedraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (app) {
			app.surfaceReady = false;
		}
	}
}
