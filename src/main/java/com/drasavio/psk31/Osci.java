/*
 * Draws a four-trace oscilloscope on a SurfaceView. setSample copies 8192 values into sample2, and
 * a background thread calls draw about every 12 ms. Each frame plots four consecutive 2048-value
 * blocks in blue, green, yellow and red over a dark green grid. Dragging a finger changes the
 * vertical divisor height and the horizontal divisor width; resume reads both from the default
 * shared preferences and pause writes them back. The thread starts once resume has created it and
 * the surface exists, whichever comes last, and surfaceDestroyed stops it through pause.
 */
package com.drasavio.psk31;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Osci extends SurfaceView implements SurfaceHolder.Callback {

	public Osci(Context context) {
		super(context);
		init();
	}

	public Osci(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	Context c;

	private MySurfaceViewThread mySurfaceViewThread;

	private boolean hasSurface;
	
	private SurfaceHolder holder;
	
	private float lastx = 0;
	
	private float lasty = 0;

	/**
	 * Four traces of 2048 values laid end to end, so trace k starts at index k*2048; draw reads
	 * indices up to 8190.
	 */
	public double[] sample2 = new double[8 * 1024];

	public float[] out = new float[512];

	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);

	Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Surface width in pixels, set by surfaceChanged, where the short cast wraps widths above
	 * 32767.
	 */
	short cwidth = 1;

	int cheigth = 70;

    Bitmap bitmap;

    Canvas canvas1;
	
	float stepheigth = 2;

	float stepwidth = 2;

	/**
	 * Y of the previous point of each trace, kept across frames, so a frame's first segment starts
	 * where the previous frame's trace ended.
	 */
	float last = 0;

	float last1 = 0;

	float last2 = 0;

	float last3 = 0;

	boolean ready = false;
	
	/**
	 * Divisor for sample values, so smaller values enlarge the traces; touch keeps it between 0.01
	 * and 40.
	 */
	private float height=1;
	
	/**
	 * Number of sample steps across the view; draw uses cwidth / width as the pixel step, e.g. 512
	 * px / 256 = 2 px per sample.
	 */
	private float width=256.0f;
	
	private void init() { 
		holder = getHolder();
        holder.addCallback(this);
        hasSurface = false;
        
		p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.RED);
		p.setStrokeWidth(1);
		p.setAntiAlias(false);
		p.setTextSize(20);
		p.setTypeface(Typeface.MONOSPACE);

		p1= new Paint();
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(Color.BLACK);
		p1.setStrokeWidth(2);
		p1.setAntiAlias(false);
		p1.setTextSize(25);
		p1.setTypeface(Typeface.SERIF);

		p2= new Paint();
		p2.setStyle(Paint.Style.STROKE);
		p2.setColor(Color.rgb(0, 100, 0));
		p2.setStrokeWidth(1);
		p2.setAntiAlias(false);
		p2.setTextSize(25);
		p2.setTypeface(Typeface.SERIF);

		bitmap = Bitmap.createBitmap(cwidth, cheigth,
                Bitmap.Config.ARGB_4444);
        canvas1 = new Canvas(bitmap);
	}

	// resume
	public void resume(Context c) {
		this.c=c;
		
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		width=prefs.getFloat("width",1.0f);
		height=prefs.getFloat("height",1.0f);
		
		// A Thread can be started only once, so pause drops the old one and each resume makes a
		// new one; if the surface is not there yet, surfaceCreated starts it.
		if (mySurfaceViewThread == null) {
            mySurfaceViewThread = new MySurfaceViewThread();
            if (hasSurface == true) {
                mySurfaceViewThread.start();
            }
        }
	}

	// pause
	public void pause() {
		// save settings in sharedpreferences

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putFloat("width", width);
		editor.putFloat("height", height);
		editor.commit();
		
		
		if (mySurfaceViewThread != null) {
    		// Waits for the repaint loop to end before the reference is dropped, so draw is no
    		// longer running afterwards.
    		mySurfaceViewThread.requestExitAndWait();
    		mySurfaceViewThread=null;
    	}

	}
	
	@Override public void draw(Canvas canvas) {

        ready = false;
        stepheigth = cheigth / 10000f;
        stepwidth = cwidth / width;

        canvas.drawColor(android.graphics.Color.rgb(0, 0, 0));

        // draw grid
        for (int i = 0; i < 1022; i += 16) {
        	// Vertical grid lines every 16 sample steps, e.g. 32 px apart when stepwidth is 2.
        	canvas.drawLine(i * stepwidth, 0, i * stepwidth, cheigth, p2);
        }
        // Eight horizontal divisions; with cheigth 70 the step is 8.75, but the compound add on
        // int i truncates, so lines fall at 0, 8, 16 and so on up to 64.
        for (int i = 0; i < cheigth; i += cheigth / 8.0f)
        	canvas.drawLine(0, i, cwidth, i, p2);

        // four traces of 2048 samples each
        for (int i = 0; i < 2047; i++) {
            // p1 is shared by all four traces, so its colour is set again before each segment.
            p1.setColor(android.graphics.Color.rgb(0, 0, 255));
            // Maps a sample to y as sample / height plus half the height, with cheigth / 2 in
            // integer division; e.g. cheigth 70, height 2 and sample 10 give 5 + 35 = 40.
            float sampleavg = (float) (sample2[i] * (1.0f / height) + cheigth / 2);
            canvas.drawLine(stepwidth * i,last,
                    stepwidth*i+stepwidth, sampleavg, p1);
                     last = sampleavg;

          p1.setColor(android.graphics.Color.rgb(0, 255, 0));
          sampleavg = (float)((sample2[i+2*1024]) * (1.0f/height)+cheigth/2);
                canvas.drawLine(stepwidth * i,last1,
                        stepwidth*i+stepwidth, sampleavg, p1);
                last1 = sampleavg;

          p1.setColor(android.graphics.Color.rgb(255, 255, 0));
          sampleavg = (float)((sample2[i+4*1024]) * (1.0f/height)+cheigth/2);
                canvas.drawLine(stepwidth * i,last2, 
                        stepwidth*i+stepwidth, sampleavg, p1);
                last2 = sampleavg;

           p1.setColor(android.graphics.Color.rgb(255, 0, 0));
           sampleavg = (float) ((sample2[i+6*1024])*(1.0f/height)+ cheigth/2);
                   canvas.drawLine(stepwidth * i, last3,
                           stepwidth*i+stepwidth, sampleavg, p1);
                last3 = sampleavg;

            
        }

        ready = true;

        
    }
	
	
	
	public void setSample(double[] sound) {
		// sound must hold at least 8192 values or arraycopy throws; the copy means later changes
		// to the caller's array do not show until the next call.
		System.arraycopy(sound, 0, sample2, 0, 8*1024);

	}

	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: break;
		case MotionEvent.ACTION_UP: break;
		case MotionEvent.ACTION_MOVE:
			// get x,y
			float x = (float) event.getX();
			float y = (float) event.getY();
			stepheigth = cwidth / height;
			// Each move event nudges by a fixed step, whatever the distance: up lowers height by
			// 0.11 (taller traces) and left lowers width by 4 (wider steps); no change counts as
			// down or right.
			if (y < lasty) {
				height -= 0.11;	
			} else {
				height += 0.1;
			}
			if (x < lastx) {
				width -= 4;	
			} else {
				width += 4;
			}
			
			// height and width divide, so they stay above 0
			if(height<0.01f)
				height=0.01f;
			
			if(height>40.0f)
				height=40.0f;
			
			// width has a floor of 1 but no ceiling.
			if(width<1.0f)
				width=1.0f;
			
			// Remembers this position so the next move event can compare against it.
			lastx=x;
			lasty=y;
			
			
			break;
		}
		// Returning true consumes the gesture, so later MOVE events keep arriving.
		return true;
	}
	
	class MySurfaceViewThread extends Thread {
        private long start=0;
        /**
         * volatile so the loop sees the exit request made from pause on another thread.
         */
        private volatile boolean done=false;
        public MySurfaceViewThread() {
        	
        }

        @Override 
        public void run() {
            SurfaceHolder surfaceHolder = holder;
            while (!done) {
            	start = SystemClock.elapsedRealtime();
            	
                // lockCanvas can return null while the surface is not ready; that frame is skipped
                // and the loop sleeps and tries again.
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    draw(canvas);
                
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                try {
                	Thread.sleep(12); // play about with this to get the right frame rate
                } catch (InterruptedException e) {
                }
            }
        }
        
        public void requestExitAndWait() {
        	done=true;
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Sizes are taken only while a thread exists; a change that arrives with no thread leaves
		// the earlier cwidth and cheigth in place.
		if(mySurfaceViewThread!=null) {
	        this.cheigth = height;
			this.cwidth = (short) width;
			bitmap = Bitmap.createBitmap(cwidth, cheigth,
	                Bitmap.Config.ARGB_4444);
	        canvas1 = new Canvas(bitmap);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface=true;
		// start repaint loop
		if (mySurfaceViewThread != null) {
			mySurfaceViewThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface=false;
		// Saves the scale settings and stops the repaint loop before the surface goes away.
		this.pause();
	}

}
