/*
 * Inverts each colour channel of the camera picture and keeps its alpha, so black becomes white.
 */
package gl.render.filter;

import android.content.Context;

/** Negative. */
public class FilterSlot1 extends GlFilter {
    public FilterSlot1(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return shader("gl_FragColor = vec4(1.0 - c.rgb, c.a);");
    }
}
