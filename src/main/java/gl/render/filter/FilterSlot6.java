/*
 * Areas with luminance below 0.5 turn yellow and lighter ones black: yellow text on black.
 */
package gl.render.filter;

import android.content.Context;

/** Yellow on black. */
public class FilterSlot6 extends GlFilter {
    public FilterSlot6(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return twoTone("vec3(1.0, 1.0, 0.0)", "vec3(0.0)");
    }
}
