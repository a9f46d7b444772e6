package data.scripts.weapons;

import com.fs.starfarer.api.combat.ShipAPI;

/**
 * Hook that decides whether a hit on the given ship counts as a shield hit.
 * Always false here; a compatibility point for overriding that decision.
 */
public class CTBAPOnhitHSICheck {
    /**
     * Returning true makes CTBAPOnhitEffect treat the hit as a shield hit.
     */
    public static boolean isShieldHit(ShipAPI ship) {return false;}
}
