/*
 * Areas with luminance below 0.5 turn black and lighter ones yellow: black text on a yellow page.
 */
package gl.render.filter;

import android.content.Context;

/** Black on yellow. */
public class FilterSlot7 extends GlFilter {
    public FilterSlot7(Context context) {
        super(context);
    }

    @Override
    protected String fragmentShader() {
        return twoTone("vec3(0.0)", "vec3(1.0, 1.0, 0.0)");
    }
}
