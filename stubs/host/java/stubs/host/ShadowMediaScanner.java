/*
 * Host part (no app logic): stands in for the device's media scanner behind MediaScannerConnection.
 * Robolectric's shadow only records the paths it is asked to scan; this one records them the same
 * way, then, as the scanner does once a file is in the media store, reports each path back to the
 * listener from a thread of its own with the file's content Uri.
 */
package stubs.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {
    private static int scanned = 0;

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (paths == null || callback == null) return;
        for (final String path : paths) {
            // Uris count up from 1 under images whatever the file's type, unlike the real scanner,
            // which uses the media store's own ids.
            final Uri uri = Uri.parse("content://media/external/images/media/" + (++scanned));
            new Thread(() -> callback.onScanCompleted(path, uri)).start();
        }
    }
}
