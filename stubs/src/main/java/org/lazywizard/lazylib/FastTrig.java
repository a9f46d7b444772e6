// Helper-library replacement: trigonometry (exact here).
package org.lazywizard.lazylib;

public class FastTrig {
	public static double sin(double radians) {
		return Math.sin(radians);
	}
}
