/*
 * Draws a scrolling spectrum waterfall on a SurfaceView, with a signal-level bar along the top and
 * a tuning marker the user drags. Audio arrives through setSample, which fills a 2048-sample ring
 * of eight 256-sample blocks. A background MySurfaceViewThread calls draw about every 120 ms; draw
 * transforms that ring, paints one new row into an offscreen bitmap, scrolls it, and overlays the
 * scale, level bar and marker. Dragging moves the marker, and releasing commits its frequency to
 * freq1, which setSample hands back to its caller. resume, pause and the surface callbacks decide
 * when the thread exists and runs.
 */
package com.drasavio.psk31;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Waterfall extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG1 = "MyActivity1";
    /**
     * Ring read by draw; setSample writes block d at offset d*256.
     */
    public short[] sample1 = new short[32 * 64];
    public double[] sample2 = new double[sample1.length];
    public double[] sample3 = new double[sample1.length];
    public double[] out = new double[sample1.length];
    public double[] out1 = new double[sample1.length];
    private SurfaceHolder holder;
    private MySurfaceViewThread mySurfaceViewThread;
    private boolean hasSurface;
    /**
     * Marker frequency in Hz. The marker and the scale treat the full width as 0 to 2000 Hz.
     */
    int frequency = 0; // vorgabe startfrequenz
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint p4 = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pegel = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint yellow = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ring block that setSample writes next, cycling 0 to 7.
     */
    int d = 0;
    int frameCount = 1;
    short cwidth = 1;
    int cheigth = 70;
    float step = 2.0f;
    int t = 0;
    int sens = 2;
    peak pk = new peak();
    /**
     * Frequency committed on touch release or setFreq, so a drag in progress does not reach
     * setSample's caller.
     */
    int freq1 = 800;
    int[] maxbuffer = new int[350];
    float peak = 0.0f;
    float last = 0.0f;
    int counter1 = 0;
    long start = 0;
    /**
     * Marker colour: 0 red, 1 green, any other value yellow.
     */
    int locked = 0;
    double lastb = 0.0;
    double lastb1 = 0.0;
    int counter = 0;
    Bitmap bitmap;
    Canvas canvas1;
    FastFourierTransform fft;
    float x;
    public int hor;
    Canvas scalecanvas;
    Bitmap scalebitmap;

    public Waterfall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Waterfall(Context context) {
        super(context);

        init();
    }

    /**
     * The new Paint objects replace the field initializers. The bitmaps are 1-pixel-wide
     * placeholders until surfaceChanged sizes them to the surface.
     */
    private void init() {
        holder = getHolder();
        holder.addCallback(this);
        hasSurface = false;
        p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xffff0000);
        p.setStrokeWidth(1);
        p.setAntiAlias(false);
        p.setTextSize(20);
        p.setTypeface(Typeface.MONOSPACE);
        p1 = new Paint();
        p1.setStyle(Paint.Style.STROKE);
        p1.setColor(0xff000000);
        p1.setStrokeWidth(1);
        p1.setAntiAlias(false);
        p1.setTextSize(25);
        p1.setTypeface(Typeface.SERIF);
        p2 = new Paint();
        p2.setStyle(Paint.Style.STROKE);
        p2.setColor(0xff00ff00);
        p2.setStrokeWidth(1);
        p2.setAntiAlias(false);
        p2.setTextSize(25);
        p2.setTypeface(Typeface.SERIF);
        p3 = new Paint();
        p3.setStyle(Paint.Style.FILL);
        p3.setColor(Color.WHITE);
        p3.setStrokeWidth(2);
        p3.setAntiAlias(true);
        p3.setTextSize(13);
        p3.setTypeface(Typeface.MONOSPACE);
        p4 = new Paint();
        p4.setStyle(Paint.Style.STROKE);
        p4.setColor(Color.rgb(255, 255, 0));
        p4.setStrokeWidth(2);
        p4.setAntiAlias(true);
        p4.setTextSize(13);
        p4.setTypeface(Typeface.MONOSPACE);
        pegel = new Paint();
        pegel.setStyle(Paint.Style.FILL);
        pegel.setColor(0xff00ff00);
        pegel.setStrokeWidth(1);
        pegel.setAntiAlias(false);
        pegel.setTextSize(25);
        pegel.setTypeface(Typeface.SERIF);
        holder = getHolder();
        bitmap = Bitmap.createBitmap(cwidth, cheigth - 25, Bitmap.Config.ARGB_4444);
        scalebitmap = Bitmap.createBitmap(cwidth, 25, Bitmap.Config.ARGB_4444);
        canvas1 = new Canvas(bitmap);
        fft = new FastFourierTransform();
    }

    /**
     * Starts the new thread only if the surface already exists; otherwise surfaceCreated starts
     * it. A Thread runs once, so pause discards it and the next resume builds a fresh one.
     */
    public void resume() {
        if (mySurfaceViewThread == null) {
            mySurfaceViewThread = new MySurfaceViewThread();
            if (hasSurface == true)
                mySurfaceViewThread.start();
        }
    }

    public void pause() {
        if (mySurfaceViewThread != null) {
            mySurfaceViewThread.requestExitAndWait();
            mySurfaceViewThread = null;
        }
    }

    class MySurfaceViewThread extends Thread {
        /**
         * volatile so the loop sees the flag that requestExitAndWait sets from another thread.
         */
        private volatile boolean done = false;

        public MySurfaceViewThread() {
            super();
            done = false;
        }

        @Override
        public void run() {
            SurfaceHolder surfaceHolder = holder;

            while (!done) {
                start = SystemClock.elapsedRealtime();
                // lockCanvas gives null while the surface is unavailable; that frame is skipped
                // and the loop keeps polling.
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    draw(canvas);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }

                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }

        public void requestExitAndWait() {
            // The flag ends the loop at its next check, and join then waits up to one draw plus
            // one 120 ms sleep. If the waiting thread is interrupted, it returns early.
            done = true;
            try {
                join();
            } catch (InterruptedException ex) {
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        double wert;
        // Example: 1000 Hz on a 1024-pixel surface puts the marker at x = 512.
        x = frequency * cwidth / 2000.0f;
        // Bins 0 to 511 span the full width; at 1024 pixels each bin is 2 pixels wide.
        step = cwidth / 512.0f;
        // Transforms all 2048 ring samples, whichever block is newest; the result replaces the out
        // array.
        out = fft.fftMag(sample1, 2048);


        counter++;

        double max2 = getMaxValue(out, 512);
        // Log scale: a max of 1000 gives ln(1000)*55 - 240, about 139. A max of 0 gives negative
        // infinity, which casts to Integer.MIN_VALUE and wraps past 255 when 240 is subtracted, so
        // silence reads as 0, while a strong signal stays at 255.
        int lvl = (int) (Math.log(max2) * 55.0) - 240;
        if (lvl > 255) lvl = max2 > 0 ? 255 : 0;

        // amplify the spectrum and damp the bins around strong peaks
        for (int g = 41; g < 491; g++) {
            out[g] = out[g] * 3;
            // For a peak at bin g, bins g-20 to g-6 are divided by 1.00 rising to 1.14, and bins
            // g+5 to g+19 by 1.15 falling to 1.01, so damping grows toward the peak; bins g-5 to
            // g+4 are clamped to 500. The g range keeps every index between 21 and 509, and later
            // bins see values already changed by earlier peaks.
            if (out[g] > 500) {
                wert = 1;
                for (int i = g - 20; i < g - 5; i++) {
                    out[i] /= wert;
                    wert += 0.01f;
                }
                for (int i = g + 5; i < g + 20; i++) {
                    out[i] /= wert;
                    wert -= 0.01f;
                }
                for (int i = g - 5; i < g + 5; i++) {
                    if (out[i] > 500) out[i] = 500;
                }

            }
        }

        counter1 += 1;
        start = SystemClock.elapsedRealtime();
        double z, gr, b;
        for (int freq = 2; freq < 512; freq++) {
            // Three-bin smoothing, truncated: 90, 120 and 150 give 360, then 120.
            b = (int) Math.abs(out[freq - 1] + Math.abs(out[freq]) + Math.abs(out[freq + 1]));
            b /= 3;
            b = (int) b;
            lastb = 0.0;
            lastb1 = lastb;
            // Colour example: b = 120 gives blue about 164 and red and green 60, a dim blue. A
            // smoothed value above 510 pushes the halved b past 255 and turns the pixel pure
            // yellow. Silence gives rgb(0,0,1).
            gr = Math.sqrt(b) * 15.0;
            b *= 0.5;
            if (gr < 1) gr = 1;

            if (gr > 256) gr = 255;
            if (b < 0) b = 0;
            z = b;
            if (b > 255) {
                b = 255;

                z = 255;
                gr = 0;
            }


            p1.setColor(Color.rgb((int) z, (int) b, (int) gr));

            // New one-pixel row just above the scale. Each bin spans freq*step to (freq+4)*step-1,
            // so higher bins paint over their neighbours; at step 2, bin 10 covers x 20 to 27.
            canvas1.drawRect((float) freq * step, cheigth - 27, (float) (freq + 3) * step + step - 1, cheigth - 26, p1);

            last = freq;
        }
        // scroll the waterfall up by two pixels
        canvas1.drawBitmap(bitmap, 0, -2, p1);
        canvas1.drawRect(0, cheigth, cwidth, cheigth - 1, p1);
        // Black background, the scrolled waterfall, then the scale over the waterfall's bottom 25
        // rows.
        canvas.drawColor(Color.rgb(0, 0, 0));
        canvas.drawBitmap(bitmap, 0, 0, p);
        canvas.drawBitmap(scalebitmap, 0, cheigth - 25, p1);
        double i, j;
        j = 10;

        p1.setColor(Color.rgb(0, 0, 0));
        // Twenty 10-pixel segments over x 0 to 200. A segment is bright when lvl exceeds its
        // start: green below 100, yellow from 100, red from 150. With lvl 139, segments starting
        // at 0 to 130 are lit.
        for (i = 0; i < 200; i += j) {
            if (lvl <= i) {
                if (i < 100) pegel.setColor(Color.rgb(0, 100, 0));
                else if (i < 150 && i >= 100) pegel.setColor(Color.rgb(100, 100, 0));
                else pegel.setColor(Color.rgb(100, 0, 0));
            } else {
                if (i < 100) pegel.setColor(Color.rgb(0, 255, 0));
                else if (i < 150 && i >= 100) pegel.setColor(Color.rgb(255, 255, 0));
                else pegel.setColor(Color.rgb(255, 0, 0));
            }

            canvas.drawRect((int) i, 0, (int) (i + j), 10, pegel);
            canvas.drawRect((int) i, 0, (int) (i + 1), 10, p1);
        }
        // 14 bins wide, from below the level bar to the bottom edge.
        if (locked == 0)
            canvas.drawRect(x + 0 * step, 12, x + 14 * step, getHeight() - 2, p);
        else if (locked == 1)
            canvas.drawRect(x + 0 * step, 12, x + 14 * step, getHeight() - 2, p2);
        else canvas.drawRect(x + 0 * step, 12, x + 14 * step, getHeight() - 2, p4);
        int posX1 = 0;
        if ((x) < cwidth / 2) posX1 = (int) x + 25;
        else posX1 = (int) (x) - 85;

        frameCount++;
        t++;
    }

    public void setLocked(int l) {
        locked = l;
    }

    /**
     * Sets the marker and the committed frequency that setSample returns, as a touch release does.
     */
    public void setFreq(int f) {
        frequency = f;
        freq1 = f;
    }

    /**
     * Copies exactly 256 samples into the next ring block, so act needs at least 256 entries.
     * Returns the frequency committed on the last touch release or setFreq.
     */
    public int setSample(short[] act) {
        System.arraycopy(act, 0, sample1, d * 256, 256);
        d++;
        if (d == 8) d = 0;
        return freq1;
    }

    /**
     * Starts from f[0], so it returns f[0] when l is 1 or less. The fraction is dropped: a maximum
     * of 0.7 returns 0.
     */
    private int getMaxValue(double[] f, int l) {
        if (l > 3999) l = 3999;
        double max = f[0];
        for (int i = 1; i < l; i++) {
            if (f[i] > max)
                max = f[i];
        }
        return (int) max;
    }

    public void sens(int s) {
        sens = s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Drags in the top 20 pixels, where the level bar sits, leave the marker alone.
                if (event.getY() > 20) {
                    x = (event.getX());
                    step = cwidth / 512.0f;
                    if (x < 1) x = 1;
                    if (x > cwidth - step * 21) x = cwidth - step * 21;

                    // Example: x = 512 on a 1024-pixel surface gives 1000 Hz.
                    frequency = (int) (((int) x * 2000.0f / cwidth / 5.0f) * 5.0f);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                freq1 = frequency;
                break;
        }
        // Consuming ACTION_DOWN as well keeps this gesture's move and up events coming to this
        // view.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Resizes only while a drawing thread exists. The new waterfall bitmap starts blank, so
        // earlier rows are lost.
        if (mySurfaceViewThread != null) {
            cheigth = height;
            cwidth = (short) width;

            bitmap = Bitmap.createBitmap(cwidth, cheigth, Bitmap.Config.ARGB_4444);
            canvas1 = new Canvas(bitmap);
            scalebitmap = Bitmap.createBitmap(cwidth, 25, Bitmap.Config.ARGB_4444);
            scalecanvas = new Canvas(scalebitmap);
            scalecanvas.drawRGB(0, 0, 0);
            // Text size follows width: 1200 pixels gives 20.
            p3.setTextSize(scalecanvas.getWidth() / 60.0f);
            // Labels every 100 Hz from 0 to 1900 at x = cwidth*i/2000. Each is shifted left by
            // width/60 for up to three digits, or width/40 for four, to sit near its tick.
            for (int i = 0; i < 1950; i += 100) {
                if (i < 1000)
                    scalecanvas.drawText(Integer.toString(i), cwidth * i / 2000 - scalecanvas.getWidth() / 60.0f, 12, p3);
                else
                    scalecanvas.drawText(Integer.toString(i), cwidth * i / 2000 - scalecanvas.getWidth() / 40.0f, 12, p3);
                // The fraction is zero only at 0 and 1000, which get 10-pixel ticks; the others
                // get 5-pixel ticks.
                if ((i / 1000.0) - (int) (i / 1000.0f) == 0)
                    scalecanvas.drawLine(cwidth * i / 2000, 25, cwidth * i / 2000, 15, p3);
                else
                    scalecanvas.drawLine(cwidth * i / 2000, 25, cwidth * i / 2000, 20, p3);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (mySurfaceViewThread != null)
            mySurfaceViewThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // pause joins the thread, so no frame is drawn on this surface once this returns.
        pause();
    }
}
