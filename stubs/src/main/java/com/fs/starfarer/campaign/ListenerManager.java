// Engine stand-in: the sector's listeners; the engine asks it for those of a kind to call.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager implements ListenerManagerAPI {
	private final List<Object> listeners = new ArrayList<>();

	@Override
	public void addListener(Object listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/** A transient listener is not saved; the stand-in keeps no saves, so it is kept like any other. */
	@Override
	public void addListener(Object listener, boolean isTransient) {
		addListener(listener);
	}

	@Override
	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	@Override
	public void removeListenerOfClass(Class<?> c) {
		listeners.removeIf(c::isInstance);
	}

	public <T> List<T> getListeners(Class<T> c) {
		List<T> list = new ArrayList<>();
		for (Object l : listeners) if (c.isInstance(l)) list.add(c.cast(l));
		return list;
	}
}
