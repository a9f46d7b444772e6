// Engine stand-in: a dialog run by the rules of data/campaign/rules.csv (Rules), opened as the
// host opens one: talking to a person of a market's comm directory (PopulateOptions, the person's
// memory as $person), a comm link with a fleet (OpenCommLink, the fleet's memory as $entity) or an
// interaction with a planet or another entity such as a wreck (PopulateOptions, its memory as
// $entity). The player picks an offered option by its id.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.campaign.ui.OptionPanel;

import java.util.Map;

public class RuleDialog {
	public final InteractionDialog dialog;
	public final Map<String, MemoryAPI> memoryMap;

	/** Opens the dialog with the target as the campaign UI's current dialog and fires the trigger. */
	private RuleDialog(SectorEntityToken target, PersonAPI person, String trigger) {
		dialog = new InteractionDialog(target);
		memoryMap = Rules.memoryMap(target);
		if (person != null) memoryMap.put("person", person.getMemory());
		((CampaignUI) Global.getSector().getCampaignUI()).currentDialog = dialog;
		Rules.current.fire(null, dialog, memoryMap, trigger);
	}

	/** The player talks to a person in the market's comm directory, the market's entity the dialog's target. */
	public static RuleDialog talkTo(MarketAPI market, PersonAPI person) {
		if (!((Market) market).getCommDirectoryPeople().contains(person)) throw new IllegalArgumentException(person + " is not in the comm directory of " + market.getName());
		return new RuleDialog(market.getPrimaryEntity(), person, "PopulateOptions");
	}

	/** The player opens a comm link with the fleet. */
	public static RuleDialog commLink(CampaignFleetAPI fleet) {
		return new RuleDialog(fleet, null, "OpenCommLink");
	}

	/** The player interacts with the planet or other entity. */
	public static RuleDialog interact(SectorEntityToken entity) {
		return new RuleDialog(entity, null, "PopulateOptions");
	}

	/** Picks the offered option with this id ($option, DialogOptionSelected); throws if none is offered. */
	public void choose(String optionId) {
		for (OptionPanel.Option o : dialog.optionPanel.options) {
			if (optionId.equals(o.data)) {
				Rules.current.selectOption(dialog, memoryMap, optionId);
				return;
			}
		}
		throw new IllegalArgumentException("No option " + optionId + " among " + dialog.optionPanel.options);
	}
}
