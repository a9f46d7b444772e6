package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.everyframe.CTBObjRunner;

import java.io.File;

import org.junit.Test;

public class CTBEventTextManagerTest {
	@Test
	public void aCategoryGivesItsCsvTextWithTheDataKeysFilledIn() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		CTBEventTextManager texts = CTBObjRunner.getInstance().getTextManagerInstance();
		assertEquals("\"The nanoforge is mended, madam. It waits in the storage of the Toybox Traders market.\"",
				texts.GenerateRandomTexts("Alrina_Intel_FixedNano_Text", true));
		Global.getSector().getPlayerPerson().setName(new FullName("Cass", "Ardent", FullName.Gender.MALE));
		assertEquals("The nanoforge is mended, sir. It waits in the storage of the Toybox Traders market.",
				texts.GenerateRandomTexts("Alrina_Intel_FixedNano_Text", false));
	}

	@Test
	public void anUnknownCategoryGivesTheNotFoundMarker() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		assertEquals("文本不存在：No_Such_Category", CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("No_Such_Category", false));
	}
}
