// Renderer stand-in: a ripple distortion. Settings are accepted; nothing is drawn.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class RippleDistortion {
	public RippleDistortion(Vector2f location, Vector2f velocity) {
	}

	public void setSize(float size) {
	}

	public void setIntensity(float intensity) {
	}

	public void setFrameRate(float frameRate) {
	}

	public void fadeInSize(float time) {
	}

	public void fadeOutIntensity(float time) {
	}
}
