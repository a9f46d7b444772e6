// Host stand-in: listens to campaign events; holds why a fleet despawns.
package com.fs.starfarer.api.campaign;

public interface CampaignEventListener {
	enum FleetDespawnReason {
		DESTROYED_BY_BATTLE, PLAYER_FAR_AWAY
	}
}
