/*
 * Two colours by luminance: below 0.5 turns black, the rest white, for dark text on a white page.
 */
package gl.render.filter;

import android.content.Context;

/** Black on white. */
public class FilterSlot4 extends GlFilter {
    public FilterSlot4(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return twoTone("vec3(0.0)", "vec3(1.0)");
    }
}
