/*
 * Acts as a one-shot fire command. On its first advance, the projectile tells the combat data
 * plugin's decoration-weapon controller for its weapon to fire, passing whether the weapon's group
 * is linked and the projectile's facing. It then removes itself.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.WeaponGroupType;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

public class CTBDecoWeaponFireCommandProjectileAI extends CTBBaseMissile {
    public CTBDecoWeaponFireCommandProjectileAI(MissileAPI missile, ShipAPI launchingShip) {
        super(missile, launchingShip);
    }

    @Override
    public void advance(float amount) {

        OpenFire();
        // The projectile is removed even when OpenFire returns early because the weapon has no
        // group.
        Global.getCombatEngine().removeEntity(missile);
    }

    void OpenFire() {
        CTBCombatDataPlugin dataplugin = CjyToolClass.getCombatDataPlugin();
        if (missile.getSource().getWeaponGroupFor(missile.getWeapon()) == null) {
            Global.getLogger(this.getClass()).error("getweaponGroup failed");
            return;
        }
        dataplugin.getDecoWeaponController(missile.getWeapon(), false).OpenFire(missile.getSource().getWeaponGroupFor(missile.getWeapon()).getType() == WeaponGroupType.LINKED, missile.getFacing());
    }
}
