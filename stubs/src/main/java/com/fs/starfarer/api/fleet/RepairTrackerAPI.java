// Host stand-in: a fleet member's combat readiness and repair state.
package com.fs.starfarer.api.fleet;

public interface RepairTrackerAPI {
	float getCR();

	void setCR(float cr);

	float getMaxCR();

	void setMothballed(boolean mothballed);

	void setCrashMothballed(boolean crashMothballed);

	boolean isSuspendRepairs();

	float computeRepairednessFraction();

	void performRepairsFraction(float fraction);
}
