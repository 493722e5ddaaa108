// Stand-in for the framework's EGL driver class (the one EGLContext.getEGL() makes; its natives are not to be had
// in the JVM). Not a Robolectric shadow: Robolectric never loads javax.* in its sandbox, so EGLContext and EGL10,
// and the EGLImpl and EGLContextImpl they make, come from the plain classpath, where these go before android-all's.
// One default display, a few framebuffer configs with GL ES 2.0 that eglChooseConfig filters by the asked
// attributes, contexts that can be made current. No surfaces or swaps; the GL is the frame loop's (see
// stubs.gl.ShadowGLSurfaceView and stubs.gl.ShadowGLES20).
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    // red, green, blue, alpha, depth, stencil, sample buffers, samples
    private static final int[][] OFFERED = {
        {8, 8, 8, 8, 24, 8, 0, 0},
        {8, 8, 8, 8, 24, 8, 1, 4},
        {8, 8, 8, 0, 16, 0, 0, 0},
        {5, 6, 5, 0, 16, 0, 0, 0},
    };
    private static final int[] NAMES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
        EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS, EGL_SAMPLES};

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final Config[] configs = new Config[OFFERED.length];
    private EGLContext current = EGL_NO_CONTEXT;
    private long contexts;

    static class Config extends EGLConfig {
        final Map<Integer, Integer> attribs = new HashMap<>();
    }

    public EGLImpl() {
        for (int i = 0; i < OFFERED.length; i++) {
            configs[i] = new Config();
            for (int j = 0; j < NAMES.length; j++) configs[i].attribs.put(NAMES[j], OFFERED[i][j]);
            configs[i].attribs.put(EGL_CONFIG_ID, i + 1);
            configs[i].attribs.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT);
            configs[i].attribs.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT);
        }
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (display != this.display) return false;
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return display == this.display;
    }

    private static boolean matches(Config config, int[] attribList) {
        for (int i = 0; attribList != null && i + 1 < attribList.length && attribList[i] != EGL_NONE; i += 2) {
            int name = attribList[i], wanted = attribList[i + 1];
            int has = config.attribs.getOrDefault(name, 0);
            if (wanted == EGL_DONT_CARE) continue;
            if (name == EGL_RENDERABLE_TYPE || name == EGL_SURFACE_TYPE) {
                if ((has & wanted) != wanted) return false;
            } else if (name == EGL_CONFIG_ID) {
                if (has != wanted) return false;
            } else if (has < wanted) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (display != this.display) return false;
        int n = 0;
        for (Config config : this.configs) {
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

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (display != this.display || !(config instanceof Config) || !((Config) config).attribs.containsKey(attribute)) return false;
        value[0] = ((Config) config).attribs.get(attribute);
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return display == this.display && config instanceof Config ? new EGLContextImpl(++contexts) : EGL_NO_CONTEXT;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (display != this.display) return false;
        current = context;
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (current == context) current = EGL_NO_CONTEXT;
        return display == this.display;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return current;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return current == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
    }

    @Override
    public int eglGetError() {
        // Always EGL_SUCCESS in this stub, whereas real EGL reports the error left by the last
        // failed call on the thread.
        return EGL_SUCCESS;
    }

    // no surfaces: the frame loop draws without one

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
        // No window surface is ever made here; the framework's EGL creates one for the native
        // window and returns EGL_NO_SURFACE only when that fails.
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return false;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        // Swaps always fail in this stub, unlike real EGL, which posts the surface's back buffer
        // to the window.
        return false;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return false;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // Gives null for every name, where real EGL returns the display's vendor, version and
        // extension strings.
        return null;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
