/*
 * Sets up audio routing and hands out the stream objects that transmit and receive code writes to
 * and reads from, at a sample rate fixed at construction. The constructor calls start(), which
 * routes sound over Bluetooth SCO only when an adapter exists, is enabled and Bluetooth was
 * requested, and that result picks the stream StartTX uses. StartTX and StartRX create, start and
 * return a track or recorder, StopTX and StopRX stop and release it, and finish() puts the audio
 * manager back in normal mode.
 */
package com.drasavio.psk31;

import android.bluetooth.BluetoothAdapter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class Audio {

    private final int mSampleRate;
    private final AudioManager mAudioManager;
    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    /**
     * Stays null on devices without Bluetooth, and then start() and finish() change no audio
     * settings.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * start() clears this when SCO cannot be used, and StartTX reads it to choose the output
     * stream; with no adapter it keeps the constructor's value.
     */
    private boolean mBluetooth;

    Audio(int Rate,AudioManager am,boolean bt) {
        mSampleRate = Rate;
        mAudioManager = am;
        mBluetooth = bt;
        start();
    }

    void start() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled() && mBluetooth) {
                // startBluetoothSco and stopBluetoothSco exist only from API level 8, so older
                // releases skip them and rely on setBluetoothScoOn alone.
                if (android.os.Build.VERSION.SDK_INT >= 8 ) {
                    mAudioManager.startBluetoothSco();
                }
                mAudioManager.setMode( AudioManager.MODE_CURRENT );
                mAudioManager.setBluetoothScoOn( true );
                mAudioManager.setSpeakerphoneOn( false );
            } else {
                mBluetooth = false;
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setBluetoothScoOn( false );
                if (android.os.Build.VERSION.SDK_INT >= 8 ) {
                    mAudioManager.stopBluetoothSco();
                }
            }
        }
    }

    public void finish() {
        if (mBluetoothAdapter != null) {
            if (mAudioManager != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setBluetoothScoOn(false);
                    if (android.os.Build.VERSION.SDK_INT >= 8) {
                        mAudioManager.stopBluetoothSco();
                    }
                }
            }
        }
    }

    public AudioTrack StartTX() {  //Start Transmit
        // Twice the minimum buffer for the track's rate, mono 16-bit.
        int nBufSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT )*2;
        // Over SCO the voice-call stream is the one carried to the headset; otherwise the media
        // stream goes to the normal output.
        if (mBluetooth)
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT , nBufSize, AudioTrack.MODE_STREAM);
        else
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT , nBufSize, AudioTrack.MODE_STREAM);

        try {
            mAudioTrack.play();
        } catch (Throwable t) {
            Log.e("A1","Audio error2 " + t);
        }
        return mAudioTrack;
    }

    public void StopTX() {
        try {
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                // The field is not cleared after release, so StartTX must build a new track before
                // transmitting again.
                mAudioTrack.release();
                Log.v("A4", "finish encode loop " + mAudioTrack);
            }
        } catch (Throwable t) {
            Log.e("A1","Audio error1 " + t);
        }
    }

    public AudioRecord StartRX() {  //Start Receive
        Log.e("A1","START RX Audio");
        mAudioRecord = null;
        try {
            int nBufSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT );
            // Ten times the minimum buffer gives the reader slack. If the constructor throws, null
            // is returned; if startRecording throws, a recorder that is not recording is returned.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nBufSize*10);
            mAudioRecord.startRecording();
        } catch (Throwable ee) {
            Log.e("A1", "Audio Error RX 1 " + ee);
        }
        return mAudioRecord;
    }

    public void StopRX(int sampleRate) {
        Log.e("A1","STOP RX Audio");
        try {
            Log.v("A1","stop rx audio");
            // A null recorder, or one already released, throws here and the error is only logged.
            mAudioRecord.stop();
            mAudioRecord.release();
    } catch (Throwable t) {
        Log.e("A1","Audio Error RX 2 " + t);
    }
    }
  }
