// Engine stand-in: a circular orbit around a focus; the entity goes round once per orbital period.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class CircularOrbit implements OrbitAPI {
	private final SectorEntityToken focus;
	private float angle;
	private final float radius, period;

	public CircularOrbit(SectorEntityToken focus, float angle, float radius, float period) {
		this.focus = focus;
		this.angle = angle;
		this.radius = radius;
		this.period = period;
	}

	@Override
	public SectorEntityToken getFocus() {
		return focus;
	}

	@Override
	public float getOrbitalPeriod() {
		return period;
	}

	public float getAngle() {
		return angle;
	}

	public void place(SectorEntityToken entity) {
		double rad = Math.toRadians(angle);
		entity.setLocation(focus.getLocation().x + radius * (float) Math.cos(rad), focus.getLocation().y + radius * (float) Math.sin(rad));
	}

	public void advance(SectorEntityToken entity, float days) {
		if (period > 0) angle = (angle + 360f * days / period) % 360f;
		place(entity);
	}
}
