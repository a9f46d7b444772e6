// Host stand-in: a fighter wing's spec, handed out by the host.
package com.fs.starfarer.api.loading;

public interface FighterWingSpecAPI {
	String getWingName();
}
