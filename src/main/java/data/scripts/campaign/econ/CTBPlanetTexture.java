/*
 * Lookup from a planet texture path to a replacement texture name prefix, filled once when the
 * class loads.
 */
package data.scripts.campaign.econ;

import java.util.HashMap;
import java.util.Map;

public class CTBPlanetTexture {
    public final static Map<String, String> Texture_Change = new HashMap<>();

    static {
        Texture_Change.put("graphics/planets/desert.jpg", "ctb_desert_");
    }
}
