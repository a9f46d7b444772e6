/*
 * Checks how CTBRebelHostileActivityFactor.addEvent registers the factor with a new game's sector.
 */
package data.scripts.campaign.intel.event;

import static org.junit.Assert.*;

import com.fs.starfarer.api.impl.campaign.intel.events.HostileActivityEventIntel;
import com.fs.starfarer.campaign.ListenerManager;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.loading.ModLoader;

import java.io.File;

import org.junit.Test;

/** The rebels' factor of the hostile activity against the player's colonies. */
public class CTBRebelHostileActivityFactorTest {
	@Test
	public void addEventLeavesOneRegisteredFactorHoweverOftenCalled() throws Exception {
		Sector sector = NewGame.start(ModLoader.load(new File(".")));
		// the host's hostile activity intel, there once the player has colonies
		sector.getIntelManager().addIntel(new HostileActivityEventIntel(), false);
		// Two calls still leave one listener of the factor's class, so repeated calls do not
		// stack.
		CTBRebelHostileActivityFactor.addEvent();
		CTBRebelHostileActivityFactor.addEvent();
		assertEquals(1, ((ListenerManager) sector.getListenerManager()).getListeners(CTBRebelHostileActivityFactor.class).size());
	}

	@Test(expected = NullPointerException.class)
	public void addEventNeedsTheHostileActivityIntel() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		// With no HostileActivityEventIntel registered, addEvent throws NullPointerException.
		// Callers need that intel in place first.
		CTBRebelHostileActivityFactor.addEvent();
	}
}
