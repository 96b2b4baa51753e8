package com.drasavio.psk31;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers the tests share: launching the app and running the main looper while threads work. */
final class Ui {
    private Ui() {
    }

    private static AudioRecord record(psk activity) {
        return ReflectionHelpers.getField(activity, "audioRecord");
    }

    /** The launcher activity, started through the launcher intent as a home screen would; returns once it records. */
    static ActivityController<psk> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<psk> controller = Robolectric.buildActivity(psk.class, launch).setup();
        waitFor("the receiver", 10, () -> record(controller.get()) != null
                && record(controller.get()).getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        return controller;
    }

    /** Quiet stand-ins for a launch: an empty microphone and an emptied speaker that keeps no pace. */
    static void silence() {
        Speaker.speed = 0;
        Speaker.clear();
        Microphone.plug(new short[0], 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Pauses the activity and waits, as time passes while a user is away, till its audio threads end. */
    static void pause(ActivityController<psk> controller) {
        psk activity = controller.get();
        controller.pause();
        waitFor("the audio threads to end", 30, () -> {
            AudioRecord record = record(activity);
            return (record == null || record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
                    && (activity.audioTrack == null || activity.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
        });
    }

    static void close(ActivityController<psk> controller) {
        pause(controller);
        controller.stop().destroy();
        idle();
    }
}
