package app.agent;

import android.net.Uri;

/** A file the page may read: its content URI, display name, MIME type and size in bytes. */
public final class MediaFile {
    public final Uri uri;
    public final String name;
    public final String mimeType;
    public final long size;

    public MediaFile(Uri uri, String name, String mimeType, long size) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }
}
