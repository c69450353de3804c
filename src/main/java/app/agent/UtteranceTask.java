package app.agent;

import com.ralvilia.mobile.MessageSpeechService;

/**
 * Runs utterance callbacks on the main handler. Kind 0 is a finished utterance; any other kind is
 * an error.
 */
public final class UtteranceTask implements Runnable {

        public final int kind;

        public final UtteranceListener listener;

        public final String utteranceId;

        public UtteranceTask(
                UtteranceListener listener,
                String utteranceId,
                int kind) {
            this.kind = kind;
            this.listener = listener;
            this.utteranceId = utteranceId;
        }

        @Override
        public final void run() {
            switch (kind) {
                case 0:
                    // Ids from an older sequence are ignored, so late callbacks cannot advance the
                    // current reading. The next chunk starts only while still "playing".
                    if (utteranceId.startsWith(listener.service.utteranceSeq + ":")
                            && "playing".equals(MessageSpeechService.playbackState)) {
                        MessageSpeechService.readOffset = listener.service.chunkEnd;
                        listener.service.speakNextChunk();
                    }
                    return;

                default:
                    // Only an error from the current sequence stops the service; stale errors are
                    // dropped.
                    if (utteranceId.startsWith(listener.service.utteranceSeq + ":")) {
                        MessageSpeechService.playbackState = "error";
                        listener.service.stopSelf();
                    }

            }
        }
    }
