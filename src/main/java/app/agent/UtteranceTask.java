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
                    UtteranceListener cb = listener;
                    // Ids from an older sequence are ignored, so late callbacks cannot advance the
                    // current reading. The next chunk starts only while still "playing".
                    if (utteranceId.startsWith(cb.service.utteranceSeq + ":")
                            && "playing".equals(MessageSpeechService.playbackState)) {
                        MessageSpeechService.readOffset = cb.service.chunkEnd;
                        cb.service.speakNextChunk();
                    }
                    return;

                default:
                    UtteranceListener cb2 = listener;
                    // Only an error from the current sequence stops the service; stale errors are
                    // dropped.
                    if (utteranceId.startsWith(cb2.service.utteranceSeq + ":")) {
                        MessageSpeechService.playbackState = "error";
                        cb2.service.stopSelf();
                    }

            }
        }
    }
