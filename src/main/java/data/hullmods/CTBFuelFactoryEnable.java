/*
 * Hull mod that may only sit on a variant already carrying CTBErosionFactoryEnable, as a normal or
 * permanent mod, and that removes itself after ship creation when that prerequisite is missing.
 * Its description takes the volatiles and fuel commodity names, and its tooltip adds a production
 * section drawn from CTBSupplyFactory.FfacMap for the ship's fleet member.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class CTBFuelFactoryEnable extends BaseHullMod {
      public boolean isApplicableToShip(ShipAPI ship) {
          return ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") || ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable");
      }

      public String getUnapplicableReason(ShipAPI ship) {
          // Mirrors isApplicableToShip: the message comes back only when neither list has the
          // prerequisite, and null otherwise.
          return !ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable") ? "只能安装在拥有红晶加工设施的船上。" : null;
      }

      public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
          if (!ship.getVariant().getHullMods().contains("CTBErosionFactoryEnable") && !ship.getVariant().getPermaMods().contains("CTBErosionFactoryEnable")) {
              // Strips this mod from the variant so it cannot stay installed without the
              // prerequisite.
              ship.getVariant().removeMod(id);
          }
      }

      public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
          if (index == 0) {
              return Global.getSettings().getCommoditySpec("volatiles").getName();
          } else {
              // Slot 1 is the fuel name; any slot other than 0 or 1 gets null.
              return index == 1 ?
                      Global.getSettings().getCommoditySpec("fuel").getName() : null;
          }
      }

      public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
          float pad = 10.0F;
          if (ship == null) {
              return;
          }
          // No entry for this fleet member means no heading is drawn.
          CTBSupplyFactory.FFactoryData data = CTBSupplyFactory.FfacMap.get(ship.getFleetMember());
          if (data != null) {
              tooltip.addSectionHeading("附属生产", Alignment.TMID, 4.0F);
              data.addProductingTooltip(tooltip, pad);
          }
      }

}
