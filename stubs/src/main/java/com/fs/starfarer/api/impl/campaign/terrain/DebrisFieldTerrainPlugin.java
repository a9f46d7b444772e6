// Host stand-in: the host's debris field terrain; the mod sets up its parameters.
package com.fs.starfarer.api.impl.campaign.terrain;

public class DebrisFieldTerrainPlugin {
	public enum DebrisFieldSource {
		GEN
	}

	public static class DebrisFieldParams {
		public float bandWidthInEngine;
		public float density;
		public float lastsDays;
		public float glowsDays;
		public DebrisFieldSource source;

		public DebrisFieldParams(float bandWidthInEngine, float density, float lastsDays, float glowsDays) {
			this.bandWidthInEngine = bandWidthInEngine;
			this.density = density;
			this.lastsDays = lastsDays;
			this.glowsDays = glowsDays;
		}
	}
}
