// Engine stand-in: a character's level, skills, aptitudes, experience and story points.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Experience and story points are only added up here: experience never raises the level, and the
 * text panel and message flag are ignored, where the engine levels up and reports it.
 */
public class CharacterStats implements MutableCharacterStatsAPI {
	private int level = 1, storyPoints;
	private long xp;
	public final Map<String, Float> skills = new LinkedHashMap<>(), aptitudes = new LinkedHashMap<>();
	private final MutableStat officerNumber = new MutableStat(8f);

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public void setSkillLevel(String skillId, float level) {
		if (level <= 0) skills.remove(skillId);
		else skills.put(skillId, level);
	}

	@Override
	public float getSkillLevel(String skillId) {
		return skills.getOrDefault(skillId, 0f);
	}

	@Override
	public boolean hasSkill(String skillId) {
		return getSkillLevel(skillId) > 0;
	}

	@Override
	public void setAptitudeLevel(String aptitudeId, float level) {
		aptitudes.put(aptitudeId, level);
	}

	@Override
	public MutableStat getOfficerNumber() {
		return officerNumber;
	}

	@Override
	public void addXP(long xp, TextPanelAPI text) {
		this.xp += xp;
	}

	public long getXP() {
		return xp;
	}

	@Override
	public void addStoryPoints(int points, TextPanelAPI text, boolean withMessage) {
		storyPoints += points;
	}

	public int getStoryPoints() {
		return storyPoints;
	}
}
