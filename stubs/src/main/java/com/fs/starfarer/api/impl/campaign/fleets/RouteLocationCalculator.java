// Host stand-in: the host's route geometry; the mod asks which jump point a route into a system uses.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

public class RouteLocationCalculator {
	/** The jump point of the target's location nearest the target, or null if it has none. */
	public static JumpPointAPI findJumpPointToUse(FactionAPI faction, SectorEntityToken target) {
		JumpPointAPI best = null;
		float bestDist = Float.MAX_VALUE;
		for (SectorEntityToken point : target.getContainingLocation().getJumpPoints()) {
			if (!(point instanceof JumpPointAPI)) continue;
			float dist = Misc.getDistance(point.getLocation(), target.getLocation());
			if (dist < bestDist) {
				bestDist = dist;
				best = (JumpPointAPI) point;
			}
		}
		return best;
	}
}
