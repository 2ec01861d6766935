/*
 * Drives the MusicMate MIDlet through the Emulator helpers with simulated keys, then checks state
 * read from its fields. The tests cover the language asked for on a first start and reused by
 * later launches, the options screen opened over the main menu and over a tool, a language change
 * made in the options, and the help screen's wrapped, scrollable text. Each test begins with
 * newHome(false). The emulator is exited once, after all of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import com.sonyericsson.musicmate.MusicMate;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 3, 4 and 5: start, options, language and help. */
public class StartTest {

	/**
	 * Runs once after every test of the class, not after each, so each test sets up its own home
	 * and launch.
	 */
	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	@Test
	public void firstStartAsksForTheLanguageAndLaterStartsUseIt() throws Exception {
		newHome(false);
		MusicMate midlet = launch();
		// On this first launch the MIDlet is in its language menu before the splash and main
		// canvas.
		assertTrue((Boolean) field(midlet, "inLanguageMenu"));
		waitFor(() -> Emulator.<Display>field(midlet, "display").getCurrent() instanceof MusicMate.SplashCanvas);
		midlet.pauseApp(); // the platform pauses it before the main canvas exists
		// Two steps down and select choose the third entry, index 2, which the second launch below
		// reads back as es-ES.
		key(DOWN, DOWN, SELECT);
		waitFor(() -> canvas() != null && canvas().isShown());
		assertTrue(midlet.splashFinished);
		assertEquals(132, midlet.progressWidth);
		assertEquals(1, canvas().view);
		assertEquals("Seleccionar", canvas().labelTexts.elementAt(1));

		// A second launch in the same home must find the saved choice and skip the language menu.
		MusicMate next = launch();
		assertFalse((Boolean) field(next, "inLanguageMenu"));
		assertEquals("es-ES", next.languageCode);
		waitFor(() -> canvas().isShown());
		assertEquals(2, canvas().language);
		assertEquals("Guitarra", canvas().hintLabels.elementAt(1));
	}

	@Test
	public void optionsOpenOverTheMainMenuAndTheToolsAndExitEnds() throws Exception {
		newHome(false);
		start(0);
		key(OPTIONS);
		assertEquals(5, canvas().view);
		assertEquals(1, canvas().previousView);
		key(BACK);
		assertEquals(1, canvas().view);

		key(RIGHT, RIGHT, SELECT, OPTIONS); // the beat box offers its manager
		assertEquals(5, canvas().view);
		assertEquals(8, canvas().previousView);
		// The first options entry over the beat box opens view 9, and BACK from it returns to the
		// beat box, view 8, not to the options.
		key(SELECT);
		assertEquals(9, canvas().view);
		key(BACK);
		assertEquals(8, canvas().view);
		key(BACK, OPTIONS, DOWN, DOWN, SELECT); // Exit, the third entry of the main menu's options
		// Exit counts as done once the emulator's current MIDlet is no longer this MusicMate
		// instance.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != MusicMate.getInstance());
	}

	@Test
	public void languageChosenInTheOptionsRebuildsTheLabelsAndIsSaved() throws Exception {
		newHome(false);
		start(0);
		key(OPTIONS, SELECT);
		assertEquals(6, canvas().view);
		// Four steps down pick the fourth language, index 3, and choosing it returns to the
		// options, view 5.
		key(DOWN, DOWN, DOWN, SELECT);
		assertEquals(3, canvas().language);
		assertEquals("Guitare", canvas().hintLabels.elementAt(1));
		// keyLabels is static, so the note names shared through MainCanvas are rebuilt too, not
		// only this canvas's fields.
		assertEquals("Fa di\u00e8se", MainCanvas.keyLabels[6]);
		assertEquals(5, canvas().view);

		MainCanvas before = canvas();
		// Starting again must build a new MainCanvas that reads the saved language, 3, back.
		start(0);
		assertNotSame(before, canvas());
		assertEquals(3, canvas().language);
		assertEquals("S\u00e9lection", canvas().labelTexts.elementAt(1));
	}

	@Test
	public void helpShowsTheTextOfItsScreenWrappedAndScrolls() throws Exception {
		newHome(false);
		start(0);
		key(RIGHT, SELECT, OPTIONS, DOWN, SELECT); // metronome, options, Help
		assertEquals(7, canvas().view);
		assertEquals(2, canvas().previousView);
		String text = "";
		for (Object line : canvas().wrappedLines) {
			text += line + " ";
		}
		// Whitespace is collapsed on both sides, so only the words and their order are compared,
		// not where the wrapping broke lines.
		assertEquals(canvas().metronomeHelp.replaceAll("\\s+", " ").trim(), text.replaceAll("\\s+", " ").trim());
		// Enough lines are required for the DOWN below to move the offset at all.
		assertTrue(canvas().wrappedLines.size() > 7);
		key(DOWN);
		assertEquals(1, (int) (Integer) field(canvas(), "scrollOffset"));
		// Two steps up from offset 1 end at 0, so the offset stops at the top instead of going
		// negative.
		key(UP, UP);
		assertEquals(0, (int) (Integer) field(canvas(), "scrollOffset"));
	}
}
