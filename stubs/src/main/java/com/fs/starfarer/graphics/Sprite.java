// Renderer stand-in: a blank sprite placeholder. It holds its size, centre, angle, colour and
// alpha as set; render calls draw nothing. Texture id 0 means no texture is loaded.
package com.fs.starfarer.graphics;

import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;

/**
 * Keeps size, centre, angle, colour and alpha as set, but, unlike the game's sprite, which draws a
 * loaded texture, its blend and render calls do nothing and getTextureId stays 0.
 */
public class Sprite implements SpriteAPI {
	private final String name;
	private float width, height, centerX, centerY, angle, alphaMult = 1f;
	private Color color = Color.WHITE;

	public Sprite(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public int getTextureId() { return 0; }
	public float getWidth() { return width; }
	public void setWidth(float width) { this.width = width; }
	public float getHeight() { return height; }
	public void setHeight(float height) { this.height = height; }
	public void setSize(float width, float height) { this.width = width; this.height = height; }
	public float getCenterX() { return centerX; }
	public float getCenterY() { return centerY; }
	public void setCenter(float x, float y) { centerX = x; centerY = y; }
	public void setCenterX(float x) { centerX = x; }
	public void setCenterY(float y) { centerY = y; }
	public float getAngle() { return angle; }
	public void setAngle(float angle) { this.angle = angle; }
	public float getAlphaMult() { return alphaMult; }
	public void setAlphaMult(float alphaMult) { this.alphaMult = alphaMult; }
	public Color getColor() { return color; }
	public void setColor(Color color) { this.color = color; }
	public void setAdditiveBlend() {}
	public void setNormalBlend() {}
	public void renderAtCenter(float x, float y) {}
	public void renderRegionAtCenter(float x, float y, float tx, float ty, float tw, float th) {}
	public void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY) {}
}
