/*
 * Areas with luminance below 0.5 turn yellow and lighter ones blue: yellow text on a blue page.
 */
package gl.render.filter;

import android.content.Context;

/** Yellow on blue. */
public class FilterSlot8 extends GlFilter {
    public FilterSlot8(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return twoTone("vec3(1.0, 1.0, 0.0)", "vec3(0.0, 0.0, 1.0)");
    }
}
