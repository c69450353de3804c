// Stand-in for the camera library's image frame: the planes of one camera image and its size.
package capture;

import imaging.ImagePlane;

public final class ImageFrame {
    public final Source source;
    public final int width;
    public final int height;

    public ImageFrame(ImagePlane[] planes, int width, int height) {
        this.source = new Source(planes);
        this.width = width;
        this.height = height;
    }

    public static final class Source {
        private final ImagePlane[] planes;

        Source(ImagePlane[] planes) {
            this.planes = planes;
        }

        public ImagePlane[] getPlanes() {
            return planes;
        }
    }
}
