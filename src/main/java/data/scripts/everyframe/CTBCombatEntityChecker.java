/*
 * Runs per-frame callbacks that other combat code registers by key, once per ship and once per
 * projectile on the field. One instance is kept in the combat data plugin under the key
 * "CTBCombatEntityChecker" and created lazily by getInstance. On each unpaused frame every ship
 * filter is advanced against each non-null, non-shuttle-pod ship and every projectile filter
 * against each non-null projectile; a filter asking to be removed has its removal callback run and
 * leaves the map at once.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CTBCombatEntityChecker implements CTBCombatDataPlugin.CTBCombatData {

    /**
     * Holds the last list fetched from the engine; it is refreshed at the start of each frame that
     * has filters.
     */
    private List<ShipAPI> ships = null;
    private final Map<String, CTBShipFilter> shipFilter = new HashMap<>();
    private List<DamagingProjectileAPI> projs = null;
    private final Map<String, CTBProjFilter> projFilter = new HashMap<>();

    /**
     * Returns the stored checker when the key is present, otherwise creates and stores one, so
     * later calls in the same combat get the same object.
     */
    public static CTBCombatEntityChecker getInstance() {
        if (CjyToolClass.getCombatDataPlugin().getCTBCombatData().containsKey("CTBCombatEntityChecker")) return (CTBCombatEntityChecker) CjyToolClass.getCombatDataPlugin().getCTBCombatData().get("CTBCombatEntityChecker");
        CTBCombatEntityChecker ans = new CTBCombatEntityChecker();
        CjyToolClass.getCombatDataPlugin().addCTBCombatData("CTBCombatEntityChecker", ans);
        return ans;
    }

    public Map<String, CTBShipFilter> getShipFilters() {
        return shipFilter;
    }

    public Map<String, CTBProjFilter> getProjFilters() {
        return projFilter;
    }

    /**
     * Putting a filter under a key already in use replaces the old one without calling its Remove.
     */
    public void addShipFilter(String key, CTBShipFilter filter) {
        shipFilter.put(key, filter);
    }

    public void addProjFilter(String key, CTBProjFilter filter) {
        projFilter.put(key, filter);
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (engine.isPaused()) return;
        if (!shipFilter.isEmpty()) {
            ships = engine.getShips();
            // Stays true only until the first ship that is not skipped, letting a filter do
            // once-per-frame work on that call.
            boolean first = true;
            // With no ships, filters are not advanced but are still polled once for removal this
            // frame.
            if (ships.isEmpty()) {
                Set<String> remove = new HashSet<>();
                for (String filter_key : shipFilter.keySet()) {
                    CTBShipFilter filter = shipFilter.get(filter_key);
                    if (filter.shouldRemove(amount)) remove.add(filter_key);
                }
                if (!remove.isEmpty()) for (String k : remove) {
                    shipFilter.get(k).Remove();
                    shipFilter.remove(k);
                }
            } else for (ShipAPI ship : ships) {
                if (ship == null || ship.isShuttlePod()) continue;
                // Keys are gathered first and removed afterwards because changing the map while
                // iterating its key set would throw ConcurrentModificationException.
                Set<String> remove = new HashSet<>();
                for (String filter_key : shipFilter.keySet()) {
                    CTBShipFilter filter = shipFilter.get(filter_key);
                    filter.advance(amount, ship, first, events);
                    // Polled once per ship, so with 10 ships a filter is asked up to 10 times per
                    // frame; once removed it is skipped for the remaining ships.
                    if (filter.shouldRemove(amount)) remove.add(filter_key);
                }
                first = false;
                if (!remove.isEmpty()) for (String k : remove) {
                    shipFilter.get(k).Remove();
                    shipFilter.remove(k);
                }
            }
        }
        if (!projFilter.isEmpty()) {
            projs = engine.getProjectiles();
            // Projectile filters follow the same flow, using advance without input events and
            // shouldRemove2 with Remove2.
            boolean first = true;
            if (projs.isEmpty()) {
                Set<String> remove = new HashSet<>();
                for (String filter_key : projFilter.keySet()) {
                    CTBProjFilter filter = projFilter.get(filter_key);
                    if (filter.shouldRemove2(amount)) remove.add(filter_key);
                }
                if (!remove.isEmpty()) for (String k : remove) {
                    projFilter.get(k).Remove2();
                    projFilter.remove(k);
                }
            } else for (DamagingProjectileAPI projectile : projs) {
                if (projectile == null) continue;
                Set<String> remove = new HashSet<>();
                for (String filter_key : projFilter.keySet()) {
                    CTBProjFilter filter = projFilter.get(filter_key);
                    filter.advance(amount, projectile, first);
                    if (filter.shouldRemove2(amount)) remove.add(filter_key);
                }
                first = false;
                if (!remove.isEmpty()) for (String k : remove) {
                    projFilter.get(k).Remove2();
                    projFilter.remove(k);
                }
            }
        }
    }

    @Override
    public boolean shouldRemove() {
        return false;
    }

    public interface CTBShipFilter {
        void advance(float amount, ShipAPI ship, boolean first, List<InputEventAPI> events);

        boolean shouldRemove(float amount);

        void Remove();
    }

    public interface CTBProjFilter {
        void advance(float amount, DamagingProjectileAPI proj, boolean first);

        boolean shouldRemove2(float amount);

        void Remove2();
    }
}
