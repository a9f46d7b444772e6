/*
 * Only on hardpoint slots, this effect overlays a sprite picked from the weapon's charge level.
 * The sprite sits in a shared render set and follows the weapon's position and facing each frame.
 * A spriteRemover, registered with the combat data plugin under ship id plus slot id, keeps the
 * sprite alive. Each sprite change refreshes its 0.2 s life; once the refreshes stop and the life
 * runs out, shouldRemove takes the sprite out of the render set. When the ship dies the sprite is
 * removed once and the effect stops working.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBCombatDataPlugin;

import java.util.List;
import java.util.Set;

public class CTBWeaponSpriteChangebyAmmoEveryFrameEffect implements EveryFrameWeaponEffectPlugin {
    /**
     * -1 means no sprite is placed yet or it was removed; any other value is the ammo count from
     * the last call.
     */
    private int now=-1;
    boolean isDead = false;
    /**
     * The under-sprite center, captured whenever now is -1, used as the overlay's center.
     */
    private float x=0,y=0;
    private CTBCombatDataPlugin.CTB_RenderData sprite =null;
    private spriteRemover remover = null;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused() || isDead) {
            return;
        }
        if(!weapon.getSlot().isHardpoint()) return;//只对硬点生效
        if(!weapon.getShip().isAlive()){
            // If the last ammo value was 0, the sprite is not removed here and isDead stays false;
            // the remover's 0.2 s expiry drops the sprite instead.
            if(now!=0) {
                setSprite(weapon, -1);
                isDead = true;
            }
            return;
        }
        setSprite(weapon,weapon.getAmmo());
        render(weapon);
    }

    void render(WeaponAPI weapon){
        sprite.setLocation(weapon.getLocation().getX(),weapon.getLocation().getY());
        // The facing is the ship facing plus the slot angle, offset by -90°.
        sprite.setFacing(weapon.getShip().getFacing()+weapon.getSlot().getAngle()-90);
    }

    void setSprite(WeaponAPI weapon,int level){
        if(now==-1){
            x=weapon.getUnderSpriteAPI().getCenterX();
            y=weapon.getUnderSpriteAPI().getCenterY();
        }
        // Level -1 takes the sprite out of the render set, but only when the "CTB_SpriteRender"
        // custom data exists.
        if(level==-1){
            now=-1;
            if(CjyToolClass.getCustomData().get("CTB_SpriteRender")==null) return;
            Set<CTBCombatDataPlugin.CTB_RenderData> render = CjyToolClass.getRenders();
            render.remove(sprite);
            return;
        }
        now=level;
        if(level>=9) level=8;

        // Charge picks the image in tenths. Above 0.8 gives 0, 0.75 gives 1 and 0.05 gives 8.
        float charge=weapon.getChargeLevel();//根据充能选取图片
        if(charge>0.8f){
            level=0;
        }
        else if(charge>0.7f){
            level=1;
        }
        else if(charge>0.6f){
            level=2;
        }
        else if(charge>0.5f){
            level=3;
        }
        else if(charge>0.4f){
            level=4;
        }
        else if(charge>0.3f){
            level=5;
        }
        else if(charge>0.2f){
            level=6;
        }
        else if(charge>0.1f){
            level=7;
        }
        else {
            level=8;
        }
        // An empty weapon always shows image 0.
        if(weapon.getAmmo()==0){
            level=0;
        }

        String suffix="";
        suffix+=level;
        // Each call loads the sprite named by the prefix plus the level digit from category
        // "CTB_Weapon", then rotates and centers it.
        SpriteAPI newSprite= Global.getSettings().getSprite("CTB_Weapon","ctb_chargesys_lageweapon"+ suffix);
        newSprite.setAngle(weapon.getSlot().getAngle());
        newSprite.setCenter(x,y);
        // The first call creates the render data on PHASED_SHIPS_LAYER, registers the remover and
        // adds the data to the render set. Later calls refresh the remover's life and swap in the
        // new sprite.
        if(sprite==null) {
            Set<CTBCombatDataPlugin.CTB_RenderData> render = CjyToolClass.getRenders();
            sprite = CjyToolClass.getCombatDataPlugin().CreatRenderData(CombatEngineLayers.PHASED_SHIPS_LAYER, newSprite);
            remover=new spriteRemover(sprite);
            CjyToolClass.getCombatDataPlugin().addCTBCombatData(weapon.getShip().getId()+weapon.getSlot().getId(),remover);
            render.add(sprite);
        } else {
            remover.update();
            sprite.SetSprite(newSprite);
        }
    }

     /**
      * Lets the combat data plugin drop the overlay once setSprite has gone 0.2 s without
      * refreshing it.
      */
     private class spriteRemover implements CTBCombatDataPlugin.CTBCombatData{
            final CTBCombatDataPlugin.CTB_RenderData sprite;
            public spriteRemover(CTBCombatDataPlugin.CTB_RenderData sprite)
            {
                this.sprite=sprite;
            }
            float life=0.2f;
         public void update(){
                life=0.2f;
         }
         public void stop()
         {
             // A life of -1 keeps later checks returning true.
             life=-1;
             if(sprite!=null) {
                 CjyToolClass.getRenders().remove(sprite);
             }
         }
         @Override
         public void advance(float amount, List<InputEventAPI> events) {
                 if(life>0){
                     life-=amount;
                 }
         }
        @Override
        public boolean shouldRemove() {
                // A live sprite stays; otherwise the sprite is taken out of the render set and the
                // plugin is told to drop this entry.
                if(life>0&&sprite!=null)return false;
                stop();
                return true;
            }
        }
}
