// Host stand-in: a sprite, handed out by the host. The stand-in's sprites draw nothing.
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public interface SpriteAPI {
	int getTextureId();

	float getWidth();

	void setWidth(float width);

	float getHeight();

	void setHeight(float height);

	void setSize(float width, float height);

	float getCenterX();

	float getCenterY();

	void setCenter(float x, float y);

	void setCenterX(float x);

	void setCenterY(float y);

	void setAngle(float angle);

	float getAlphaMult();

	void setAlphaMult(float alphaMult);

	Color getColor();

	void setColor(Color color);

	void setAdditiveBlend();

	void setNormalBlend();

	void renderAtCenter(float x, float y);

	void renderRegionAtCenter(float x, float y, float tx, float ty, float tw, float th);

	void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY);
}
