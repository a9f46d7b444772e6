// Host stand-in: the sector map of the intel screen.
package com.fs.starfarer.api.ui;

public interface SectorMapAPI {
}
