/*
 * Tracks a mission stage on the intel screen by setting a boolean memory key on a target planet
 * and watching it. The constructor sets the key and marks the planet important. advanceImpl ends
 * the intel once the key is missing or false: it clears the stage 3 event data, optionally flags
 * the player fleet, and unmarks the planet. notifyEnded then removes the plugin from the sector
 * scripts, and getName appends a random ending text once the intel is ending or ended.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

import java.util.List;
import java.util.Set;

public class CTBStage3ReturnIntel extends BaseIntelPlugin {
   private final SectorEntityToken Target;
   private final String Key;
   private final boolean setMemory;
   private final String Memoryid;
   private boolean haslargeDesc = false;
   /**
    * Extra text set by setMoreDescription. It is prepended to the small description, and the large
    * description draws it on its own in the negative-highlight colour.
    */
   private String LargeDesc = "";
   private final String SmallDescription;
   private final String icon;

   public CTBStage3ReturnIntel(SectorEntityToken Planet, boolean setMemory, String key, String SmallDescription, String icon, String Memoryid) {
      this.icon = icon;
      this.setMemory = setMemory;
      this.SmallDescription = SmallDescription;
      this.Key = key;

      // The key must be set before advanceImpl runs, because a missing or false key ends the intel
      // at once.
      Planet.getMemoryWithoutUpdate().set(this.Key, true);

      this.Target = Planet;
      // makeUnimportant uses the same ctb_mission_s3 reason when the intel ends, so the marker is
      // added and removed as a pair.
      Misc.makeImportant(this.Target, "ctb_mission_s3");
      this.Memoryid = Memoryid;
   }

   protected void advanceImpl(float amount) {
      if (this.Target.getMemoryWithoutUpdate().get(this.Key) == null || !this.Target.getMemoryWithoutUpdate().getBoolean(this.Key)) {
         CjyToolClass.setEventData("$CTB_Bar_Mission_Event_Stage3_data", false, "$CTB_Bar_Mission_Event_Data");
         // Memoryid is written only when setMemory was true, and the value written is always true.
         if(this.setMemory)
            Global.getSector().getPlayerFleet().getMemoryWithoutUpdate().set(this.Memoryid, true);
         Misc.makeUnimportant(this.Target, "ctb_mission_s3");
         this.endImmediately();
      }
   }

   protected void notifyEnded() {
      super.notifyEnded();
      Global.getSector().removeScript(this);
   }

   public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
      info.addPara(this.getName(), this.getTitleColor(mode), 0.0F);
      this.addBulletPoints(info, mode);
   }

   public String getSmallDescriptionTitle() {
      return this.getName();
   }

   public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
      // LargeDesc, SmallDescription and the planet name are joined with no separators, so any
      // spacing must be inside the strings themselves.
      info.addPara(LargeDesc + this.SmallDescription + this.Target.getName(), 3.0F);
      this.addBulletPoints(info, IntelInfoPlugin.ListInfoMode.IN_DESC);
   }

   public Set<String> getIntelTags(SectorMapAPI map) {
      Set<String> tags = super.getIntelTags(map);
      tags.add("Accepted");
      tags.add("Missions");
      return tags;
   }

   public List<IntelInfoPlugin.ArrowData> getArrowData(SectorMapAPI map) {
      // Null means no route arrows are drawn on the map; getMapLocation places the planet.
      return null;
   }

   public SectorEntityToken getMapLocation(SectorMapAPI map) {
      return this.Target;
   }

   public String getIcon() {
      return Global.getSettings().getSpriteName("intel", this.icon);
   }

   public String getName() {
      if (!this.isEnded() && !this.isEnding())
         return this.SmallDescription + this.Target.getName();

      return this.SmallDescription + this.Target.getName() + " - " + CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("Common_String_End",false);

   }

   public void setMoreDescription(String desc) {
      this.LargeDesc = desc;
   }

   public boolean hasLargeDescription() {
      return this.haslargeDesc;
   }

   public void createLargeDescription(CustomPanelAPI panel, float width, float height) {
      TooltipMakerAPI desc = panel.createUIElement(width, height, true);
      desc.addPara(this.LargeDesc,  Misc.getNegativeHighlightColor(), 0.0F);
      panel.addUIElement(desc).inTL(0.0F, 0.0F);
   }
}
