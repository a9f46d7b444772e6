/*
 * While the ship vents flux, this effect drains the weapon's remaining cooldown faster. It also
 * drives the weapon animation as a gauge. The frame is picked from the cooldown fraction or the
 * charge level, and the sprite is tinted by state and faded in or out through alpha. Outside code
 * can call hasCover to hide the gauge and setReady to release it after a delay.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class CTBVentCoolingEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    /**
     * Extra cooldown seconds removed per second of venting; at 2 and a 0.016 s frame, 0.032 s
     * comes off per frame on top of normal cooling.
     */
    private static final float CooldownMulti =2;//武器冷却效率:冷却速率等于武器基础冷却速率*该数值
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
    	
        if (engine == null || engine.isPaused() || engine.isCombatOver()) {//常规判断，游戏不在暂停状态，有效，未结束战斗
            return;
        }
        ShipAPI ship = weapon.getShip();
        if(ship==null||!ship.isAlive()||ship.isHulk())return;
        float t = weapon.getCooldownRemaining();
        if((t>0)&&ship.getFluxTracker().isVenting())
        {
        	t = Math.max(0, t-CooldownMulti*amount);
        	weapon.setRemainingCooldownTo(t);
        }
        frameController(amount,engine,weapon);
    }
    /**
     * Blue when idle, brownish for cooldown or disabled, green for cooldown during venting.
     */
    Color defaultColor = new Color(102, 176, 255, 255);//默认蓝光
    Color defaultDangerColor = new Color(134, 50, 0,220);
    Color defaultColor2 = new Color(0, 162, 0, 220);
    boolean init = false;
    int frame = 0;
    int curr = 0;
    boolean notReady = false;
    /**
     * The countdown for the hidden state. Its initial -1 keeps the gauge hidden until setReady
     * gives a value; 0 releases it at once.
     */
    float ready = -1;
    
    private void frameController(float amount, CombatEngineAPI engine, WeaponAPI weapon)
    {
    	if(weapon.getSlot().isHidden() || weapon.getAnimation() == null) return;
    	//初始化
    	if(!init) {	
    		init=true;
    		// The frame count is read once and cached.
    		frame = weapon.getAnimation().getNumFrames();
    		curr = 0;
    	}
    	//就绪延迟
    	if(notReady)
    	{
    		if(ready>0) ready = Math.max(0, ready - amount);
    		if(ready != 0)
    		{
    			setColor(weapon,defaultColor);
    			return;
    		}
    	}
    	if(frame == 0) {
    		return;
    	}
    	// Pausing stops the engine's own animation playback, so the frame set below is the one
    	// that shows.
    	weapon.getAnimation().pause();
    	Color color = defaultColor;
		if(weapon.getCooldownRemaining() > 0){
			color = defaultDangerColor;
			// With a cooldown of 4, a remaining time of 3 and 10 frames, this gives frame 7.
			curr = (int)((weapon.getCooldownRemaining() / weapon.getCooldown()) * frame);
			if(weapon.getShip().getFluxTracker().isVenting())color = defaultColor2;
			if(curr > 0) {
				// Fading in at 5 per second reaches full in 0.2 s, and fading out at 2 per second
				// takes 0.5 s.
				if(alpha<1)alpha = Math.min(1, 5*amount+alpha);
			} else {
				if(alpha>0)alpha	 =	Math.max(0,alpha - 2*amount);
			}
		}else {
			// A disabled weapon shows the last frame in the danger color at full opacity, but the
			// charge checks below can still change the frame.
			if(weapon.isDisabled())//武器禁用
			{
    			color = defaultDangerColor;
    			curr = frame - 1;
    			alpha = 1;
    		}
			if(weapon.getChargeLevel()>0) {//武器发射
				curr = (int) (weapon.getChargeLevel() * frame);
				if(alpha<1)alpha	 =	Math.min(1, 5*amount+alpha);
			}else {
				// Remaining cooldown is not positive in this branch, so curr comes out 0 or below
				// and the gauge fades out.
				curr = (int) ((weapon.getCooldownRemaining() / weapon.getCooldown()) * frame);
				if(curr > 0) {
					if(alpha<1)alpha	 =	Math.min(1, 5*amount+alpha);
				} else {
					if(alpha>0)alpha	 =	Math.max(0,alpha - 2*amount);
				}
			}
		}
		// A full charge gives index frame, one past the end, so it is capped to the last frame.
		curr = Math.min(frame - 1, curr);
		weapon.getAnimation().setFrame(curr);
		setColor(weapon,color);
    }
    private void setColor(WeaponAPI weapon,Color color) 
    {
    	color = Misc.scaleAlpha(color, alpha);//应用渐显渐隐
    	weapon.getSprite().setColor(color);
   }
    private float alpha=1;
	public void hasCover() {//设置
    	// The gauge hides immediately and waits until a ready delay set by setReady runs down to
    	// zero.
    	this.notReady=true;this.alpha=0;
	}
	public void setReady(float delay) {//设置外部调用
    	this.ready=delay;
	}
}
