// Host stand-in: the sector's listeners (colony, fleet and other event listeners).
package com.fs.starfarer.api.campaign.listeners;

public interface ListenerManagerAPI {
	void addListener(Object listener);

	void addListener(Object listener, boolean isTransient);

	void removeListener(Object listener);

	void removeListenerOfClass(Class<?> c);
}
