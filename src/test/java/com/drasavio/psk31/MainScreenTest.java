package com.drasavio.psk31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class MainScreenTest {
    private ActivityController<psk> controller;
    private psk activity;

    @Before
    public void start() {
        Speaker.speed = 0;
        Speaker.clear();
        Microphone.plug(new short[0], 0);
        controller = Ui.launch();
        activity = controller.get();
        Ui.idle();
    }

    @After
    public void stop() {
        Ui.close(controller);
    }

    @Test
    public void startShowsTheMainScreen() {
        assertTrue(activity.findViewById(R.id.View03) instanceof Waterfall);
        assertTrue(activity.findViewById(R.id.rxlayout) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.scrollView2) instanceof ScrollView);
        assertTrue(activity.findViewById(R.id.TextView1) instanceof TextView);
        assertTrue(activity.findViewById(R.id.editcall) instanceof EditText);
        assertEquals("Start TX", ((Button) activity.findViewById(R.id.rxtxbutton)).getText().toString());
        int[] macros = {R.id.m1, R.id.m2, R.id.m3, R.id.m4, R.id.m5, R.id.m6, R.id.m7, R.id.m8, R.id.m9};
        assertEquals("cq", ((Button) activity.findViewById(macros[0])).getText().toString());
        for (int id : macros) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
