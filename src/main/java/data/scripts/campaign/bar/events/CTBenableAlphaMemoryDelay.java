/*
 * Sets a memory flag on the person from CjyToolClass.getCharaAlpha() after a delay. The timestamp
 * is taken at construction, shouldRemove turns true once more than the given number of days have
 * passed, and whenRemove writes the key as true.
 */
package data.scripts.campaign.bar.events;

import com.fs.starfarer.api.Global;

import data.libs.CjyToolClass;
import data.scripts.everyframe.CTBObjRunner;

public class CTBenableAlphaMemoryDelay implements CTBObjRunner.CTBRunner {
    private final long timestamp = Global.getSector().getClock().getTimestamp();
    private final float days;
    private final String key;

    public CTBenableAlphaMemoryDelay(float days,String memoryKey) {
        this.days = days;
        key = memoryKey;
    }
    @Override
    public void advance(float amount) {

    }

    @Override
    public boolean shouldRemove() {
        // The comparison is strict: with days set to 7, this is still false at exactly 7.0 elapsed
        // days.
        return (Global.getSector().getClock().getElapsedDaysSince(timestamp)>days);
    }

    @Override
    public void whenRemove() {
        CjyToolClass.getCharaAlpha().getPerson().getMemoryWithoutUpdate().set(key,true);
    }

    @Override
    public String getId() {
        return "CTBenableAlphaMemoryDelay";
    }
}
