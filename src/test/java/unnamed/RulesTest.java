/*
 * Checks, in record-store mode on a MIDlet started once for the class, the rules the screens rest
 * on: key bindings in both soft-key layouts, the keyboard's and guitar's chord parsers and
 * fingering, the flag offsets the index parsers record, tempo bounds, the unpacker's package
 * format and folder limits, word wrapping, and the free-space check before a download. All tests
 * share that MIDlet and its record store, so whatever one test stores stays there for the tests
 * after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import com.sonyericsson.musicmate.MusicMate;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, in the running MIDlet (record-store mode). */
public class RulesTest {

	@BeforeClass
	public static void startApp() throws Exception {
		newHome(false);
		start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
		// The server is the one the free-space test starts.
		stopServer();
	}

	@Test
	public void keysMapToTheirIdsInBothSoftKeyParadigms() throws Exception {
		MusicMate midlet = MusicMate.getInstance();
		try {
			// The finally block restores emulate and rebuilds the binding for the device's own
			// paradigm, so later tests see the normal keys.
			midlet.emulate = true;
			KeyBinding.initEntries(false); // three soft keys
			assertArrayEquals(new int[] { 20, 21, 22, 0, 0, 0, 4, 10, 11, 13, 12 }, ids());
			KeyBinding.initEntries(true); // two soft keys: select, back and options
			assertArrayEquals(new int[] { 1, 1, 3, 1, 2, 3, 4, 10, 11, 13, 12 }, ids());
		} finally {
			midlet.emulate = false;
			KeyBinding.initEntries(midlet.semcParadigm);
		}
	}

	private static int[] ids() {
		// Emulator's key constants are included here: OPTIONS, SELECT, BACK, CLEAR and the four
		// arrows.
		int[] codes = { -6, -5, -7, 53, 57, 51, -8, -1, -2, -3, -4 };
		int[] ids = new int[codes.length];
		for (int i = 0; i < codes.length; i++) {
			ids[i] = KeyBinding.findIdForCode(codes[i]);
		}
		return ids;
	}

	@Test
	public void theKeyboardsChordParserKeepsCompleteRecordsByType() throws Exception {
		ChordPlayer keyboard = field(canvas(), "chordScreen");
		// The text between records is skipped, and each record is filed in the list for its
		// quality.
		keyboard.loadChords(("<chord>C;major;c.mid;1,5,8,;</chord>\n junk <chord>D;minor;d.mid;3,6,10;</chord>"
				+ "\n<chord>E;sus4;e.mid;5,10,12,;</chord>\n<chord>F;aug;f.mid;6,10,14,;</chord>").getBytes());
		Vector<?> major = field(keyboard, "majorChords");
		Vector<?> minor = field(keyboard, "minorChords");
		Vector<?> aug = field(keyboard, "augChords");
		assertEquals(Arrays.asList("C", "major", "c.mid", Arrays.asList(1, 5, 8)), major.elementAt(0));
		// Only numbers followed by a comma are kept, so "3,6,10;" gives [3, 6].
		assertEquals(Arrays.asList(3, 6), ((Vector<?>) minor.elementAt(0)).elementAt(3)); // 10 has no comma
		assertEquals(1, aug.size());
		// Empty data leaves the major list at the one record already there.
		keyboard.loadChords(new byte[0]);
		assertEquals(1, ((Vector<?>) field(keyboard, "majorChords")).size());
		// a block right after the last one's end tag; a block left open ends the data
		keyboard.loadChords("<chord>C;major;c.mid;1,5,8,;</chord><chord>B;dim;b.mid;12,15,18,;</chord> <chord>D;minor".getBytes());
		// The record right after the previous end tag is still read, while the unclosed D minor
		// block adds nothing.
		assertEquals(1, ((Vector<?>) field(keyboard, "majorChords")).size());
		assertEquals(1, ((Vector<?>) field(keyboard, "dimChords")).size());
		assertEquals(0, ((Vector<?>) field(keyboard, "minorChords")).size());
	}

	@Test
	public void theGuitarsChordParserAndFingeringFollowTheRecord() throws Exception {
		ChordPlayer2 guitar = canvas().guitar;
		// replace is set, so this test's two records overwrite type 0's chords.txt in the record
		// store for the rest of the class.
		DataStore.getInstance().store(canvas().basePath + "module_guitar/data/0/chords.txt",
				("<chord>F;major;F.wav;1,1,6:1,1,1:3,3,2:4,3,3:2,2,4:;1,2,3,4,5,6,;1;</chord>"
						+ "\n<chord>A;minor;Am.wav;2,2,3:3,2,4:1,1,5:;2,3,4,5,6,;1;</chord>").getBytes(), true);
		guitar.loadChords();
		Vector<?> major = field(guitar, "majorChords");
		Vector<?> chord = (Vector<?>) major.elementAt(0);
		assertEquals("F.wav", chord.elementAt(2));
		// The fingering field is split on colons into triples; the fourth, "4,3,3", becomes an int
		// array.
		assertArrayEquals(new int[] { 4, 3, 3 }, (int[]) ((Vector<?>) chord.elementAt(3)).elementAt(3));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), chord.elementAt(4));
		guitar.rootIndex = 0;
		guitar.qualityIndex = 0;
		guitar.loadChord();
		// Triples 1,1,1, 3,3,2, 4,3,3 and 2,2,4 set frets 1, 3, 3 and 2 on strings 1 to 4, and
		// strings 5 and 6 take fret 1 from the first triple, 1,1,6.
		assertArrayEquals(new int[] { 1, 3, 3, 2, 1, 1 }, (int[]) field(guitar, "stringFret")); // the barre from string 1 up
		guitar.qualityIndex = 3;
		guitar.loadChord();
		// Strings that no triple names stay at fret 0, while the A minor triples give frets 2, 2
		// and 1 on strings 3, 4 and 5.
		assertArrayEquals(new int[] { 0, 0, 2, 2, 1, 0 }, (int[]) field(guitar, "stringFret"));
		assertEquals(5, (int) (Integer) field(guitar, "maxString"));
	}

	@Test
	public void theIndexParsersRecordTheOffsetOfEachFlag() throws Exception {
		// The raw text is kept so each recorded offset can be checked against the character
		// actually found there.
		String beats = new String(DataStore.getInstance().readFile(canvas().basePath + canvas().dataRoot));
		BeatBoxPlayer beatBox = field(canvas(), "beatBox");
		beatBox.loadBeats();
		for (Vector<?> list : Arrays.asList(beatBox.rockBeats, beatBox.hiphopBeats, beatBox.popBeats, beatBox.danceBeats)) {
			assertEquals(4, list.size());
			for (Object beat : list) {
				Vector<?> fields = (Vector<?>) beat;
				// Field 4 is the offset and field 3 the flag, so the character at that offset must
				// be the flag, which is what markReady overwrites.
				assertEquals(((String) fields.elementAt(3)).charAt(0), beats.charAt((Integer) fields.elementAt(4)));
			}
		}
		assertEquals(2, beatBox.danceFirstBeats.size());
		assertEquals("130", ((Vector<?>) beatBox.danceFirstBeats.elementAt(0)).elementAt(1));

		String types = new String(DataStore.getInstance().readFile(canvas().basePath + "module_guitar/data/guitars.txt"));
		ChordPlayer2 guitar = canvas().guitar;
		guitar.loadTypes();
		assertEquals(3, guitar.types.size());
		for (Object type : guitar.types) {
			Vector<?> fields = (Vector<?>) type;
			// For a type, field 2 is the offset of the flag held in field 1.
			assertEquals(((String) fields.elementAt(1)).charAt(0), types.charAt((Integer) fields.elementAt(2)));
		}
	}

	@Test
	public void temposStayWithinTheirBounds() throws Exception {
		MetronomePlayer metronome = field(canvas(), "metronome");
		metronome.moveSelection(false); // the tempo row
		for (int i = 0; i < 50; i++) {
			// Fifty steps down are enough to reach the lower bound, where the tempo stops at 80.
			metronome.adjustValue(false);
		}
		assertEquals(80, metronome.tempo);
		for (int i = 0; i < 90; i++) {
			metronome.adjustValue(true);
		}
		assertEquals(160, metronome.tempo);
		assertEquals(375, metronome.frameDelay);

		BeatBoxPlayer beatBox = field(canvas(), "beatBox");
		beatBox.changeMode(false);
		beatBox.changeMode(false); // the tempo row
		for (int i = 0; i < 10; i++) {
			beatBox.adjust(false);
		}
		assertEquals(80, (int) (Integer) field(beatBox, "tempo"));
		for (int i = 0; i < 30; i++) {
			beatBox.adjust(true);
		}
		// The beat box tempo has its own range and stops at 280.
		assertEquals(280, (int) (Integer) field(beatBox, "tempo"));
	}

	@Test
	public void theUnpackerReadsTheHeaderAndRefusesNamesOutsideItsFolder() throws Exception {
		byte[] big = new byte[1500];
		Arrays.fill(big, (byte) 7);
		String[] names = { "a.wav", "../escape.wav", "sub/../../x.wav", "big.wav" };
		byte[][] contents = { "hello".getBytes(), "bad".getBytes(), "worse".getBytes(), big };
		// The header is a run of " | "-separated fields, one "Filename: name, Size: n" entry per
		// file, and the data follow it back to back in the same order.
		StringBuilder header = new StringBuilder("Vitamin binary package | <-File information follows-> | ");
		for (int i = 0; i < names.length; i++) {
			header.append("Filename: ").append(names[i]).append(", Size: ").append(contents[i].length).append(" | ");
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		pack.write(header.append("<-Binary data follows-> | ").toString().getBytes());
		for (byte[] content : contents) {
			pack.write(content);
		}
		DataStore store = DataStore.getInstance();
		String folder = canvas().basePath + "module_guitar/audio/";
		store.store(folder + "7.bin", pack.toByteArray(), true);
		// preload unpacks only a non-empty file, and the files land in a folder named after the
		// package, here "7/".
		store.preload(folder + "7.bin");
		assertEquals("hello", new String(store.readFile(folder + "7/a.wav")));
		assertArrayEquals(big, store.readFile(folder + "7/big.wav"));
		// A name that climbs out of the package folder is written neither where it points nor
		// inside the folder.
		assertEquals(0, store.readFile(folder + "7/../escape.wav").length);
		assertEquals(0, store.readFile(folder + "escape.wav").length);
		assertEquals(0, store.readFile(folder + "7/sub/../../x.wav").length);
		// The package itself is deleted after a successful unpack.
		assertEquals(0, store.readFile(folder + "7.bin").length);

		byte[] small = "Vitamin binary package | <-File information follows-> | Filename: s.wav, Size: 2 | <-Binary data follows-> | ok".getBytes();
		store.store(folder + "8.bin", small, true);
		store.preload(folder + "8.bin");
		// A single-entry package whose data are the last bytes of the file unpacks as well.
		assertEquals("ok", new String(store.readFile(folder + "8/s.wav")));
		store.store(folder + "9.bin", "no package".getBytes(), true);
		store.preload(folder + "9.bin"); // nothing to unpack: the file is kept
		assertEquals("no package", new String(store.readFile(folder + "9.bin")));
	}

	@Test
	public void aWordTooWideIsCutAndTheTextAfterItKept() throws Exception {
		String word = "Unbreakablesuperlongword";
		// The width is exactly that of the first 16 characters, so no longer prefix of the word
		// fits on one line.
		int width = Layout.fontSmall.stringWidth(word.substring(0, 16));
		String[] lines = TextUtils.wrapText(word + " " + word.substring(0, 12), width, Layout.fontSmall);
		// The long word is cut after 16 characters, its rest goes on a second line, and the next
		// word gets a third line of its own.
		assertEquals(Arrays.asList(word.substring(0, 16), word.substring(16), word.substring(0, 12)), Arrays.asList(lines));
	}

	@Test
	public void aDownloadLargerThanTheFreeSpaceShowsTheFileSystemFullMessage() throws Exception {
		// the emulator's record store offers 1 MiB; downloads need twice their size and a tenth spare
		Path server = home.toPath().resolve("server");
		Files.createDirectories(server.resolve("module_beatbox/audio/0"));
		// Twice 600000 is 1200000 bytes, more than the 1048576 of 1 MiB, so the check refuses the
		// download before anything is written.
		Files.write(server.resolve("module_beatbox/audio/0/3.mid"), new byte[600000]);
		serve(server.toString());
		// The relaunch picks up the JAD that serve just pointed at this server.
		start(0);
		key(LEFT, LEFT, SELECT, OPTIONS, SELECT, DOWN, DOWN, SELECT, SELECT);
		waitFor(() -> canvas().view == 13);
		assertEquals(LocalizedStrings.fileSystemFullTexts[0], field(canvas(), "errorKey"));
		// The refused download leaves no file behind.
		assertEquals(0, DataStore.getInstance().readFile(canvas().basePath + "module_beatbox/audio/0/3.mid").length);
	}
}
