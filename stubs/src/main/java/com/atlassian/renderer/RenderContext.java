// Stand-in for the renderer's context of one rendering.
package com.atlassian.renderer;

public class RenderContext {
}
