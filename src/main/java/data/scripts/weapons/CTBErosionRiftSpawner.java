/*
 * Draws the visual for an erosion proximity explosion. A base radius comes from the original
 * projectile's ExpRaidus custom data times 6. If that is absent or zero, it comes from a _damageN_
 * marker in the spec id, also times 6, with a default of 6. That radius drives a red rift built
 * from createRiftParams and a ripple distortion scaled eight times larger.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ProximityExplosionEffect;
import com.fs.starfarer.api.impl.combat.RiftCascadeEffect;

import data.scripts.weapons.render.CTBNegativeExplosionVisual;

import java.awt.Color;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;

public class CTBErosionRiftSpawner implements ProximityExplosionEffect {

    @Override
    public void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile) {
        float raidus = 0;
        if (originalProjectile.getCustomData().get("ExpRaidus")!=null){
            // The stored value is cast to int, so it has to be held as an Integer. An ExpRaidus of
            // 3 gives 18.
            raidus = 6*(int)originalProjectile.getCustomData().get("ExpRaidus");
        }
        // Zero covers both a missing value and a stored 0. For example, a spec id containing
        // _damage4_ gives 6*4 = 24; ids without a listed marker stay at 6.
        if (raidus ==0){
            raidus = 6;
            String projId = originalProjectile.getProjectileSpecId();
            if (projId.contains("_damage2_")){
                raidus *=2;
            }else if (projId.contains("_damage3_")){
                raidus *=3;
            }else if (projId.contains("_damage4_")){
                raidus *=4;
            }else if (projId.contains("_damage5_")){
                raidus *=5;
            }else if (projId.contains("_damage6_")){
                raidus *=6;
            }else if (projId.contains("_damage7_")){
                raidus *=7;
            }else if (projId.contains("_damage8_")){
                raidus *=8;
            }
        }
        CTBNegativeExplosionVisual.NEParams p = createRiftParams(Color.RED, raidus);
        // Thickness trails the radius by 5: 24 gives 19, and the default 6 gives 1.
        p.thickness = raidus-5;
        CTBNegativeExplosionVisual.spawnStandardRift(explosion, p);

        RippleDistortion ripple = new RippleDistortion(originalProjectile.getLocation(), originalProjectile.getVelocity());
        // From here the radius is scaled by 8, so 24 becomes 192. Intensity equals that value, the
        // frame rate is back to the base radius (192/8 = 24), and after the fade settings the size
        // is set again to 1.5 times it, 288.
        raidus *= 8;
        ripple.setSize(raidus);
        ripple.setIntensity(raidus);
        ripple.setFrameRate(raidus/8);
        ripple.fadeInSize(1.5f);
        ripple.fadeOutIntensity(0.5f);
        ripple.setSize(raidus*1.5f);
        DistortionShader.addDistortion(ripple);
    }
    /**
     * Fills rift parameters that are the same for every explosion; only the radius and border
     * colour vary. The rift texture is the ctb_ero_exp sprite from the fx category of the game
     * settings.
     */
    public static CTBNegativeExplosionVisual.NEParams createRiftParams(Color borderColor, float radius) {
        CTBNegativeExplosionVisual.NEParams p = new CTBNegativeExplosionVisual.NEParams();

        p.hitGlowSizeMult = 0.75f;
        p.spawnHitGlowAt = 0f;

        p.noiseMag = 1f;

        p.fadeIn = 0.1f;

        p.underglow = RiftCascadeEffect.EXPLOSION_UNDERCOLOR;

        p.radius = radius;
        p.color = borderColor;

        p.atmosphereTex = Global.getSettings().getSprite("fx","ctb_ero_exp");

        p.withHitGlow = true;

        return p;
    }
}
