// Host stand-in: how a planet looks.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface PlanetSpecAPI {
	String getTexture();

	void setTexture(String texture);

	Color getAtmosphereColor();

	void setAtmosphereColor(Color color);

	float getAtmosphereThickness();

	void setAtmosphereThickness(float thickness);

	Color getCloudColor();

	void setCloudColor(Color color);

	float getCloudRotation();

	void setCloudRotation(float rotation);
}
