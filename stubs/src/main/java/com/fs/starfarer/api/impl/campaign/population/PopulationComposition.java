// Host stand-in: the make-up of a market's incoming population, handed to immigration modifiers.
package com.fs.starfarer.api.impl.campaign.population;

public class PopulationComposition {
}
