// Stand-in for the renderer's checked macro exception.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
}
