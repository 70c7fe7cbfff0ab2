/*
 * Puts each camera colour's luminance into all three channels, giving a grey picture.
 */
package gl.render.filter;

import android.content.Context;

/** Greyscale. */
public class FilterSlot2 extends GlFilter {
    public FilterSlot2(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return shader("gl_FragColor = vec4(vec3(l), c.a);");
    }
}
