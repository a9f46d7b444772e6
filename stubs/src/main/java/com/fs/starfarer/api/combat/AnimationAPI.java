// Host stand-in: a weapon's frame animation, handed out by the host.
package com.fs.starfarer.api.combat;

public interface AnimationAPI {
	int getNumFrames();

	void setFrame(int frame);

	void pause();
}
