/*
 * Keeps one sector-wide script that, every frame and even while paused, advances the portrait and
 * text managers, clears shared combat data at most about every quarter day, and drives two queues
 * of timed work. Callers reach it through getInstance, which reuses the registered script or
 * registers a new one, then queue CTBRunner objects or station spawners. Each frame every runner
 * is advanced and then asked whether it is finished; a finished runner gets whenRemove before it
 * leaves the set, so its final effect runs once. Spawners report completion from their own advance
 * and are dropped the same way, and delayed storage deliveries are one kind of runner built here.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.submarkets.StoragePlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.campaign.bar.events.CTBBarMissionEvent;
import data.scripts.campaign.bar.events.CTBCharaPortraitsManager;
import data.scripts.campaign.bar.events.CTBCommonImportantIntel;
import data.scripts.campaign.bar.events.CTBEventTextManager;
import data.scripts.campaign.bar.events.CTBScholarBarEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CTBObjRunner implements EveryFrameScript {
	private CTBEventTextManager tmanager = null;
	private CTBCharaPortraitsManager pmanager = null;
	/**
	 * MissionStationSpawner does not override equals, so the set holds each spawner by identity
	 * and spawners with equal arguments are kept separately.
	 */
	private final Set<MissionStationSpawner> spawners = new HashSet<>();
	/**
	 * The set holds runners by identity while lookups go by getId, so several runners with the
	 * same id can sit here together, for example two delayed deliveries both named
	 * "putCommodityToStorageDelay".
	 */
	private final Set<CTBRunner> runners = new HashSet<>();

	/**
	 * advance is called each frame, shouldRemove right after it, and whenRemove once just before
	 * the runner is dropped.
	 */
	public interface CTBRunner{
		void advance(float amount);
		void whenRemove();
		boolean shouldRemove();
		String getId();
	}

	/**
	 * Never reports done, so the sector keeps running this script for the rest of the game.
	 */
	public boolean isDone() {
		return false;
	}

	public void addRunner(CTBRunner runner){
		runners.add(runner);
	}

	/**
	 * Returns the first match in HashSet iteration order; when ids repeat, which runner comes back
	 * is unspecified.
	 */
	public CTBRunner getRunner(String id){
		for(CTBRunner runner:runners){
			if (runner!=null&&runner.getId().contentEquals(id)) {
				return runner;
			}
		}
		return null;
	}

	public void removeRunner(CTBRunner runner){
		runners.remove(runner);
	}

	/**
	 * Removes only the first runner found with this id; any others sharing it stay queued.
	 */
	public void removeRunner(String id){
		CTBRunner r=null;
		for(CTBRunner runner:runners){
			if (runner!=null&&runner.getId().contentEquals(id)) {
				r=runner;
				break;
			}
		}
		if(r!=null) removeRunner(r);
	}

	public boolean hasRunner(String id){
		for(CTBRunner runner:runners){
			if (runner!=null&&runner.getId().contentEquals(id)) {
				return true;
			}
		}
		return false;
	}

	public boolean runWhilePaused() {
		return true;
	}

	/**
	 * The hasScript check comes before the scan; if no instance is registered, a new one is added
	 * to the sector so later calls find and reuse it.
	 */
	public static CTBObjRunner getInstance() {
		if (Global.getSector().hasScript(CTBObjRunner.class)) {
			for (EveryFrameScript sc : Global.getSector().getScripts()) {
				if (sc instanceof CTBObjRunner) {
					return (CTBObjRunner) sc;
				}
			}
		}
		CTBObjRunner rn = new CTBObjRunner();
		Global.getSector().addScript(rn);
		return rn;
	}
	/**
	 * In dev mode a new CTBEventTextManager is built on every call, including the one made each
	 * frame from advance; otherwise one instance is created lazily and reused.
	 */
	public CTBEventTextManager getTextManagerInstance(){
		if (tmanager == null||Global.getSettings().isDevMode()) {
			tmanager = new CTBEventTextManager();
		}
		return tmanager;
	}
	public CTBCharaPortraitsManager getPortraitsManagerInstance(){
		if (pmanager == null) {
			pmanager = new CTBCharaPortraitsManager();
		}
		return pmanager;
	}

	public void addStationSpawner(String FactionID,SectorEntityToken target,float days){
		spawners.add(new MissionStationSpawner(FactionID,target,days));
	}
	/**
	 * The first call only stores the current timestamp in sector memory; later calls clear data
	 * once more than 0.25 days have passed and restamp. Example: stamped at day 10.0, a call at
	 * day 10.2 does nothing, and a call at day 10.3 clears both stores and stamps 10.3.
	 */
	public void clearCombatDataAction(){
		String key="$CTBClearDataActKey";
		if(Global.getSector().getMemoryWithoutUpdate().contains(key)){
			if(Global.getSector().getClock().getElapsedDaysSince(Global.getSector().getMemoryWithoutUpdate().getLong(key))>0.25f){
				Global.getSector().getMemoryWithoutUpdate().set(key,Global.getSector().getClock().getTimestamp());
				CjyToolClass.getCustomData().clear();
				if(Global.getCombatEngine()!=null&&Global.getCombatEngine().getCustomData()!=null&&!Global.getCombatEngine().getCustomData().isEmpty()){
					Global.getCombatEngine().getCustomData().clear();
				}
			}
		}else Global.getSector().getMemoryWithoutUpdate().set(key,Global.getSector().getClock().getTimestamp());
	}
	public void advance(float amount) {
		getPortraitsManagerInstance().advance(amount);
		getTextManagerInstance().advance(amount);
		clearCombatDataAction();
		if(!runners.isEmpty()){
			// Finished runners are collected here and removed after the loop, because removing
			// from a HashSet while iterating it would throw ConcurrentModificationException.
			Set<CTBRunner> rm=new HashSet<>();
			for(CTBRunner runner:runners){
				if(runner==null) continue;
				runner.advance(amount);
				if(runner.shouldRemove()){
					runner.whenRemove();
					rm.add(runner);
				}
			}
			runners.removeAll(rm);
		}
		if(!spawners.isEmpty()){
			Set<MissionStationSpawner> rm=new HashSet<>();
			for(MissionStationSpawner spawner:spawners){
				if(spawner.advance())rm.add(spawner);
			}
			spawners.removeAll(rm);
		}
	}

	/**
	 * The delivery happens in the runner's whenRemove, once more than the given number of days
	 * have passed; its advance does nothing.
	 */
	public void putCommodityToStorageDelay(MarketAPI market,String type,Object param,int num,float days){
		putCommodityToStorageDelay delay=new putCommodityToStorageDelay(market,type,param,num,days);
		addRunner(delay);
	}

	@SuppressWarnings("deprecation")
	private class putCommodityToStorageDelay implements CTBRunner{
		private final MarketAPI market;
		private final Object obj;
		private final String type;
		private final float days;
		private final int num;
		private final long timestamp;

		public putCommodityToStorageDelay(MarketAPI market, String type, Object param, int num, float days){
			this.market=market;
			this.obj=param;
			this.type=type;
			this.days=days;
			this.num=num;
			this.timestamp=Global.getSector().getClock().getTimestamp();
			// Field initializers run before the constructor body, so this assignment replaces the
			// default id and lets hasRunner and getRunner tell ship deliveries apart from other
			// deliveries.
			if(type.contains("FleetMember")) id="putShipsToStorageDelay";
		}

		@Override
		public void advance(float amount) {

		}

		@Override
		public void whenRemove() {
			// The storage submarket is created if missing and marked as paid to unlock, so the
			// delivered goods land in storage the player can open.
			if(market.getSubmarket("storage")==null) market.addSubmarket("storage");
			SubmarketAPI sub=market.getSubmarket("storage");
			((StoragePlugin)sub.getPlugin()).setPlayerPaidToUnlock(true);
			// Branches are tried in order using substring matches, so the first keyword found in
			// type wins; obj must be a String id for Commodity, Weapon and Fighter, a
			// FleetMemberAPI for FleetMember, and is passed unchanged for Special.
			if(type.contains("Commodity")){
				sub.getCargo().addCommodity((String)obj,num);
			}else if(type.contains("Weapon")){
				sub.getCargo().addWeapons((String)obj,num);
			}else if(type.contains("Fighter")){
				sub.getCargo().addFighters((String)obj,num);
			}else if(type.contains("Special")){
				sub.getCargo().addItems(CargoAPI.CargoItemType.SPECIAL,obj,num);
			}else if(type.contains("FleetMember")){
				sub.getCargo().getMothballedShips().addFleetMember((FleetMemberAPI)obj);
			}else if(type.contains("Memory")){
				// Sets the flag on both the character's memory and sector memory, builds an intel
				// entry with an arrow from the player fleet to the character's market, and marks
				// the character important under its own reason tag.
				if(((String)obj).contains("$CTB_AlphaNanoFixed")) {
					CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set((String)obj,true);
					Global.getSector().getMemoryWithoutUpdate().set((String)obj,true);
					Set<String> tags=new HashSet<>();
					tags.add("Accepted");
					List<IntelInfoPlugin.ArrowData> ArrowData1=new ArrayList<>();
					ArrowData1.add(new IntelInfoPlugin.ArrowData(Global.getSector().getPlayerFleet(),CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity()));
					CTBCommonImportantIntel intel;
					intel=new CTBCommonImportantIntel(0f,new CTBCommonImportantIntel.CTBIntelStringCreator() {
						@Override
						public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
							Color h=Misc.getHighlightColor();
							Color g=Misc.getGrayColor();
							Color tc=Misc.getTextColor();
							float pad=3f;
							float opad=10f;
							info.addImages(width, 120f, opad, 2f*opad, CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE,""), Global.getSettings().getSpecialItemSpec("pristine_nanoforge").getIconName());
							info.addPara(getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_FixedNano_Text",false), 4f);
						}
						@Override
						public String getTitle() {
							return getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_FixedNano_Title",false);
						}
						@Override
						public String getName(boolean end) {
							if(end){
								return getTitle()+" - "+getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);
							}else return getTitle();
						}
					},tags,ArrowData1,CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(),Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"), (String)obj);
					Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "ctb_alphanano");
					// The intel is registered with the manager and as a sector script only while
					// it is not already done.
					if(!intel.isDone()){
						Global.getSector().getIntelManager().addIntel(intel, false);
						Global.getSector().addScript(intel);
					}
				}else if(((String)obj).contains("$CTB_AlphaALSResearchComplete")){
					CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set((String)obj,true);
					Global.getSector().getMemoryWithoutUpdate().set((String)obj,true);
					Set<String> tags=new HashSet<>();
					tags.add("Accepted");
					List<IntelInfoPlugin.ArrowData> ArrowData1=new ArrayList<>();
					ArrowData1.add(new IntelInfoPlugin.ArrowData(Global.getSector().getPlayerFleet(),CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity()));
					CTBCommonImportantIntel intel;
					intel=new CTBCommonImportantIntel(0f,new CTBCommonImportantIntel.CTBIntelStringCreator() {
						@Override
						public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
							Color h=Misc.getHighlightColor();
							Color g=Misc.getGrayColor();
							Color tc=Misc.getTextColor();
							float pad=3f;
							float opad=10f;
							info.addImages(width, 120f, opad, 2f*opad, CjyToolClass.getCharaAlpha().getController().genSpriteNameDirectly(CTBCharaPortraitsManager.CharaFelling.SMILE,""));
							info.addPara(getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_ALTenshi_Text",false), 3f, CTBScholarBarEvent.TenshiColor,new String[]{"Tenshi"});
						}
						@Override
						public String getTitle() {
							return getTextManagerInstance().GenerateRandomTexts("Alrina_Intel_ALTenshi_Title",false);
						}
						@Override
						public String getName(boolean end) {
							if(end){
								return getTitle()+" - "+getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);
							}else return getTitle();
						}
					},tags,ArrowData1,CjyToolClass.getCharaAlpha().getPerson().getMarket().getPrimaryEntity(),Global.getSettings().getSpriteName("intel", "CTB_CharaAlpha_Intel"), (String)obj);
					Misc.makeImportant(CjyToolClass.getCharaAlpha().getPerson(), "ctb_alphaALS");
					// Unlike the nanoforge branch, this one also moves the scholar bar event to
					// State.THIRD.
					CTBScholarBarEvent.setState(CTBScholarBarEvent.State.THIRD);
					if(!intel.isDone()){
						Global.getSector().getIntelManager().addIntel(intel, false);
						Global.getSector().addScript(intel);
					}
				}
			}
		}

		@Override
		public boolean shouldRemove() {
			// The comparison is strict. Example: queued at day 5 with days 3, the delivery fires
			// on the first frame after day 8.
			return Global.getSector().getClock().getElapsedDaysSince(this.timestamp)>days;
		}

		/**
		 * Declared after the constructor but still initialized before the constructor body runs.
		 */
		private String id="putCommodityToStorageDelay";
		@Override
		public String getId() {
			return id;
		}
	}

	/**
	 * Waits a number of sector days, then spawns a refinery station for the faction at the target
	 * through CTBBarMissionEvent.GenRefineryStation, only once.
	 */
	public class MissionStationSpawner{
		private long timestamp;
		private float days;
		private final String FactionID;
		private final SectorEntityToken target;
		private boolean complete=false;

		public MissionStationSpawner(String FactionID, SectorEntityToken target, float days){
			this.days=days;
			this.timestamp=Global.getSector().getClock().getTimestamp();
			this.FactionID=FactionID;
			this.target=target;
		}

		public boolean advance(){
			// Once complete, the spawner keeps reporting true so the owning loop drops it.
			if(complete) return true;
			if(Global.getSector().getClock().getElapsedDaysSince(this.timestamp)>days){
				// For the player faction the spawn waits until the player owns a market: if none
				// is found, it retries 10 days later. Example: days 5, checked at day 5.1 with no
				// player market, so days becomes 10 and the clock restarts. If the economy has no
				// markets at all, this check is skipped and the station spawns.
				if(FactionID.contentEquals("player")){
					// every market in the economy is checked for one owned by the player
					Iterator<MarketAPI> iterator=Global.getSector().getEconomy().getMarketsCopy().iterator();
					if(iterator.hasNext()){
						boolean owned=false;
						while(iterator.hasNext()){
							MarketAPI mk=iterator.next();
							if(mk!=null&&mk.getFactionId().contentEquals("player")){
								owned=true;
								break;
							}
						}
						if(!owned){
							days=10f;
							timestamp=Global.getSector().getClock().getTimestamp();
							return false;
						}
					}
				}
				CTBBarMissionEvent.GenRefineryStation(FactionID,target);
				complete=true;
				return true;
			}
			return false;
		}
	}
}
