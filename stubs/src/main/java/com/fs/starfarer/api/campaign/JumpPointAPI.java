// Host stand-in: a jump point.
package com.fs.starfarer.api.campaign;

public interface JumpPointAPI extends SectorEntityToken {
}
