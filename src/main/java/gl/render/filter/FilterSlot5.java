/*
 * Luminance below 0.5 turns white and the rest black, so dark text shows white on black.
 */
package gl.render.filter;

import android.content.Context;

/** White on black. */
public class FilterSlot5 extends GlFilter {
    public FilterSlot5(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return twoTone("vec3(1.0)", "vec3(0.0)");
    }
}
