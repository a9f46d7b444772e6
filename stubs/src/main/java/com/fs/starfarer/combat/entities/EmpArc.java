// Engine stand-in: an EMP arc from a point to a target, with the damage it carries.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lwjgl.util.vector.Vector2f;

public class EmpArc extends Entity implements EmpArcEntityAPI {
	public final ShipAPI source;
	public final CombatEntityAPI target;
	public final Vector2f to;
	public final DamageType damageType;
	public final float damage, emp;
	public final boolean piercesShields;

	public EmpArc(ShipAPI source, Vector2f from, CombatEntityAPI target, Vector2f to, DamageType damageType, float damage, float emp,
			boolean piercesShields) {
		this.source = source;
		this.location.set(from);
		this.target = target;
		this.to = new Vector2f(to);
		this.damageType = damageType;
		this.damage = damage;
		this.emp = emp;
		this.piercesShields = piercesShields;
		if (source != null) owner = source.getOwner();
	}
}
