// Host stand-in: the host's name generator; the stand-in joins random syllables.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.Random;

public class MarkovNames {
	private static final String[] SYLLABLES = { "ka", "ri", "on", "ve", "tha", "mor", "lis", "an", "dru", "sel", "qua", "ne" };

	public static class MarkovNameResult {
		public String name;
	}

	/**
	 * Loads nothing in this stub, unlike the game's version, which loads its name data first.
	 */
	public static void loadIfNeeded() {
	}

	public static MarkovNameResult generate(Random random) {
		if (random == null) random = new Random();
		StringBuilder b = new StringBuilder();
		// Joins two or three random syllables, where the game's generator uses a Markov chain.
		for (int i = 2 + random.nextInt(2); i > 0; i--) b.append(SYLLABLES[random.nextInt(SYLLABLES.length)]);
		MarkovNameResult result = new MarkovNameResult();
		result.name = Character.toUpperCase(b.charAt(0)) + b.substring(1);
		return result;
	}
}
