/*
 * Shows the camera picture unchanged through GlFilter's default shader, which copies each sampled
 * colour.
 */
package gl.render.filter;

import android.content.Context;

/** Natural colour: GlFilter's own shader. */
public class FilterSlot0 extends GlFilter {
    public FilterSlot0(Context context) {
        super(context);
    }
}
