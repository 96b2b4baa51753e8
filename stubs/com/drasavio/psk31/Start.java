package com.drasavio.psk31;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README). Robolectric stands in for the Android host: this launches the
 * launcher activity through its launcher intent, with the Microphone and Speaker stand-ins, gives
 * the waterfall its surface size and draws it every 120 ms as the surface would, and runs for
 * -Dseconds. -Dmic plays a raw PCM file into the microphone, -Dtune drags the waterfall marker to
 * a frequency and lifts the finger, -Dtx presses Start TX, types its text half way through the run
 * and presses Stop TX at the end. Then it prints the title and the receive pane and writes
 * target/screen.png and target/speaker.raw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        String tune = System.getProperty("tune", "");
        String tx = System.getProperty("tx", "");
        Microphone.plug(Microphone.readPcm(System.getProperty("mic", "")), 1);
        Speaker.clear();

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();

        View root = activity.getWindow().getDecorView();
        Waterfall waterfall = (Waterfall) activity.findViewById(R.id.View03);
        waterfall.surfaceChanged(waterfall.getHolder(), 0, waterfall.getWidth(), waterfall.getHeight());
        Bitmap surface = Bitmap.createBitmap(waterfall.getWidth(), waterfall.getHeight(), Bitmap.Config.ARGB_8888);
        if (!tune.isEmpty()) {
            float x = Integer.parseInt(tune) * waterfall.getWidth() / 2000f;
            waterfall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
            waterfall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 50, 0));
            waterfall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 50, 0));
        }
        if (!tx.isEmpty()) activity.findViewById(R.id.rxtxbutton).performClick();

        long start = System.currentTimeMillis();
        boolean typed = false;
        while (System.currentTimeMillis() - start < seconds * 1000 && !activity.isFinishing()) {
            if (!tx.isEmpty() && !typed && System.currentTimeMillis() - start > seconds * 500) {
                ((TextView) activity.findViewById(R.id.textinput)).append(tx);
                typed = true;
            }
            if (waterfall.getVisibility() == View.VISIBLE) waterfall.draw(new Canvas(surface));
            for (int i = 0; i < 12; i++) {
                idle();
                Thread.sleep(10);
            }
        }
        if (!tx.isEmpty()) {
            activity.findViewById(R.id.rxtxbutton).performClick();
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                idle();
            }
        }

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Receive pane: " + ((TextView) activity.findViewById(R.id.TextView1)).getText());
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        if (waterfall.getVisibility() == View.VISIBLE) {
            int[] at = new int[2];
            waterfall.getLocationInWindow(at);
            canvas.drawBitmap(surface, at[0], at[1], null);
        }
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Speaker.save("target/speaker.raw");
        System.out.println("Wrote target/screen.png and target/speaker.raw");
        activity.finish();
        idle();
    }

    /** Runs the main looper with its clock 10 ms on, so animations and timers move. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
