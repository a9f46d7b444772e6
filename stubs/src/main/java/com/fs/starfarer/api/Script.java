// Host stand-in: a piece of code the host runs later.
package com.fs.starfarer.api;

public interface Script {
	void run();
}
