// Host stand-in: an intel item. The intel screen asks it for its list entry, description and map data.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.List;
import java.util.Set;

public interface IntelInfoPlugin {
	enum ListInfoMode {
		IN_DESC, INTEL, MESSAGES
	}

	class ArrowData {
		public SectorEntityToken from;
		public SectorEntityToken to;
		public java.awt.Color color;

		public ArrowData(SectorEntityToken from, SectorEntityToken to) {
			this.from = from;
			this.to = to;
		}
	}

	void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode);

	String getSmallDescriptionTitle();

	void createSmallDescription(TooltipMakerAPI info, float width, float height);

	String getIcon();

	Set<String> getIntelTags(SectorMapAPI map);

	SectorEntityToken getMapLocation(SectorMapAPI map);

	List<ArrowData> getArrowData(SectorMapAPI map);

	boolean isHidden();

	boolean isEnded();

	/** The intel manager sets when the player got the intel. */
	void setPlayerVisibleTimestamp(Long timestamp);
}
