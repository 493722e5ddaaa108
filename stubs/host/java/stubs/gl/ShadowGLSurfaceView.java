// Stand-in for GLSurfaceView's GL thread (Robolectric gives the view no surface and starts no renderer): once the
// view is attached and resumed, the main looper runs its frames every 16 ms, as the GL thread would: context from
// the view's config chooser made current, onSurfaceCreated, onSurfaceChanged with the view's size, onDrawFrame
// (each frame when continuous, else when requested), the GL handed to the renderer calling GLES20 (ShadowGLES20).
// Pause stops the frames, detaching drops the context.
package stubs.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static final long FRAME_MS = 16;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @RealObject
    private GLSurfaceView view;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::frame;
    private GLSurfaceView.Renderer renderer;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean renderRequested = true;
    private boolean resumed;
    private EGLDisplay display;
    private EGLContext context;
    private GL10 gl;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        // Unlike GLSurfaceView, this installs no default config chooser and does not throw on a
        // second call; frame() uses whatever chooser the view was given.
        this.renderer = renderer;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mainLooper.removeCallbacks(frame);
                releaseContext();
            }
        });
    }

    @Implementation
    protected void onResume() {
        resumed = true;
        start();
    }

    @Implementation
    protected void onPause() {
        resumed = false;
        mainLooper.removeCallbacks(frame);
        // the surface goes with the pause (its size is told again on resume), the context unless preserved
        width = height = 0;
        if (!view.getPreserveEGLContextOnPause()) releaseContext();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
    }

    /** The GL thread is this (main) thread, whose caller may wait for the event: it runs now. */
    @Implementation
    protected void queueEvent(Runnable event) {
        // GLSurfaceView queues the event for its GL thread and returns; here it runs at once, on
        // the caller's thread, before queueEvent returns.
        event.run();
    }

    private void start() {
        if (renderer != null && resumed && view.isAttachedToWindow()) {
            mainLooper.removeCallbacks(frame);
            mainLooper.post(frame);
        }
    }

    private void frame() {
        int w = view.getWidth(), h = view.getHeight();
        if (w > 0 && h > 0) {
            if (context == null) {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, new int[2]);
                GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
                EGLConfig config = chooser.chooseConfig(egl, display);
                int version = ReflectionHelpers.getField(view, "mEGLContextClientVersion");
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE});
                // Made current with no surface, where GLSurfaceView makes a window surface.
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
                gl = gl();
                renderer.onSurfaceCreated(gl, config);
            }
            if (w != width || h != height) {
                width = w;
                height = h;
                renderer.onSurfaceChanged(gl, w, h);
                renderRequested = true;
            }
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
                renderRequested = false;
                renderer.onDrawFrame(gl);
            }
        }
        // the frame may have paused the view (a runnable calling the fragment's onPause)
        if (resumed && view.isAttachedToWindow()) mainLooper.postDelayed(frame, FRAME_MS);
    }

    /** The GL of the current context: each GL10 call goes to the GLES20 call of that name and parameters. */
    private static GL10 gl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("toString")) return "GL10 (GLES20)";
            Method es20;
            try {
                es20 = GLES20.class.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
            return es20.invoke(null, args);
        });
    }

    private void releaseContext() {
        if (context != null) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            context = null;
            gl = null;
        }
        width = height = 0;
    }
}
