// Renderer stand-in: texture data of the lighting library. Accepted; nothing is read or drawn.
package org.dark.shaders.util;

public class TextureData {
	public static void readTextureDataCSV(String path) {
	}
}
