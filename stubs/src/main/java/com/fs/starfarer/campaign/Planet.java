// Engine stand-in: a planet or star, with the spec of its looks.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;

import java.awt.Color;

public class Planet extends BaseEntity implements PlanetAPI {
	public static class Spec implements PlanetSpecAPI {
		public String texture;
		public Color atmosphereColor = Color.WHITE, cloudColor = Color.WHITE;
		public float atmosphereThickness, cloudRotation;

		@Override
		public String getTexture() {
			return texture;
		}

		@Override
		public void setTexture(String texture) {
			this.texture = texture;
		}

		@Override
		public Color getAtmosphereColor() {
			return atmosphereColor;
		}

		@Override
		public void setAtmosphereColor(Color color) {
			atmosphereColor = color;
		}

		@Override
		public float getAtmosphereThickness() {
			return atmosphereThickness;
		}

		@Override
		public void setAtmosphereThickness(float thickness) {
			atmosphereThickness = thickness;
		}

		@Override
		public Color getCloudColor() {
			return cloudColor;
		}

		@Override
		public void setCloudColor(Color color) {
			cloudColor = color;
		}

		@Override
		public float getCloudRotation() {
			return cloudRotation;
		}

		@Override
		public void setCloudRotation(float rotation) {
			cloudRotation = rotation;
		}
	}

	private final String typeId;
	private final boolean star;
	private final Spec spec = new Spec();
	/**
	 * Never changed in this stub, so every planet and star gives white light; in the game, a
	 * star's light color follows its type.
	 */
	private Color lightColor = Color.WHITE;
	private int specChangesApplied;

	public Planet(String id, String name, String typeId, boolean star, float radius) {
		super(id, name, "neutral");
		this.typeId = typeId;
		this.star = star;
		this.radius = radius;
	}

	@Override
	public boolean isStar() {
		return star;
	}

	@Override
	public Spec getSpec() {
		return spec;
	}

	/** Nothing is drawn; counts how often the spec was applied. */
	@Override
	public void applySpecChanges() {
		specChangesApplied++;
	}

	@Override
	public boolean hasCondition(String id) {
		return market != null && market.hasCondition(id);
	}

	@Override
	public Color getLightColor() {
		return lightColor;
	}
}
