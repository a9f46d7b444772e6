/*
 * Starts the shader library, then loads this mod's light and texture data tables from their CSV
 * files.
 */
package data.scripts;

import org.dark.shaders.light.LightData;
import org.dark.shaders.util.ShaderLib;
import org.dark.shaders.util.TextureData;

public class CTBModPluginAlt {

    public static void initShaderLib() {
        ShaderLib.init();
        LightData.readLightDataCSV("data/lights/CTB_light_data.csv");
        TextureData.readTextureDataCSV("data/lights/CTB_texture_data.csv");
    }
}
