// Stand-in for the GL ES 2.0 driver behind android.opengl.GLES20 (Robolectric has none): it answers the
// version/vendor/renderer strings, hands out ids for created objects, reports shaders and programs it made
// as compiled and linked, and draws nothing (every other call does nothing).
package stubs.gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.IntBuffer;

@Implements(GLES20.class)
public class ShadowGLES20 {
    // textures, buffers, framebuffers and renderbuffers take their ids from one count
    private static int objects;
    // shaders and programs share one name space in GL
    private static int shadersAndPrograms;

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 stand-in";
            case GLES20.GL_VENDOR: return "stand-in";
            case GLES20.GL_RENDERER: return "stand-in renderer (draws nothing)";
            case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS: return "";
            default: return null;
        }
    }

    private static void gen(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) ids[offset + i] = ++objects;
    }

    private static void gen(int n, IntBuffer ids) {
        for (int i = 0; i < n; i++) ids.put(ids.position() + i, ++objects);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        gen(n, ids, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, IntBuffer ids) {
        gen(n, ids);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        gen(n, ids, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, IntBuffer ids) {
        gen(n, ids);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] ids, int offset) {
        gen(n, ids, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer ids) {
        gen(n, ids);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
        gen(n, ids, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, IntBuffer ids) {
        gen(n, ids);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++shadersAndPrograms;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++shadersAndPrograms;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always complete, whatever is bound, where a driver reports the bound framebuffer's
        // actual status.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    /** Status queries on an object made here answer GL_TRUE, counts and lengths 0; unknown objects are left alone. */
    private static Integer objectParameter(int id, int pname) {
        if (id <= 0 || id > shadersAndPrograms) return null;
        switch (pname) {
            // GL_TRUE whatever the source or attached shaders, where a driver gives GL_FALSE after
            // a failed compile or link.
            case GLES20.GL_COMPILE_STATUS:
            case GLES20.GL_LINK_STATUS:
            case GLES20.GL_VALIDATE_STATUS:
                return GLES20.GL_TRUE;
            default:
                return 0;
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        Integer value = objectParameter(shader, pname);
        if (value != null) params[offset] = value;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        Integer value = objectParameter(shader, pname);
        if (value != null) params.put(params.position(), value);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        Integer value = objectParameter(program, pname);
        if (value != null) params[offset] = value;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        Integer value = objectParameter(program, pname);
        if (value != null) params.put(params.position(), value);
    }
}
