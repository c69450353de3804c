/*
 * Handles a speech-chunk callback on the owner's service, ignoring callbacks whose key belongs to
 * an older utterance sequence.
 */
package app.agent;

import com.ralvilia.mobile.MessageSpeechService;

public final class SpeechStateTask implements Runnable {
    public final int mode;
    public final UtteranceListener owner; public final String conversationKey;
    public SpeechStateTask(UtteranceListener owner, String conversationKey, int mode) {
        this.mode = mode; this.owner = owner; this.conversationKey = conversationKey;
    }
    public final void run() {
        // Mode 0 advances past the finished chunk while still playing; any other mode marks an
        // error and stops the service.
        if (mode == 0) {
            // The trailing colon keeps sequence 5 from matching a key like "50:1".
            if (conversationKey.startsWith(owner.service.utteranceSeq + ":")
                    && "playing".equals(MessageSpeechService.playbackState)) {
                MessageSpeechService.readOffset = owner.service.chunkEnd;
                owner.service.speakNextChunk();
            }
        } else if (conversationKey.startsWith(owner.service.utteranceSeq + ":")) {
            MessageSpeechService.playbackState = "error";
            owner.service.stopSelf();
        }
    }
}
