/*
 * Starts a new game, builds the characters and plays a speak action on the alpha character's
 * portrait controller, recording the portrait sprite after each sector frame. The animation
 * advances only while a dialog is open. Creating a Bar at the home market opens one, after which
 * the speak frames from the CSV play in order, and the portrait settles on the feeling passed as
 * the end state. A pause holds the current sprite for its seconds before the action goes on.
 */
package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.campaign.Bar;
import com.fs.starfarer.campaign.Economy;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CTBCharaPortraitsManagerTest {
	private static final String P = "graphics/portraits/ctb_chara02_";

	/**
	 * Advances the sector one frame at a time and records the sprite after each step, so the list
	 * shows the animation frame by frame.
	 */
	private static List<String> sprites(Sector sector, PersonAPI person, int frames) {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < frames; i++) {
			sector.advance(Sector.FRAME_DAYS);
			seen.add(person.getPortraitSprite());
		}
		return seen;
	}

	@Test
	public void aSpeakActionPlaysTheCsvFramesOnlyWhileADialogIsOpen() throws Exception {
		Sector sector = NewGame.start(ModLoader.load(new File(".")));
		CjyToolClass.creatCharasPicker();
		CTBEventPersonData alpha = CjyToolClass.getCharaAlpha();
		alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, CTBCharaPortraitsManager.CharaFelling.DEFAULT, false);
		// With no dialog open, the action waits and the sprite stays on the default frame.
		assertEquals(Arrays.asList(P + "def.png", P + "def.png"), sprites(sector, alpha.getPerson(), 2));

		new Bar(((Economy) sector.getEconomy()).getMarket(NewGame.HOME_MARKET));
		// The first frame after the bar opens is still the default; two speak frames follow, then
		// the default again.
		assertEquals(Arrays.asList(P + "def.png", P + "smile_speak1.png", P + "smile_speak2.png", P + "def.png"), sprites(sector, alpha.getPerson(), 4));
		assertEquals(CTBCharaPortraitsManager.CharaFelling.DEFAULT, alpha.getController().getFelling());
	}

	@Test
	public void aPauseHoldsTheAnimationForItsSeconds() throws Exception {
		Sector sector = NewGame.start(ModLoader.load(new File(".")));
		CjyToolClass.creatCharasPicker();
		CTBEventPersonData alpha = CjyToolClass.getCharaAlpha();
		new Bar(((Economy) sector.getEconomy()).getMarket(NewGame.HOME_MARKET));
		alpha.getController().Action_Speak(CTBCharaPortraitsManager.CharaFelling.SMILE, null, false);
		// The 1.5-second pause covers the first three frames, and the speak animation starts on
		// the fourth.
		alpha.getController().setPause(1.5f, true, null);
		assertEquals(Arrays.asList(P + "def.png", P + "def.png", P + "def.png", P + "smile_speak1.png"), sprites(sector, alpha.getPerson(), 4));
	}
}
