// Host stand-in: text alignment.
package com.fs.starfarer.api.ui;

public enum Alignment {
	LMID, MID, RMID, TMID
}
