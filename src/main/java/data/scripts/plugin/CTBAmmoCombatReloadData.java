/*
 * Keeps per-id combat state in plain maps: ammo-type magazines, integer, float and boolean values,
 * point lists and lists of targets already shot. Three maps share keys for ammo. getAmmo spends
 * one round from MagLeft and calls reloadstart when the magazine is empty or unknown, and
 * reloadstart moves the queued next type into place. CheckShootlist keeps its counter in
 * IntegerMap under the same id, so it shares that key with GetInt and the integer setters.
 */
package data.scripts.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class CTBAmmoCombatReloadData {
    /**
     * These are raw maps and reads cast their values to String, Integer or Float, so each map must
     * hold only the type its setters store or the cast throws ClassCastException.
     */
    private final Map AmmoNow, AmmoNext, MagLeft, IntegerMap, FloatMap;
    private final Map<String, List<Vector2f>> ShipMap;
    private final Map<String, List<String>> ShootlistMap;
    private final Map<String, Boolean> booleanMap;

    public CTBAmmoCombatReloadData() {
        AmmoNow = new HashMap();
        AmmoNext = new HashMap();
        MagLeft = new HashMap();
        IntegerMap = new HashMap();
        FloatMap = new HashMap();
        ShipMap = new HashMap<>();
        ShootlistMap = new HashMap<>();
        booleanMap = new HashMap<>();
    }

    // Clear All
    public void clearAll() {
        AmmoNow.clear();
        AmmoNext.clear();
        MagLeft.clear();
        IntegerMap.clear();
        FloatMap.clear();
        ShipMap.clear();
        ShootlistMap.clear();
        booleanMap.clear();
    }

    // AmmoNow
    public String getNowType(String id) {
        if (AmmoNow.containsKey(id)) {
            return (String) AmmoNow.get(id);
        }
        return null;
    }

    // AmmoNext
    public String getNextType(String id) {
        if (AmmoNext.containsKey(id)) {
            return (String) AmmoNext.get(id);
        }
        return null;
    }

    /**
     * Spends one round and returns the loaded type. For example, with magnum 3 on a new id,
     * reloadstart loads 3 rounds of nextammo and this call leaves 2. The next two calls leave 1
     * and 0, and the fourth finds 0, reloads to 3 and returns the type that was queued.
     */
    public String getAmmo(int magnum, String nextammo, String id) {
        if (!MagLeft.containsKey(id)) {
            reloadstart(magnum, nextammo, id);
        }
        if ((Integer) MagLeft.get(id) == 0) {
            reloadstart(magnum, nextammo, id);
        }
        setLeft(id, (Integer) MagLeft.get(id) - 1);
        return getNowType(id);

    }


    /**
     * Empties the magazine whatever its count, so the next getAmmo reloads at once and loads this
     * nextammo when it is non-null; until then nowammo shows only through getNowType.
     */
    public void updateData(String nowammo, String nextammo, String id) {
        if (!MagLeft.containsKey(id)) {
            setLeft(id, 0);
        }
        if ((Integer) MagLeft.get(id) != 0) {
            setLeft(id, 0);
        }
        setNow(id, nowammo);
        setNext(id, nextammo);

    }

    public void updateDataInt(int value, String id) {
        IntegerMap.put(id, value);

    }

    public void AddDataInt(int value, String id) {
        if (!IntegerMap.containsKey(id)) {
            IntegerMap.put(id, 0);
        }
        IntegerMap.put(id, (Integer) IntegerMap.get(id) + value);

    }

    /**
     * Reading an unknown id stores 0 for it, so a read also creates the entry; GetFloat and
     * GetBoolean do the same with 0 and false.
     */
    public Integer GetInt(String id) {
        if (IntegerMap.containsKey(id)) {
            return (Integer) IntegerMap.get(id);
        }
        IntegerMap.put(id, 0);
        return 0;
    }

    public void updateDataBoolean(Boolean value, String id) {
        booleanMap.put(id, value);
    }

    public boolean GetBoolean(String id) {
        if (booleanMap.containsKey(id)) {
            return booleanMap.get(id);
        }
        booleanMap.put(id, false);
        return false;
    }

    public void updateDataFloat(float value, String id) {
        FloatMap.put(id, value);

    }

    public void AddDataFloat(float value, String id) {
        if (!FloatMap.containsKey(id)) {
            FloatMap.put(id, 0f);
        }
        FloatMap.put(id, (Float) FloatMap.get(id) + value);

    }

    public Float GetFloat(String id) {
        if (FloatMap.containsKey(id)) {
            return (Float) FloatMap.get(id);
        }
        FloatMap.put(id, 0f);
        return 0f;
    }

    /**
     * When MagLeft already holds the id and a next type is queued, that type becomes current and
     * nextammo is queued. In every other case, including the first reload, both become nextammo.
     * The magazine is then refilled to magnum.
     */
    public void reloadstart(int magnum, String nextammo, String id) {
        if (MagLeft.containsKey(id)) {
            if (((String) AmmoNext.get(id)) != null) {
                setNow(id, ((String) AmmoNext.get(id)));
                setNext(id, (nextammo));
            } else {
                setNow(id, (nextammo));
                setNext(id, (nextammo));
            }

        } else {
            setNow(id, (nextammo));
            setNext(id, (nextammo));

        }
        setLeft(id, magnum);

    }

    public void setNow(String id, String ammo) {
        AmmoNow.put(id, ammo);
    }

    public void setNext(String id, String ammo) {
        AmmoNext.put(id, ammo);

    }

    public void setLeft(String id, int count) {
        MagLeft.put(id, count);

    }

    public void Creat_ResetDataShip(String id, List<Vector2f> list) {
        ShipMap.put(id, list);
    }

    private boolean haskeyradar(String id) {
        return ShipMap.containsKey(id);
    }

    /**
     * Returns false when any stored entry contains targetid as a substring, so a partial id also
     * counts as already shot. Otherwise it returns true and, only when update is set, records the
     * target and adds one to the id's counter. For example, with max 3 the third new target brings
     * the counter to 3, which resets it to 0 and clears the list.
     */
    public boolean CheckShootlist(String id, String targetid, int max, boolean update) {
        List<String> list;
        boolean hasid = false;
        if (!ShootlistMap.containsKey(id)) {
            list = new ArrayList();
            ShootlistMap.put(id, list);
        } else {
            list = ShootlistMap.get(id);
        }
        if (!list.isEmpty()) {
            for (String listID : list) {
                if (listID.contains(targetid)) {
                    hasid = true;
                    break;
                }
            }
        }
        if (hasid) {
            return (false);
        } else {

            if (update) {
                list.add(targetid);
                AddDataInt(1, id);
                if (GetInt(id) >= max) {
                    updateDataInt(0, id);
                    list.clear();
                }
                ShootlistMap.put(id, list);
            }

            return (true);
        }

    }
}
