// Host stand-in: the host's static entry point to its services. The launcher fills it.
package com.fs.starfarer.api;

import org.apache.log4j.Logger;

public class Global {
	private static SettingsAPI settings;

	public static SettingsAPI getSettings() {
		return settings;
	}

	public static void setSettings(SettingsAPI s) {
		settings = s;
	}

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c);
	}
}
