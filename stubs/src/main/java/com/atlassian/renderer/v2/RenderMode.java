// Stand-in for the renderer's rendering modes of a macro body.
package com.atlassian.renderer.v2;

public final class RenderMode {
    public static final RenderMode ALL = new RenderMode();

    private RenderMode() {
    }
}
