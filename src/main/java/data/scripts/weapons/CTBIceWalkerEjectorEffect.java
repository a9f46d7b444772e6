/*
 * Drives a decorative spinning ejector that is tied to a drone launcher on the same ship. On its
 * first frame it looks for a launcher weapon by id; if none is found it logs an error and stays
 * inactive from then on. A state machine then cycles IDLE, ACC, FULLSPEED, DONE and back to IDLE.
 * While idle or accelerating the launcher is held back from firing, at full speed the ejector
 * spins while the launcher has ammo, and after that the ejector fades out. The animation frame,
 * sprite alpha and spin speed show the current state, and on hulls whose id contains
 * ctb_veterinarian the sprite is drawn smaller.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class CTBIceWalkerEjectorEffect implements EveryFrameWeaponEffectPlugin {

    boolean init=false;
    boolean noLauncher =false;
    private WeaponAPI launcher = null;
    private Color color;
    private enum Stats{
        IDLE,
        ACC,
        FULLSPEED,
        DONE

    }
    private Stats stats=Stats.IDLE;
    private float alpha=1f;
    private float rotatespeed=0f;
    /**
     * Replaced by the weapon's turn rate on the first frame; the top spin speed is ten times this
     * value.
     */
    private float MAX_ROTATE_SPEED=10f;
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (weapon.getShip()==null || noLauncher) return;
        // The animation stays paused so that frames change only through the explicit setFrame
        // calls below.
        weapon.getAnimation().pause();
        if (engine==null){
            weapon.getAnimation().setFrame(0);
            return;
        }
        if(engine.isPaused()){
            return;
        }
        if (!init){
            init=true;

            // The starting sprite colour is kept as the base for every later alpha change, so it
            // must be read before setAlpha ever runs.
            color=weapon.getSprite().getColor();
            MAX_ROTATE_SPEED=weapon.getTurnRate();
            if (weapon.getShip().getHullSpec().getHullId().contains("ctb_veterinarian"))needScale=true;

            for (WeaponAPI weap:weapon.getShip().getAllWeapons()){
                if (weap.getId().equals("ctb_repairlauncher")||weap.getId().equals("ctb_repaircarrier")){
                    launcher=weap;
                    alpha = 1;
                    // When a launcher is found, the ejector starts already spun up at FULLSPEED
                    // (frame 2, ten times the turn rate), so an armed launcher is not held back at
                    // battle start.
                    stats=Stats.FULLSPEED;
                    weapon.getAnimation().setFrame(2);
                    if (needScale)Scale(weapon);
                    rotatespeed=MAX_ROTATE_SPEED*10f;
                    break;
                }
            }

            if (launcher==null){
                noLauncher=true;
                Global.getLogger(this.getClass()).error("Cannot find Drone launcher");
                return;
            }

        }
        // On a dead ship the sprite is hidden and no state changes.
        if (!weapon.getShip().isAlive()){
            setAlpha(weapon,0);
            return;
        }
        if (stats==Stats.IDLE){
            // In IDLE the launcher's cooldown is reset to full and firing is blocked every frame;
            // once the launcher has ammo the state moves to ACC with frame 1.
            launcher.setRemainingCooldownTo(launcher.getCooldown());
            if (launcher.getAmmo()>0){
                weapon.getAnimation().setFrame(1);
                if (needScale)Scale(weapon);
                stats=Stats.ACC;
            }
            launcher.setForceNoFireOneFrame(true);
        }else if (stats==Stats.ACC){
            if (alpha<1){
                alpha=Math.min(1f,alpha+amount*0.1f);
            }

            // Spin speed grows by one turn rate per second until it reaches ten turn rates, which
            // takes about ten seconds; for example, at a turn rate of 30 it reaches 300 degrees
            // per second. Alpha then drops to 0.25 and the state becomes FULLSPEED.
            if (rotatespeed<MAX_ROTATE_SPEED*10){
                rotatespeed+=amount*MAX_ROTATE_SPEED;
            }else {
                stats=Stats.FULLSPEED;
                alpha=0.25f;
                weapon.getAnimation().setFrame(2);
                if (needScale)Scale(weapon);
            }

            launcher.setForceNoFireOneFrame(true);
            // Accelerating spin lowers the angle, while FULLSPEED and DONE raise it.
            weapon.setCurrAngle(weapon.getCurrAngle()-rotatespeed*amount);
            launcher.setRemainingCooldownTo(launcher.getCooldown()*0.5f);


        }
        else if (stats==Stats.FULLSPEED){

            // Alpha climbs from 0.25 to 1 at one unit per second, about 0.75 seconds, and the
            // launcher's cooldown is held at half for that time; after that the launcher fires on
            // its own cooldown.
            if (alpha<1){
                alpha=Math.min(1f,alpha+amount);
                launcher.setRemainingCooldownTo(launcher.getCooldown()*0.5f);
            }
            weapon.setCurrAngle(rotatespeed*amount+weapon.getCurrAngle());


            if (launcher.getAmmo()==0){
                stats=Stats.DONE;
            }

        }else {
            // Alpha falls by one unit per second and spin slows by one degree per second each
            // second; when alpha reaches 0, the state returns to IDLE with frame 0 and the spin is
            // reset.
            alpha=Math.max(0f,alpha-amount);
            if (rotatespeed>0){
                rotatespeed-=amount;
                weapon.setCurrAngle(rotatespeed*amount+weapon.getCurrAngle());
            }
            if (alpha==0){
                stats=Stats.IDLE;
                rotatespeed=0;
                weapon.getAnimation().setFrame(0);
            }

        }
        setAlpha(weapon,alpha);



    }
    /**
     * Scales the alpha of the stored base colour, so values are absolute rather than cumulative.
     */
    private void setAlpha(WeaponAPI weapon,float alpha){
        Color c = Misc.scaleAlpha(color, alpha);
        weapon.getSprite().setColor(c);
    }
    private boolean hasDefScaleData=false;
    private float w=0;
    private float h=0;
    boolean needScale=false;
    /**
     * The 95% size is measured from the sprite only on the first call, so calling this again on
     * each frame change does not shrink the sprite further; the centre is set to half the scaled
     * size.
     */
    private void Scale(WeaponAPI weapon){
        SpriteAPI sprite = weapon.getSprite();
        if(!hasDefScaleData){
            hasDefScaleData=true;
            float sizeMulti=0.95f;
            w = sprite.getWidth() * sizeMulti;
            h = sprite.getHeight() * sizeMulti;
        }

        float centerx=w*0.5f;
        float centery=h*0.5f;

        sprite.setCenter(centerx,centery);
        sprite.setWidth(w);
        sprite.setHeight(h);

    }

}
