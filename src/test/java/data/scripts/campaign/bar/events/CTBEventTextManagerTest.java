/*
 * Checks the event text manager reached through CTBObjRunner. A category id gives its CSV text
 * with data keys filled in, and an unknown id gives a not-found prefix followed by the id. Every
 * literal id passed to GenerateRandomTexts in the main sources must have a row. With the second
 * argument true, the text comes wrapped in quotation marks, and filled keys follow the player, so
 * the honorific changes with the player's gender.
 */
package data.scripts.campaign.bar.events;

import static org.junit.Assert.*;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.campaign.NewGame;
import com.fs.starfarer.loading.ModLoader;

import data.scripts.everyframe.CTBObjRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class CTBEventTextManagerTest {
	@Test
	public void aCategoryGivesItsCsvTextWithTheDataKeysFilledIn() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		CTBEventTextManager texts = CTBObjRunner.getInstance().getTextManagerInstance();
		assertEquals("\"The nanoforge is mended, madam. It waits in the storage of the Toybox Traders market.\"",
				texts.GenerateRandomTexts("Alrina_Intel_FixedNano_Text", true));
		// Setting a male name switches the honorific from the one the new game's default player
		// gets.
		Global.getSector().getPlayerPerson().setName(new FullName("Cass", "Ardent", FullName.Gender.MALE));
		assertEquals("The nanoforge is mended, sir. It waits in the storage of the Toybox Traders market.",
				texts.GenerateRandomTexts("Alrina_Intel_FixedNano_Text", false));
	}

	@Test
	public void anUnknownCategoryGivesTheNotFoundMarker() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		assertEquals("文本不存在：No_Such_Category", CTBObjRunner.getInstance().getTextManagerInstance().GenerateRandomTexts("No_Such_Category", false));
	}

	@Test
	public void everyLiteralTextIdInTheCodeHasARow() throws Exception {
		NewGame.start(ModLoader.load(new File(".")));
		CTBEventTextManager texts = CTBObjRunner.getInstance().getTextManagerInstance();
		// Captures the first argument only when it is a string literal, so ids built at run time
		// are not checked.
		Pattern call = Pattern.compile("GenerateRandomTexts\\(\\s*\"([^\"]+)\"");
		List<String> ids = new ArrayList<>();
		Set<String> missing = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The Stream from Files.walk is adapted to Iterable so readAllBytes, which throws a
			// checked IOException, can stay in a plain loop instead of a lambda.
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = call.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				while (m.find()) {
					ids.add(m.group(1));
					// A missing id is recognized by the not-found prefix and collected in a sorted
					// set for the failure message.
					if (texts.GenerateRandomTexts(m.group(1), false).startsWith("文本不存在")) missing.add(m.group(1));
				}
			}
		}
		// Guards against a pattern that matches nothing, which would let the check pass with no
		// ids at all.
		assertFalse(ids.isEmpty());
		assertTrue("no row for " + missing, missing.isEmpty());
	}
}
