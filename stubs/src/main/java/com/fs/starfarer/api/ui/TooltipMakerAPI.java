// Host stand-in: builds tooltips and panels: paragraphs, headings, images, cargo.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.campaign.CargoAPI;

import java.awt.Color;

/**
 * The game's tooltip builder declares many more methods; code calling any other fails to compile
 * here.
 */
public interface TooltipMakerAPI {
	LabelAPI addPara(String text, float pad);

	LabelAPI addPara(String text, Color color, float pad);

	LabelAPI addPara(String format, float pad, Color highlight, String... highlights);

	LabelAPI addPara(String format, float pad, Color color, Color highlight, String... highlights);

	LabelAPI addSectionHeading(String text, Alignment align, float pad);

	LabelAPI addSectionHeading(String text, Color textColor, Color bgColor, Alignment align, float pad);

	void addImage(String spriteName, float width, float pad);

	void addImage(String spriteName, float width, float height, float pad);

	void addImages(float width, float height, float pad, float imagePad, String... spriteNames);

	TooltipMakerAPI beginImageWithText(String spriteName, float imageHeight);

	void addImageWithText(float pad);

	void showCargo(CargoAPI cargo, int maxStacks, boolean sort, float pad);
}
