/*
 * Runs every tool test twice, once per storage mode from storageModes(), each time with a fresh
 * home and a started MIDlet. The tests check the main menu wheel and the keyboard, guitar,
 * metronome and beat box tools through keys, fields, screen pixels and the events of their
 * players. Timing checks use the real players in the emulator. So tempos and bar lengths are
 * compared within a tolerance, not exactly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import com.sonyericsson.musicmate.MusicMate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Jobs 2, 6, 7, 9 and 10 in both storage modes: the main menu and the four tools. */
@RunWith(Parameterized.class)
public class ToolsTest {

	/**
	 * JUnit builds one instance per element, passing its boolean to the constructor; the name puts
	 * the mode in test reports.
	 */
	@Parameters(name = "file system: {0}")
	public static Collection<Object[]> modes() {
		return storageModes();
	}

	private final boolean fileSystem;

	public ToolsTest(boolean fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Before
	public void startApp() throws Exception {
		newHome(fileSystem);
		start(0);
		// runningOnRms must be the opposite of the file system flag, so each run really uses the
		// storage its mode names.
		assertEquals(fileSystem, !MusicMate.getInstance().runningOnRms);
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	/**
	 * The tool at slot 1 of buttonOrder, which the wheel test compares with selected after each
	 * turn.
	 */
	private static int shown() throws Exception {
		return ((int[]) field(canvas(), "buttonOrder"))[1];
	}

	@Test
	public void theWheelTurnsBothWaysAndSelectOpensTheToolShown() throws Exception {
		assertEquals(1, canvas().selected);
		assertEquals(1, shown());
		// Maps a tool index to the screen it opens: tool 0 opens view 4, tool 1 view 3, tool 2
		// view 2 and tool 3 view 8.
		int[] views = { 4, 3, 2, 8 };
		for (int step = 1; step <= 4; step++) {
			key(RIGHT);
			// The selection starts at 1 and each RIGHT adds one modulo 4. The steps give 2, 3, 0
			// and 1, back at the start after a full turn.
			int tool = (1 + step) % 4;
			assertEquals(tool, canvas().selected);
			assertEquals(tool, shown());
			// The menu music must keep playing while the wheel turns.
			assertEquals(Player.STARTED, canvas().musicPlayer.getState());
			key(SELECT);
			assertEquals(views[tool], canvas().view);
			key(BACK);
			assertEquals(1, canvas().view);
		}
		// Two LEFT steps from 1 wrap backwards through 0 to 3.
		key(LEFT, LEFT);
		assertEquals(3, canvas().selected);
		assertEquals(3, shown());
	}

	@Test
	public void aToolWhoseImagesAreNotInWaitsWithTheBarUntilTheyAre() throws Exception {
		// Dropping the guitar images makes the select below find them not loaded.
		canvas().guitarBackgrounds = null;
		boolean[] overlay = new boolean[1];
		// what the screen shows right after select is handled
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Press and release are sent by hand. callSerially queues the read behind the press on the
		// display's thread, so it sees the screen as select left it.
		display.keyPressed(SELECT);
		display.getDisplay().callSerially(() -> overlay[0] = canvas().loadingShown);
		display.keyReleased(SELECT);
		waitFor(() -> canvas().guitarBackgrounds != null && !canvas().loadingShown);
		assertTrue(overlay[0]);
		// While the images load, the menu stays on view 1; only a later select opens the guitar,
		// view 3.
		assertEquals(1, canvas().view);
		key(SELECT);
		assertEquals(3, canvas().view);
	}

	/**
	 * Samples a pixel a little inside a chord key's place from chordKeyLayout. The key counts as
	 * lit when red is above 0xc0 and blue below 0x60.
	 */
	private static boolean lit(int key) {
		int[] at = canvas().chordKeyLayout[key - 1];
		int rgb = pixel(at[0] + 6, at[1] + 2);
		return (rgb >> 16) > 0xc0 && (rgb & 0xff) < 0x60;
	}

	@Test
	public void theKeyboardPlaysNotesAndChordsLightingTheirKeys() throws Exception {
		key(LEFT, SELECT);
		assertEquals(4, canvas().view);
		// an idle black-key slot shows its own marker, no shader over the keys
		assertEquals(0x60a060, pixel(MainCanvas.noteArrowLayout[0][0] + 2, MainCanvas.noteArrowLayout[0][1] + 2));
		ChordPlayer keyboard = field(canvas(), "chordScreen");
		key(RIGHT, SELECT);
		// RIGHT then SELECT moves to note 1 and plays it; a second SELECT stops it.
		assertEquals(1, keyboard.noteIndex);
		assertTrue(keyboard.playing);
		assertEquals(Player.STARTED, keyboard.player.getState());
		key(SELECT);
		assertFalse(keyboard.playing);
		// '#' picks note 11 and '4' picks note 3 directly, each starting it at once.
		key('#');
		assertEquals(11, keyboard.noteIndex);
		assertTrue(keyboard.playing);
		key('4');
		assertEquals(3, keyboard.noteIndex);
		assertEquals(Player.STARTED, keyboard.player.getState());

		key(UP, RIGHT); // the mode row: chords
		assertEquals(2, keyboard.mode);
		key(SELECT);
		assertEquals(Player.STARTED, keyboard.player.getState());
		// C major lights keys 1, 5 and 8 in turn, the lowest first
		List<Integer> order = new ArrayList<>();
		// Polls until all three keys have been seen lit, recording the order in which they first
		// light. Keys lit at the same poll land in list order.
		while (order.size() < 3) {
			for (int key : new int[] { 1, 5, 8 }) {
				if (!order.contains(key) && lit(key)) {
					order.add(key);
				}
			}
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList(1, 5, 8), order);
		assertEquals(Arrays.asList(1, 5, 8), keyboard.chordNotes);
		waitFor(() -> !keyboard.playing);

		key(DOWN, DOWN, LEFT, SELECT); // dim
		waitFor(() -> "dim".equals(keyboard.chordQuality));
		// Diminished on the same root gives 1, 4 and 7: steps of 3 and 3 semitones instead of the
		// major's 4 then 3.
		assertEquals(Arrays.asList(1, 4, 7), keyboard.chordNotes);
	}

	@Test
	public void theGuitarPlaysTheChordChosenWithItsStrumAndFingering() throws Exception {
		key(SELECT);
		assertEquals(3, canvas().view);
		ChordPlayer2 guitar = canvas().guitar;
		key(DOWN, RIGHT, DOWN, RIGHT); // C#, maj7
		assertEquals(1, guitar.rootIndex);
		assertEquals(1, guitar.qualityIndex);
		key(SELECT);
		assertTrue(guitar.isPlaying());
		// One fret per string; the strum below skips string 0, so only strings 1 to 5 sound for
		// this chord.
		assertArrayEquals(new int[] { 0, 4, 3, 1, 1, 1 }, (int[]) field(guitar, "stringFret"));
		// the strum runs from the lowest sounding string (A) to the highest
		List<Integer> strummed = new ArrayList<>();
		boolean[] active = field(guitar, "stringActive");
		// Collects each string as it first becomes active and stops once the guitar drawing is
		// hidden.
		waitFor(() -> {
			for (int s = 0; s < 6; s++) {
				if (active[s] && !strummed.contains(s)) {
					strummed.add(s);
				}
			}
			return !(Boolean) field(guitar, "showGuitar");
		});
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), strummed);
		waitFor(() -> !guitar.isPlaying());
	}

	@Test
	public void theMetronomeClicksOnEveryBeatAccentingTheFirst() throws Exception {
		key(RIGHT, SELECT);
		MetronomePlayer metronome = field(canvas(), "metronome");
		List<String> clicks = new ArrayList<>();
		// A listener on every click player logs its name and time on each STARTED event. The list
		// is locked because the events arrive on another thread.
		for (String name : new String[] { "classicPlayerA", "classicPlayerB", "classicPlayerC", "modernPlayerA", "modernPlayerB", "modernPlayerC" }) {
			Player player = field(metronome, name);
			player.addPlayerListener((p, event, data) -> {
				if (event.equals(PlayerListener.STARTED)) {
					synchronized (clicks) {
						clicks.add(name.replace("Player", "") + "@" + System.currentTimeMillis());
					}
				}
			});
		}
		// DOWN moves to the tempo, where thirty RIGHT steps end at the 150 asserted below.
		key(DOWN);
		for (int i = 0; i < 30; i++) {
			key(RIGHT);
		}
		key(DOWN, LEFT); // 3/4
		assertEquals(150, metronome.tempo);
		assertEquals(3, metronome.beatsPerBar);
		key(SELECT);
		assertTrue(metronome.running);
		waitFor(() -> clicks.size() >= 7);
		key(SELECT);
		assertFalse(metronome.running);
		List<String> beats = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		for (String click : clicks.subList(0, 7)) {
			beats.add(click.substring(0, click.indexOf('@')));
			times.add(Long.parseLong(click.substring(click.indexOf('@') + 1)));
		}
		// Six intervals separate seven clicks. At 150 BPM each should last 60000 / 150 = 400 ms,
		// within 40 ms on average.
		assertEquals(60000 / 150, (times.get(6) - times.get(0)) / 6.0, 40);
		// In 3/4 the classic sound goes A, B, C and repeats, so the seventh click starts a new bar
		// with A.
		assertEquals(Arrays.asList("classicA", "classicB", "classicC", "classicA", "classicB", "classicC", "classicA"), beats);

		clicks.clear();
		key(UP, UP, RIGHT, SELECT); // modern
		waitFor(() -> clicks.size() >= 4);
		key(SELECT);
		// The modern sound keeps the 3/4 bar: the fourth click, index 3, is an A again.
		assertEquals("modernA", clicks.get(0).substring(0, 7));
		assertEquals("modernB", clicks.get(1).substring(0, 7));
		assertEquals("modernA", clicks.get(3).substring(0, 7));
	}

	@Test
	public void theBeatBoxLoopsTheBeatAtTheTempoChosen() throws Exception {
		key(LEFT, LEFT, SELECT);
		assertEquals(8, canvas().view);
		BeatBoxPlayer beatBox = field(canvas(), "beatBox");
		key(RIGHT); // hiphop
		assertEquals(1, beatBox.typeIndex);
		key(DOWN, RIGHT); // its second beat
		assertEquals(1, beatBox.selectedIndex);
		key(DOWN);
		// Fifteen RIGHT steps of 10 take the tempo from 90 to 240.
		for (int i = 0; i < 15; i++) {
			key(RIGHT);
		}
		assertEquals(240, (int) (Integer) field(beatBox, "tempo")); // 90 up to 240
		key(SELECT);
		assertTrue(beatBox.isPlaying());
		assertEquals("240", field(beatBox, "tempoText"));
		// one bar at 240 BPM lasts a second, then a new player plays it again
		Player first = field(beatBox, "player");
		long started = System.currentTimeMillis();
		waitFor(() -> field(beatBox, "player") != first);
		long bar = System.currentTimeMillis() - started;
		// A bar at 240 BPM is four beats of 60000 / 240 = 250 ms, 1000 ms in all, allowed 250 ms
		// either way.
		assertEquals(1000, bar, 250);
		waitFor(beatBox::isPlaying); // the new player is started just after it is made
		key(SELECT);
		assertFalse(beatBox.isPlaying());
		assertNotNull(beatBox.getBeatList());
		// Stopping leaves the player of the latest bar in place, never the first one, which was
		// closed when replaced.
		assertNotSame(first, field(beatBox, "player"));
		assertEquals(Player.CLOSED, first.getState()); // each replaced player is closed
	}
}
