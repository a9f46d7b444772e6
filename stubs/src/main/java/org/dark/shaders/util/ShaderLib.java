// Renderer stand-in: the lighting/distortion library. Calls are accepted; nothing is drawn.
package org.dark.shaders.util;

public class ShaderLib {
	public static void init() {
	}
}
