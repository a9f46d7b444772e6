/*
 * Runs one ship's energy core in combat. Energy is stored in a pool that fills at a fixed
 * generation rate and from fuel slots, which burn crystal items taken from cargo. The pool pays
 * for a shield manager, charge-based weapons and flux removal. advance must be called every frame:
 * it sets demand from the storage level, steps each slot, applies or removes the boosted stats
 * when slot power starts or stops, adds slots when demand outruns spare capacity, and then hands
 * out energy. getEnergy is the only withdrawal path, and its recorded shortfall feeds the next
 * frame's decision on adding slots. Capital ships held at high output build a meltdown timer, and
 * the player ship gets status lines kept in shared custom data.
 */
package data.hullmods.energycore;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import data.libs.CjyToolClass;
import data.scripts.impl.CTBCommonString;
import data.scripts.impl.CTBEnergyChargeSys;
import data.scripts.weapons.CTBErosionOnhit;
import data.scripts.weapons.ai.CTBErosionBallAI;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class CTBEnergyCoreScript {
    private final ShipAPI ship;
    private final String id;
    /**
     * Set when a cargo withdrawal fails and never cleared here, so from then on no crystal is
     * taken and empty slots are skipped.
     */
    private boolean OutOfFuel = false;
    /**
     * Slot cap fixed at construction; addNewSlotFuel does nothing once slots reaches this size.
     */
    private final int slotmax;
    /**
     * Tracks whether the boosted stats are applied, so advance calls setShipGreen and setShipRed
     * only when the state changes.
     */
    private boolean isgreen = false;
    /**
     * Shared modifier key, so setShipRed removes exactly the modifiers that setShipGreen added.
     */
    private final String modifyid = "CTB_EnergyCore";
    private final Set<FuelSlotObj> slots = new HashSet<>();

    /**
     * Stored energy. getEnergy never takes it below zero, and advance clamps it to EnergyMax once
     * per frame after slot output and generation are added.
     */
    private float EnergyNow = 0;
    /**
     * Demand that getEnergy could not meet; advance reads and clears it every frame.
     */
    private float energyReq = 0;
    private final float EnergyMax;
    private final float EnergyGenRate;
    /**
     * Seventy percent of EnergyMax. Below it advance raises slot demand, and above it a saved AI
     * personality is restored.
     */
    private final float EnergyWarn;

    private final Set<CTBEnergyChargeSys> weapons = new HashSet<>();

    /**
     * Built lazily by getShield(true) and charged first in advance, ahead of weapons and flux
     * removal.
     */
    private CTBShieldManager shield = null;

    /**
     * Base power of one slot per hull size. Output per second is this value times the slot's power
     * level, multiplied by 1.2 when the ship has CTBCorePowerLimit.
     */
    public static final Map<HullSize, Integer> maxpowMap = new HashMap<>();
    /**
     * Fuel capacity of one slot per hull size; each refill adds 20, so a frigate slot holds three
     * refills.
     */
    public static final Map<HullSize, Integer> maxfuelMap = new HashMap<>();

    static {
        maxpowMap.put(HullSize.FRIGATE, 180);
        maxpowMap.put(HullSize.DESTROYER, 180);
        maxpowMap.put(HullSize.CRUISER, 250);
        maxpowMap.put(HullSize.CAPITAL_SHIP, 250);
        maxpowMap.put(HullSize.DEFAULT, 100);
        maxpowMap.put(HullSize.FIGHTER, 100);

        maxfuelMap.put(HullSize.FRIGATE, 60);
        maxfuelMap.put(HullSize.DESTROYER, 60);
        maxfuelMap.put(HullSize.CRUISER, 80);
        maxfuelMap.put(HullSize.CAPITAL_SHIP, 100);
        maxfuelMap.put(HullSize.DEFAULT, 60);
        maxfuelMap.put(HullSize.FIGHTER, 60);
    }

    /**
     * Storage is doubled unless the ship has CTBCorePowerLimit as a non-S-mod. For example, max
     * 1000 gives 1000 with the normal hull mod and 2000 with the S-mod or without the mod, and
     * EnergyWarn becomes 700 or 1400.
     */
    public CTBEnergyCoreScript(String id, ShipAPI ship, float genRate, float max,
                               int slotnum) {
        this.id = id;
        if (ship.getVariant().hasHullMod("CTBCorePowerLimit")) {
            float multi = 1f;
            if (ship.getVariant().getSMods().contains("CTBCorePowerLimit")) {
                multi = 2f;
            }
            this.EnergyMax = max * multi;
            this.EnergyGenRate = genRate;
        } else {
            this.EnergyMax = max * 2f;
            this.EnergyGenRate = genRate;
        }
        this.slotmax = slotnum;
        this.EnergyWarn = EnergyMax * 0.7f;
        this.EnergyNow = 0;
        this.ship = ship;
        // Multiplies the vent rate by zero under the caller's id; flux is instead drained from
        // storage in advance.
        ship.getMutableStats().getVentRateMult().modifyMult(id, 0);
    }

    /**
     * Null scripts are ignored; the set keeps a script that is already present only once.
     */
    public void addWeapon(CTBEnergyChargeSys script) {
        if (script != null) {
            weapons.add(script);
        }
    }

    public int getSlotNum() {
        return slots.size();
    }

    /**
     * Fraction of storage in use, e.g. 350 stored of 1000 gives 0.35.
     */
    public float getEnergyLevel() {
        return EnergyNow / EnergyMax;
    }

    /**
     * Reports the strongest slot rather than a sum, as a percent: slots at levels 0.45 and 1.2
     * give 120. Slots with no fuel are skipped, so an emptied slot stops counting.
     */
    public int getOutputPow() {
        int p = 0;
        if (!slots.isEmpty()) {
            for (FuelSlotObj slot : slots) {
                if (slot == null) {
                    continue;
                }
                if (slot.getFuel() == 0) {
                    continue;
                }
                p = Math.max(p, (int) (100 * slot.getPownow()));
            }
        }
        return p;
    }

    /**
     * Lists each non-null slot's fuel percentage with a running number; the fallback text is
     * returned only when the set is empty.
     */
    public String getOutputSlotFuel() {
        int size = slots.size();
        String a = null;
        int i = 1;
        for (FuelSlotObj slot : slots) {
            if (a == null) {
                a = "";
            }
            if (slot == null) {
                continue;
            }
            a = a + "燃料" + i + " " + (int) (100 * slot.getFuelLevel()) + "% ";
            i++;
        }

        if (a == null) {
            a = "无燃料";
        }
        return a;
    }

    private void CreatShield(ShipAPI shieldblock) {
        shield = new CTBShieldManager(ship);
    }

    /**
     * Returns null until a call passes true; the manager built then is bound to this ship and
     * reused afterwards.
     */
    public CTBShieldManager getShield(boolean creatnew) {
        if (shield == null && creatnew) {
            CreatShield(ship);
        }
        return shield;
    }

    // Draws energy from storage and returns the amount actually supplied; any shortfall is recorded as extra demand
    float getEnergy(float energy) {
        // Example: with 30 stored, a request of 50 returns 30, empties storage and adds 20 to
        // energyReq; a request of 10 returns 10 and leaves 20.
        float r = 0;
        if (EnergyNow < energy) {
            energyReq += energy - EnergyNow;
            r = EnergyNow;
            EnergyNow = 0;
        } else {
            r = energy;
            EnergyNow = EnergyNow - energy;
        }
        return r;
    }

    /**
     * Turns false after the first failed crystal withdrawal and stays false.
     */
    public boolean hasFuel() {
        return !OutOfFuel;
    }

    /**
     * A slot gains its 20 fuel only if one crystal was actually taken.
     */
    void addFuel(CombatEngineAPI engine, ShipAPI ship, FuelSlotObj slot) {
        if (!removeFuelFromCargo(engine, ship)) {
            return;
        }
        slot.addFuel();
    }

    /**
     * Takes one crystal only while the ship system is active and fuel has not run out; any failure
     * sets OutOfFuel for good.
     */
    boolean removeFuelFromCargo(CombatEngineAPI engine, ShipAPI ship) {
        if (ship.getSystem() == null) {
            return false;
        }
        if (!ship.getSystem().isActive()) {
            return false;
        }
        if (OutOfFuel){
            return false;
        }

        String faction = CjyToolClass.getFactionIDFromShip(engine, ship);
        String itemId = "ctb_red_crystal";
        String shipid = ship.getId();

        boolean getfuel;
        // Ships on a different side from the player ship (side 0 when there is no player ship)
        // draw with no cargo, while the player's side draws from the ship's cargo.
        if (ship.getOwner() != (engine.getPlayerShip() != null ? engine.getPlayerShip().getOwner() : 0)) {
            getfuel = CjyToolClass.tryGetItemInCombat(engine, itemId, 1, shipid, faction, null, null);
            if (!getfuel) {
                OutOfFuel = true;
                return false;
            }
        }else{
            CargoAPI cargo = CjyToolClass.getCargo(engine, ship);
            getfuel = CjyToolClass.tryGetItemInCombat(engine, itemId, 1, shipid, faction, cargo, null);
            if (!getfuel) {
                OutOfFuel = true;

                if (ship.getOwner() == 0) {
                    // The notice shows when the shared flag is missing or false; setting it stops
                    // other ships from repeating it.
                    if ((CjyToolClass.getCustomData().containsKey("CTBFuelNoticed") && !(boolean) CjyToolClass.getCustomData().get("CTBFuelNoticed")) || !CjyToolClass.getCustomData().containsKey("CTBFuelNoticed")) {
                        CjyToolClass.getCustomData().put("CTBFuelNoticed", true);

                        // Plays the warning at the player ship when there is one, falling back to
                        // this ship's position.
                        if (Global.getCombatEngine().getPlayerShip() != null) {
                            Global.getSoundPlayer().playSound("cr_playership_warning", 1, 100, Global.getCombatEngine().getPlayerShip().getLocation(), Global.getCombatEngine().getPlayerShip().getVelocity());
                        } else {
                            Global.getSoundPlayer().playSound("cr_playership_warning", 1, 100, ship.getLocation(), ship.getVelocity());
                        }

                        engine.getCombatUI().addMessage(1, new Object[]{ship, ship.getName() + " (" + ship.getHullSpec().getHullName() + ")", Color.YELLOW,
                                "报告指挥官:我们的" + Global.getSettings().getCommoditySpec("ctb_red_crystal").getName() + "的储备已经用完了."});
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Boosts mobility and energy weapon damage; with CTBCorePowerLimit it also raises energy rate
     * of fire and the zero-flux minimum level.
     */
    void setShipGreen(ShipAPI ship) {
        isgreen = true;
        ship.getMutableStats().getAcceleration().modifyMult(modifyid, 2f);
        ship.getMutableStats().getMaxSpeed().modifyMult(modifyid, 1.5f);
        ship.getMutableStats().getDeceleration().modifyMult(modifyid, 2f);
        ship.getMutableStats().getEnergyWeaponDamageMult().modifyMult(modifyid, 1.75f);
        ship.getMutableStats().getMaxTurnRate().modifyMult(modifyid, 1.5f);
        if (ship.getVariant().hasHullMod("CTBCorePowerLimit")) {
            ship.getMutableStats().getEnergyRoFMult().modifyMult(modifyid, 1.5f);
            ship.getMutableStats().getZeroFluxMinimumFluxLevel().modifyFlat(modifyid, 0.2f);
        }
        // Swaps to a registered "_green" skin and restores the old sprite center, so the hull
        // keeps its position under the new sprite.
        if (CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId() + "_green") != null) {
            String spriteId = CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId() + "_green");
            float x = ship.getSpriteAPI().getCenterX();
            float y = ship.getSpriteAPI().getCenterY();
            ship.setSprite("CTB_Ship", spriteId);
            ship.getSpriteAPI().setCenter(x, y);
        }
    }

    private Color color = new Color(255, 100, 255, 255);

    /**
     * Removes the boost modifiers and swaps to a registered "_red" skin, keeping the sprite
     * center.
     */
    void setShipRed(ShipAPI ship) {
        isgreen = false;
        ship.getMutableStats().getAcceleration().unmodify(modifyid);
        ship.getMutableStats().getMaxSpeed().unmodify(modifyid);
        ship.getMutableStats().getEnergyRoFMult().unmodify(modifyid);
        ship.getMutableStats().getMaxSpeed().unmodify(modifyid);
        ship.getMutableStats().getEnergyWeaponDamageMult().unmodify(modifyid);
        ship.getMutableStats().getMaxTurnRate().unmodify(modifyid);
        ship.getMutableStats().getDeceleration().unmodify(modifyid);

        if (CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId() + "_red") != null) {
            String spriteId = CTBCommonString.getShipSkin(ship.getHullSpec().getBaseHullId() + "_red");

            float x = ship.getSpriteAPI().getCenterX();
            float y = ship.getSpriteAPI().getCenterY();
            ship.setSprite("CTB_Ship", spriteId);
            ship.getSpriteAPI().setCenter(x, y);
        }
    }

    /**
     * Does nothing at the slot cap or when no crystal is obtained. With CTBCorePowerLimit a new
     * slot gets base power times 1.2 and a 1.5 level cap, and otherwise base power and a 0.5 cap.
     * Example: a cruiser with the mod yields 300 per second at level 1, and up to 450.
     */
    void addNewSlotFuel(CombatEngineAPI engine, ShipAPI ship) {
        if (slots.size() == slotmax) {
            return;
        }
        if (!removeFuelFromCargo(engine, ship)) {
            return;
        }
        float maxp = 1.5f;
        float multi = 1.2f;

        if (!ship.getVariant().hasHullMod("CTBCorePowerLimit")) {
            maxp = 0.5f;
            multi = 1f;
        }

        slots.add(new FuelSlotObj(maxpowMap.get(ship.getHullSize()) * multi, (float) maxfuelMap.get(ship.getHullSize()), maxp));
    }

    public boolean isDestroyed(CombatEngineAPI engine) {
        return (!ship.isAlive() || !engine.isEntityInPlay(ship));
    }

    /**
     * Record whether the AI was switched to cautious, and the personality to restore afterwards.
     */
    boolean feared = false;
    String personalityOverride = null;

    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();

        if (engine == null) {
            return;
        }

        if (engine.isPaused()) {
            return;
        }

        if (!ship.isAlive() || !engine.isEntityInPlay(ship)) {
            return;
        }

        // pow_req is the demand given to the slots, and maxp is its ceiling: 1, or 3 with
        // CTBCorePowerLimit.
        float pow_req = 0;
        float pow_req_ex = 0;
        float maxp = 1;
        if (ship.getVariant().hasHullMod("CTBCorePowerLimit")) {
            maxp = 3;
        }

        // Example: with the mod and 200 of 1000 stored, demand is 3 - 0.2 = 2.8, which each slot
        // caps at its own level limit; without the mod it is 0.8.
        if (EnergyNow < EnergyWarn) {
            pow_req = maxp - (EnergyNow / EnergyMax);
            // An AI ship whose captain is not timid turns cautious when storage is empty and flux
            // is above half. The original personality is saved only the first time.
            if (EnergyNow == 0 && ship.getFluxLevel() > 0.5f && !feared && ship.getShipAI() != null && (ship.getCaptain() == null || !ship.getCaptain().getPersonalityAPI().getId().contains("timid"))) {
                if (personalityOverride == null) {
                    if (ship.getCaptain() == null) {
                        if (ship.getShipAI().getConfig().personalityOverride != null) {
                            personalityOverride = ship.getShipAI().getConfig().personalityOverride;
                        } else {
                            personalityOverride = "steady";
                        }
                    } else {
                        personalityOverride = ship.getCaptain().getPersonalityAPI().getId();
                    }
                }
                ship.getShipAI().getConfig().personalityOverride = "cautious";
                feared = true;
            }
        } else {
            // feared is not cleared here, so the cautious switch happens at most once for this
            // script.
            if (feared && ship.getShipAI() != null) {
                ship.getShipAI().getConfig().personalityOverride = personalityOverride;
            }
        }

        // Last frame's shortfall adds 0.5 only to the slot-adding check below, not to slot demand.
        if (energyReq > 0) {
            pow_req_ex = 0.5f;
            energyReq = 0;
        }

        if (!slots.isEmpty()) {
            boolean toogleOn = false;
            // Slots switch on and off with the ship system.
            if (ship.getSystem() != null) {
                toogleOn = ship.getSystem().isActive();
            }
            float totalP = 0;
            float powerl = 0;
            for (FuelSlotObj slot : slots) {
                if (slot == null) {
                    continue;
                }
                // Once fuel has run out, empty slots are skipped completely: they give no energy
                // and are not advanced.
                if (OutOfFuel && slot.getFuel() == 0) {
                    continue;
                }

                if (toogleOn) {
                    if (!slot.isActive()) {
                        slot.setState(toogleOn);
                    }
                } else {
                    if (slot.isActive()) {
                        slot.setState(toogleOn);
                    }
                }

                // Output is collected before the slot advances, so it uses last tick's power
                // level; the demand stored by this call is read in slot.advance.
                EnergyNow += slot.getEnergy(pow_req, amount);

                // Refills when more than 20 is free and fuel level plus 0.2 is below demand.
                // Example: capacity 60 and fuel 20 give 40 free and level 0.33, and 0.53 < 0.8
                // triggers a refill.
                if (slot.getFuel_() > 20f && slot.getFuelLevel() + 0.2f < pow_req) {
                    addFuel(engine, ship, slot);
                }

                // powerl ends as the largest spare headroom (level cap minus current level) among
                // the slots visited.
                if (powerl < slot.getPowleft()) {
                    powerl = slot.getPowleft();
                }
                slot.advance(amount);

                totalP += slot.getPownow();
            }

            // Low headroom sharply raises combat readiness loss. Example: headroom 0.2 gives a =
            // 0.8 + 0.3 × 10 = 3.8, while headroom 0.6 leaves a = 0.4.
            float a = 1 - powerl;
            if (a > 0.5) {
                a = a + (a - 0.5f) * 10f;
            }

            float CRlossSpeed = 0.0008f;

            if (ship.getHullSize() == HullSize.FRIGATE) {
                CRlossSpeed = 0.0012f;
            }

            // Readiness drains at 0.0008 × a per second (0.0012 for frigates), only while boosted
            // and output is above 60%.
            if (isgreen) {
                if (getOutputPow() > 60) {
                    ship.setCurrentCR(ship.getCurrentCR() - amount * CRlossSpeed * a);
                }
            }


            // totalP sums slot power levels, so any producing slot keeps the ship boosted.
            if (totalP <= 0) {
                if (isgreen) {
                    setShipRed(ship);
                }
            } else {
                if (!isgreen) {
                    setShipGreen(ship);
                }
            }

            // Example: demand 0.8 plus shortfall bonus 0.5 minus headroom 0.4 is 0.9, above 0.3,
            // so a slot is added if under the cap.
            if (pow_req + pow_req_ex - powerl > 0.3f && slots.size() < slotmax) {
                addNewSlotFuel(engine, ship);
            }
        } else {
            if (isgreen) {
                setShipRed(ship);
            }

            // With no slots, the first one is created only while the system is active.
            if (ship.getSystem() != null) {
                if (ship.getSystem().isActive()) {
                    addNewSlotFuel(engine, ship);
                }
            }
        }

        // Base generation is added after slot output, then the total is clamped.
        EnergyNow = Math.min(EnergyMax, EnergyNow + EnergyGenRate * amount);

        if (shield != null) {
            shield.EnergyCharge(getEnergy(Math.min(shield.getEnergyReq(amount), EnergyNow)));
            shield.advance(amount);
        }

        float j = 0.5f;
        if (shield != null && !shield.isActive()) {
            j *= 1f;
        }

        // The per-weapon cap is taken from storage once, before the loop. Example: 8 weapons and
        // 500 stored allow 100 each.
        if (!weapons.isEmpty()) {
            float chargelimit;
            if (weapons.size() > 10) {
                chargelimit = EnergyNow * 0.1f;
            } else {
                if (weapons.size() > 5) {
                    chargelimit = EnergyNow * 0.2f;
                } else {
                    chargelimit = EnergyNow * 0.25f;
                }
            }
            for (CTBEnergyChargeSys obj : weapons) {
                if (obj == null) {
                    continue;
                }
                obj.EnergyCharge(getEnergy(Math.min(obj.getEnergyReq(amount), chargelimit)));
            }
            // A second pass continues while storage is at least half of EnergyWarn. It requests
            // two (or four with the S-mod) frames' worth per weapon without the cap, stopping when
            // storage drops below that level or reaches zero.
            if (EnergyNow > 0) {
                int multi = 2;
                if (ship.getVariant().getSMods().contains("CTBCorePowerLimit")) {
                    multi = 4;
                }
                for (CTBEnergyChargeSys obj : weapons) {
                    if (obj == null) {
                        continue;
                    }
                    if (EnergyNow < EnergyWarn * 0.5f) {
                        break;
                    }
                    obj.EnergyCharge(getEnergy(obj.getEnergyReq(amount * multi)));
                    if (EnergyNow == 0) {
                        break;
                    }
                }
            }
        }

        // Flux falls by the larger of half the current flux and half the base dissipation, per
        // second, limited by storage, at one energy per unit of flux. Example: 4000 flux, 600
        // dissipation and a 0.016 s frame give max(32, 4.8) = 32.
        if (ship.getFluxTracker().getCurrFlux() > 0f) {
            if (EnergyNow > 0) {
                float fx = Math.min(EnergyNow, Math.max(ship.getFluxTracker().getCurrFlux() * j * amount, ship.getHullSpec().getFluxDissipation() * amount * 0.5f));
                ship.getFluxTracker().decreaseFlux(getEnergy(fx));
            }
        }

        // Engine flames are tinted and extended while output is above 60%.
        if (getOutputPow() > 60f) {

            ship.getEngineController().fadeToOtherColor(this, color, null, 1f, 0.4f);
            ship.getEngineController().extendFlame(this, 0.25f, 0.25f, 0.25f);

        }
        int outputpow = getOutputPow();
        // On capitals the timer grows while output is at least 140% and the system is active,
        // shrinks below 50% output, and otherwise holds. Warnings come above 0 and above 15, and
        // meltdown comes past expChance.
        if (ship.getHullSize() == HullSize.CAPITAL_SHIP) {
            if (outputpow >= 140) {
                if (ship.getSystem().isActive()) {
                    expDelay += amount;
                }

                if (expDelay > 0 && !warned) {
                    if (ship == engine.getPlayerShip()) {
                        Global.getSoundPlayer().playSound("cr_playership_warning", 1, 100, ship.getLocation(), ship.getVelocity());
                        engine.getCombatUI().addMessage(1, Color.YELLOW,
                                "警告：核心能量密度到达警戒值，请尽快降低核心功率");
                    }
                    warned = true;
                }

                if (expDelay > 15 && !warned2) {
                    if (ship == engine.getPlayerShip()) {
                        Global.getSoundPlayer().playSound("cr_playership_malfunction", 1, 100, ship.getLocation(), ship.getVelocity());
                        engine.getCombatUI().addMessage(1, Color.RED,
                                "警告：核心即将熔毁！！ 立即关停能量核心！！！");
                    }
                    warned2 = true;
                }

                if (expDelay > expChance) {
                    if (ship == engine.getPlayerShip()) {
                        Global.getSoundPlayer().playSound("cr_playership_critical", 1, 100, ship.getLocation(), ship.getVelocity());
                    }
                    if (ship.getOwner() == 0) {
                        engine.getCombatUI().addMessage(1, new Object[]{
                                ship, ship.getName() + " (" + ship.getHullSpec().getHullName() + ")", Color.RED,
                                " 核心熔毁"
                        });
                    }

                    // Meltdown resets the timer, forces flux to twice the maximum with an
                    // overload, and sets a 20 second overload.
                    expDelay = 0;
                    ship.getFluxTracker().increaseFlux(ship.getMaxFlux() * 2, true);
                    int ExpSize = 15;
                    ship.getFluxTracker().setOverloadDuration(20f);

                    // Each slot whose id starts with "SS " gets a blast of size 8 or 9 at its
                    // location.
                    for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
                        if (slot == null) {
                            continue;
                        }
                        if (!slot.getId().startsWith("SS ")) {
                            continue;
                        }

                        Vector2f coreloc = CjyToolClass.OffSetToLocation(ship, slot.getLocation());

                        SpawnExp(engine, coreloc, (int) ((Math.random() * 2D) + 8D), 10f, true);
                        // The bound is drawn again each pass, so the count varies but the first
                        // pass always runs; each small blast uses one erosion ammo item and is
                        // skipped when none is obtained.
                        for (int i = 0; i < Math.random() * 4D + 1D; i++) {

                            ExpSize = 1;
                            // The faction defaults to the owner number as text and is replaced by
                            // the fleet commander's faction when cargo is available.
                            String Faction = ship.getOwner() + "";
                            if (CjyToolClass.checkCargoAvailable(engine, ship)) {
                                Faction = ship.getFleetMember().getFleetCommander().getFaction().getId();
                            }

                            if (CjyToolClass.tryGetItemInCombat(engine, "ctb_erosion_ammo", 1, ship.getId(), Faction, CjyToolClass.getCargo(engine, ship), null)) {
                                SpawnExp(engine, MathUtils.getRandomPointOnCircumference(coreloc, (float) (Math.random() * 10f + 10)), ExpSize, 2f, false);
                            }
                        }

                    }

                }
            } else if (outputpow < 50) {
                expDelay = Math.max(expDelay - amount, 0);
            }
            // Warnings re-arm only once the timer has drained to exactly zero, which also happens
            // after a meltdown.
            if (expDelay == 0) {
                warned = false;
                warned2 = false;
            }
        }

        if (ship == engine.getPlayerShip()) {
            // Five identity-object keys per ship are kept in shared custom data, so each status
            // line keeps a stable key across frames.
            if (!CjyToolClass.getCustomData().containsKey("CTBEnergyCoreStatusData")) {
                CjyToolClass.getCustomData().put("CTBEnergyCoreStatusData", new HashMap<ShipAPI, Object[]>());
            }

            Map<ShipAPI, Object[]> StatusDataKey = (Map<ShipAPI, Object[]>) CjyToolClass.getCustomData().get("CTBEnergyCoreStatusData");
            if (!StatusDataKey.containsKey(ship)) {
                Object[] array = new Object[5];
                for (int i = 0; i < array.length; i++) {
                    array[i] = new Object();
                }
                StatusDataKey.put(ship, array);
            }

            String StatusDataString1 = "核心关闭";

            if (outputpow > 0) {
                StatusDataString1 = "核心开启";
            }

            String spritename = Global.getSettings().getSpriteName("CTB_Status", "CTB_EnergyCore_Icon");

            Global.getCombatEngine().maintainStatusForPlayerShip(StatusDataKey.get(ship)[0], spritename, "能量核心", StatusDataString1, false);
            Global.getCombatEngine().maintainStatusForPlayerShip(StatusDataKey.get(ship)[3], spritename, "能量核心", "能量储备 " + (int) EnergyNow + "/" + (int) EnergyMax, false);

            if (outputpow > 0 || (ship.getSystem() != null && ship.getSystem().isActive())) {
                // The displayed percentage is twice getOutputPow.
                String StatusDataString2 = " 核心输出功率" + (outputpow * 2) + "%";
                Global.getCombatEngine().maintainStatusForPlayerShip(StatusDataKey.get(ship)[1], spritename, "能量核心", "核心数 " + getSlotNum() + StatusDataString2, false);
                Global.getCombatEngine().maintainStatusForPlayerShip(StatusDataKey.get(ship)[2], spritename, "能量核心", getOutputSlotFuel(), false);
            }

            if (outputpow > 60) {
                // The final true marks this line as a debuff.
                Global.getCombatEngine().maintainStatusForPlayerShip(StatusDataKey.get(ship)[4], spritename, "能量核心", "核心超载，战备值损耗加速", true);
            }
        }
    }

    /**
     * Spawns an erosion effect projectile driven by CTBErosionBallAI, anchored to the ship by its
     * offset from the spawn point. Its velocity is the ship's velocity rotated by the angle from
     * the spawn point toward the ship's center.
     */
    private void SpawnExp(CombatEngineAPI engine, Vector2f loc, int size, float delayMulti, boolean ignoreBoost) {
        MissileAPI msl = (MissileAPI) engine.spawnProjectile(null, null, "ctb_erosion_effect",
                loc, ship.getFacing(), ship.getVelocity());

        CTBErosionBallAI ai = new CTBErosionBallAI(msl, ship);

        ai.init(ship, CTBErosionOnhit.HitMode.ENTITY, CjyToolClass.LocationToOffSet(ship, msl.getLocation()), size);
        ai.setIgnoreBoost(ignoreBoost);

        ai.setDelayMulti(delayMulti);

        msl.setMissileAI(ai);

        Vector2f vel = new Vector2f(ship.getVelocity());
        VectorUtils.rotate(vel, VectorUtils.getAngle(loc, ship.getLocation()));

        msl.getVelocity().set(vel);

    }

    /**
     * Meltdown timer in seconds, its threshold, and one-shot flags for the two warnings.
     */
    float expDelay = 0;
    float expChance = 25;
    boolean warned = false;
    boolean warned2 = false;

    /**
     * One fuel burner. Its power level p moves toward the stored demand in ticks of about 0.1
     * seconds, burns fuel in proportion to p, and uses cooldown to gate increases.
     */
    private class FuelSlotObj {
        private float fuel = 0;
        private float fuelmax;
        private float p;
        /**
         * t collects frame time into ticks, t2 counts time spent with power above demand, and req
         * is the demand stored by getEnergy.
         */
        private float t = 0, t2 = 0, req = 0;
        private final float pow;
        /**
         * Each tick burns 0.0008 × fuelmax × p. Example: capacity 60 at level 1 burns about 0.48
         * per second, so one 20-unit refill lasts roughly 42 seconds.
         */
        private final float u = 0.008f;
        /**
         * A negative value blocks power increases until it climbs back to zero.
         */
        private float cooldown = 0;
        private final float maxp;
        private boolean isactive = false;

        /**
         * Starts with one refill, switched on, at level 0.01, so it produces a little immediately.
         */
        public FuelSlotObj(float maxpow, float fuelmax, float maxP) {
            this.pow = maxpow;
            this.fuelmax = fuelmax;
            this.addFuel();
            isactive = true;
            this.p = 0.01f;
            this.maxp = maxP;
        }

        public float getFuel() {
            return fuel;
        }

        public float getFuel_() {
            return fuelmax - fuel;
        }

        public float getFuelLevel() {
            return fuel / fuelmax;
        }

        /**
         * Has no capacity check; callers stay within fuelmax because new slots start empty and
         * refills need more than 20 free.
         */
        public void addFuel() {
            fuel += 20;
            return;
        }

        public void advance(float amount) {
            if (isactive) {
                // An active slot that runs dry switches off and drops its demand and level to
                // zero.
                if (fuel == 0) {
                    this.setState(false);
                    req = 0;
                    p = 0;
                }
            }
            t += amount;
            if (t > 0.1f) {
                float min_pow = 0;
                if (isactive) {
                    min_pow = 0.1f;
                    // While active and short of demand, a negative cooldown recovers by 0.1 × t
                    // per tick. At level 0 without demand it sinks toward -0.2; inactive slots
                    // sink toward -0.2 above level 0 and toward -0.5 at level 0.
                    if (req > p || min_pow > p) {
                        if (cooldown < 0) {
                            cooldown = Math.min(cooldown + 0.1f * t, 0);
                        }
                    } else {
                        if (cooldown > -0.5f) {
                            if (p == 0) {
                                cooldown = Math.max(cooldown - 0.02f * t, -0.2f);
                            }
                        }
                    }
                } else {
                    if (p > 0) {
                        if (cooldown > -0.2f) {
                            cooldown = Math.max(cooldown - 0.02f * t, -0.2f);
                        }
                    } else {
                        if (cooldown > -0.5f) {
                            cooldown = Math.max(cooldown - 0.05f * t, -0.5f);
                        }
                    }
                }
                if (fuel > 0) {
                    fuel = Math.max(fuel - (u * 0.1f * fuelmax * p), 0);
                }

                if (req > p || min_pow > p) {
                    if (cooldown >= 0) {
                        if (p < maxp) {
                            // Rises by 0.1 × t per tick, capped by maxp and by maxp - 0.8 + fuel
                            // level, so low fuel limits power. Example: cap 1.5 and fuel level
                            // 0.33 give a limit of 1.03.
                            p = Math.max(0, Math.min(Math.min(maxp, maxp - 0.8f + getFuelLevel()), p + 0.1f * t));
                        }
                    }
                    if (t2 > 0) {
                        t2 = 0;
                    }
                } else {
                    // Only after five seconds above demand does the level fall by 0.1 × t per
                    // tick, down to 0.1 while active or 0 when off.
                    if (p > req) {
                        if (t2 >= 5) {
                            if (p > 0) {
                                p = Math.max(min_pow, p - 0.1f * t);
                            }
                        } else {
                            t2 += t;
                        }
                    }
                }
                t = 0;
            }
        }

        public float getPowleft() {
            return maxp - p;
        }

        public float getPownow() {
            return p;
        }

        public void setState(boolean turnon) {
            isactive = turnon;
        }

        public boolean isActive() {
            return isactive;
        }

        /**
         * Stores the demand capped at maxp (zero when off) and returns this frame's output.
         * Example: power 300, level 1 and a 0.02 s frame give 6.
         */
        public float getEnergy(float req, float amount) {
            if (isActive()) {
                this.req = Math.min(req, maxp);
            } else {
                this.req = 0;
            }
            return (p * pow * amount);
        }
    }
}
