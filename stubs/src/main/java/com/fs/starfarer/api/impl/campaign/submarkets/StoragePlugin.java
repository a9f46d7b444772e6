// Host stand-in: the plugin of a market's storage submarket; the player may have paid to use it.
package com.fs.starfarer.api.impl.campaign.submarkets;

import com.fs.starfarer.api.campaign.econ.SubmarketPlugin;

public class StoragePlugin implements SubmarketPlugin {
	protected boolean playerPaidToUnlock;

	public void setPlayerPaidToUnlock(boolean playerPaidToUnlock) {
		this.playerPaidToUnlock = playerPaidToUnlock;
	}

	public boolean isPlayerPaidToUnlock() {
		return playerPaidToUnlock;
	}
}
