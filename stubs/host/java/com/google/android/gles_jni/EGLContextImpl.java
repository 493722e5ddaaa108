// Stand-in for the framework's EGL context handle (made by EGL10's constants and by EGLImpl here): the same
// handle without the native GL (GLImpl) each real one makes, whose natives are not to be had in the JVM. The GL
// the renderer draws with is made by the frame loop (stubs.gl.ShadowGLSurfaceView).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Null in this stub, while the real handle returns its GL.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
