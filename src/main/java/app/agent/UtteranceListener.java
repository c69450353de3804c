package app.agent;

import android.speech.tts.UtteranceProgressListener;

import com.ralvilia.mobile.MessageSpeechService;

public final class UtteranceListener extends UtteranceProgressListener {

        public final MessageSpeechService service;

        public UtteranceListener(MessageSpeechService service) {
            super();
            this.service = service;
        }

        @Override
        public final void onDone(String utteranceId) {
            // Progress callbacks come off the main thread, so completion is posted to the main
            // handler.
            service.mainHandler.post(new UtteranceTask(this, utteranceId, 0));
        }

        @Override
        public final void onError(String utteranceId) {
            service.mainHandler.post(new UtteranceTask(this, utteranceId, 1));
        }

        @Override
        public final void onRangeStart(String utteranceId, int start, int end, int frame) {
            // Utterance ids have the form "<seq>:<offset>"; the read offset is the chunk start plus the range start.
            if (utteranceId.startsWith(service.utteranceSeq + ":")) {
                try {
                    // Example: id "7:120" with start 15 sets the offset to 135. An offset that is
                    // not a number leaves the value unchanged.
                    MessageSpeechService.readOffset =
                            Integer.parseInt(utteranceId.split(":")[1]) + start;
                } catch (NumberFormatException ignored) {
                }
            }
        }

        /**
         * Nothing to do here; position comes from onRangeStart and onDone.
         */
        @Override
        public final void onStart(String utteranceId) {
        }
    }
