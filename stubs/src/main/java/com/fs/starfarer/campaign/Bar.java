// Engine stand-in: a market's bar. It asks each bar event creator of the sector (those with a
// frequency weight above 0) for its event, shows the prompt and option of each event that shows
// at the market, and runs the chosen event's dialog option by option until the event is done.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BarEventManager;
import com.fs.starfarer.api.impl.campaign.intel.bar.events.BaseBarEventCreator;
import com.fs.starfarer.campaign.ui.InteractionDialog;
import com.fs.starfarer.campaign.ui.OptionPanel;
import com.fs.starfarer.campaign.ui.TextPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bar {
	/** The data of the bar's own option to leave. */
	public static final String LEAVE = "leave_bar";
	public final MarketAPI market;
	public final InteractionDialog dialog;
	public final Map<String, MemoryAPI> memoryMap = new LinkedHashMap<>();
	public final List<PortsideBarEvent> events = new ArrayList<>();
	private PortsideBarEvent current;

	/** Opens the bar's dialog (the campaign UI's current dialog) and shows the events' prompts. */
	public Bar(MarketAPI market) {
		this.market = market;
		dialog = new InteractionDialog(market.getPrimaryEntity());
		memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
		memoryMap.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
		memoryMap.put("market", market.getMemoryWithoutUpdate());
		((CampaignUI) Global.getSector().getCampaignUI()).currentDialog = dialog;
		for (BaseBarEventCreator creator : BarEventManager.getInstance().getCreators()) {
			if (creator.getBarEventFrequencyWeight() <= 0f) continue;
			PortsideBarEvent event = creator.createBarEvent();
			if (event != null && !event.shouldRemoveEvent() && event.shouldShowAtMarket(market)) events.add(event);
		}
		showPrompts();
	}

	private void showPrompts() {
		dialog.optionPanel.clearOptions();
		for (PortsideBarEvent event : events) event.addPromptAndOption(dialog, memoryMap);
		dialog.optionPanel.addOption("Leave", LEAVE);
	}

	/** Picks the offered option with this text; throws if none is offered. */
	public void choose(String optionText) {
		for (OptionPanel.Option o : dialog.optionPanel.options) {
			if (o.text.equals(optionText)) {
				select(o.text, o.data);
				return;
			}
		}
		throw new IllegalArgumentException("No option \"" + optionText + "\" among " + dialog.optionPanel.options);
	}

	/** Picks the offered option at this index. */
	public void choose(int index) {
		OptionPanel.Option o = dialog.optionPanel.options.get(index);
		select(o.text, o.data);
	}

	/** At the bar an event's option starts its dialog (init); inside it the event gets the option. */
	public void select(String optionText, Object optionData) {
		if (current == null) {
			if (LEAVE.equals(optionData)) {
				leave();
				return;
			}
			if (!(optionData instanceof PortsideBarEvent) || !events.contains(optionData)) throw new IllegalArgumentException("Not an event of this bar: " + optionData);
			current = (PortsideBarEvent) optionData;
			dialog.optionPanel.clearOptions();
			current.init(dialog, memoryMap);
		} else current.optionSelected(optionText, optionData);
		if (current != null && current.isDone()) {
			if (current.shouldRemoveEvent()) events.remove(current);
			current = null;
			showPrompts();
		}
	}

	/** Closes the dialog. */
	public void leave() {
		current = null;
		dialog.optionPanel.clearOptions();
		CampaignUI ui = (CampaignUI) Global.getSector().getCampaignUI();
		if (ui.currentDialog == dialog) ui.currentDialog = null;
	}

	/** The event whose dialog runs, or null at the bar. */
	public PortsideBarEvent getCurrentEvent() {
		return current;
	}

	/** The first event of the class at this bar, or null. */
	public <T extends PortsideBarEvent> T getEvent(Class<T> c) {
		for (PortsideBarEvent e : events) if (c.isInstance(e)) return c.cast(e);
		return null;
	}

	public TextPanel getText() {
		return dialog.textPanel;
	}

	/** The texts of the options offered now. */
	public List<String> getOptionTexts() {
		List<String> texts = new ArrayList<>();
		for (OptionPanel.Option o : dialog.optionPanel.options) texts.add(o.text);
		return texts;
	}
}
