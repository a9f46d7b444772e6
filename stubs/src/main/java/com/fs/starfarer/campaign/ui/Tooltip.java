// Engine stand-in: a tooltip or UI element: records its lines of text, the images and the cargo
// it shows. Nothing is drawn.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tooltip implements TooltipMakerAPI, PositionAPI {
	public final List<String> lines = new ArrayList<>(), images = new ArrayList<>();
	public final List<CargoAPI> cargo = new ArrayList<>();
	private Tooltip imageWithText;

	private Label add(String text) {
		lines.add(text);
		return new Label(text);
	}

	/**
	 * The pad is ignored in every addPara, and the colors in the overloads that take them; only
	 * the text is kept.
	 */
	@Override
	public LabelAPI addPara(String text, float pad) {
		return add(text);
	}

	@Override
	public LabelAPI addPara(String text, Color color, float pad) {
		return add(text);
	}

	@Override
	public LabelAPI addPara(String format, float pad, Color highlight, String... highlights) {
		return add(Label.format(format, highlights));
	}

	@Override
	public LabelAPI addPara(String format, float pad, Color color, Color highlight, String... highlights) {
		return add(Label.format(format, highlights));
	}

	@Override
	public LabelAPI addSectionHeading(String text, Alignment align, float pad) {
		return add(text);
	}

	@Override
	public LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad) {
		return add(text);
	}

	@Override
	public void addImage(String spriteName, float width, float pad) {
		images.add(spriteName);
	}

	@Override
	public void addImage(String spriteName, float width, float height, float pad) {
		images.add(spriteName);
	}

	@Override
	public void addImages(float width, float height, float pad, float imagePad, String... spriteNames) {
		images.addAll(Arrays.asList(spriteNames));
	}

	@Override
	public TooltipMakerAPI beginImageWithText(String spriteName, float imageHeight) {
		imageWithText = new Tooltip();
		imageWithText.images.add(spriteName);
		return imageWithText;
	}

	/** Adds the lines and image of the part begun by beginImageWithText. */
	@Override
	public void addImageWithText(float pad) {
		if (imageWithText == null) return;
		lines.addAll(imageWithText.lines);
		images.addAll(imageWithText.images);
		imageWithText = null;
	}

	/**
	 * Only the cargo is recorded; the stack limit, sort flag and pad are ignored.
	 */
	@Override
	public void showCargo(CargoAPI cargo, int maxStacks, boolean sort, float pad) {
		this.cargo.add(cargo);
	}

	/**
	 * Nothing is moved: it returns this same tooltip, while the game places the element at that
	 * offset from the top left.
	 */
	@Override
	public PositionAPI inTL(float x, float y) {
		return this;
	}

	@Override
	public String toString() {
		return String.join("\n", lines);
	}
}
