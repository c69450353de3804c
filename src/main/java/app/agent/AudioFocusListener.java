package app.agent;

import android.media.AudioManager;

import com.ralvilia.mobile.MessageSpeechService;

public final class AudioFocusListener
            implements AudioManager.OnAudioFocusChangeListener {

        public final MessageSpeechService service;

        public AudioFocusListener(MessageSpeechService service) {
            this.service = service;
        }

        /**
         * Pauses playback whenever audio focus is lost.
         */
        @Override
        public final void onAudioFocusChange(int focusChange) {
            // Focus-loss codes are negative, so transient and duckable losses pause too. Gains do
            // nothing.
            if (focusChange < 0) {
                service.pausePlayback();
            }
        }
    }
