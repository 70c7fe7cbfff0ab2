/*
 * Draws one frame of the camera's external texture as a quad filling the viewport, through a
 * program linked from a fixed vertex shader and the fragment shader that fragmentShader returns.
 * The program is built lazily on the first draw, in the GL context current on that thread. The
 * vertex shader and the quad buffer live in statics and are reused by every filter built
 * afterwards, until releaseShared forgets them. Subclasses only write a fragment body with shader
 * or twoTone, which supply c and l.
 */
package gl.render.filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external OES texture over the whole viewport through a fragment shader.
 * This one shows natural colour; each filter slot gives its own shader. All GL work happens in
 * draw, on the render thread that owns the context.
 */
public class GlFilter {
    /**
     * Passes clip-space positions straight through and hands the texture coordinate on to the
     * fragment shader.
     */
    static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    // x, y, s, t for a strip of two triangles covering the viewport.
    static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    // What all filters of one GL context share; forgotten by releaseShared.
    static int sharedVertexShader = 0;
    /**
     * Null until the first build in a context, which fills it and stores it here for the other
     * filters.
     */
    static FloatBuffer sharedQuad = null;

    protected Context context;
    /**
     * 0 until build; valid only in the context where it was linked.
     */
    int program = 0;
    boolean built = false;
    // The quad this filter's build used, so a frame in progress keeps it after releaseShared.
    FloatBuffer quad;

    public GlFilter(Context context) {
        this.context = context;
    }

    /**
     * Wraps a body that sets gl_FragColor from c, the camera colour, and l, its luminance.
     */
    protected static String shader(String body) {
        // The extension line must come first for samplerExternalOES to compile; l uses the weights
        // 0.299, 0.587 and 0.114, so white gives 1 and pure green 0.587.
        return "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 vTexCoord;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "void main() {\n"
                + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
                + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "  " + body + "\n"
                + "}\n";
    }

    /**
     * Dark text takes the first colour, the page the second.
     */
    protected static String twoTone(String text, String page) {
        // Alpha is forced to 1; luminance 0.3 takes the text colour, and 0.5 takes the page colour
        // because the test is strictly below.
        return shader("gl_FragColor = vec4(l < 0.5 ? " + text + " : " + page + ", 1.0);");
    }

    protected String fragmentShader() {
        // Subclasses override this to replace the body; here each sample is copied unchanged.
        return shader("gl_FragColor = c;");
    }

    /**
     * Selects this filter. It makes no GL call, since it runs on whichever thread selects the
     * filter: the program is built once, by the first draw on the render thread. Each render
     * thread makes its own filters, so a new GL context gets new programs.
     */
    public void prepare() {
    }

    /**
     * Needs a GL context current on the calling thread; the returned handle is attached by build.
     */
    static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    void build() {
        // Compiled once per context and attached to every filter's program.
        if (sharedVertexShader == 0) {
            sharedVertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        }
        quad = sharedQuad;
        if (quad == null) {
            // Four bytes per float; direct memory in native byte order, as glVertexAttribPointer
            // reads it.
            quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Rewound after put so reading starts at the first vertex.
            quad.put(QUAD).position(0);
            sharedQuad = quad;
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, sharedVertexShader);
        // The fragment shader comes from this object's fragmentShader, so each subclass links its
        // own program.
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader()));
        GLES20.glLinkProgram(program);
        // Set last, so a filter builds once and later draws reuse the program.
        built = true;
    }

    /**
     * The render thread has set the viewport to width by height already.
     */
    public void draw(int textureId, int width, int height) {
        // Building here keeps all GL work on the thread that draws.
        if (!built) {
            build();
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler 0 matches the texture unit picked by glActiveTexture above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // Stride 16 bytes is four floats per vertex: positions read x and y from float 0, and
        // texCoord reads s and t after moving to float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);

        // Four vertices as a strip form the two triangles that fill the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disabled again so later drawing in this context doesn't read these arrays.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * The GL context is gone: the next one builds the shared parts anew.
     */
    public static void releaseShared() {
        // Deletes no GL object: built filters keep their own program and quad, and the next build
        // compiles a new vertex shader and buffer.
        sharedVertexShader = 0;
        sharedQuad = null;
    }
}
