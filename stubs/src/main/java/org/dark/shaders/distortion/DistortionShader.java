// Renderer stand-in: the distortion shader. Distortions are accepted; nothing is drawn.
package org.dark.shaders.distortion;

public class DistortionShader {
	public static void addDistortion(RippleDistortion distortion) {
	}
}
