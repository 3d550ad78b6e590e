// Stand-in for the renderer's rendering modes of a macro body.
package com.atlassian.renderer.v2;

public final class RenderMode {
    public static final RenderMode ALL = new RenderMode("ALL");

    private final String name;

    private RenderMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
