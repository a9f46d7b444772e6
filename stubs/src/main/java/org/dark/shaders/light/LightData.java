// Renderer stand-in: light data of the lighting library. Accepted; nothing is read or drawn.
package org.dark.shaders.light;

public class LightData {
	public static void readLightDataCSV(String path) {
	}
}
