// Stand-in for the EGL driver behind EGLContext.getEGL() (com.google.android.gles_jni.EGLImpl; Robolectric has
// none): one default display, a few framebuffer configs with GL ES 2.0 that eglChooseConfig filters by the
// asked attributes, contexts that can be made current, and the GL of a context (calls go to GLES20).
package stubs.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    // red, green, blue, alpha, depth, stencil, sample buffers, samples
    private static final int[][] OFFERED = {
        {8, 8, 8, 8, 24, 8, 0, 0},
        {8, 8, 8, 8, 24, 8, 1, 4},
        {8, 8, 8, 0, 16, 0, 0, 0},
        {5, 6, 5, 0, 16, 0, 0, 0},
    };
    private static final Config[] CONFIGS = new Config[OFFERED.length];
    static {
        int[] names = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE,
            EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SAMPLES};
        for (int i = 0; i < OFFERED.length; i++) {
            CONFIGS[i] = new Config();
            for (int j = 0; j < names.length; j++) CONFIGS[i].attribs.put(names[j], OFFERED[i][j]);
            CONFIGS[i].attribs.put(EGL10.EGL_CONFIG_ID, i + 1);
            CONFIGS[i].attribs.put(EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT);
            CONFIGS[i].attribs.put(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT);
        }
    }
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static EGLContext current = EGL10.EGL_NO_CONTEXT;

    static class Config extends EGLConfig {
        final Map<Integer, Integer> attribs = new HashMap<>();
    }

    /** A context; its GL is what GLSurfaceView's GL thread hands the renderer. */
    static class Context extends EGLContext {
        private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                Method es20;
                try {
                    es20 = GLES20.class.getMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }
                return es20.invoke(null, args);
            });

        @Override
        public GL getGL() {
            return gl;
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL10.EGL_DEFAULT_DISPLAY ? DISPLAY : EGL10.EGL_NO_DISPLAY;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (display != DISPLAY) return false;
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return display == DISPLAY;
    }

    private static boolean matches(Config config, int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL10.EGL_NONE; i += 2) {
            int name = attribList[i], wanted = attribList[i + 1];
            int has = config.attribs.getOrDefault(name, 0);
            if (wanted == EGL10.EGL_DONT_CARE) continue;
            if (name == EGL10.EGL_RENDERABLE_TYPE || name == EGL10.EGL_SURFACE_TYPE) {
                if ((has & wanted) != wanted) return false;
            } else if (name == EGL10.EGL_CONFIG_ID) {
                if (has != wanted) return false;
            } else if (has < wanted) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (display != DISPLAY) return false;
        int n = 0;
        for (Config config : CONFIGS) {
            if (!matches(config, attribList)) continue;
            if (configs != null) {
                if (n >= configSize) break;
                configs[n] = config;
            }
            n++;
        }
        numConfig[0] = n;
        return true;
    }

    @Implementation
    protected boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (display != DISPLAY || !(config instanceof Config) || !((Config) config).attribs.containsKey(attribute)) return false;
        value[0] = ((Config) config).attribs.get(attribute);
        return true;
    }

    @Implementation
    protected EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return display == DISPLAY && config instanceof Config ? new Context() : EGL10.EGL_NO_CONTEXT;
    }

    @Implementation
    protected boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (display != DISPLAY) return false;
        current = context;
        return true;
    }

    @Implementation
    protected boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (current == context) current = EGL10.EGL_NO_CONTEXT;
        return display == DISPLAY;
    }

    @Implementation
    protected EGLContext eglGetCurrentContext() {
        return current;
    }
}
