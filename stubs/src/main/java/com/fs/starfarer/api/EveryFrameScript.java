// Host stand-in: a script the host calls every frame.
package com.fs.starfarer.api;

public interface EveryFrameScript {
	boolean isDone();

	boolean runWhilePaused();

	void advance(float amount);
}
