// Host stand-in: the rift cascade effect's colours.
package com.fs.starfarer.api.impl.combat;

import java.awt.Color;

public class RiftCascadeEffect {
	public static final Color EXPLOSION_UNDERCOLOR = new Color(100, 0, 25, 100);
}
