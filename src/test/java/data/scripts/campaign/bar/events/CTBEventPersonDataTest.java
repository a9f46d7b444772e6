/*
 * Starts a new game, builds the characters and tests the alpha character's data: its person id and
 * the name shown once unlocked, the relation and XP that payments give, and how the relation sets
 * the price multiplier.
 */
package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.ui.TextPanel;
import com.fs.starfarer.loading.ModLoader;

import data.libs.CjyToolClass;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class CTBEventPersonDataTest {
	private CTBEventPersonData alpha;

	@Before
	public void newGame() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		CjyToolClass.creatCharasPicker();
		alpha = CjyToolClass.getCharaAlpha();
	}

	@Test
	public void theCharacterGetsItsIdAndItsNameOnceUnlocked() {
		assertEquals("Alrina_A-018", alpha.getPerson().getId());
		assertTrue(alpha.isUnknow());
		alpha.unlockName();
		assertEquals("Alrina A-018", alpha.getPerson().getNameString());
	}

	@Test
	public void paymentsPastTheThresholdRaiseTheRelationAndGiveXp() {
		// 4000 alone moves nothing. 2000 more crosses the threshold and gives 0.0004 relation and
		// 200 XP. A further 4000 adds nothing.
		alpha.Pay(4000f, null);
		assertEquals(0f, alpha.getPerson().getRelToPlayer().getRel(), 0f);
		alpha.Pay(2000f, null);
		assertEquals(0.0004f, alpha.getPerson().getRelToPlayer().getRel(), 1e-6f);
		assertEquals(200L, ((com.fs.starfarer.campaign.CharacterStats) Global.getSector().getPlayerStats()).getXP());
		alpha.Pay(4000f, null);
		assertEquals(0.0004f, alpha.getPerson().getRelToPlayer().getRel(), 1e-6f);
	}

	@Test
	public void theRelationSetsThePriceWithOrWithoutATextPanel() {
		// With the flag true, the change also reaches the faction's relation; with false, the
		// faction keeps 0.5 while the price still changes. The two prices, 0.8 at relation 0.5 and
		// 0.88 after a drop of 0.2, fit 1 - 0.4 x relation.
		alpha.addRel(0.5f, null, true);
		assertEquals(0.5f, alpha.getPerson().getFaction().getRelToPlayer().getRel(), 1e-6f);
		assertEquals(0.8f, alpha.getPriceMulti(), 1e-6f);
		alpha.addRel(-0.2f, new TextPanel(), false);
		assertEquals(0.88f, alpha.getPriceMulti(), 1e-6f);
		assertEquals(0.5f, alpha.getPerson().getFaction().getRelToPlayer().getRel(), 1e-6f);
	}
}
