/*
 * Requests and releases music-stream audio focus for one MusicFocusable and forwards the system's
 * focus changes to it through an inner listener. The same listener object is passed to both the
 * request and the abandon call, so the system can match them.
 */
package org.taltalix.romulus.meridian;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper {

    AudioManager mAM;

    MusicFocusable mFocusable;

    FocusChangeListener mCallback = new FocusChangeListener();

    public AudioFocusHelper(Context context, MusicFocusable focusable) {

        mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        // True only when the system grants focus at once; any other result reads as false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==

            mAM.requestAudioFocus(mCallback, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==

            mAM.abandonAudioFocus(mCallback);
    }

    class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (mFocusable == null)
                return;

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mFocusable.onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent and transient loss both report false; only the duckable loss
                    // passes true, and other change codes are ignored.
                    mFocusable.onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mFocusable.onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mFocusable.onLostAudioFocus(true);
                    break;
            }
        }
    }
}
