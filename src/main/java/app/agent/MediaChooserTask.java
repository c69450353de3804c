package app.agent;

import com.ralvilia.mobile.MainActivity;

/** Opens the camera, album or file picker for the page's media request on the UI thread. */
public final class MediaChooserTask implements Runnable {
    public final WebBridge bridge;
    public final String token;
    public final String type;

    public MediaChooserTask(WebBridge bridge, String token, String type, int kind) {
        this.bridge = bridge;
        this.token = token;
        this.type = type;
    }

    @Override
    public final void run() {
        MainActivity.getMediaPicker(bridge.activity).startPick(token, type);
    }
}
