/*
 * Drives a decorative light on a weapon slot. The animation is held paused and switched between
 * frames 0 and 1, while the sprite's colour alpha and size pulse. Timing is parsed from the slot
 * id on the first unpaused frame. Each cycle, wait counts down, the light is then held on for keep
 * (doubled below half hull), and charge fades it out. Overload forces it on in the danger colour,
 * and a dead ship switches it off permanently. With a null engine, only the hull's normal colour
 * is applied.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class CTBDecoLightEffect implements EveryFrameWeaponEffectPlugin { 
	

	boolean init=false;

	private float delay=0f;
	private float keep=0f,wait=0f,keeping=0f;
	/**
	 * Colours are keyed by base hull id; hulls not listed fall back to defaultColor or
	 * defaultDangerColor.
	 */
	private static final Map<String,Color> colormap = new HashMap<>();

	private static final Map<String,Color> colormap_Danger = new HashMap<>();
	Color defaultColor = new Color(102,176,255,255);
	Color defaultDangerColor = new Color(227,50,0,255);
	
	static {
		colormap.put("ctb_apprentice",new Color(102,176,255,255));
		colormap_Danger.put("ctb_apprentice",new Color(227,50,0,255));
	}	

	/**
	 * Brightness: held at 1 while lit and reduced by frame time while fading, so a fade takes
	 * about one second.
	 */
	float charge = 0f;

	private Color color;
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if(weapon.getShip()==null)
			return;
		weapon.getAnimation().pause();
		// The null-engine branch only tints the sprite and returns before any timing is read.
		if (engine == null) {
			if(colormap.containsKey(weapon.getShip().getHullSpec().getBaseHullId()))
				color=colormap.get(weapon.getShip().getHullSpec().getBaseHullId());
			else 
				color=defaultColor;
			weapon.getSprite().setColor(color);

			return;
		}
		
		
		
        if (engine.isPaused()) {return;}
		
		if(!init) {
			init=true;
			String slot=weapon.getSlot().getId();
			
			color=weapon.getSprite().getColor();
			
			setAlpha(weapon, 0);
			// timing is encoded in the last characters of the slot id
			delay=Float.valueOf(slot.substring(slot.length()-2));
			keep=Float.valueOf(slot.substring(slot.length()-5,slot.length()-3))*0.1f;
			wait=Float.valueOf(slot.substring(slot.length()-8,slot.length()-6));
		}
		// A keep of zero stops all further updates; the dead-ship branch sets it to zero to switch
		// the light off for good.
		if(keep==0) {
			return;
		}
		
		if(!weapon.getShip().isAlive()) {
			keep=0;
			setAlpha(weapon, 0f);
			weapon.getAnimation().setFrame(0);
			return;
		}
		
		// Overload keeps the light fully on and pauses the wait countdown, which only runs in the
		// else branch.
		if (weapon.getShip().getFluxTracker().isOverloaded()){
			charge=1;
			if(colormap_Danger.containsKey(weapon.getShip().getHullSpec().getBaseHullId()))
				color=colormap_Danger.get(weapon.getShip().getHullSpec().getBaseHullId());
			else 
				color=defaultDangerColor;
			
			setAlpha(weapon, charge);
			weapon.getAnimation().setFrame(1);
		}
		else {
			if(keeping>0) {
				charge=1;
				keeping-=amount;
				{
					if(weapon.getShip().getHitpoints()<weapon.getShip().getMaxHitpoints()*0.5f) {
						if(colormap_Danger.containsKey(weapon.getShip().getHullSpec().getBaseHullId()))
							color=colormap_Danger.get(weapon.getShip().getHullSpec().getBaseHullId());
						else 
							color=defaultDangerColor;
					}
					else 
					if(colormap.containsKey(weapon.getShip().getHullSpec().getBaseHullId()))
						color=colormap.get(weapon.getShip().getHullSpec().getBaseHullId());
					else 
						color=defaultColor;
					
					setAlpha(weapon, charge);
					weapon.getAnimation().setFrame(1);
				}
			}
			
			else if(charge>0) {
				charge-=amount;
				
				if(charge>0) {
					setAlpha(weapon, charge);
					weapon.getAnimation().setFrame(1);
				}
				else {
					setAlpha(weapon, 0f);
					weapon.getAnimation().setFrame(0);
				}
			}
			
			wait-=amount;
			// When wait expires it reloads from delay and starts a lit period of keep, or 2 × keep
			// below half hull; e.g. keep 1.5 gives 3.
			if(wait<=0) {
				wait=delay;
				if(weapon.getShip().getHitpoints()<weapon.getShip().getMaxHitpoints()*0.5f) {
					keeping = 2*keep;
				}
				else 
					keeping=keep;
			}
		}
	}

	private void setAlpha(WeaponAPI weapon,float alpha) {
		// The stored colour is replaced by its alpha-scaled version, and the same factor then sets
		// the sprite size.
		color=Misc.scaleAlpha(color,alpha);
		weapon.getSprite().setColor(color);
		
		Scale(weapon,alpha);
	}
	
	private boolean hasDefScaleData=false;
	private float w=0f, h=0f;
	private void Scale(WeaponAPI weapon,float scale) {
		SpriteAPI sprite = weapon.getSprite();
		// When keep equals delay, size stays at full scale whatever the alpha.
		if(keep==delay)
			scale=1;
		
		// The base size is taken once from the sprite's first dimensions: 0.6 of them, or 0.7 when
		// keep equals delay. Later calls scale relative to that base.
		if(!hasDefScaleData) {
			hasDefScaleData=true;
			float sizeMulti = 0.6f;
			if(keep==delay)
				sizeMulti=0.7f;
			w = sprite.getWidth()*sizeMulti;
			h = sprite.getHeight()*sizeMulti;
		}
		float centerx = w*0.5f*scale;
		float centery = w*0.5f*scale;
		
		sprite.setCenter(centerx, centery);
		sprite.setWidth(w*scale);
		sprite.setHeight(h*scale);
	}
}
