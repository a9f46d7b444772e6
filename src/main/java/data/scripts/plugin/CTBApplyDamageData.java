/*
 * Immutable bundle of one damage application: amount, damage type, EMP, shield bypass, soft flux
 * and an arbitrary source. The fields follow the order of the trailing arguments of the engine's
 * applyDamage call.
 */
package data.scripts.plugin;

import com.fs.starfarer.api.combat.DamageType;

public class CTBApplyDamageData {
    private final float damageAmount;
    private final DamageType damageType;
    private final float empAmount;
    private final boolean bypassShields, dealsSoftFlux;
    private final Object source;

    public CTBApplyDamageData(float damageAmount, DamageType damageType, float empAmount, boolean bypassShields,
            boolean dealsSoftFlux, Object source) {
        this.damageAmount = damageAmount;
        this.damageType = damageType;
        this.empAmount = empAmount;
        this.bypassShields = bypassShields;
        this.dealsSoftFlux = dealsSoftFlux;
        this.source = source;
    }

    // Get
    public float getDamage() {
        return damageAmount;
    }

    public DamageType getDamageType() {
        return damageType;
    }

    public float getEmpAmount() {
        return empAmount;
    }

    /**
     * Returns bypassShields, even though the getter has a different name.
     */
    public boolean isPassShields() {
        return bypassShields;
    }

    public boolean isDealsSoftFlux() {
        return dealsSoftFlux;
    }

    public Object getSource() {
        return source;
    }
}
