/*
 * Holds a spawn action type together with its untyped parameter list; the list is stored as
 * passed, so each caller decides what its entries mean for that type.
 */
package data.scripts.campaign.bar.events;

import java.util.List;

public class CTBObjSpawnActionData {
    public enum SpawnActionType {//行动类型
        Fleet,
        Derelict_Ship,
        CargoBox,
        DeliveryTarget,
    }

    private final SpawnActionType spawn_type;
    private final List<Object> params;

    public CTBObjSpawnActionData(SpawnActionType type, List<Object> params) {
        spawn_type = type;
        this.params = params;
    }


    public SpawnActionType getSpawnType() {
        return spawn_type;
    }

    public List<Object> getParams() {
        return params;
    }

}
