package com.drasavio.psk31;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the device speaker: a shadow of AudioTrack. Robolectric's own ShadowAudioTrack
 * drops write(short[]), so this one packs the samples into little-endian bytes for its byte
 * write, keeps the pace of a device's play-out (see Microphone.keepPace) and keeps all that the
 * app has played as 8 kHz 16-bit mono PCM.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    /** 1 plays in real time, 0 as fast as the app writes. */
    static double speed = 1;
    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private long written;
    private long startMillis;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if (written == 0) startMillis = System.currentTimeMillis();
        Microphone.keepPace(written, speed, startMillis);
        written += size;
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        synchronized (played) {
            played.write(bytes.array(), 0, size * 2);
        }
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
    }

    /** All samples played since the last clear. */
    public static short[] samples() {
        byte[] bytes;
        synchronized (played) {
            bytes = played.toByteArray();
        }
        short[] pcm = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    public static void save(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            synchronized (played) {
                played.writeTo(out);
            }
        }
    }

    public static void clear() {
        synchronized (played) {
            played.reset();
        }
    }
}
