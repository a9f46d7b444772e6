/*
 * Read-only queries on a carrier's fighter counts, takeoff queue and readiness.
 */
package data.scripts.impl;

public interface CTBCarrierManager {

	public int getMaxFighterNum();

	public int getCurrFighterNum();

	public int getWaitingForTakeoffNum();

	public boolean isFullLoaded();

	public boolean Ready();
}
