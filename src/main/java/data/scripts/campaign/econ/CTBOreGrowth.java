/*
 * Simulates a crystal plant spreading over a colonised planet as a market hazard condition,
 * keeping every piece of its progress in sector memory under keys that end in the planet id. Once
 * per in-game day, advance moves a stage counter, grows blue and purple progress values that
 * compound on their own size, and swaps crystal ore conditions as their levels rise or fall. From
 * stage 2 on, growthCheck also strips or downgrades the planet's other conditions as total
 * progress passes fixed thresholds. apply turns the stored hazard value into a flat hazard
 * modifier, and applyVisuals retextures and recolours the planet for its stage. All per-planet
 * data is created lazily by getGrowthData, on whichever of advance, applyVisuals or the tooltip
 * reads it first.
 */
package data.scripts.campaign.econ;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier;
import com.fs.starfarer.api.impl.campaign.econ.BaseHazardCondition;
import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBOreGrowth extends BaseHazardCondition implements MarketImmigrationModifier {
	
	/**
	 * Adds the stored hazard value as a flat hazard modifier under the given id, labelled with the
	 * condition name. The nonzero test goes through getHazardData, which creates the key as 0 on
	 * first use and truncates the value times 100 to an int. A stored 0.25 tests as 25 and adds
	 * 0.25, while any magnitude below 0.01 truncates to 0 and adds nothing.
	 */
	@Override
	public void apply(String id) {
		super.apply(id);
		if (market == null || market.getPlanetEntity() == null) return;
		if(getHazardData(market.getPlanetEntity().getId()) != 0) {
			market.getHazard().modifyFlat(id, Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_" + market.getPlanetEntity().getId()),getName());
		}
	}

	/**
	 * Runs the base class unapply, returns early when the market has no planet entity, and
	 * otherwise removes the hazard modifier whose source key is the planet id.
	 */
	@Override
	public void unapply(String id) {
		super.unapply(id);
		if (market.getPlanetEntity() == null) return;
		market.getHazard().unmodify(market.getPlanetEntity().getId());
	}
	
	/**
	 * Counts in-game days since the last growth tick. It is a plain instance field and is not kept
	 * in sector memory.
	 */
	protected float timer = 0f;
	/**
	 * Days between growth ticks. advance fires once the timer is strictly greater than this value.
	 */
	private static final float GrowthDelay = 1f;
	
	//青色晶体生长数据
	private float getBlueGrowth() {
		// Blue progress toward the next blue level, which reads as 0 until it is first set. The
		// other per-planet getters below follow the same absent-means-default pattern.
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetBlueGrowth" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetBlueGrowth" + market.getPlanetEntity().getId());
	}
	
	private void setBlueGrowth(float growth) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetBlueGrowth" + market.getPlanetEntity().getId(), growth);
	}
	
	/**
	 * Read-modify-write of the stored value. Negative amounts lower it, and nothing clamps the
	 * result here.
	 */
	private void addBlueGrowth(float growth) {
		float g = getBlueGrowth() + growth;
		setBlueGrowth(g);
	}
	
	//植物是否生长完毕
	private boolean isGrowthOver() {
		// Once this is true, advance returns at once, so no more stage changes, growth or
		// condition swaps happen for this planet. It reads false until first set.
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetGrowthOver" + market.getPlanetEntity().getId()) == null) return false;
		return Global.getSector().getMemoryWithoutUpdate().getBoolean("$CTBPlanetGrowthOver" + market.getPlanetEntity().getId());
	}
	
	private void setGrowthOver(boolean isover) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetGrowthOver" + market.getPlanetEntity().getId(), isover);
	}
	
	/**
	 * Swaps one market condition for another, and either id may be null so that it only adds or
	 * only removes. The surveyed flag is taken before any change: if every current condition is
	 * surveyed, which is also true with no conditions, the added condition is marked surveyed too.
	 */
	private void AddRemoveCondition(String add, String remove) {
		boolean Surveyed = true;
		for(MarketConditionAPI cond :market.getConditions()){
			if(!cond.isSurveyed()){
				Surveyed = false;
				break;
			}
		}
		if(remove != null && market.getCondition(remove) != null){
			// The condition's plugin is unapplied before the condition is dropped from the market.
			market.getCondition(remove).getPlugin().unapply(add);
			market.removeCondition(remove);
		}
		if(add != null){
			market.addCondition(add);
			if(Surveyed)market.getCondition(add).setSurveyed(true);
			
		}
		
	}
		
	//目标生长等级
	private int getTargetGrowthLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetTargetGrowthLevel" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetTargetGrowthLevel" + market.getPlanetEntity().getId());
	}
	
	private void setTargetGrowthLevel(float level) {
		// Truncates toward zero, so 4.75 stores 4. Results below 1 store nothing and leave any
		// earlier value in place.
		int lv = (int)level;
		if(lv > 0)Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetTargetGrowthLevel" + market.getPlanetEntity().getId(), lv);
	}

	//紫色晶体乘数
	private float getPurpleMulti() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleMulti" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetPurpleMulti" + market.getPlanetEntity().getId());
	}
	
	private void setPurpleMulti(float multi) {
		// Only positive multipliers are stored. A zero or negative one leaves the key unset, so
		// getPurpleMulti reads 0 and purple progress does not move on a fresh planet. For example,
		// base 0.25 with very_cold (-0.4) gives -0.15, which is not stored.
		if(multi > 0)Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleMulti" + market.getPlanetEntity().getId(), multi);
	}
	//紫色晶体生长数据
	private float getPurpleGrowth() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleGrowth" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBPlanetPurpleGrowth" + market.getPlanetEntity().getId());
	}
	
	private void setPurpleGrowth(float growth) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleGrowth" + market.getPlanetEntity().getId(), growth);
	}
	
	private void addPurpleGrowth(float growth) {
		float g = getPurpleGrowth() + growth;
		setPurpleGrowth(g);
	}
	
	/**
	 * Runs the daily growth tick. Stage transitions are checked against the blue progress and blue
	 * level from before this tick's growth. Then growth is added, and blue and purple level
	 * changes are handled when progress leaves the 0 to 1000 range.
	 */
	@Override
	public void advance(float amount) {
		super.advance(amount);
		if(isGrowthOver())return;
		String planetid = market.getPlanetEntity().getId();
		int growthState = getGrowthData(planetid);
		// Stage -1 is set only from stage 0, when the plant dies out. After that nothing further
		// happens.
		if (growthState == -1) return;
		float days = Global.getSector().getClock().convertToDays(amount);
		timer += days;		
		// Only crossing the delay matters here. The timer resets to 0, so any fraction of a day
		// past the delay is dropped.
		if (timer > GrowthDelay){
			timer = 0f;
			//生长进度修改
			float growth = getBlueGrowth();
			
			int ore1Level = getBlueLevel();
			//推动生长进度，到阶段和条件满足时推动生长等级
			if (growthState == 0) {
				// Stage 0 moves up once blue progress passes 20 or any blue level exists. At the
				// floor rate of 1% a day, starting progress of 10 takes about 70 ticks to pass 20.
				if( growth > 20f || ore1Level > 0){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
				// Falling below 0 while still at blue level 0 drops the stage to -1. The two
				// branches cannot both fire, because the first needs progress above 20 or a level
				// above 0.
				if(growth < 0f && ore1Level == 0){
					//生长等级-1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState - 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
			}else if (growthState == 1){
				// Stage 1 moves up past 250 progress or at any blue level. It also lowers the
				// stored hazard by 0.25, for example from 0 to -0.25, which apply adds as -0.25
				// and the tooltip shows as -25%.
				if (growth > 250f || ore1Level > 0){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
					//降低危险等级
					Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_" + planetid, Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_" + planetid) - 0.25f);
				}
			}else if (growthState == 2){
				// From stage 2 on, each tick runs growthCheck before the transition test, although
				// the level compared below is the one read at the start of the tick.
				growthCheck();
				// Stage 3 needs blue level exactly 1. The hazard value is set, not added, to 0.25,
				// which replaces the -0.25 left by stage 1.
				if (ore1Level == 1){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//增加危险等级
					Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_" + planetid, 0.25f);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
			}else if (growthState == 3){
				growthCheck();
				// Stages 3, 4 and 5 each advance only when the blue level exactly equals the stage
				// number minus 1.
				if (ore1Level == 2){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
			}else if (growthState == 4){
				growthCheck();
				if (ore1Level == 3){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
			}else if (growthState == 5){
				growthCheck();
				if (ore1Level == 4){
					//生长等级+1
					Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, growthState + 1);
					//修改星球表现
					applyVisuals(market.getPlanetEntity());
				}
			}else{
				// Stage 6 and above only run growthCheck. Blue and purple levels still change
				// below until a blue overflow at level 4 sets growth over.
				growthCheck();
			}
			
			// The rate is applied to blue progress after growthCheck has added its bonuses. The
			// same amount, scaled by the purple multiplier, feeds purple progress, so purple moves
			// only as blue does.
			float Growthnum = getGrowthSpeed();
			addBlueGrowth(Growthnum);
			growth = getBlueGrowth();
			
			addPurpleGrowth(Growthnum*getPurpleMulti());
			float purplegrowth = getPurpleGrowth();
			
			// Overflow past 1000 raises the blue level and restarts progress at 10. Underflow at
			// level 0 ends growth and marks blue level -1. At a higher level it drops one level
			// and restarts at 999, just under the next upgrade.
			if (growth > 1000f){
				GrowthUpgrade(true);
				setBlueGrowth(10f);
			}else if (growth < 0f){
				if(ore1Level == 0){
					setGrowthOver(true);
					setBlueLevel(-1);
				}else{
					GrowthUpgrade(false);
					setBlueGrowth(999f);
				}
				
			}
			// Purple follows the same rules, except that underflow at purple level 0 only clamps
			// progress to 0 and never ends growth.
			if (purplegrowth > 1000f){
				GrowthUpgrade2(true);
				setPurpleGrowth(10f);
			}else if (purplegrowth < 0f){
				if(getPurpleLevel() == 0){
					setPurpleGrowth(0f);
				}else{
					GrowthUpgrade2(false);
					setPurpleGrowth(999f);
				}
			}
		}
	}
	/**
	 * Turns accumulated progress into planet changes. The score is blue progress plus 1000 per
	 * blue level, taken once at entry, so level 2 with progress 300 scores 2300. Each rule checks
	 * hasCondition again, so one call can step a resource down several tiers, such as plentiful to
	 * abundant past 600 and then to diffuse past 1700. Bonuses for removed conditions are added to
	 * blue progress only at the end and do not raise the score within the same call.
	 */
	public void growthCheck(){
		float growthadd = 0f;
		int ore1Level = getBlueLevel();
		float growth = getBlueGrowth();
			if(market.hasCondition("pollution") && growth + ore1Level*1000 > 800f){
				AddRemoveCondition(null, "pollution");
				growthadd += 50f;
			}
			 if(market.hasCondition("volatiles_plentiful") && growth + ore1Level*1000 > 600f){
				AddRemoveCondition("volatiles_abundant", "volatiles_plentiful");
				growthadd += 150f;
			}
			 if(market.hasCondition("volatiles_abundant") && growth + ore1Level*1000 > 1700f){
				AddRemoveCondition("volatiles_diffuse", "volatiles_abundant");
				growthadd += 100f;
			}
			 if(market.hasCondition("volatiles_diffuse") && growth + ore1Level*1000 > 2600f){
				AddRemoveCondition("volatiles_trace", "volatiles_diffuse");
				growthadd += 75f;
			}
			 if(market.hasCondition("volatiles_trace") && growth + ore1Level*1000 > 3100f){
				AddRemoveCondition(null, "volatiles_trace");
				growthadd += 25f;
			}
			 if(market.hasCondition("toxic_atmosphere") && growth + ore1Level*1000 > 1500f){
				AddRemoveCondition(null, "toxic_atmosphere");
				growthadd += 75f;
			}
			 if(market.hasCondition("no_atmosphere") && growth + ore1Level*1000 > 2200f){
				AddRemoveCondition("thin_atmosphere", "no_atmosphere");
				growthadd += 75f;
			}
			 if(market.hasCondition("irradiated") && growth + ore1Level*1000 > 2900f){
				AddRemoveCondition(null, "irradiated");
				growthadd += 50f;
			}
			 
			 // Organics are added at the trace tier only when no organics tier is present, then
			 // upgraded past 2500 and 4200. These steps give no progress bonus.
			 if(!market.hasCondition("organics_trace") && !market.hasCondition("organics_abundant") && !market.hasCondition("organics_common") &&!market.hasCondition("organics_plentiful") && growth + ore1Level*1000 > 1100f){
				AddRemoveCondition("organics_trace", null);
			}
			 if(market.hasCondition("organics_trace") && growth + ore1Level*1000 > 2500f){
				AddRemoveCondition("organics_common", "organics_trace");
			}
			 if(market.hasCondition("organics_common") && growth + ore1Level*1000 > 4200f){
				AddRemoveCondition("organics_abundant", "organics_common");
			}
			
			
			 if(market.hasCondition("farmland_bountiful") && growth + ore1Level*1000 > 900f){
				AddRemoveCondition("farmland_rich", "farmland_bountiful");
				growthadd += 50f;
			}
			 if(market.hasCondition("farmland_rich") && growth + ore1Level*1000 > 1600f){
				AddRemoveCondition("farmland_adequate", "farmland_rich");
				growthadd += 25f;
			}
			 if(market.hasCondition("farmland_adequate") && growth + ore1Level*1000 > 2100f){
				AddRemoveCondition("farmland_poor", "farmland_adequate");
				growthadd += 10f;
			}
			 if(market.hasCondition("farmland_poor") && growth + ore1Level*1000 > 2800f){
				AddRemoveCondition(null, "farmland_poor");
				growthadd += 10f;
			}
			 
			 if(market.hasCondition("ore_ultrarich") && growth + ore1Level*1000 > 1500f){
				AddRemoveCondition("ore_rich", "ore_ultrarich");
				growthadd += 80f;
			}
			 if(market.hasCondition("ore_rich") && growth + ore1Level*1000 > 1900f){
				AddRemoveCondition("ore_abundant", "ore_rich");
				growthadd += 60f;
			}
			 if(market.hasCondition("ore_abundant") && growth + ore1Level*1000 > 2600f){
				AddRemoveCondition("ore_moderate", "ore_abundant");
				growthadd += 30f;
			}
			 if(market.hasCondition("ore_moderate") && growth + ore1Level*1000 > 3100f){
				AddRemoveCondition("ore_sparse", "ore_moderate");
				growthadd += 15f;
			}
			 if(market.hasCondition("ore_sparse") && growth + ore1Level*1000 > 3900f){
				AddRemoveCondition(null, "ore_sparse");
				growthadd += 5f;
			}
			
			 if(market.hasCondition("rare_ore_ultrarich") && growth + ore1Level*1000 > 1800f){
				AddRemoveCondition("rare_ore_rich", "rare_ore_ultrarich");
				growthadd += 100f;
			}
			 if(market.hasCondition("rare_ore_rich") && growth + ore1Level*1000 > 2200f){
				AddRemoveCondition("rare_ore_abundant", "rare_ore_rich");
				growthadd += 80f;
			}
			 if(market.hasCondition("rare_ore_abundant") && growth + ore1Level*1000 > 2800f){
				AddRemoveCondition("rare_ore_moderate", "rare_ore_abundant");
				growthadd += 50f;
			}
			 if(market.hasCondition("rare_ore_moderate") && growth + ore1Level*1000 > 3400f){
				AddRemoveCondition("rare_ore_sparse", "rare_ore_moderate");
				growthadd += 25f;
			}
			 if(market.hasCondition("rare_ore_sparse") && growth + ore1Level*1000 > 4300f){
				AddRemoveCondition(null, "rare_ore_sparse");
				growthadd += 10f;
			}
			 
			 // These last three removals give no progress bonus.
			 if(market.hasCondition("inimical_biosphere") && growth + ore1Level*1000 > 3200f){
				AddRemoveCondition(null, "inimical_biosphere");
			}
			 if(market.hasCondition("habitable") && growth + ore1Level*1000 > 3800f){
				AddRemoveCondition(null, "habitable");
			}
			 
			 if(market.hasCondition("decivilized") && growth + ore1Level*1000 > 2500f){
				AddRemoveCondition(null, "decivilized");
			}
			addBlueGrowth(growthadd);
		
	}
	
	/**
	 * Maps a blue level to the crystal ore condition it carries. Level 0 maps to null, so moving
	 * between levels 0 and 1 only adds or only removes a condition.
	 */
	private static final Map<Integer, String> ConditionLevel = new HashMap<>();
	/**
	 * Maps a purple level to its crystal rare ore condition, with the same null entry at level 0.
	 */
	private static final Map<Integer, String> Condition2Level = new HashMap<>();
	
	/**
	 * The blue level runs 0 to 4 during growth. -1 is stored only when growth ends at level 0.
	 */
	private int getBlueLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetBlueLevel" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetBlueLevel" + market.getPlanetEntity().getId());
	}
	
	private void setBlueLevel(int level) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetBlueLevel" + market.getPlanetEntity().getId(), level);
	}
	
	private void addBlueLevel(int add) {
		int l = getBlueLevel() + add;
		setBlueLevel(l);
	}
	
	private int getPurpleLevel() {
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBPlanetPurpleLevel" + market.getPlanetEntity().getId()) == null) return 0;
		return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBPlanetPurpleLevel" + market.getPlanetEntity().getId());
	}
	
	private void setPurpleLevel(int level) {
		Global.getSector().getMemoryWithoutUpdate().set("$CTBPlanetPurpleLevel" + market.getPlanetEntity().getId(), level);
	}
	
	private void addPurpleLevel(int add) {
		int l = getPurpleLevel() + add;
		setPurpleLevel(l);
	}
	
	/**
	 * Moves the blue level one step and swaps the matching crystal ore condition; from level 1
	 * upward, for example, it adds ctb_ore_moderate, removes ctb_ore_sparse and stores 2. At level
	 * 4, an upgrade instead sets growth over, which halts advance, purple included. A downgrade
	 * always decrements, even at 0, but advance calls it only above 0.
	 */
	private void GrowthUpgrade(boolean isupgrade) {
		int ore1Level = getBlueLevel();
		if(!isupgrade){
			if(ore1Level > 0){
				AddRemoveCondition(ConditionLevel.get(ore1Level - 1), ConditionLevel.get(ore1Level));
			}
			
			addBlueLevel(-1);
		}else{
			if(ore1Level < 4){
				AddRemoveCondition(ConditionLevel.get(ore1Level + 1), ConditionLevel.get(ore1Level));
				addBlueLevel(1);
			}else{
				setGrowthOver(true);
			}
		}
		
	}
	
	/**
	 * Works like GrowthUpgrade for purple, except that at purple level 4 an upgrade changes
	 * nothing and growth carries on. The caller still resets purple progress to 10.
	 */
	private void GrowthUpgrade2(boolean isupgrade) {
		int ore2Level = getPurpleLevel();
		if(!isupgrade){
			if(ore2Level > 0){
				AddRemoveCondition(Condition2Level.get(ore2Level - 1), Condition2Level.get(ore2Level));
			}
			
			addPurpleLevel(-1);
		}else{
			if(ore2Level < 4){
				AddRemoveCondition(Condition2Level.get(ore2Level + 1), Condition2Level.get(ore2Level));
				addPurpleLevel(1);
			}
		}
		
	}
	
	/**
	 * Returns the tick's change in blue progress as a daily rate times the current progress, so
	 * growth compounds. The rate starts at 0.0005 plus 0.001 per blue level (0.1 plus 0.005 per
	 * level in dev mode), then condition terms adjust it. It is floored at 0.01 before the
	 * temperature factor, and the mining term of -0.05 alone usually pushes it to that floor.
	 */
	private float getGrowthSpeed() {
		float Gmulti = getBlueLevel()*0.001f + 0.0005f;
		if(Global.getSettings().isDevMode())Gmulti = getBlueLevel()*0.005f + 0.1f;
		if(market.hasIndustry("mining"))Gmulti -= 0.05f;
		
		if(market.hasCondition("ice"))Gmulti -= 0.003f;
        if(market.hasCondition("arid"))Gmulti += 0.0005f;
        if(market.hasCondition("water"))Gmulti += 0.001f;
        if(market.hasCondition("jungle"))Gmulti += 0.0015f;
		if(market.hasCondition("extreme_tectonic_activity"))Gmulti -= 0.002f;
        if(market.hasCondition("tectonic_activity"))Gmulti -= 0.001f;
        if(market.hasCondition("terran"))Gmulti += 0.0015f;
        if(market.hasCondition("inimical_biosphere"))Gmulti += 0.001f;
			
        if(market.hasCondition("no_atmosphere"))Gmulti -= 0.003f;
        if(market.hasCondition("thin_atmosphere"))Gmulti -= 0.001f;
        if(market.hasCondition("dense_atmosphere") || market.hasCondition("extreme_weather"))Gmulti += 0.002f;
		
        if(market.hasCondition("farmland_bountiful"))Gmulti += 0.002f;
        if(market.hasCondition("farmland_rich"))Gmulti += 0.0015f;
        if(market.hasCondition("farmland_adequate"))Gmulti += 0.001f;
        if(market.hasCondition("farmland_poor"))Gmulti += 0.0005f;
		
        if(market.hasCondition("volatiles_plentiful"))Gmulti += 0.002f;
        if(market.hasCondition("volatiles_abundant"))Gmulti += 0.0015f;
        if(market.hasCondition("volatiles_diffuse"))Gmulti += 0.001f;
        if(market.hasCondition("volatiles_trace"))Gmulti += 0.0005f;
		
        if(market.hasCondition("ore_ultrarich"))Gmulti += 0.0025f;
        if(market.hasCondition("ore_rich"))Gmulti += 0.002f;
        if(market.hasCondition("ore_abundant"))Gmulti += 0.0015f;
        if(market.hasCondition("ore_moderate"))Gmulti += 0.001f;
        if(market.hasCondition("ore_sparse"))Gmulti += 0.0005f;

        if(market.hasCondition("rare_ore_ultrarich"))Gmulti += 0.0025f;
        if(market.hasCondition("rare_ore_rich"))Gmulti += 0.002f;
        if(market.hasCondition("rare_ore_abundant"))Gmulti += 0.0015f;
        if(market.hasCondition("rare_ore_moderate"))Gmulti += 0.001f;
        if(market.hasCondition("rare_ore_sparse"))Gmulti += 0.0005f;

        
        // On a level-0 planet with no matching conditions the rate is 0.0005, which floors to
        // 0.01, so at progress 10 the tick adds 0.1.
        Gmulti = Math.max(0.01f, Gmulti);
        
        // Only the first matching temperature applies, and it acts after the floor, so very_cold
        // can bring the rate down to 0.005.
        if(market.hasCondition("very_hot"))Gmulti *= 0.8f;
        else if(market.hasCondition("hot"))Gmulti *= 1.6f;
        else if(market.hasCondition("very_cold"))Gmulti *= 0.5f;
        else if(market.hasCondition("cold"))Gmulti *= 0.75f;
		
		Gmulti *= getBlueGrowth();
		
		// A dark planet loses 10 on top of the product: from progress 10 at rate 0.01, the tick
		// adds 0.1 - 10, leaving 0.1. The next tick drives it below 0 and, at blue level 0, ends
		// growth.
		if(market.hasCondition("dark"))Gmulti -=10f;
		return Gmulti;
	}
	
	/**
	 * Seeds per-planet data on first access, setting blue progress to 10. A purple multiplier from
	 * 0.25 and a target level from 2 are raised by the planet's current conditions. Example:
	 * pollution, toxic_atmosphere, volatiles_abundant, ore_rich and hot give a target of
	 * 2+0.25+0.25+0.75+1.5 = 4.75, stored as 4, and purple 0.25+0.05+0.1+0.4+0.06+0.5 = 1.36.
	 */
	private void initGrowthData(){
		setBlueGrowth(10f);
		float targetGrowthLevel = 2;
		float purpleMulti = 0.25f;
		if(market.hasCondition("pollution")){
			purpleMulti += 0.05f;
			targetGrowthLevel += 0.25f;
		}
		
        if(market.hasCondition("irradiated")){
            purpleMulti += 0.2f;
        }
		
        if(market.hasCondition("toxic_atmosphere")){
			targetGrowthLevel += 0.25;
			purpleMulti += 0.1f;
        }
		
        if(market.hasCondition("volatiles_plentiful")){
			targetGrowthLevel+=1f;
			purpleMulti += 0.5f;
		}else if(market.hasCondition("volatiles_abundant")){
			targetGrowthLevel += 0.75;
			purpleMulti += 0.4f;
		}
		else if(market.hasCondition("volatiles_diffuse")){
			targetGrowthLevel += 0.5;
			purpleMulti += 0.3f;
		}
		else if(market.hasCondition("volatiles_trace")){
			targetGrowthLevel += 0.25;
			purpleMulti += 0.2f;
		}
		
        if(market.hasCondition("ore_ultrarich")){
			targetGrowthLevel+=2f;
			purpleMulti += 0.08f;
		}else if(market.hasCondition("ore_rich")){
			targetGrowthLevel += 1.5;
			purpleMulti += 0.06f;
		}
		else if(market.hasCondition("ore_abundant")){
			targetGrowthLevel += 1f;
			purpleMulti += 0.04f;
		}
		else if(market.hasCondition("ore_moderate")){
			targetGrowthLevel += 0.75;
			purpleMulti += 0.02f;
		}
		else if(market.hasCondition("ore_sparse")){
			targetGrowthLevel += 0.5;
			purpleMulti += 0.01f;
		}
		
        if(market.hasCondition("rare_ore_ultrarich")){
			targetGrowthLevel+=2f;
			purpleMulti += 0.2f;
		}else if(market.hasCondition("rare_ore_rich")){
			targetGrowthLevel += 1.5;
			purpleMulti += 0.16f;
		}
		else if(market.hasCondition("rare_ore_abundant")){
			targetGrowthLevel += 1f;
			purpleMulti += 0.12f;
		}
		else if(market.hasCondition("rare_ore_moderate")){
			targetGrowthLevel += 0.75;
			purpleMulti += 0.08f;
		}
		else if(market.hasCondition("rare_ore_sparse")){
			targetGrowthLevel += 0.5;
			purpleMulti += 0.04f;
		}
		
        // These temperature terms are separate ifs, so more than one can apply, unlike the else
        // chain in getGrowthSpeed.
        if(market.hasCondition("very_hot"))purpleMulti += 0.8f;
        if(market.hasCondition("hot"))purpleMulti += 0.5f;
        if(market.hasCondition("very_cold"))purpleMulti -= 0.4f;
        if(market.hasCondition("cold"))purpleMulti -= 0.2f;
		setPurpleMulti(purpleMulti);
		
        setTargetGrowthLevel(targetGrowthLevel);
	}
	
	//贴图修改相关数据
	protected boolean hasApplyVisuals = false;
	/**
	 * Condition ids that make the stage 4 tooltip mention dying native life. Only the keys are
	 * read here.
	 */
	public static final Map<String, String> CONDITIONS = new HashMap<>();

	static {
		ConditionLevel.put(0, null);
		ConditionLevel.put(1, "ctb_ore_sparse");
		ConditionLevel.put(2, "ctb_ore_moderate");
		ConditionLevel.put(3, "ctb_ore_abundant");
		ConditionLevel.put(4, "ctb_ore_rich");
		Condition2Level.put(0, null);
		Condition2Level.put(1, "ctb_rare_ore_sparse");
		Condition2Level.put(2, "ctb_rare_ore_moderate");
		Condition2Level.put(3, "ctb_rare_ore_abundant");
		Condition2Level.put(4, "ctb_rare_ore_rich");
		CONDITIONS.put("habitable", "bios");
		CONDITIONS.put("jungle", "bios");
		CONDITIONS.put("terran", "bios");
		CONDITIONS.put("water", "bios");
		CONDITIONS.put("inimical_biosphere", "bios");
	};

	/**
	 * Restyles the planet for its stage. Each original spec value is copied into sector memory on
	 * the first call and read back afterwards, so every change is computed from the original and
	 * does not stack on the last result. Colour shifts use the stage capped at 5, while atmosphere
	 * thickness and cloud rotation use the blue level.
	 */
	public void applyVisuals(PlanetAPI planet) {
		if(Global.getSector()==null){
			return;
		}
		if (planet == null || planet.getSpec() == null) return;
		
		int level = getGrowthData(planet.getId());
		if(level > 5)level = 5;
		
		// texture
		String DefText;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefTextData" + planet.getId()) == null){
			DefText = planet.getSpec().getTexture();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefTextData" + planet.getId(), DefText);
		}else{
			DefText = Global.getSector().getMemoryWithoutUpdate().getString("$CTBDefTextData" + planet.getId());
		}
		if(DefText != null && CTBPlanetTexture.Texture_Change.containsKey(DefText)){
			// The sprite name is the mapped prefix plus the uncapped stage number, so stage 3
			// appends 3. Only default textures listed in CTBPlanetTexture.Texture_Change are
			// swapped.
			planet.getSpec().setTexture(Global.getSettings().getSpriteName("planet", CTBPlanetTexture.Texture_Change.get(DefText) + getGrowthData(market.getPlanetEntity().getId())));
		}
		
		// atmosphere colors
		Color DefAtmosphereColor;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor" + planet.getId()) == null){
			DefAtmosphereColor = planet.getSpec().getAtmosphereColor();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefAtmosphereColor" + planet.getId(), DefAtmosphereColor);
		}else{
			DefAtmosphereColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor" + planet.getId());
		}
		if(DefAtmosphereColor != null){
			// Red drops 10 and green drops 15 per stage, floored at 0, so at stage 5 a colour of
			// red 120 and green 200 becomes 70 and 125.
			planet.getSpec().setAtmosphereColor(new Color(Math.max(DefAtmosphereColor.getRed() - level*10, 0), Math.max(0, DefAtmosphereColor.getGreen() - level*15), DefAtmosphereColor.getBlue(), DefAtmosphereColor.getAlpha()));
			float DefAtmosphereThicc = -999f;
			if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereThicc" + planet.getId()) == null){
				DefAtmosphereThicc = planet.getSpec().getAtmosphereThickness();
				Global.getSector().getMemoryWithoutUpdate().set("$CTBDefAtmosphereThicc" + planet.getId(), DefAtmosphereThicc);
			}else{
				DefAtmosphereThicc = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefAtmosphereThicc" + planet.getId());
			}
			// Thickness grows by 0.02 per blue level, for example by 0.08 at level 4.
			planet.getSpec().setAtmosphereThickness(0.02f*getBlueLevel() + DefAtmosphereThicc);
		}
		

		// cloud colors
		Color DefCloudColor;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor" + planet.getId()) == null){
			DefCloudColor = planet.getSpec().getCloudColor();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefCloudColor" + planet.getId(), DefCloudColor);
		}else{
			DefCloudColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor" + planet.getId());
		}
		if(DefCloudColor != null){
			// Cloud red and green drop 30 per stage, so any channel at or below 150 reaches 0 by
			// stage 5.
			planet.getSpec().setCloudColor(new Color(Math.max(DefCloudColor.getRed() - level*30, 0), Math.max(0, DefCloudColor.getGreen() - level*30), DefCloudColor.getBlue(), DefCloudColor.getAlpha()));
		}
		
		// cloud rotation
		float DefCloudRotation;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudRotation" + planet.getId()) == null){
			DefCloudRotation = planet.getSpec().getCloudRotation();
			Global.getSector().getMemoryWithoutUpdate().set("$CTBDefCloudRotation" + planet.getId(), DefCloudRotation);
		}else{
			DefCloudRotation = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefCloudRotation" + planet.getId());
		}
		// -999 marks a missing value. Otherwise the spin grows by 2 per blue level away from zero
		// and keeps its direction.
		if (DefCloudRotation != -999f) {
			if(DefCloudRotation < 0f){
				planet.getSpec().setCloudRotation(DefCloudRotation - 2*getBlueLevel());
			}else{
				planet.getSpec().setCloudRotation(DefCloudRotation + 2*getBlueLevel());
			}
		}
		
		// Applies the edited spec to the planet entity and records that visuals are applied.
		planet.applySpecChanges();
		hasApplyVisuals = true;
	}
	
	/**
	 * Puts back each original value that applyVisuals stored, leaves values that were never stored
	 * as they are, and uses -999 for a missing float. The texture is set to the mapped prefix plus
	 * -1, the same sprite applyVisuals picks at stage -1, not to the stored original.
	 */
	public void unapplyVisuals(PlanetAPI planet) {
		if (planet == null) return;
		
		// atmosphere colors
		Color DefAtmosphereColor = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor" + planet.getId()) != null) DefAtmosphereColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereColor" + planet.getId());
		if (DefAtmosphereColor != null) planet.getSpec().setAtmosphereColor(DefAtmosphereColor);
		
		// texture
		String DefText = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefTextData" + planet.getId()) != null) DefText = Global.getSector().getMemoryWithoutUpdate().getString("$CTBDefTextData" + planet.getId());
		if(DefText != null && CTBPlanetTexture.Texture_Change.containsKey(DefText)) planet.getSpec().setTexture(Global.getSettings().getSpriteName("planet", CTBPlanetTexture.Texture_Change.get(DefText) + "-1"));
		
		// atmosphere thickness
		float DefAtmosphereThicc = -999f;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefAtmosphereThicc" + planet.getId()) != null) DefAtmosphereThicc = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefAtmosphereThicc" + planet.getId());
		if (DefAtmosphereThicc != -999f) planet.getSpec().setAtmosphereThickness(DefAtmosphereThicc);
		
		// cloud colors
		Color DefCloudColor = null;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor" + planet.getId()) != null) DefCloudColor = (Color)Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudColor" + planet.getId());
		if (DefCloudColor != null) planet.getSpec().setCloudColor(DefCloudColor);
		
		// cloud rotation
		float DefCloudRotation = -999f;
		if (Global.getSector().getMemoryWithoutUpdate().get("$CTBDefCloudRotation" + planet.getId()) != null) DefCloudRotation = Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBDefCloudRotation" + planet.getId());
		if (DefCloudRotation != -999f) planet.getSpec().setCloudRotation(DefCloudRotation);
		
		planet.applySpecChanges();
		hasApplyVisuals = false;
	}
	/**
	 * Returns the base class replacements unchanged.
	 */
	@Override
	public Map<String, String> getTokenReplacements() {
		Map<String, String> tokenReplacements = super.getTokenReplacements();
		return tokenReplacements;
	}

	/**
	 * Leaves incoming population composition unchanged.
	 */
	@Override
	public void modifyIncoming(MarketAPI market, PopulationComposition incoming) {
		return;
	}
	/**
	 * Returns the stored hazard value times 100, truncated to an int, so 0.25 gives 25 and -0.25
	 * gives -25. A missing key is created as 0, so the first read also seeds the hazard entry.
	 */
	private int getHazardData(String planetid) {
		if(Global.getSector().getMemoryWithoutUpdate().get("$CTBHazardData_" + planetid) == null){
			Global.getSector().getMemoryWithoutUpdate().set("$CTBHazardData_" + planetid, 0);
			return 0;
		}
		return (int)(Global.getSector().getMemoryWithoutUpdate().getFloat("$CTBHazardData_" + planetid)*100f);
	}

	/**
	 * Returns the stage. The first read for a planet stores stage 0, seeds hazard data and runs
	 * initGrowthData, so whichever caller reads first does the setup.
	 */
	private int getGrowthData(String planetid) {
		
		if(Global.getSector().getMemoryWithoutUpdate().get("$CTBGrowthData_" + planetid) == null){
			Global.getSector().getMemoryWithoutUpdate().set("$CTBGrowthData_" + planetid, 0);
			getHazardData(planetid);
			initGrowthData();
			return 0;
		}
		return Global.getSector().getMemoryWithoutUpdate().getInt("$CTBGrowthData_" + planetid);
	}
	/**
	 * Adds a stage message below the description. The hazard text is a newline plus the hazard
	 * value times 100, with an explicit + only for positive values, since negative ones carry
	 * their own sign. A % is appended to it before it is passed as the highlight, and the %s slot
	 * is added to the text only when the value is nonzero.
	 */
	@Override
	protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        super.createTooltipAfterDescription(tooltip, expanded);
        String planetid = market.getPlanetEntity().getId();
		String ExtraText = "";
		String hazar = "";
		if(getHazardData(planetid) != 0){
			if(getHazardData(planetid) > 0){
				hazar = "\n +";
			}else{
				hazar = "\n";
			}
			hazar += getHazardData(planetid);
		}
		int level = getGrowthData(planetid);
		if(level == 0)
		{
			tooltip.addPara("植物刚被种下，后续变化有待观察。" + ExtraText, 10f, Misc.getHighlightColor());
		}
		else if(level == -1)
		{
			tooltip.addPara("环境过于恶劣，植物无法在这个星球生长。" + ExtraText, 10f, Misc.getHighlightColor());
		}
		else if(level == 1)
		{
			if(market.hasIndustry("mining")) ExtraText += "。\n" + "对晶矿的采集作业一定程度上减缓了植物的增长速度";
			tooltip.addPara("植物开始在这颗星球生长" + ExtraText + "。", 10f, Misc.getHighlightColor());
		}
		else if(level == 2)
		{
			if(getHazardData(planetid) != 0) ExtraText += ", %s 危险等级";
			if(market.hasIndustry("mining")) ExtraText += "。\n" + "对晶矿的采集作业一定程度上减缓了植物的增长速度";
			tooltip.addPara("开始在普通植物难以存活的贫瘠地区大量生长，并开始大量吸收污染物" + ExtraText + "。", 10f, Misc.getHighlightColor(), ""+hazar+"%");
		}
		else if(level == 3)
		{
			if(getHazardData(planetid) != 0) ExtraText += ", %s 危险等级";
			if(market.hasIndustry("mining")) ExtraText += "。\n" + "对晶矿的采集作业一定程度上减缓了植物的增长速度";
			tooltip.addPara("植物开始吸收地下矿物，叶片表面开始生成易脱落的剧毒蓝色粉末状晶体" + ExtraText + "。", 10f, Misc.getHighlightColor(), ""+hazar+"%");
		}
		else if(level == 4)
		{
			// Appends the dying-life note once if any CONDITIONS key is present on the market.
			for (String cond : CONDITIONS.keySet()) {
				if (market.hasCondition(cond)) {
					ExtraText += ", 原生生物大量死亡";
					break;
                }
			}
			if(getHazardData(planetid) != 0) ExtraText += ", %s 危险等级";
			if(market.hasIndustry("mining")) ExtraText += "。\n" + "对晶矿的采集作业一定程度上减缓了植物的增长速度";
			tooltip.addPara("有毒的蓝色粉尘在地表大面积覆盖并产生凝结" + ExtraText + "。", 10f, Misc.getHighlightColor(), ""+hazar+"%");
		}
		else if(level == 5)
		{
			if(getHazardData(planetid) != 0) ExtraText += ", %s 危险等级";
			if(market.hasIndustry("mining")) ExtraText += "。\n" + "对晶矿的采集作业一定程度上减缓了植物的增长速度";
			tooltip.addPara("蓝色晶体在植物表面直接聚合生长，形成簇状晶体丛" + ExtraText + "。", 10f, Misc.getHighlightColor(),""+hazar+"%");
		}
        else
		{
			// Covers stage 6 and above, adding the stopped-growth note when the growth-over flag
			// is set.
			if(getHazardData(planetid) != 0) ExtraText += ", %s 危险等级";
			if(isGrowthOver())ExtraText += "。 增长已经停止";
			tooltip.addPara("蓝色晶体遍布星球表面" + ExtraText + "。", 10f, Misc.getHighlightColor(),""+hazar+"%");
		}
    }
}
