/*
 * Builds and runs a single bar mission in one star system from a CTBBountyData. The constructor
 * works through the data's spawner list, placing derelict wrecks, hidden cargo boxes and a guard
 * fleet. Wrecks and the fleet are placed around a temporary cache near a random non-star planet,
 * and that cache is removed afterwards. Whichever spawned entity is flagged as the main target
 * becomes the mission target and sets the target system. Each advance watches the target, the
 * event flag stored under the tag and the guard fleet, clears the target when it dies or the flag
 * turns false, and ends the intel once the target is null. The static ...Param helpers build the
 * positional lists that the spawn methods read back by index, so the two sides must keep the same
 * order.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SalvageSpecialAssigner;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CTBBarMissionIntel extends BaseIntelPlugin {

    /**
     * Set only when the spawned fleet is the main target; advanceImpl then treats that fleet's
     * death as the loss of the mission target.
     */
    private boolean isbounty = false;
    private final String tag;
    private final CTBBountyData missiondata;

    public CTBBarMissionIntel(StarSystemAPI system, String tag, CTBBountyData data) {
        this.tag = tag;
        this.missiondata = data;

        List<CTBObjSpawnActionData> spawners = data.getSpawners();

        if (spawners != null) {
            // Stars are skipped so the anchor always orbits a planet. Every planet is added with
            // the default weight, so each one is equally likely.
            WeightedRandomPicker<PlanetAPI> picker = new WeightedRandomPicker<>();
            for (PlanetAPI p : system.getPlanets()) {
                if (p != null && !p.isStar()) {
                    picker.add(p);
                }
            }

            // temporary anchor near a random planet, removed once everything is spawned
            PlanetAPI anc = picker.pick();
            // The anchor orbits the planet's surface at a distance of 300 to 800 units, with a
            // 120-day period. For example, a planet of radius 200 with a random value of 0.5 gives
            // an orbit radius of 200 + 300 + 250 = 750.
            SectorEntityToken anchor = BaseThemeGenerator.addSalvageEntity(anc.getContainingLocation(), "supply_cache_small", "neutral");
            anchor.setCircularOrbitPointingDown(anc, 0,
                    anc.getRadius() + 300 + 500 * (float) Math.random(),
                    120);
            // Spawners run in list order. Once one of them sets a main target, later wrecks and
            // fleets are centred on that target instead of the anchor, so list order decides what
            // gathers around what.
            for (CTBObjSpawnActionData spawner : spawners) {
                if (spawner == null) {
                    continue;
                }
                if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.Derelict_Ship) {
                    spawnDerelictShip(system, spawner.getParams(), anchor);
                    continue;
                }
                if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.CargoBox) {
                    // Boxes do not use the anchor; addBox chooses its own hidden location in the
                    // system.
                    addBox(system, spawner.getParams());
                    continue;
                }
                if (spawner.getSpawnType() == CTBObjSpawnActionData.SpawnActionType.Fleet) {
                    spawnMissionFleet(system, spawner.getParams(), anchor);
                }
            }
            // Entities spawned while no target existed were placed relative to this anchor, but it
            // is removed after the loop regardless.
            system.removeEntity(anchor);
        }
        // Marks the mission active under the tag. advanceImpl treats this flag turning false as
        // the signal to drop the target.
        CjyToolClass.setEventData(tag, true, "$CTB_Bar_Mission_Event_Data");

        if (missiondata.getMissionTarget() != null) {
            Misc.makeImportant(missiondata.getMissionTarget(), "ctb");
        }

    }

    @Override
    protected void advanceImpl(float amount) {
        // Once the target has been cleared, the flag is written back as false and the intel ends
        // after a one-day delay. This also covers the case where no main target was ever spawned.
        if (missiondata.getMissionTarget() == null) {
            CjyToolClass.setEventData(tag, false, "$CTB_Bar_Mission_Event_Data");
            endAfterDelay(1);
        } else if (missiondata.getMissionTarget() instanceof CampaignFleetAPI && !missiondata.getMissionTarget().isAlive() || CjyToolClass.getEventData(tag, "$CTB_Bar_Mission_Event_Data") != null && !(boolean) CjyToolClass.getEventData(tag, "$CTB_Bar_Mission_Event_Data")) {
            missiondata.setMissionTarget(null);
        }

        if (missiondata.getMissionFleet() == null) {
            return;
        }

        // The guard fleet shows the target faction only while it is in the player's current
        // location, and is switched to neutral everywhere else. Each switch is made only when the
        // faction actually differs, so it is not reapplied every frame.
        if (missiondata.getMissionFleet().isInCurrentLocation() && !missiondata.getMissionFleet().getFaction().getId().equals(missiondata.getTargetFaction())) {
            missiondata.getMissionFleet().setFaction(missiondata.getTargetFaction(), true);
        } else if (!missiondata.getMissionFleet().isInCurrentLocation() && !missiondata.getMissionFleet().getFaction().getId().equals("neutral")) {
            missiondata.getMissionFleet().setFaction("neutral", true);
        }

        // A dead fleet is dropped from the data. If it was the bounty target, the mission target
        // goes with it, which ends the intel on the next advance.
        if (!missiondata.getMissionFleet().isAlive()) {
            if (isbounty) {
                missiondata.setMissionTarget(null);
            }
            missiondata.setMissionFleet(null);
        }
    }

    @Override
    protected void notifyEnded() {
        super.notifyEnded();
        // Unregisters this intel from the sector's script list so its advance stops running after
        // it ends.
        Global.getSector().removeScript(this);
    }


    /**
     * Packs derelict settings as [number, shipParams], where shipParams is [variantId, condition,
     * orbitRadius, recoverable, isMainTarget, dropData, tag]. spawnDerelictShip casts each index
     * back to these types.
     */
    public static List<Object> DerelictShipParam(int number, String variantId, ShipRecoverySpecial.ShipCondition condition, float orbitRadius, boolean recoverable, boolean isMainTarget, SalvageEntityGenDataSpec.DropData dropData, String tag) {
        List<Object> shipParams = new ArrayList<>();
        shipParams.add(variantId);
        shipParams.add(condition);
        shipParams.add(orbitRadius);
        shipParams.add(recoverable);
        shipParams.add(isMainTarget);
        shipParams.add(dropData);
        shipParams.add(tag);


        List<Object> params = new ArrayList<>();
        params.add(number);
        params.add(shipParams);
        return params;
    }

    /**
     * Spawns `number` identical wrecks through addDerelict. If a main target already exists, it
     * replaces the anchor and is also passed as the orbit focus, so the wrecks circle it. With
     * isMainTarget set and number above 1, each wreck overwrites the target in turn, so the last
     * one spawned remains the target.
     */
    protected void spawnDerelictShip(StarSystemAPI system, List<Object> params, SectorEntityToken anchor) {
        if (missiondata.getMissionTarget() != null) {
            anchor = missiondata.getMissionTarget();
        }

        int max = (int) params.get(0);
        List<Object> shipParams = (List<Object>) params.get(1);
        SalvageEntityGenDataSpec.DropData dropdata = null;
        // Index 5 may be null; the cast is applied only when drop data is present.
        if (shipParams.get(5) != null) {
            dropdata = (SalvageEntityGenDataSpec.DropData) shipParams.get(5);
        }
        for (int i = 0; i < max; i++) {
            addDerelict(system, missiondata.getMissionTarget(), (String) shipParams.get(0), (ShipRecoverySpecial.ShipCondition) shipParams.get(1), (float) shipParams.get(2), (boolean) shipParams.get(3), dropdata, (boolean) shipParams.get(4), (String) shipParams.get(6), anchor, false);
        }
    }

    /**
     * Packs fleet settings as [fleetSize, fleetpts, dropData, isMainTarget, flagShipVariantId,
     * MemoryKey]. spawnMissionFleet reads indices 0 to 5 in exactly this order.
     */
    public static List<Object> MissionFleetParam(String fleetSize, int fleetpts, SalvageEntityGenDataSpec.DropData dropData, boolean isMainTarget, String flagShipVariantId, String MemoryKey) {
        List<Object> param = new ArrayList<>();
        param.add(fleetSize);
        param.add(fleetpts);
        param.add(dropData);
        param.add(isMainTarget);
        param.add(flagShipVariantId);
        param.add(MemoryKey);
        return param;
    }


    protected void spawnMissionFleet(StarSystemAPI system, List<Object> params, SectorEntityToken anchor) {
        if (system == null) {
            return;
        }
        String size = (String) params.get(0);
        int ships = (int) params.get(1);

        if (missiondata.getMissionTarget() != null) {
            anchor = missiondata.getMissionTarget();
        }

        // The size string goes into the fleet-type slot and the int becomes combat points. All
        // other point categories are 0, so the generated fleet has no freighter, tanker,
        // transport, liner or utility points; 0.8 fills the quality-override slot.
        FleetParamsV3 fleetParams = new FleetParamsV3(
                null,
                null,
                missiondata.getTargetFaction(),
                0.8f,
                size,
                ships,
                0f, 0f, 0f, 0f, 0f, 0f);

        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(fleetParams);
        // Stored before spawning so advanceImpl can track the fleet's faction and whether it is
        // alive.
        missiondata.setMissionFleet(fleet);

        // Factions with the custom boolean "fightToTheLast" give this fleet the core flag of the
        // same meaning in its memory.
        if (Global.getSector().getFaction(missiondata.getTargetFaction()).getCustomBoolean("fightToTheLast")) {
            fleet.getMemoryWithoutUpdate().set("$core_fightToTheLast", true);
        }

        system.spawnFleet(anchor, 0, 0, fleet);
        // The guard script receives the target as it stands now. When this fleet is itself the
        // main target, that assignment happens only further down.
        fleet.addScript(new CTBGuardOBJFleetAI(fleet, missiondata.getMissionTarget()));

        // The drop data is added to both the random and the value drop lists of the fleet.
        if (params.get(2) != null && params.get(2) instanceof SalvageEntityGenDataSpec.DropData) {
            fleet.getDropRandom().add((SalvageEntityGenDataSpec.DropData) params.get(2));
            fleet.getDropValue().add((SalvageEntityGenDataSpec.DropData) params.get(2));
        }
        // Any flagship id containing "none" skips the extra ship. Otherwise a new member is
        // created unmothballed at 0.7 CR, takes the generated flagship's owner and captain, and
        // becomes the flagship. This requires the generated fleet to have a flagship.
        if (params.get(4) != null && !((String) params.get(4)).contains("none")) {
            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, (String) params.get(4));
            member.getRepairTracker().setCrashMothballed(false);
            member.getRepairTracker().setMothballed(false);
            member.getRepairTracker().setCR(0.7f);
            member.setOwner(fleet.getFlagship().getOwner());
            fleet.getFleetData().addFleetMember(member);
            PersonAPI cap = fleet.getFlagship().getCaptain();
            fleet.getFlagship().setCaptain(null);
            if (cap != null) {
                member.setCaptain(cap);
            }
            member.setFlagship(true);
        }
        boolean isMainTarget = (boolean) params.get(3);
        if (isMainTarget) {
            missiondata.setMissionTarget(fleet);
            missiondata.setTargetSystem(system);
            isbounty = true;
        }
        // Only the exact string "none" disables the key; otherwise it is set true through both
        // memory accessors.
        if (params.get(5) != null && !((String) params.get(5)).contentEquals("none")) {
            fleet.getMemory().set((String) params.get(5), true);
            fleet.getMemoryWithoutUpdate().set((String) params.get(5), true);
        }
    }

    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), getTitleColor(mode), 0f);
        addBulletPoints(info, mode);
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        // getNames() is read by position: 2 is this description paragraph, 3 is the text after the
        // system name in the bullet, and 0 and 1 are the active and ended titles used in getName.
        info.addPara(missiondata.getNames().get(2), 3f);
        addBulletPoints(info, ListInfoMode.IN_DESC);
    }

    @Override
    protected void addBulletPoints(TooltipMakerAPI info, ListInfoMode mode) {
        // The description view uses wider spacing (10) than the intel list view (3).
        float Pad = 3f;
        if (mode == ListInfoMode.IN_DESC) {
            Pad = 10f;
        }

        Color tc = getBulletColorForMode(mode);

        bullet(info);
        boolean isUpdate = getListInfoParam() != null;
        // Reads the target system, which the spawn methods set together with the main target. The
        // line is built from a random text entry, the system name and the name at index 3.
        info.addPara(CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_Goto", false) + missiondata.getTargetSystem().getName() + missiondata.getNames().get(3), Pad);
        unindent(info);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        // Null entries in the data's tag list are skipped.
        for (String tag : missiondata.getIntelTags()) {
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    @Override
    public List<ArrowData> getArrowData(SectorMapAPI map) {
        List<ArrowData> arrows = new ArrayList<>();
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        // Draws an arrow from the player fleet to the center of the target system, coloured with
        // the UI faction's base colour.
        ArrowData arrow = new ArrowData(playerFleet, missiondata.getTargetSystem().getCenter());
        arrow.color = getFactionForUIColors().getBaseUIColor();
        arrows.add(arrow);
        return arrows;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // The map location follows the mission target and becomes null once the target is cleared.
        return missiondata.getMissionTarget();
    }

    @Override
    public String getIcon() {
        return missiondata.getIcon();
    }

    @Override
    public String getName() {
        // Once the intel is ending or ended, the title switches from name 0 to name 1.
        if (isEnded() || isEnding()) {
            return missiondata.getNames().get(1);
        }
        return missiondata.getNames().get(0);
    }

    /**
     * Places one WRECKED derelict around the given target at a radius of 50 to 250, and returns
     * without doing anything when the variant or target is null. The wreck is never made the main
     * target and carries no memory tag.
     */
    public void genDerelictAroundTarget(String variantId, SectorEntityToken target, boolean recoverable, boolean canNotSalvage, SalvageEntityGenDataSpec.DropData dropData) {
        if (variantId == null || target == null) {
            return;
        }
        addDerelict(target.getStarSystem(), target, variantId, ShipRecoverySpecial.ShipCondition.WRECKED, 50f + (float) Math.random() * 200, recoverable, dropData, false, null, target, canNotSalvage);
    }

    /**
     * Shared by the spawners and genDerelictAroundTarget. A null focus falls back to the anchor,
     * and the wreck orbits at a random angle with a 999-day period.
     */
    protected void addDerelict(StarSystemAPI system, SectorEntityToken focus, String variantId, ShipRecoverySpecial.ShipCondition condition, float orbitRadius, boolean recoverable, SalvageEntityGenDataSpec.DropData dropData, boolean isMaintarget, String tag, SectorEntityToken anchor, boolean canNotSalvage) {
        DerelictShipEntityPlugin.DerelictShipData params = new DerelictShipEntityPlugin.DerelictShipData(new ShipRecoverySpecial.PerShipData(variantId, condition), false);
        SectorEntityToken ship = BaseThemeGenerator.addSalvageEntity(system, "wreck", "neutral", params);

        if (canNotSalvage) {
            // Marks the wreck's memory with "$canNotSalvage" when the caller asks for it.
            ship.getMemory().set("$canNotSalvage", true);
        }

        ship.setDiscoverable(true);
        float orbitDays = 999;
        if (focus == null) {
            focus = anchor;
        }
        ship.setCircularOrbit(focus, (float) Math.random() * 360f, orbitRadius, orbitDays);

        if (isMaintarget) {
            missiondata.setMissionTarget(ship);
            missiondata.setTargetSystem(system);
        }
        if (tag != null && !tag.contentEquals("none")) {
            ship.getMemory().set(tag, true);
            ship.getMemoryWithoutUpdate().set(tag, true);
        }

        if (dropData != null) {
            ship.addDropRandom(dropData);
        }
        if (recoverable) {
            // Attaches a ship recovery special so the wreck can be recovered. Without this step it
            // is a plain salvageable wreck.
            SalvageSpecialAssigner.ShipRecoverySpecialCreator creator = new SalvageSpecialAssigner.ShipRecoverySpecialCreator(null, 0, 0, false, null, null);
            Misc.setSalvageSpecial(ship, creator.createSpecial(ship, null));
        }
    }

    /**
     * Creates a debris field in the anchor's location and moves it onto the anchor's current
     * position. The field is placed there once and does not follow the anchor's orbit.
     */
    public static SectorEntityToken addTargetDebrisField(SectorEntityToken anchor) {
        DebrisFieldTerrainPlugin.DebrisFieldParams dp = new DebrisFieldTerrainPlugin.DebrisFieldParams(400, 0.8f, 600, 30f);
        dp.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;
        SectorEntityToken debris = Misc.addDebrisField(anchor.getContainingLocation(), dp, new Random());
        debris.setLocation(anchor.getLocation().x, anchor.getLocation().y);
        return debris;
    }

    /**
     * Packs [boxid, dropData, isMainTarget, tag]; addBox reads indices 0 to 3 in this order.
     */
    public static List<Object> BoxParam(String boxid, SalvageEntityGenDataSpec.DropData dropData, boolean isMainTarget, String flagShipVariantId, String tag) {
        List<Object> param = new ArrayList<>();
        param.add(boxid);
        param.add(dropData);
        param.add(isMainTarget);
        param.add(tag);
        return param;
    }

    /**
     * Returns null without spawning when no entity type is given. Otherwise the box goes to a
     * hidden location picked within 120 to 1120 units, using a fresh Random for each call.
     */
    protected SectorEntityToken addBox(StarSystemAPI system, List<Object> params) {
        if (params.get(0) == null) {
            return null;
        }
        String type = (String) params.get(0);

        SectorEntityToken box;
        box = BaseThemeGenerator.addEntity(new Random(), system, BaseThemeGenerator.pickHiddenLocation(new Random(), system, (float) (120 + Math.random() * 1000), null), type, "neutral").entity;

        if (params.get(1) != null) {
            // Box drop data is added only to the value drop list, unlike fleets, which add it to
            // both lists.
            box.addDropValue((SalvageEntityGenDataSpec.DropData) params.get(1));
        }
        boolean isMainTarget = (boolean) params.get(2);
        if (isMainTarget) {
            missiondata.setMissionTarget(box);
            missiondata.setTargetSystem(system);
        }
        if (params.get(3) != null && !((String) params.get(3)).contentEquals("none")) {
            box.getMemory().set((String) params.get(3), true);
            box.getMemoryWithoutUpdate().set((String) params.get(3), true);
        }
        return box;
    }
}
