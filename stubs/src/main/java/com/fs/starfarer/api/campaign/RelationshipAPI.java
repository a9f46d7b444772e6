// Host stand-in: a relation to the player, from -1 to 1.
package com.fs.starfarer.api.campaign;

public interface RelationshipAPI {
	float getRel();

	void setRel(float rel);

	RepLevel getLevel();

	/** Adds delta, not going past the given level's range in the direction of the change; true if it changed. */
	boolean adjustRelationship(float delta, RepLevel limit);
}
