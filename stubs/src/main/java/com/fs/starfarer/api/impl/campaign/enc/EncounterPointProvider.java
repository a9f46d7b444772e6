// Host stand-in: a listener that offers encounter points in a location.
package com.fs.starfarer.api.impl.campaign.enc;

import com.fs.starfarer.api.campaign.LocationAPI;

import java.util.List;

public interface EncounterPointProvider {
	List<EncounterPoint> generateEncounterPoints(LocationAPI where);
}
