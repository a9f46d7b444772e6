/*
 * Loads per-weapon penetration and reload values and per-hull front and back armor angles from
 * three CSV files into static maps, then hands those maps to other code. init reads penetration
 * first, then armor angles, then reload data; penetration and reload rows for the same weapon id
 * merge into one CTBWeaponData entry. Because the maps are static, every instance shares them, and
 * repeated loads overwrite weapon values but keep the first armor angles for each hull.
 */
package data.scripts.everyframe;

import com.fs.starfarer.api.Global;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CTBWeaponDataPlugin
{
	private static final Map<String,Float> Front = new HashMap<>();//船体前方可过载角
	private static final Map<String,Float> Back = new HashMap<>();//船体后方可过载角
	private static final Map<String,CTBWeaponData> WEAPON_DATA=new HashMap<>();
	private static final String Weapon_Penetration_CSV="data/config/ctbsettings/ctb_penetration.csv";//穿甲CSV
	private static final String Weapon_Reload_CSV="data/config/ctbsettings/ctb_reload.csv";//装填CSV
	private static final String Ship_Armor_CSV="data/config/ctbsettings/ctb_armor_angle.csv";//装甲角度CSV

	/**
	 * An error in any file logs one message and skips the files after it, while rows already read
	 * stay in the maps. Example: if the armor file fails, penetration data is loaded but the
	 * reload file is never read.
	 */
	public void init(){
		try{
			addPenetrationDataFromCSV(Weapon_Penetration_CSV, "CjyToyBox");
			addShipArmorDataFromCSV(Ship_Armor_CSV,"CjyToyBox");
			addWeaponReloadDataFromCSV(Weapon_Reload_CSV, "CjyToyBox");
		}catch (JSONException ex){
			Global.getLogger(this.getClass()).error("Failed Init CTBWeaponDataPlugin");
		}catch (IOException ex){
			Global.getLogger(this.getClass()).error("Failed Init CTBWeaponDataPlugin");
		}
	}

	/**
	 * Returns the live static map, not a copy, so changes made through it are seen by every
	 * caller.
	 */
	public Map<String, CTBWeaponData> getWeaponData() {
		return WEAPON_DATA;
	}

	/**
	 * A new entry starts with zero reload fields; an existing one keeps its reload values and only
	 * the two penetration fields change.
	 */
	public static void addWeaponPenetration(String weaponId,float penetration,float penetration_r){
		CTBWeaponData data;
		if(!WEAPON_DATA.containsKey(weaponId)){
			data=new CTBWeaponData();
			WEAPON_DATA.put(weaponId,data);
		}else data=WEAPON_DATA.get(weaponId);
		data.penetration=penetration;
		data.penetration_r=penetration_r;
	}

	public Map<String, Float> getFrontData() {
		return Front;
	}

	public Map<String, Float> getBackData() {
		return Back;
	}

	/**
	 * The first value for each hull wins, and front and back are checked separately, so later
	 * calls for the same HullId are ignored.
	 */
	public static void addArmorAngle(String HullId,float front,float back){
		if(!Front.containsKey(HullId)){
			Front.put(HullId,front);
		}
		if(!Back.containsKey(HullId)){
			Back.put(HullId,back);
		}
	}

	/**
	 * A new entry leaves penetration at zero, while an existing entry keeps its penetration and
	 * only the reload fields change.
	 */
	public static void addReloadData(String weaponId,float rate,int size,int pack,int burst){
		if(!WEAPON_DATA.containsKey(weaponId)){
			CTBWeaponData data=new CTBWeaponData(rate, size, pack, burst);
			WEAPON_DATA.put(weaponId,data);
		}else{
			CTBWeaponData data=WEAPON_DATA.get(weaponId);
			data.rate=rate;
			data.size=size;
			data.pack=pack;
			data.burst=burst;
		}
	}

	/**
	 * The penetration columns are read as ints and widened to float when stored.
	 */
	public static void addPenetrationDataFromCSV(String file,String modId) throws JSONException, IOException {
		JSONArray csv=Global.getSettings().loadCSV(file);
		for(int x=0;x<csv.length();x++){
			String W_name=csv.getJSONObject(x).getString("weapon id");
			int W_pene=csv.getJSONObject(x).getInt("penetration");
			int R_pene=csv.getJSONObject(x).getInt("true penetrartin");
			addWeaponPenetration(W_name,W_pene,R_pene);
		}
	}

	public static void addShipArmorDataFromCSV(String file,String modId) throws JSONException, IOException{
		JSONArray csv=Global.getSettings().loadCSV(file);
		for(int x=0;x<csv.length();x++){
			String ship_id=csv.getJSONObject(x).getString("hull id");//船体ID
			int front=csv.getJSONObject(x).getInt("front");//前夹角
			int back=csv.getJSONObject(x).getInt("back");//后夹角
			addArmorAngle(ship_id, front, back);
		}
	}

	public static void addWeaponReloadDataFromCSV(String file,String modId) throws JSONException, IOException{
		JSONArray csv=Global.getSettings().loadCSV(file);
		for(int x=0;x<csv.length();x++){
			String weaponid=csv.getJSONObject(x).getString("weapon id");//武器id
			// The reload rate is read as a double and narrowed to float in the call below.
			double rate=csv.getJSONObject(x).getDouble("reload rate");//reload rate
			int size=csv.getJSONObject(x).getInt("reload size");//reload size
			int pack=csv.getJSONObject(x).getInt("reload pack");//reload pack
			int burst=csv.getJSONObject(x).getInt("burst size");//burst size
			addReloadData(weaponid, (float)rate,size,pack,burst);
		}
	}

	/**
	 * All fields default to zero, so a weapon that appears in only one of the two weapon files
	 * reports zeros for the values the other file would supply.
	 */
	public static class CTBWeaponData{
		public float rate=0f;
		public int size=0,pack=0,burst=0;
		public float penetration=0f,penetration_r=0f;

		public CTBWeaponData(float rate,int size,int pack,int burst) {
			this.rate=rate;
			this.size=size;
			this.pack=pack;
			this.burst=burst;
		}

		public CTBWeaponData() {

		}
	}
}
