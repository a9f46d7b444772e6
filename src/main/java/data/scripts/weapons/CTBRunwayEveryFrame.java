/*
 * Manages one fighter per runway weapon, and decides when that fighter should come back to its
 * carrier. spawnFighter wraps a default ship AI in CTBFighterControlAI, hides and phases the
 * fighter, and starts it in RELOAD. Each frame, check() detects a lost fighter and reports it to
 * the launcher manager set by setTower. While the control AI is in NOTUSE, advance scores the
 * fighter's ammo, damage and tactical situation about once a second and switches it to RETURN when
 * the score goes negative. A DONE state is reset to NOTUSE with the carrier's current target.
 * TakeOFF lets the manager release a fighter waiting in STAY.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.ships.ai.CTBFighterControlAI;

import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.AIUtils;

public class CTBRunwayEveryFrame implements EveryFrameWeaponEffectPlugin {
    private ShipAPI fighter =null;
    private CTBFighterControlAI fighterai = null;
    private boolean hasfighter=false;
    private CTBFighterLauncherManagerEveryFrame Tower;
    /**
     * Seconds since the last return evaluation; it keeps growing outside NOTUSE, so an evaluation
     * runs at once when NOTUSE is re-entered after more than a second.
     */
    float elapsed = 0f;


    public CTBRunwayEveryFrame(){
        super();
    }
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null) {
            return;
        }
        if (engine.isPaused()) {
            return;
        }
        if (!weapon.getShip().isAlive()) {
            return;
        }
        elapsed+=amount;
        // Runs before the fighter checks so that a destroyed fighter is released and reported in
        // the same frame.
        check();
        if(fighterai!=null&&fighter!=null&&hasfighter){
            if(fighterai.getState()== CTBFighterControlAI.FState.NOTUSE){
                if(elapsed > 1f){
                    // Weapons with limited ammo score as follows: missiles score +250 if loaded
                    // and -150 if empty, and other weapons with max ammo below 200 add their
                    // current ammo. Missing hull points are then subtracted.
                    float weight = 0f;
                    float num=0f;
                    List<WeaponAPI> ws = fighter.getAllWeapons();
                    for(WeaponAPI w:ws){
                        if(w.getType()== WeaponAPI.WeaponType.MISSILE){
                            if (w.getMaxAmmo()!=0){
                                if(w.getAmmo()>0)
                                    num+=250f;
                                else
                                    num-=150f;
                            }
                        }
                        else if(w.getMaxAmmo()<200){
                            num+=w.getAmmo();
                        }
                    }
                    weight+=num;
                    weight-=fighter.getMaxHitpoints()-fighter.getHitpoints();
                    // An enemy within 300 units beyond the fighter's own distance from the carrier
                    // adds 40, and no enemy at all subtracts 400. Example: one empty missile
                    // (-150), 50 hull missing, a close enemy (+40) and an inactive carrier system
                    // (-20) give -180, so the fighter returns.
                    if(AIUtils.getNearestEnemy(fighter)!=null){
                        if(MathUtils.getDistance(weapon.getShip(),AIUtils.getNearestEnemy(fighter))-MathUtils.getDistance(weapon.getShip(),fighter)<300f)
                            weight+=40f;
                    }
                    else
                        weight-=400f;
                    if(weapon.getShip().getSystem()==null||!weapon.getShip().getSystem().isActive())
                        weight-=20f;
                    if(weight<0f){
                        fighterai.setState(CTBFighterControlAI.FState.RETURN);
                        fighter.setShipAI(fighterai);
                    }
                    // The timer resets only after an evaluation, which throttles the scoring to
                    // roughly once per second.
                    elapsed = 0;
                }
            }
            else if(fighterai.getState()==CTBFighterControlAI.FState.DONE){
                // A fighter that has finished its return cycle goes back to the default AI, aimed
                // at the carrier's current target.
                ShipAPI tg = weapon.getShip().getShipTarget();
                fighterai.resetAI(tg);
                fighterai.setState(CTBFighterControlAI.FState.NOTUSE);
            }
            return;
        }
    }

    void setTower(CTBFighterLauncherManagerEveryFrame Tower){
        this.Tower = Tower;
    }

    /**
     * The dead fighter gets the SHIP collision class back before its reference is dropped. Tower
     * must already be set by the time a tracked fighter is lost, because LaunchFailed is called on
     * it.
     */
    void check(){
        if(fighter == null||!fighter.isAlive()){
            if(fighter != null){
                fighter.setCollisionClass(CollisionClass.SHIP);
                fighter = null;
            }
            if(hasfighter){
                hasfighter = false;
                fighterai = null;
                Tower.LaunchFailed(0f);
            }
        }
    }
    /**
     * Returns true only for a fighter waiting in STAY, so the caller can test readiness by passing
     * false without launching.
     */
    public boolean TakeOFF(boolean takeoff){
        if(fighterai != null&&fighterai.getState()==CTBFighterControlAI.FState.STAY){
           if(takeoff)
               fighterai.setState(CTBFighterControlAI.FState.TAKE_OFF);
           return true;
        }
        return false;
    }
    /**
     * The fighter starts phased and with alpha 0, so it is not seen or hit until the control AI
     * changes that. Hull mods on the launching ship are mirrored onto the fighter's variant.
     */
    public void spawnFighter(ShipAPI fighter,WeaponAPI launcher){
        hasfighter = true;
        ShipAIConfig config = new ShipAIConfig();
        config.personalityOverride = "aggressive";
        config.turnToFaceWithUndamagedArmor = false;
        ShipAIPlugin oldAI = Global.getSettings().createDefaultShipAI(fighter, config);
        if (!fighter.isPhased()){
            fighter.setPhased(true);
        }
        if(launcher.getShip().getVariant().hasHullMod("CTBNotUseErosionAmmo"))
        fighter.getVariant().addMod("CTBNotUseErosionAmmo");
        if(launcher.getShip().getVariant().hasHullMod("CTBFactoryEnable"))
        fighter.getVariant().addMod("CTBIgnoreErosionAmmo");
        //战斗机默认不立刻开火
        fighter.getMutableStats().getBallisticWeaponRangeBonus().modifyMult("CTB_FAI",0.01f);
        fighterai = new CTBFighterControlAI(fighter,oldAI);
        fighterai.setNewLauncher(launcher);
        fighterai.setState(CTBFighterControlAI.FState.RELOAD);
        fighter.setExtraAlphaMult(0);
        fighter.setShipAI(fighterai);
        this.fighter = fighter;
    }
    /**
     * Does not create a control AI, so advance skips this fighter and TakeOFF returns false until
     * fighterai is set.
     */
    public void setFighter(ShipAPI fighter){
        this.fighter = fighter;
        hasfighter = true;
    }
    public boolean hasFighter(){
        return hasfighter;
    }
    public boolean isUsingDefauleAI(){
        if(fighterai==null)
            return false;
        return fighterai.getState()== CTBFighterControlAI.FState.NOTUSE;
    }
}
