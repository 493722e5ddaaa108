/*
 * Stand-in for the GStreamer SDK's org.freedesktop.gstreamer.GStreamer, which no registry serves.
 * The real one loads the GStreamer plug-ins for the app's context; here it only accepts the context.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    private static Context context;

    public static void init(Context context) throws Exception {
        GStreamer.context = context;
    }
}
