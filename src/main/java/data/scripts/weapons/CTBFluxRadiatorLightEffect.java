/*
 * Drives a glow overlay whose sprite alpha follows the ship's flux level. It shows animation frame
 * 1 while lit and frame 0 while dark. Outside combat the sprite is hidden. On the first combat
 * frame the effect decides once whether it is enabled: always for most hulls, but for hulls whose
 * id contains "ctb_tundrawalker" only when flux dissipation carries a "CTBCarrierCru" multiplier
 * above 1.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

public class CTBFluxRadiatorLightEffect implements EveryFrameWeaponEffectPlugin
{

    boolean init = false;
    public static final String Datakey = "CTBFluxRadiator";
    boolean enable = false;
    Color color = null;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
        if (weapon.getShip() == null)
        {
            return;
        }
        if (engine == null)
        {
            // With no combat engine, the sprite is made fully transparent and set to frame 0.
            color = weapon.getSprite().getColor();
            if (color == null)
            {
                color = weapon.getSprite().getColor();
            }
            color = scaleAlpha(color, 0);
            weapon.getSprite().setColor(color);
            weapon.getAnimation().setFrame(0);
            return;
        }
        if(engine.isPaused()) return;
        // The animation is paused so the frame set below is not advanced by the animation itself.
        weapon.getAnimation().pause(); // frames are chosen manually below
        ShipAPI ship = weapon.getShip();
        if (!init)
        {
            init = true;
            // Captures the base color once; each frame reuses its RGB and only replaces the alpha.
            color = weapon.getSprite().getColor();
            if(ship.getHullSpec().getHullId().contains("ctb_tundrawalker"))
            {
                if(ship.getMutableStats().getFluxDissipation().getMultStatMod("CTBCarrierCru")!=null)
                {
                    if(ship.getMutableStats().getFluxDissipation().getMultStatMod("CTBCarrierCru").getValue()>1f)
                    {
                        enable = true;
                    }
                }
            }
            else
            {
                enable = true;
            }
        }
        if (color == null)
        {
            return;
        }
        if (enable)
        {
            // Alpha scales with flux level, e.g. a flux level of 0.5 gives 127.5, cast to 127.
            float alpha = 255f * ship.getFluxLevel();
            color = scaleAlpha(color, alpha);
            weapon.getSprite().setColor(color);
            weapon.getAnimation().setFrame(1);
        }
        else
        {
            color = scaleAlpha(color, 0);
            weapon.getSprite().setColor(color);
            weapon.getAnimation().setFrame(0);
        }

    }

    /**
     * factor is used directly as the new alpha on a 0–255 scale, not as a multiplier; RGB is
     * copied unchanged.
     */
    private static Color scaleAlpha(Color color, float factor)
    {

        return new Color(
                (int) (color.getRed() * 1f),
                (int) (color.getGreen() * 1f),
                (int) (color.getBlue() * 1f),
                (int) (factor));
    }
}
