/*
 * Supplies a ship system AI whose init and advance are both empty, so it never activates or
 * deactivates the system and keeps no state.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import org.lwjgl.util.vector.Vector2f;

public class CTBDoNothingSYSAI implements ShipSystemAIScript {
    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir,
                        ShipAPI target) {

    }

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {

    }
}
