package app.agent;

import android.speech.tts.TextToSpeech;

import com.ralvilia.mobile.MessageSpeechService;

public final class TtsInitListener
            implements TextToSpeech.OnInitListener {

        public final MessageSpeechService service;

        public TtsInitListener(MessageSpeechService service) {
            this.service = service;
        }

        @Override
        public final void onInit(int status) {
            // Init handling is posted to the service's main handler, so it runs in order with the
            // rest of the service's work.
            service.mainHandler.post(new TtsInitTask(service, status));
        }
    }
