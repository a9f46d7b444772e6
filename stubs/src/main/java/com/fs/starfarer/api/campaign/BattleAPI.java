// Host stand-in: a campaign battle between fleets.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface BattleAPI {
	boolean isPlayerInvolved();

	float getPlayerInvolvementFraction();

	List<CampaignFleetAPI> getSnapshotSideOne();

	List<CampaignFleetAPI> getSnapshotSideTwo();
}
