// Host stand-in: a character's level, skills and stats.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.combat.MutableStat;

public interface MutableCharacterStatsAPI {
	int getLevel();

	void setLevel(int level);

	void setSkillLevel(String skillId, float level);

	float getSkillLevel(String skillId);

	boolean hasSkill(String skillId);

	void setAptitudeLevel(String aptitudeId, float level);

	MutableStat getOfficerNumber();

	void addXP(long xp, TextPanelAPI text);

	void addStoryPoints(int points, TextPanelAPI text, boolean withMessage);
}
