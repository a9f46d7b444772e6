/*
 * Drives a ship module that acts as one segment of its parent station's shield. The module is kept
 * at full hull with near-immune armor, its hull sprite is replaced by a tinted shield sprite, and
 * each hit it takes is rescaled by damage type and reported as flux. On its first live frame it
 * joins a CTBShieldManager: the energy core's shield when the parent has the CTBEnergyCore hull
 * mod, otherwise a manager stored in the combat data under the parent's id. Toogle sets the active
 * flag, which switches collision and drives the sprite's fade, while overload comes from the
 * manager. ShieldFluxNow only feeds the hit flash and drains by the hull's dissipation.
 */
package data.scripts.ships.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.Misc;

import data.hullmods.energycore.CTBEnergyCoreScript;
import data.hullmods.energycore.CTBShieldManager;
import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;
import data.scripts.impl.CTBEnergyChargeSys;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBShieldModuleAI implements ShipAIPlugin,CTBEnergyChargeSys {

    /**
     * Read once from the module's max flux; it divides ShieldFluxNow for the flash strength and is
     * the value an overfilled tally resets to.
     */
    private final float ShieldMaxFluxStorage;// 护盾容量
    private boolean isActive = false;
    /**
     * Local flux tally kept apart from the manager's: reportDamage raises it, advance drains it,
     * and here it is only read to size the hit flash.
     */
    private float ShieldFluxNow = 0f;
    private final ShipAPI ship;
    private boolean isOverload = false;
    private final float FluxDissipation;
    private final float collisionRadius;
    /**
     * Set after the one-time registration in advance, so the module joins its manager only once.
     */
    boolean done = false;
    private final ShipAlphaControl2 alphaControl;
    private Vector2f offset = null;

    /**
     * Alpha offset per base hull id, doubled in the constructor. 0 keeps the steady active alpha
     * at 0.4, while -0.07 becomes -0.14 and lowers it to 0.26.
     */
    private static final Map<String, Float> exAlphaMap = new HashMap<>();

    static {
        exAlphaMap.put("ctb_shield_s_b",-0.07f);
        exAlphaMap.put("ctb_shield_s_b2",-0.035f);
        exAlphaMap.put("ctb_shield_s_bl",-0.07f);
        exAlphaMap.put("ctb_shield_s_br",-0.07f);
        exAlphaMap.put("ctb_shield_s_c",0f);
        exAlphaMap.put("ctb_shield_s_f",-0.07f);
        exAlphaMap.put("ctb_shield_s_fl",-0.07f);
        exAlphaMap.put("ctb_shield_s_fl2",-0.035f);
        exAlphaMap.put("ctb_shield_s_fr",-0.07f);
        exAlphaMap.put("ctb_shield_s_fr2",-0.035f);
        exAlphaMap.put("ctb_shield_s_ml",-0.07f);
        exAlphaMap.put("ctb_shield_s_ml2",-0.035f);
        exAlphaMap.put("ctb_shield_s_mm",0f);
        exAlphaMap.put("ctb_shield_s_mr",-0.07f);
        exAlphaMap.put("ctb_shield_s_mr2",-0.035f);

        exAlphaMap.put("ctb_shield_m_b",-0.07f);
        exAlphaMap.put("ctb_shield_m_b2",-0.035f);
        exAlphaMap.put("ctb_shield_m_bl",-0.07f);
        exAlphaMap.put("ctb_shield_m_br",-0.07f);
        exAlphaMap.put("ctb_shield_m_c",0f);
        exAlphaMap.put("ctb_shield_m_f",-0.07f);
        exAlphaMap.put("ctb_shield_m_fl",-0.07f);
        exAlphaMap.put("ctb_shield_m_fl2",-0.035f);
        exAlphaMap.put("ctb_shield_m_fr",-0.07f);
        exAlphaMap.put("ctb_shield_m_fr2",-0.035f);
        exAlphaMap.put("ctb_shield_m_ml",-0.07f);
        exAlphaMap.put("ctb_shield_m_ml2",-0.035f);
        exAlphaMap.put("ctb_shield_m_mm",0f);
        exAlphaMap.put("ctb_shield_m_mr",-0.07f);
        exAlphaMap.put("ctb_shield_m_mr2",-0.035f);

        exAlphaMap.put("ctb_shield_l_b",-0.07f);
        exAlphaMap.put("ctb_shield_l_b2",-0.035f);
        exAlphaMap.put("ctb_shield_l_bl",-0.07f);
        exAlphaMap.put("ctb_shield_l_br",-0.07f);
        exAlphaMap.put("ctb_shield_l_c",0f);
        exAlphaMap.put("ctb_shield_l_f",-0.07f);
        exAlphaMap.put("ctb_shield_l_fl",-0.07f);
        exAlphaMap.put("ctb_shield_l_fl2",-0.035f);
        exAlphaMap.put("ctb_shield_l_fr",-0.07f);
        exAlphaMap.put("ctb_shield_l_fr2",-0.035f);
        exAlphaMap.put("ctb_shield_l_ml",-0.07f);
        exAlphaMap.put("ctb_shield_l_ml2",-0.035f);
        exAlphaMap.put("ctb_shield_l_mm",0f);
        exAlphaMap.put("ctb_shield_l_mr",-0.07f);
        exAlphaMap.put("ctb_shield_l_mr2",-0.035f);
    }

    private final ShipwideAIFlags flags = new ShipwideAIFlags();

    /**
     * Capacity and dissipation are read once, so later stat changes don't reach them. An extra
     * alpha of 0 hides the module itself. Armor damage is cut to 0.0001, engine damage to 0.1, and
     * venting is disabled. The base hull id must be a key of exAlphaMap because its value is
     * unboxed; ctb_shield_m_fl2 gives -0.035 * 2 = -0.07.
     */
    public CTBShieldModuleAI(ShipAPI ship) {
        this.ship = ship;
        ShieldMaxFluxStorage = ship.getMaxFlux();// 护盾容量
        ShieldFluxNow = 0f;
        FluxDissipation = ship.getHullSpec().getFluxDissipation();
        ship.setExtraAlphaMult(0);
        this.ship.addListener(new CTBShieldDamageTakenListener(this));
        ship.setCollisionClass(CollisionClass.SHIP);
        ship.getMutableStats().getEngineDamageTakenMult().modifyMult("CTB_ShieldEffect", 0.1f);
        ship.getMutableStats().getArmorDamageTakenMult().modifyMult("CTB_ShieldEffect", 0.0001f);
        ship.getMutableStats().getVentRateMult().modifyMult("CTB_ShieldEffect", 0f);
        alphaControl = new ShipAlphaControl2(ship, exAlphaMap.get(ship.getHullSpec().getBaseHullId()) * 2);
        collisionRadius = ship.getCollisionRadius();
    }

    @Override
    public void setDoNotFireDelay(float v) {

    }

    @Override
    public void forceCircumstanceEvaluation() {

    }

    /**
     * Stops while paused and whenever the module has no live parent or is out of play, so
     * registration waits until the parent is alive.
     */
    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;
        if (ship.getParentStation() == null) return;

        if (!ship.getParentStation().isAlive() || !engine.isEntityInPlay(ship)) return;//如果母舰死亡则护盾消失
        // One-time registration. With the hull mod, the core script is created if absent, so its
        // shield exists before this module is added to it. The shield remover is registered with
        // the parent as well.
        if (!done) {
            ShipAPI SAs = ship.getParentStation();
            if (SAs.getVariant().hasHullMod("CTBEnergyCore"))//判断有没有安装能量核心模块
                getEnergyCoreScript(SAs, true).getShield(true).addShield(this);
            else getManager().addShield(this);
            CjyToolClass.getCombatDataPlugin().addShieldRemover(ship, SAs);
            done = true;
        }
        // Collision follows the active flag, so an inactive segment has collision class NONE.
        if (isActive) {
            if (ship.getCollisionClass() == CollisionClass.NONE) ship.setCollisionClass(CollisionClass.SHIP);
        } else {
            if (ship.getCollisionClass() != CollisionClass.NONE) ship.setCollisionClass(CollisionClass.NONE);
        }
        // Called for its side effect: without a core script, it creates and stores the parent's
        // manager if none exists yet.
        getManager();

        // Hull never stays damaged: any loss that got through is undone each frame, along with its
        // decals.
        if (ship.getHitpoints() < ship.getMaxHitpoints()) {
            ship.setHitpoints(ship.getMaxHitpoints());
            ship.clearDamageDecals();
        }

        // Drains by hull dissipation per second. A step can overshoot below zero, and the next
        // frame clears that to 0.
        if (ShieldFluxNow > 0) {
            ShieldFluxNow -= FluxDissipation * amount;
        } else if (ShieldFluxNow < 0) {
            ShieldFluxNow = 0;
        }

        alphaControl.advance(amount, isActive);
    }

    /**
     * Called by the damage listener with type-scaled damage and ignored while inactive, so
     * inactive segments add no flux. A null param goes through the manager's other getFlux
     * overload with soft flux and a fixed string id. Otherwise the param, its hardness and its
     * type are passed on.
     */
    public void reportDamage(float dmg, Object param, CombatEntityAPI DamageSource, CombatEntityAPI DamageTarget, Vector2f point, boolean hardFlux, DamageType type) {
        if (!isActive) return;
        if (ship.getParentStation() == null) return;
        if (!ship.getParentStation().isAlive()) return;
        CTBShieldManager manager = getManager();
        if (param == null) {
            if (manager != null)
                manager.getFlux(dmg, DamageSource, DamageTarget, point, false, "hit_shield_light_gun");
        } else {
            if (manager != null)
                manager.getFlux(dmg, param, DamageSource, DamageTarget, point, hardFlux, type);
        }
        ShieldFluxNow += dmg;

        // Overfill past 120% snaps back to capacity. With capacity 1000, 1150 plus 100 gives 1250
        // > 1200, so it becomes 1000; 1150 on its own is kept.
        if (ShieldFluxNow > 1.2f * ShieldMaxFluxStorage)
            ShieldFluxNow = ShieldMaxFluxStorage;
        // The tally's fraction of capacity sets the flash; after doubling, anything from 0.5 up
        // gives full alpha.
        alphaControl.shieldhit(ShieldFluxNow / ShieldMaxFluxStorage);
    }

    /**
     * Restores every armor cell to the grid's per-cell maximum. The second dimension is read from
     * cells[0], so the grid needs at least one entry in its first dimension.
     */
    public void repairArmor() {
        float[][] cells = ship.getArmorGrid().getGrid();
        float x = cells.length;
        float y = cells[0].length;
        for (int j = 0; j < y; j++) {
            for (int i = 0; i < x; i++) {
                ship.getArmorGrid().setArmorValue(i, j, ship.getArmorGrid().getMaxArmorInCell());
            }
        }
    }

    /**
     * The module takes no energy: charging is ignored, it reports full charge, and it requests
     * zero energy.
     */
    @Override
    public void EnergyCharge(float charge) {
    }

    @Override
    public boolean isFullyCharged() {
        return true;
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
        //取消动作
    }

    @Override
    public ShipAIConfig getConfig() {
        return null;
    }

    @Override
    public boolean isOverload() {
        // The state comes from whichever manager serves the parent, either the energy core's
        // shield or the plain manager; with no manager the module is not overloaded.
        CTBShieldManager manager = getManager();
        return manager != null && manager.isOverload();
    }

    @Override
    public float getEnergyReq(float amount) {
        return 0;
    }

    /**
     * Fetches the shared combat data plugin from settings by name and delegates to it. getManager
     * treats a null result, with creatnew false, as having no core script.
     */
    @Override
    public CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean creatnew) {


        CTBCombatDataPlugin dataplugin = (CTBCombatDataPlugin) Global.getSettings().getPlugin("CTBCombatDataPlugin");

        return dataplugin.getEnergyCoreScript(ship, creatnew);
    }

    /**
     * Prefers the energy core's shield and never creates a core here. Otherwise it looks up the
     * manager stored under the parent's id plus CTBShieldManager, creating and storing one on
     * first use, so all segments of one parent share it. It returns null when no core script is
     * found and the module has no parent.
     */
    public CTBShieldManager getManager() {
        CTBEnergyCoreScript script = getEnergyCoreScript(ship.getParentStation(), false);

        if (script != null) {
            return script.getShield(false);
        } else {
            ShipAPI parent = ship.getParentStation();
            if (parent == null) return null;
            CTBCombatDataPlugin dataplugin = (CTBCombatDataPlugin) Global.getSettings().getPlugin("CTBCombatDataPlugin");
            if (dataplugin.getCTBCombatData().containsKey(parent.getId() + "CTBShieldManager")) {
                return (CTBShieldManager) dataplugin.getCTBCombatData().get(parent.getId() + "CTBShieldManager");
            } else {
                CTBShieldManager manager = new CTBShieldManager(parent);
                dataplugin.addCTBCombatData(parent.getId() + "CTBShieldManager", manager);
                return manager;
            }
        }
    }

    /**
     * Only records the flag; advance applies the collision and fade changes on its next frame.
     */
    @Override
    public void Toogle(boolean isActive) {
        if (isActive == this.isActive) return;
        this.isActive = isActive;
    }

    /**
     * Fades the module's own extra alpha instead of a separate sprite, using the same alpha
     * targets and hit rule as ShipAlphaControl2.
     */
    private class ShipAlphaControl {
        private float alpha_now = 0f;
        private final float alpha_max = 1f;
        private final float alpha_ex;
        private final float downspeed = 1f;
        private final ShipAPI ship;
        private boolean isActive_;

        public ShipAlphaControl(ShipAPI ship, float alpha_ex) {
            this.ship = ship;
            this.alpha_ex = alpha_ex;
            isActive_ = false;
        }

        public void advance(float amount, boolean isActive) {

            float alpha_min = alpha_ex;
            float downspeed_ = downspeed;

            if (isActive) {
                if (!isActive_) {
                    alpha_min = 0.5f;
                    if (alpha_now > 0.2) alpha_now = alpha_min;
                    if (alpha_now >= alpha_min) isActive_ = true;
                } else {
                    alpha_min = 0.4f + alpha_ex;
                    downspeed_ *= 0.5;
                }
            } else {
                isActive_ = false;
            }

            if (alpha_now > alpha_min) {
                alpha_now = Math.max(alpha_now - downspeed_ * amount, alpha_min);
            } else if (alpha_now < alpha_min) {
                alpha_now = Math.min(alpha_now + downspeed_ * amount, alpha_min);
            }
            ship.setExtraAlphaMult(Math.min(1, Math.max(0, alpha_now)));
        }

        void shieldhit(float targetalpha) {
            alpha_now = Math.max(Math.min(targetalpha * 2, 1), 0.5f + alpha_ex);
        }
    }

    /**
     * Draws the shield sprite in place of the module's hull and owns its fade and hit tint. It is
     * added to the render list, stored as combat data under a unique key, and set as the sprite's
     * plugin so that renderOverride does the drawing.
     */
    private class ShipAlphaControl2 implements CTBCombatDataPlugin.CTBCombatData, CTBCombatDataPlugin.renderPlugin {
        private float alpha_now = 0f;
        private final float alpha_max = 1f;
        private final float alpha_ex;
        private final float downspeed = 1f;
        private final ShipAPI ship;
        private boolean isActive_;
        private final CTBCombatDataPlugin.CTB_RenderData sprite;
        private float multiNow = 0f;
        private final Color color;
        private Color colorNow = new Color(121, 152, 128, 255);

        public ShipAlphaControl2(ShipAPI ship, float alpha_ex) {
            this.ship = ship;
            this.alpha_ex = alpha_ex;

            isActive_ = false;
            // The sprite is looked up by hull id in the CTB_Shield category. The hull's own sprite
            // becomes ctb_empty, so only this sprite shows.
            SpriteAPI sp = Global.getSettings().getSprite("CTB_Shield", ship.getHullSpec().getHullId());
            sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER, sp);

            if (!CjyToolClass.getRenders().contains(sprite))
                CjyToolClass.getRenders().add(sprite);
            CjyToolClass.getCombatDataPlugin().addCTBCombatData("CTBShield" + Misc.genUID(), this);
            ship.setSprite("CTB_Ship", "ctb_empty");
            sprite.setPlugin(this);
            color = new Color(30, 170, 255, 255);
            sp.setColor(color);
            // Starts at 0.1 so the first render gets a slight tint; this assignment runs after the
            // field initializer that sets 0.
            hitStrength = 0.1f;
        }

        /**
         * Inactive, alpha fades toward alpha_ex at 1 per second. On activation the target is 0.5;
         * once alpha_now is above 0.2 it snaps to 0.5 and enters the steady state, which aims at
         * 0.4 + alpha_ex at half speed. With alpha_ex -0.14, activation climbs from -0.14 for 0.34
         * s, snaps to 0.5, then sinks to 0.26 over 0.48 s.
         */
        public void advance(float amount, boolean isActive) {
            sprite.setLocation(ship.getLocation().x, ship.getLocation().y);
            sprite.setFacing(CjyToolClass.normalizeAngle(ship.getFacing() - 90));

            float alpha_min = alpha_ex;
            float downspeed_ = downspeed;

            if (isActive) {
                if (!isActive_) {
                    alpha_min = 0.5f;
                    if (alpha_now > 0.2) alpha_now = alpha_min;
                    if (alpha_now >= alpha_min) isActive_ = true;
                } else {
                    alpha_min = 0.4f + alpha_ex;
                    downspeed_ *= 0.5;
                }
            } else {
                isActive_ = false;
            }

            if (alpha_now > alpha_min) {
                alpha_now = Math.max(alpha_now - downspeed_ * amount, alpha_min);
            } else if (alpha_now < alpha_min) {
                alpha_now = Math.min(alpha_now + downspeed_ * amount, alpha_min);
            }
            // alpha_now can go negative, which delays reappearance, while the shown value is
            // clamped to 0..1.
            float a_multi = Math.min(1, Math.max(0, alpha_now));

            sprite.getSprite().setAlphaMult(a_multi);
            // colorNow comes from the last renderOverride, so the tint lags one frame behind.
            sprite.getSprite().setColor(colorNow);

        }

        float hitStrength = 0f;

        /**
         * A hit sets alpha to twice the flux fraction, capped at 1 and floored at 0.5 + alpha_ex,
         * and adds to hitStrength for the tint. For example, a fraction of 0.3 with alpha_ex -0.14
         * gives s = 0.6 and alpha 0.6, and hitStrength grows by 0.6, up to 1.
         */
        void shieldhit(float targetalpha) {
            float s = Math.min(targetalpha * 2, 1f);
            alpha_now = Math.max(s, 0.5f + alpha_ex);
            hitStrength = Math.min(s + hitStrength, 1f);
        }

        boolean shouldRemove = false;

        /**
         * Marks the data for removal once the module is dead, a hulk or out of play, or once its
         * parent is missing, dead or a hulk. The flag never resets.
         */
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (shouldRemove) return;
            if (ship == null || ship.isHulk() || !ship.isAlive() ||
                    (Global.getCombatEngine() != null && !Global.getCombatEngine().isEntityInPlay(ship)))
                shouldRemove = true;
            if (ship.getParentStation() == null || ship.getParentStation().isHulk() || !ship.getParentStation().isAlive())
                shouldRemove = true;
        }

        /**
         * Removes the sprite from the render list at the same moment removal is reported.
         */
        @Override
        public boolean shouldRemove() {
            if (shouldRemove) {
                if (sprite != null)
                    CjyToolClass.getRenders().remove(sprite);
                return true;
            } else return false;
        }

        /**
         * Turns any pending hitStrength into a tint level and clears it, so each batch of hits
         * counts once. With a core script, tint needs coreLevel plus the parent's flux level to
         * reach at least 1. Energy level 0.2 gives coreLevel 0.8; with flux 0.4 the sum is 1.2,
         * and a hit of 0.5 yields (0.5 + 0.4 + 0.2) * 0.5 = 0.55. Without a core, flux 0.4 and hit
         * 0.5 give 0.3 + 0.125 = 0.425.
         */
        @Override
        public void renderOverride(SpriteAPI sprite, float x, float y) {
            float multi = 0;
            if (hitStrength > 0) {
                if (ship.getParentStation() == null) {
                    multi = hitStrength;
                } else {
                    if (getEnergyCoreScript(ship.getParentStation(), false) != null) {
                        float coreLevel = 1 - getEnergyCoreScript(ship.getParentStation(), false).getEnergyLevel();
                        //核心如果有电才有颜色
                        if (coreLevel + ship.getParentStation().getFluxLevel() < 1) multi = 0;
                        else
                            multi = (hitStrength + coreLevel * 0.5f + ship.getParentStation().getFluxLevel() * 0.5f) * 0.5f;
                    } else multi = ship.getParentStation().getFluxLevel() * 0.75f + hitStrength * 0.25f;
                }
                hitStrength = 0;
            }

            if (multi < 0) multi = 0;
            // The tint rises at once to a higher level and falls back at 0.25 per second of combat
            // time.
            if (multi > multiNow) multiNow = multi;
            else
                multiNow = Math.max(0, multiNow - Global.getCombatEngine().getElapsedInLastFrame() * downspeed * 0.25f);
            // Red moves from 30 toward 200 and is full at multiNow 0.5, while green and blue scale
            // by 1 - multiNow. At 0.25 this gives 115, 127, 191.
            int R = (int) Math.min(255, Math.min(1, 2 * multiNow) * (200 - color.getRed()) + color.getRed());
            int G = (int) Math.min(255, color.getGreen() * (1 - multiNow));
            int B = (int) Math.min(255, color.getBlue() * (1 - multiNow));
            colorNow = new Color(R, G, B, color.getAlpha());
            // The color is still recomputed while invisible, so it is current when the sprite
            // fades back in.
            if (sprite.getAlphaMult() == 0) return;
            sprite.renderAtCenter(x, y);
        }

        @Override
        public void renderOverrideRegion(SpriteAPI sprite, float x, float y, float tx, float ty, float tw, float th) {
            sprite.renderRegionAtCenter(x, y, tx, ty, tw, th);
        }
    }

    /**
     * Measures each hit on the module on its own scale and forwards it to reportDamage. It only
     * reads the damage, so the damage value itself is left unchanged.
     */
    private class CTBShieldDamageTakenListener implements DamageTakenModifier {
        float dmgtotal = 0;
        private final CTBShieldModuleAI script;

        public CTBShieldDamageTakenListener(CTBShieldModuleAI script) {
            this.script = script;

        }

        /**
         * Beam damage is scaled by getDpsDuration and reported as soft flux. Type scaling is 0.5
         * for high explosive, 2 for kinetic and 0.25 for fragmentation, with other types
         * unchanged, so a 200 kinetic hit counts as 400.
         */
        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            float dmg = damage.getDamage();
            boolean hardFlux = true;
            if (param instanceof BeamAPI) {
                dmg = damage.getDamage() * damage.getDpsDuration();
                hardFlux = false;
            }
            if (damage.getType() == DamageType.HIGH_EXPLOSIVE)
                dmg *= 0.5f;
            else if (damage.getType() == DamageType.KINETIC)
                dmg *= 2f;
            else if (damage.getType() == DamageType.FRAGMENTATION)
                dmg *= 0.25f;
            // Zero damage stops here, so it neither counts toward repair nor flashes the shield.
            if (dmg == 0) return null;
            dmgtotal += dmg;
            // Once more than 500 scaled damage has built up, armor is fully restored and the tally
            // restarts from 0. Two 400 hits reach 800, so the repair triggers on the second hit.
            if (dmgtotal > 500) {
                dmgtotal = 0;
                script.repairArmor();
            }

            // Uses the entity behind the damage stats as the source, falling back to the hit
            // module when there is none.
            CombatEntityAPI dmgs = null;
            if (damage.getStats() != null && damage.getStats().getEntity() != null)
                dmgs = damage.getStats().getEntity();
            else dmgs = target;
            script.reportDamage(dmg, param, dmgs, target, point, hardFlux, damage.getType());
            // Decals are cleared right away, not left until the next advance.
            ship.clearDamageDecals();

            return null;
        }
    }
}
