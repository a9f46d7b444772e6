// Engine stand-in: a ship's armor grid, a float per cell; cell (0, 0) is the back left corner
// of the hull's box in the ship's own frame (facing 0 along +x).
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.ArmorGridAPI;

import java.util.Arrays;

import org.lwjgl.util.vector.Vector2f;

public class ArmorGrid implements ArmorGridAPI {
	private final Ship ship;
	private final float[][] grid;
	private final float maxArmorInCell, cellSize;

	public ArmorGrid(Ship ship, int width, int height, float cellSize, float maxArmorInCell) {
		this.ship = ship;
		this.cellSize = cellSize;
		this.maxArmorInCell = maxArmorInCell;
		grid = new float[width][height];
		for (float[] column : grid) Arrays.fill(column, maxArmorInCell);
	}

	public float[][] getGrid() { return grid; }
	public float getArmorValue(int x, int y) { return grid[x][y]; }
	public void setArmorValue(int x, int y, float value) { grid[x][y] = value; }
	public float getMaxArmorInCell() { return maxArmorInCell; }

	/** The centre of the cell, in the world. */
	@Override
	public Vector2f getLocation(int x, int y) {
		float lx = (x + 0.5f) * cellSize - grid.length * cellSize / 2f;
		float ly = (y + 0.5f) * cellSize - grid[0].length * cellSize / 2f;
		double rad = Math.toRadians(ship.getFacing());
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		Vector2f c = ship.getLocation();
		return new Vector2f(c.x + lx * cos - ly * sin, c.y + lx * sin + ly * cos);
	}

	/** The cell under a world point, or null when the point is off the grid. */
	@Override
	public int[] getCellAtLocation(Vector2f loc) {
		double rad = Math.toRadians(-ship.getFacing());
		float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		float dx = loc.x - ship.getLocation().x, dy = loc.y - ship.getLocation().y;
		int x = (int) Math.floor((dx * cos - dy * sin + grid.length * cellSize / 2f) / cellSize);
		int y = (int) Math.floor((dx * sin + dy * cos + grid[0].length * cellSize / 2f) / cellSize);
		if (x < 0 || y < 0 || x >= grid.length || y >= grid[0].length) return null;
		return new int[]{x, y};
	}
}
