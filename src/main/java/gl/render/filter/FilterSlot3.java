/*
 * Tints the camera picture sepia by mixing each output channel from the input's red, green and
 * blue.
 */
package gl.render.filter;

import android.content.Context;

/** Sepia, as the viewer's effect. */
public class FilterSlot3 extends GlFilter {
    public FilterSlot3(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        // Each row of weights sums above 1, so white would give 1.351 for red; min caps every
        // channel at 1.0.
        return shader("gl_FragColor = vec4(min(vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)), dot(c.rgb, vec3(0.349, 0.686, 0.168)), dot(c.rgb, vec3(0.272, 0.534, 0.131))), 1.0), c.a);");
    }
}
