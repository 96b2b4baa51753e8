package com.drasavio.psk31;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device microphone. The app's own AudioRecord reads, through Robolectric's
 * ShadowAudioRecord, a clip of 8 kHz 16-bit mono PCM and then silence. Like a real microphone it
 * hands out samples no faster than speed times real time (0: as fast as they are read), and, as
 * on a device whose UI thread keeps up, only once the main looper has run what was posted to it.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] clip;
    private final double speed;
    private long played;
    private long startMillis;

    private Microphone(short[] clip, double speed) {
        this.clip = clip;
        this.speed = speed;
    }

    /** One microphone for every AudioRecord the app opens, so the clip goes on where it was. */
    public static void plug(short[] clip, double speed) {
        ShadowAudioRecord.setSource(new Microphone(clip, speed));
    }

    /** Reads a raw little-endian PCM file; an empty name gives no clip, only silence. */
    public static short[] readPcm(String file) throws IOException {
        if (file.isEmpty()) return new short[0];
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
        short[] pcm = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(pcm);
        return pcm;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        if (played == 0) startMillis = System.currentTimeMillis();
        keepPace(played, speed, startMillis);
        for (int i = 0; i < size; i++) {
            long at = played + i;
            data[offset + i] = at < clip.length ? clip[(int) at] : 0;
        }
        played += size;
        return size;
    }

    /**
     * Waits, up to a second, for the main looper to be idle, then until samples at 8000 per second
     * times speed have had their time since startMillis.
     */
    static void keepPace(long samples, double speed, long startMillis) {
        try {
            long giveUp = System.currentTimeMillis() + 1000;
            while (!Looper.getMainLooper().getQueue().isIdle() && System.currentTimeMillis() < giveUp) {
                Thread.sleep(1);
            }
            if (speed > 0) {
                long wait = startMillis + (long) (samples / 8.0 / speed) - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
