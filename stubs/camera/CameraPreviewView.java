// Stand-in for the camera library's preview view: the stand-in camera renders no picture, so it
// is a plain black view.
package camera;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public final class CameraPreviewView extends View {
    public CameraPreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
