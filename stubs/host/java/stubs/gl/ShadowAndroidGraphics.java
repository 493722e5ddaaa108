// Stand-in for the GL thread's part in libGDX's AndroidGraphics.destroy(): on a device the UI thread waits there
// until the GL thread's next frame runs the dispose; here the GL thread is the main looper (see
// ShadowGLSurfaceView), so that frame runs in place of the wait.
package stubs.gl;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @RealObject
    private AndroidGraphics graphics;

    @Implementation
    protected void destroy() {
        synchronized (ReflectionHelpers.getField(graphics, "synch")) {
            ReflectionHelpers.setField(graphics, "running", false);
            ReflectionHelpers.setField(graphics, "destroy", true);
        }
        graphics.onDrawFrame(null);
    }
}
