/*
 * Applies the special hit effects of armour-piercing shells. onHitAlt gets per-weapon-size
 * multiplier maps and colours from its caller and sends each hit one of three ways. Shield hits
 * and non-ship targets take flat kinetic damage. High-explosive shells strike the hull directly.
 * All other shells face an armour test. That test takes the struck surface angle from the target's
 * exact bounds, or from CaculateAngle when no bounds segment is found. It then compares randomized
 * penetration from the shared weapon data table against local armour scaled for slope, and the
 * shell ricochets, penetrates or stops.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.CTBModPlugin;
import data.scripts.everyframe.CTBWeaponDataPlugin;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.FastTrig;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBArmorPeneAmmoOnHit implements OnHitEffectPlugin {
    private static final Color EXPLOSION_COLOR = new Color(255,245,121,200);	// fireball
    private static final int NUM_PARTICLES = 15; // how many fragment particles to produce before fading
    private static final Color PARTICLE_COLOR = new Color(255,150,150,200);	// color of the fragment particles
    private static final Color Normal_COLOR = new Color(255,220,28,200);
    private static final Color damageTextCOLOR = Misc.getNegativeHighlightColor();
    private static final String SOUND_ID = "explosion_from_damage";
    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        if (!shieldHit && target instanceof ShipAPI){
            ShipAPI ship = (ShipAPI)target;
            if (CTBModPlugin.hastemplars) {
                if (ship.getVariant().getHullMods().contains("tem_latticeshield")) {
                    shieldHit = true;
                }
            }
            if (ship.getParentStation() != null&&ship.getVariant().getHullMods().contains("CTBShieldModuleMod")){
                shieldHit = true;
            }
        }
    }

    /**
     * Every map argument must hold a Float for the firing weapon's size, because each lookup is
     * unboxed directly and a missing entry throws.
     */
    public void onHitAlt(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit,
                  CombatEngineAPI engine,String RicochetString,Map OnhitDamage,Map OnhitShieldDamage,Map ExtraDamage,Map CriticalDamage,Map P_Delay,boolean critical_damage,DamageType damage2type,Color Pene_COLOR, float penebuff) {
        // The ctb_testshieldblock hull is handled as if it were a shield hit, so it falls to the
        // flat kinetic branch at the end.
        if (target instanceof ShipAPI && !shieldHit&&((ShipAPI) target).getHullSpec().getBaseHullId().contentEquals("ctb_testshieldblock")){
            shieldHit = true;
        }
        if (!shieldHit && target instanceof ShipAPI){
            ShipAPI enemyship = (ShipAPI) target;
            WeaponAPI.WeaponSize weapon_size = projectile.getWeapon().getSize();
            Vector2f vel = new Vector2f(target.getVelocity());


            Vector2f thisProjLoc=projectile.getLocation();
            Vector2f thisProjVel=projectile.getVelocity();

            // A high-explosive shell skips the armour test. One share of its damage comes straight
            // off hull hitpoints, bypassing armour, and the rest goes through the engine as
            // damage2type. Example: base 100, ExtraDamage 2 and a random factor of 0.8 give damage
            // 160. With multi 0.15 the hull then loses 136 directly and damage2 is 24, taking
            // chance as 1.
            if (projectile.getDamageType()==DamageType.HIGH_EXPLOSIVE){
                float chance = 1;
                if(critical_damage){
                    chance=(float)CriticalDamage.get(weapon_size);
                }
                float multi =0.15f;
                if(damage2type==DamageType.HIGH_EXPLOSIVE){
                    multi=0.5f;
                }
                float damage = projectile.getDamageAmount()*(float)ExtraDamage.get(weapon_size)* ((float)Math.random()*0.25f+0.75f);
                float damage2 = damage*multi*chance;
                if(damage*(1-multi)<target.getHitpoints()) {
                    enemyship.setHitpoints(target.getHitpoints() - damage*(1-multi));
                }
                else {
                    // Hitpoints are pinned at 1 before the next call, so getHitpoints() there
                    // reads 1 and the engine receives the direct share minus 2.
                    enemyship.setHitpoints(1);
                    engine.applyDamage(target, point, damage*(1-multi)-target.getHitpoints() * 2, DamageType.HIGH_EXPLOSIVE, 0, false, true, projectile.getSource());
                }
                engine.addFloatingDamageText(thisProjLoc, damage*(1-multi), damageTextCOLOR, target, projectile.getSource());
                engine.applyDamage(target, point, damage2, damage2type, 0, false, true, projectile.getSource());

            } else {
                float thisProjFac=projectile.getFacing();
                float ShipFac=target.getFacing();
                float Target_Proj_Angle = VectorUtils.getAngle(target.getLocation(), thisProjLoc);
                float frontAngle = 90f;
                float backAngle = 90f;
                float OnhitArmorAngle=0;

                boolean Ricochet = false;
                boolean boundschecked=false;

                // The surface angle comes from the exact-bounds segment that contains the hit
                // point. Failing that, it comes from the nearest segment closer than 1 unit. Only
                // when no segment qualifies is it estimated.
                if(target.getExactBounds()!=null) {
                    float rng=999;
                    BoundsAPI.SegmentAPI sgm=null;
                    BoundsAPI bounds=target.getExactBounds();
                    // update moves the bounds segments to the target's current location and
                    // facing, so the point tests below compare world positions.
                    bounds.update(target.getLocation(), ShipFac);
                    List<BoundsAPI.SegmentAPI> segments = bounds.getSegments();
                    for (BoundsAPI.SegmentAPI segment : segments) {
                        if (CollisionUtils.isPointOnSegment(point, segment)) {
                            sgm = segment;break;
                        }
                        Vector2f close = MathUtils.getNearestPointOnLine(point, segment.getP1(), segment.getP2());
                        float dist = Misc.getDistance(point, close);
                        if (dist <1){
                            if (dist < rng) {
                                sgm = segment;rng=dist;
                            }
                        }
                    }
                    if (sgm != null) {
                        boundschecked = true;
                        OnhitArmorAngle = VectorUtils.getAngle(sgm.getP1(), sgm.getP2());
                    }
                }

                if (!boundschecked) {
                    OnhitArmorAngle = CaculateAngle(ShipFac, Target_Proj_Angle, frontAngle, backAngle);
                    }

                // Incidence is the angle between the surface line and the shell's flight, and
                // reflecting the facing about that line gives the ricochet heading. Example: a
                // surface at 0° and a facing of −30° give an incidence of 30° and a heading of
                // 30°.
                float IncidenceAngle = OnhitArmorAngle-thisProjFac;
                IncidenceAngle=CjyToolClass.normalizeAngle(IncidenceAngle);

                // calculate the right ricochet angle
                float ReflectionAngle = OnhitArmorAngle+IncidenceAngle;  // iter-angle + angle b/w velocity and outer bound normal
                // The incidence is taken as an absolute value so both sides of the surface count
                // alike. Values near 0 or 180 are grazing hits, and ricochetLimit is measured in
                // degrees from either end.
                if(IncidenceAngle<0){IncidenceAngle=-IncidenceAngle;}

                float ricochetLimit = 20;

                // Calculate the effective armour value
                float target_armor_ = enemyship.getArmorGrid().getMaxArmorInCell();

                // Local armour blends the struck cell with the hull's per-cell maximum, so it
                // ranges from half to all of that maximum. Example: a maximum of 100 with the cell
                // at 40 gives 100·(0.2+0.5)=70. When no cell lies at the shell's location, the
                // full maximum is used.
                if (enemyship.getArmorGrid().getCellAtLocation(thisProjLoc)!=null){
                    int[] armorG = enemyship.getArmorGrid().getCellAtLocation(thisProjLoc);
                    float cellArmor = enemyship.getArmorGrid().getArmorValue(armorG[0],armorG[1]);
                    target_armor_*=((cellArmor / target_armor_)/2.0f)+0.5f;
                }

                // On ctb_quack hulls, a hit within 15 units of a ctb_ram weapon meets ten times
                // the armour.
                if(enemyship.getHullSpec().getHullId().contains("ctb_quack")){
                    boolean closeEnough=false;
                    for (WeaponAPI weap : enemyship.getAllWeapons()) {
                        if (weap.getId().equals("ctb_ram")&&Misc.getDistance(weap.getLocation(),point)<15) {
                            closeEnough=true;
                            break;
                        }
                    }
                    if(closeEnough){
                        target_armor_*=10;
                    }
                }

                String weapon_name = projectile.getWeapon().getId();
                // The shared weapon data table must have an entry for this weapon id, or the field
                // read throws.
                float penetration = ((CTBWeaponDataPlugin.CTBWeaponData) CTBModPlugin.getWeaponDataPlugin().getWeaponData().get(weapon_name)).penetration;

                // some randomness on the damage/penetration the shell will have
                float penetration_ =  penetration * ((float) Math.random() * 0.5f + 0.75f + penebuff);
                // penetration factored sin(angle of incidence).
                float penetrationScale = 1.f;
                // Randomized penetration is the base value times a factor in [0.75, 1.25) plus
                // penebuff. When the base value is more than twice the local armour, the 1.2 scale
                // shortens the sloped path through it.
                if(penetration>2*target_armor_){
                    penetrationScale=1.2f;
                }
                // Dividing by sin(incidence) gives the armour thickness along the shell's path.
                // With a scale of 1, armour of 70 becomes 140 at 30° and stays 70 at 90°.
                float target_armor = target_armor_ / ((float)FastTrig.sin(Math.PI*(IncidenceAngle/180.f))*penetrationScale);
                boolean is_penetrate = (target_armor - penetration_) <= 0;
                // A failed penetration widens the grazing window from 20 to 30 degrees.
                if (!is_penetrate){
                    ricochetLimit+= 10;
                }
                if(IncidenceAngle<0.f+ricochetLimit||IncidenceAngle>180.f-ricochetLimit){Ricochet=true;}
                // Without a bounds segment, a failed penetration can also ricochet at random. At a
                // thickness-to-penetration ratio of 1.5 this happens when Math.random() is below
                // 0.7, and from 1.8 up it always happens.
                if(!is_penetrate&&!boundschecked&&target_armor/penetration_-Math.random()>0.8f){Ricochet=true;}
                if(3*target_armor_-penetration_<=0){Ricochet=false;} // no ricochet once penetration reaches three times the armour

                if (Ricochet) {
                    // A fading shell that would ricochet ends here, with no damage, no spawn and
                    // no effects.
                    if (projectile.isFading()) return;

                    Vector2f ProjEndLoc=new Vector2f();
                    // The follow-on id drops the last three characters of the weapon id and
                    // appends RicochetString, so weapon ids shorter than three characters throw.
                    String weapon_name2 = weapon_name.substring(0, weapon_name.length() - 3)+RicochetString;
                    // The ricochet shell is spawned with the struck ship as its source and flies
                    // along the reflection heading, using the target's velocity as its base. Its
                    // damage is then cut to a tenth.
                    DamagingProjectileAPI proj = (DamagingProjectileAPI) engine.spawnProjectile(enemyship, projectile.getWeapon(), weapon_name2, thisProjLoc, ReflectionAngle, enemyship.getVelocity());
                    proj.getDamage().getModifier().modifyMult("CTBAPDamage",0.1f);
                    vel.scale(0.45F);
                    float speed = projectile.getVelocity().length();
                    // The loop adds five sparks in random directions at 0.7–17% of the shell's
                    // speed.
                    for (int x = 0; x < 5; x++) {
                        engine.addHitParticle(point, MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007F, speed * 0.17F), MathUtils.getRandomNumberInRange(thisProjFac - 180F, thisProjFac + 180F)), (float) Math.random() * 2F + 6F, 1f, 1.6f, EXPLOSION_COLOR);
                    }

                    Global.getSoundPlayer().playSound("ctb_sound_ricochet", 1.0F, 1.0F, target.getLocation(), target.getVelocity());

                } else {

                    // A fading shell cannot penetrate and drops to the stopped-shell branch.
                    if (projectile.isFading()){is_penetrate=false;}

                    if (is_penetrate) {
                        Global.getSoundPlayer().playSound("hit_solid", 1.0F, 2F, target.getLocation(), target.getVelocity());

                        String weapon_name2 = weapon_name.substring(0, weapon_name.length() - 3)+RicochetString;

                        float damage2 = projectile.getDamageAmount()*(float)OnhitDamage.get(weapon_size);
                        // speedMulti slows the follow-on shell as armour grows: penetration 200
                        // against a path of 140 gives 200/340≈0.59. The spawner then releases that
                        // shell after the P_Delay time for the weapon's size.
                        float speedMulti=penetration_/(penetration_+target_armor);

                        CjyToolClass.getCombatDataPlugin().addProjSpawner(projectile.getSource(),projectile.getWeapon(),weapon_name2,thisProjLoc,thisProjVel,thisProjFac,enemyship.getVelocity(),(float)P_Delay.get(weapon_size),speedMulti);

                        // On a critical, the on-hit damage is halved and applied once as high
                        // explosive and once as kinetic, so the total stays the same but is split
                        // across two types.
                        if(critical_damage) {
                            damage2 = damage2*0.5f;
                            engine.applyDamage(target, point, damage2, DamageType.HIGH_EXPLOSIVE, 0, false, true, projectile.getSource());
                        }
                        engine.applyDamage(target, point, damage2, DamageType.KINETIC, 0, false, true, projectile.getSource());

                        float speed = projectile.getVelocity().length()*0.2f;

                        // A bound of 4.5 runs x from 0 to 4, giving five particles at a fifth of
                        // the speed used elsewhere.
                        for (int x = 0; x < 4.5F; x++) {
                            engine.addHitParticle(point, MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007F, speed * 0.17F), MathUtils.getRandomNumberInRange(thisProjFac - 180F, thisProjFac + 180F)), (float) Math.random() * 2F + 6F, 1f, 1.6f, Pene_COLOR);
                        }

                    } else {
                        // A stopped shell deals twice its OnhitDamage share twice, once as high
                        // explosive and once as damage2type. On a critical it also spawns an
                        // explosion sized at six times the base damage.
                        float damage = projectile.getDamageAmount()*(float)OnhitDamage.get(weapon_size);
                        engine.applyDamage(target, point, damage*2, DamageType.HIGH_EXPLOSIVE, 0, false, true, projectile.getSource());
                        engine.applyDamage(target, point, damage*2, damage2type, 0, false, true, projectile.getSource());

                        if (critical_damage) {
                            vel.scale(0.45F);
                            engine.spawnExplosion(point, vel, PARTICLE_COLOR, projectile.getDamageAmount() * 6f, 1.5F);
                        }

                        Global.getSoundPlayer().playSound("hit_heavy", 1.0F, 1.5F, target.getLocation(), target.getVelocity());
                        float speed = projectile.getVelocity().length();

                        for (int x = 0; x < NUM_PARTICLES; x++) {
                            engine.addHitParticle(point, MathUtils.getPointOnCircumference(null, MathUtils.getRandomNumberInRange(speed * 0.007F, speed * 0.17F), MathUtils.getRandomNumberInRange(thisProjFac - 180F, thisProjFac + 180F)), (float) Math.random() * 2F + 6F, 1f, 1.6f, PARTICLE_COLOR);
                        }
                    }
                }
            }

        }
        else {
            WeaponAPI.WeaponSize weapon_size = projectile.getWeapon().getSize();
            float damage = projectile.getDamageAmount() *(float)OnhitShieldDamage.get(weapon_size);
            // This is the only engine call here that passes dealsSoftFlux as false, so on a shield
            // this damage builds hard flux.
            engine.applyDamage(target, point, damage, DamageType.KINETIC, 0, false, false, projectile.getSource());
        }
    }

    /**
     * The method estimates the surface angle from the hit's bearing around the ship's centre. With
     * frontAngle and backAngle both 90, the result is the tangent of a circle at that bearing. For
     * facing 0, a hit at bearing 90 gives 0 and a hit dead ahead gives 90. Smaller values tilt the
     * surface toward the ship's axis for hits in the front or rear half.
     */
    public float CaculateAngle(float shipFacing,float TargrtToProjAngle,float frontAngle,float backAngle){
        float AngleX = CjyToolClass.normalizeAngle(shipFacing-TargrtToProjAngle);
        float direction;
        if (AngleX<0){
            direction = -1f;
            AngleX=-AngleX;
        }
        else {
            direction = 1f;
        }
        float finalAngle;
        if (AngleX > 90) {
            finalAngle = shipFacing+direction*(90-AngleX)/90*backAngle;
        }
        else {
            finalAngle = shipFacing+direction*(90-AngleX)/90*frontAngle;
        }

        return CjyToolClass.normalizeAngle(finalAngle);
    }

    /**
     * The method returns where the shell will be after delay seconds at its current velocity:
     * speed 500 and delay 0.1 give a point 50 units ahead along its heading.
     */
    public Vector2f HEPoint (Vector2f ProjVel,Vector2f ProjLoc,float delay){
        return MathUtils.getPointOnCircumference(ProjLoc, ProjVel.length() * delay,VectorUtils.getFacing(ProjVel));
    }

}
