/*
 * Base activity for a game that draws on a GameSurfaceView and advances on a timer thread.
 * onCreate builds the view tree and calls initGame. startGame runs once, from tryStartGame, when
 * the surface is ready and the activity is resumed. Each onResume starts a fixed-rate Timer that
 * turns elapsed time into whole frames for updateGame and redraws when asked; onPause cancels it.
 * Touch input, game updates and size changes all synchronize on the activity, so they never
 * overlap, and banner ads are paused, resumed and destroyed along with the activity.
 */
package com.quanevex.qlib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import app.Size;
import app.TouchAction;
import app.core.ActivityResultListener;
import app.core.LifecycleListener;
import app.core.AppContext;
import app.core.ObjectList;
import app.core.RenderTarget;
import app.core.ads.BannerAd;
import app.core.graphics.CanvasRenderer;
import app.core.graphics.GameSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class QGameApp extends Activity implements LifecycleListener
{
	public Handler handler;
	public boolean needsDraw = true;
    public RenderTarget renderer;
    public FrameLayout rootLayout;
    
    public long lastFrameTime; // time of the last game update, in milliseconds
    /**
     * Read once in onCreate. It must be between 1 and 1000, since it divides elapsed time and sets
     * the timer period of 1000 / targetFps.
     */
    public int targetFps;
	
    /**
     * surfaceReady is only read in this class; together with resumed it gates startGame and focus
     * reports.
     */
    public boolean surfaceReady;
    public boolean resumed;
    public boolean initialized;
    public boolean keepScreenOn;
    
    public Timer frameTimer;

    public DisplayMetrics displayMetrics = new DisplayMetrics();
	public boolean focused;
	public AppContext appContext;
	
	
	public abstract void
	dispatchTouch(int id, TouchAction action, float x, float y);
	

    @Override
    public void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		for (ActivityResultListener l: listeners)
			l.onActivityResult(requestCode, resultCode, data);
	}
    
    
	@Override
	public void
	onDestroy()
	{
		super.onDestroy();
		
		// Each AdView is destroyed and its reference dropped before the list is emptied.
		for (int i = 0; i < adControllers.size(); i++)
		{
			BannerAd controller = adControllers.get(i);
			AdView adView = controller.adView;
			if (adView != null)
			{
				adView.destroy();
				controller.adView = null;
			}
		}
		
		adControllers.clear();
	}
    
    
	public abstract boolean 
	handleBackPressed();
	
	
	@Override
	public void 
	onBackPressed()
	{
		// A subclass returns true to consume back; otherwise the default behaviour finishes the
		// activity.
		if (!handleBackPressed())
			super.onBackPressed();
	}
	
	
	public ObjectList <BannerAd> adControllers = new ObjectList <BannerAd>();
	public List <ActivityResultListener> listeners = new ArrayList<ActivityResultListener>();
    
    /**
     * It touches a view, so it has to run on the UI thread, for example through handler.
     */
    public Runnable keepScreenRunnable = new Runnable()
	{
		@Override
		public void
		run()
		{
			rootLayout.setKeepScreenOn(keepScreenOn);
		}
	};
    

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The lock keeps the timer thread from updating the game while the metrics and size
		// change.
		synchronized (QGameApp.this)
		{
			initDisplay();
			onSizeChanged(new Size(displayMetrics.widthPixels, displayMetrics.heightPixels));
		}
	}


	public abstract void initGame();
	public abstract void onSizeChanged(Size size);


    @Override
	public void
	onCreate(Bundle savedInstanceState)
	{
    	getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		targetFps = getTargetFps();
		initDisplay();

	    rootLayout = new FrameLayout(this);
	    
	    GameSurfaceView surfaceView = new GameSurfaceView(this);
	    surfaceView.setOnTouchListener(touchListener);
	    rootLayout.addView(surfaceView);
	    
		renderer = surfaceView;
		
	    setContentView(rootLayout);
	    
	    // initGame runs last, once renderer and the content view are set.
	    initGame();
	}
    
    
    public void
	initDisplay()
	{
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		appContext = AppContext.instance;
		appContext.app = this;
		
		try
		{
			// If the package lookup fails, name keeps whatever value it had before.
			appContext.name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// a recoverable error
		}
		
		appContext.metrics = displayMetrics;
	}
    
    
    public abstract void startGame();
    
    
    public void
	tryStartGame()
	{
    	// starts the game once the surface is ready and the activity is resumed
    	
    	synchronized(this)
    	{
    		if (surfaceReady && resumed)
    		{
    			// initialized is never reset here, so startGame runs at most once per activity
    			// instance, and every later call only requests a redraw.
    			if (!initialized)
    			{
            		startGame();
        			initialized = true;
    			}
    			
				requestRedraw();
    		}
    	}
	}
    
    
	/**
     * Requests this application to be redrawn on the next frame.
     */
    public void
	requestRedraw ()
    {
    	if (!isFinishing())
    		needsDraw = true;
    }
    
    public View.OnTouchListener touchListener = new View.OnTouchListener()
	{

		@Override
		public boolean
		onTouch(View view, MotionEvent e)
		{
			// Every pointer in the event is reported, so a single ACTION_MOVE yields one Move per
			// pointer.
			for (int i = 0, n = e.getPointerCount(); i < n; i++)
			{
				float x = e.getX(i);
				float y = e.getY(i);
				int motion = e.getActionMasked();
				int id = e.getPointerId(i);
				switch (motion)
				{
				case MotionEvent.ACTION_DOWN:
					synchronized (QGameApp.this)
					{
						dispatchTouch(id, TouchAction.Down, x, y);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					synchronized (QGameApp.this)
					{
						dispatchTouch(id, TouchAction.Move, x, y);
					}
					break;

				case MotionEvent.ACTION_UP:
					synchronized (QGameApp.this)
					{
						dispatchTouch(id, TouchAction.Up, x, y);
					}
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// Only the pointer at the action index went down; the first pointer is ignored.
					if (id != 0 && i == e.getActionIndex())
					{
						synchronized (QGameApp.this)
						{
							dispatchTouch(id, TouchAction.Down, x, y);
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					// Only the pointer at the action index went up; the first pointer is ignored.
					if (id != 0 && i == e.getActionIndex())
					{
						synchronized (QGameApp.this)
						{
							dispatchTouch(id, TouchAction.Up, x, y);
						}
					}
					break;
				}
			}
			
			// Returning true consumes every touch, so the view keeps receiving the rest of the
			// gesture.
			return true;
		}
	};
	

	@Override
	public void 
	onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Losing focus is not reported here; focus becomes false only through onPause.
		if (hasFocus)
		{
			tryStartGame();
			setFocusState(true);
		}
	}
	
	
	public abstract void 
	onFocusChanged(boolean hasFocus);
	
	
	public final void
	setFocusState(boolean focused)
	{
		// A change is reported only while resumed with a ready surface, and only when the value
		// differs, so repeated calls do not repeat onFocusChanged.
		if (this.focused != focused
				&& resumed
				&& surfaceReady)
		{
			this.focused = focused;
			onFocusChanged(focused);
		}
	}
	
	@Override
	public void
	onPause()
	{
		super.onPause();
		
		for (int i = 0; i < adControllers.size(); i++)
		{
			BannerAd controller = adControllers.get(i);
			AdView adView = controller.adView;
			if (adView != null)
			{
				adView.pause();
			}
		}

		if (frameTimer != null)
		{
			frameTimer.cancel();
			frameTimer = null;
		}
		
		// This must come before resumed is cleared, or the guard in setFocusState would drop this
		// false report.
		setFocusState(false);
		resumed = false;
	}


	@Override
	public void
	onResume()
	{
		super.onResume();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// init the game loop
		lastFrameTime = -1;
		// The period uses integer division: at 60 fps it is 16 ms, so the tick rate only roughly
		// matches, and the frame count below does the exact timing.
		frameTimer = new Timer();
		frameTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void
			run()
			{
				// Ticks that arrive before startGame has run do nothing.
				if (!initialized)
					return;
				
				final long time = SystemClock.elapsedRealtime();
				
				// The first tick after a resume restarts the clock, so time spent paused is not
				// turned into frames.
				if (lastFrameTime < 0)
				{
					lastFrameTime = time;
				}
				
				// update game resources
				int frames = (int) ((time - lastFrameTime) * targetFps / 1000);
				// Example at 60 fps: 40 ms elapsed gives 40 * 60 / 1000 = 2 frames, and
				// lastFrameTime advances by 2 * 1000 / 60 = 33 ms, carrying the remaining 7 ms
				// into the next tick; less than 17 ms gives 0 frames and the clock stays put.
				if (frames > 0)
				{
					synchronized (QGameApp.this)
					{
						// update the game
						updateGame(frames);
					}
					
					// increment 'lastFrameTime' taking into account partial frames
					lastFrameTime += frames * 1000 / targetFps;
				}

				// render the game to the surface
				if (needsDraw)
				{
					// Cleared before drawing, so a redraw requested meanwhile draws the next frame.
					// With no canvas available, nothing is drawn until the next requestRedraw.
					needsDraw = false;
					// The cast requires renderer to be the GameSurfaceView set in onCreate.
					GameSurfaceView view = (GameSurfaceView) renderer;
					Canvas canvas = null;
					try
					{
						canvas = view.holder.lockCanvas();
						if (canvas != null && view.canvasRenderer != null)
						{
							synchronized (view.app)
							{
								CanvasRenderer target = view.canvasRenderer;
								target.canvas = canvas;
								target.bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
								view.app.renderFrame(target);
							}
						}
					}
					finally
					{
						// Only a canvas that was actually locked is posted, even when rendering
						// throws.
						if (canvas != null)
							view.holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}, 0, 1000 / targetFps);
		
		// Ads resume after the timer starts, and resumed is set last, which is what lets
		// tryStartGame proceed.
		for (int i = 0; i < adControllers.size(); i++)
		{
			BannerAd controller = adControllers.get(i);
			AdView adView = controller.adView;
			if (adView != null)
			{
				adView.resume();
			}
		}
		
		resumed = true;
	}
	
	
	public abstract void updateGame(int frames);
	
	
	/**
	 * Renders all objects to a canvas.
	 */
	public abstract void renderFrame(CanvasRenderer renderer);

    public abstract int getTargetFps();

}
