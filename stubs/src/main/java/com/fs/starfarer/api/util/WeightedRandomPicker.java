// Host stand-in: picks one of its items at random, each with the chance of its share of the total weight.
package com.fs.starfarer.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WeightedRandomPicker<T> {
	private final List<T> items = new ArrayList<>();
	private final List<Float> weights = new ArrayList<>();
	private float total;
	private final Random random;

	public WeightedRandomPicker() {
		this(null);
	}

	public WeightedRandomPicker(Random random) {
		this.random = random;
	}

	public void add(T item) {
		add(item, 1f);
	}

	/** Items of weight 0 or less are never picked and are not added. */
	public void add(T item, float weight) {
		if (weight <= 0f) return;
		items.add(item);
		weights.add(weight);
		total += weight;
	}

	public void addAll(WeightedRandomPicker<T> other) {
		for (int i = 0; i < other.items.size(); i++) add(other.items.get(i), other.weights.get(i));
	}

	public void remove(T item) {
		int i = items.indexOf(item);
		if (i < 0) return;
		items.remove(i);
		total -= weights.remove(i);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public List<T> getItems() {
		return items;
	}

	/** Null when empty. */
	public T pick() {
		if (items.isEmpty()) return null;
		float r = (random != null ? random.nextFloat() : (float) Math.random()) * total;
		for (int i = 0; i < items.size(); i++) {
			r -= weights.get(i);
			if (r < 0f) return items.get(i);
		}
		return items.get(items.size() - 1);
	}
}
