/*
 * Once per in-game month, this may give the sister post to one character from a weighted pool,
 * after first restoring each character's default post. getInstance registers a single runner with
 * CTBObjRunner on first use and returns the registered runner after that. shouldRemove always
 * returns false, so the runner stays registered.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.HashMap;
import java.util.Map;

public class CTBSisterPostChanger implements CTBObjRunner.CTBRunner {
   
   private final WeightedRandomPicker<PersonAPI> sisters = new WeightedRandomPicker<>();
   PersonAPI now = null;
   protected IntervalUtil monthlyInterval = new IntervalUtil(30f, 30f);
   private static final String id = "CTBSisterPostChanger";
   /**
    * Holds each pool member's default post, which resetDefPost restores. For characters added
    * later, this is the post they held when added.
    */
   private Map<PersonAPI,String> defRanks = new HashMap<>();
   public CTBSisterPostChanger() {
      // Weights 5, 5 and 3 give alpha and beta 5/13 of picks each, and gamma 3/13.
      sisters.add(CjyToolClass.getCharaAlpha().getPerson(),5f);
      defRanks.put(CjyToolClass.getCharaAlpha().getPerson(),"ctb_alpha_post");
      sisters.add(CjyToolClass.getCharaBeta().getPerson(),5f);
      defRanks.put(CjyToolClass.getCharaBeta().getPerson(),"ctb_beta_post");
      sisters.add(CjyToolClass.getCharaGamma().getPerson(),3f);
      defRanks.put(CjyToolClass.getCharaGamma().getPerson(),"ctb_gamma_post");
      now = CjyToolClass.getCharaBeta().getPerson();
   }
   public static CTBSisterPostChanger getInstance() {
      CTBObjRunner runner = CTBObjRunner.getInstance();
      if(runner.hasRunner(id)) {
         return (CTBSisterPostChanger) CTBObjRunner.getInstance().getRunner(id);
      } else {
         CTBSisterPostChanger tt = new CTBSisterPostChanger();
         CTBObjRunner.getInstance().addRunner(tt);
         return tt;
      }
   }
   public void addNewSister(PersonAPI person,float weight) {
      if(!(sisters == null) && !(weight<=0f)) {
         sisters.add(person,weight);
         defRanks.put(person,person.getPostId());
      }
   }
   public void advance(float amount) {
      if (Global.getSector() == null || !Global.getSector().isPaused()) {
         // Converting to days makes the 30-day interval count campaign days rather than raw frame
         // time.
         float days = Global.getSector().getClock().convertToDays(amount);
         this.monthlyInterval.advance(days);
         if (this.monthlyInterval.intervalElapsed()) {
            // Three out of four elapsed months stop here and leave every post as it is. Otherwise,
            // all posts are reset before the pick.
            if (Math.random() < 0.75) return;
            resetDefPost();
            PersonAPI person = sisters.pick();
            // If the picked character is not on a ctb_trader market, everyone keeps their default
            // post and nobody holds the sister post that month.
            if(person.getMarket()==null || !person.getMarket().getFactionId().equals("ctb_trader")){
               return;
            }
            // This exit comes after the reset, so it also leaves nobody in the sister post. A
            // month passes the two random checks with chance 0.25 × 0.75 = 0.1875, and the market
            // check must pass as well.
            if(Math.random() < 0.25) return;
            if (Global.getSettings().isDevMode())
               Global.getSector().getCampaignUI().addMessage("新任 姐姐："+person.getNameString());
            person.setPostId("ctb_sister_post");
         }
      }
   }
   private void resetDefPost(){
      for(PersonAPI person : sisters.getItems()) {
         person.setPostId(defRanks.get(person));
      }
   }


   @Override
   public void whenRemove() {

   }

   @Override
   public boolean shouldRemove() {
      return false;
   }

   @Override
   public String getId() {
      return id;
   }
}
