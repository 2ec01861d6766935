/*
 * Runs DataStore's reading, writing, copying and flag-writing rules once for each storage mode
 * that Emulator.storageModes gives, record store first and then file system. Each test gets a
 * fresh emulator home and a MIDlet started to its main menu, and builds every path on the canvas's
 * basePath, so the same assertions hold in both modes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Collection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** DataStore's rules in both storage modes, in the running MIDlet. */
@RunWith(Parameterized.class)
public class DataStoreTest {

	@Parameters(name = "file system: {0}")
	public static Collection<Object[]> modes() {
		// Each Object[] holds one boolean, which JUnit passes to the constructor as fileSystem.
		return storageModes();
	}

	private final boolean fileSystem;
	private DataStore store;
	private String base;

	public DataStoreTest(boolean fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Before
	public void startApp() throws Exception {
		// In file-system mode newHome copies the bundled content onto the card root, so both modes
		// start with the same files.
		newHome(fileSystem);
		start(0);
		// Fetched after start, because launch clears DataStore's singleton and an instance taken
		// earlier would belong to the previous run.
		store = DataStore.getInstance();
		base = canvas().basePath;
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	private String read(String path) {
		return new String(store.readFile(base + path));
	}

	@Test
	public void aMissingFileReadsEmptyAndAContentFileReadsWhole() throws Exception {
		// A path found neither in storage nor among the bundled files reads as a zero-length
		// array, not null.
		assertEquals(0, store.readFile(base + "module_piano/data/1/none.txt").length);
		String chords = read("module_piano/data/1/chords.txt");
		assertTrue(chords.startsWith("<chord>C;major;C_major.mid;1,5,8,;</chord>"));
		assertEquals(91, chords.split("</chord>").length - 1);
	}

	@Test
	public void storeMakesFoldersAndCopyFileCopiesOnlyOnce() throws Exception {
		String copy = base + "copies/data/beats.txt";
		// copyFile writes with replace off: the first call creates the copy, and the call after
		// the change leaves "changed" in place.
		store.copyFile("/musicmate2/module_beatbox/data/beats.txt", copy);
		assertEquals(read("module_beatbox/data/beats.txt"), read("copies/data/beats.txt"));
		store.store(copy, "changed".getBytes(), true);
		store.copyFile("/musicmate2/module_beatbox/data/beats.txt", copy);
		assertEquals("changed", read("copies/data/beats.txt"));
		store.store(copy, "again".getBytes(), false);
		assertEquals("changed", read("copies/data/beats.txt"));
	}

	@Test
	public void flagsAreWrittenAtTheirOffsetAndARemovalDeletesTheFolder() throws Exception {
		String types = read("module_guitar/data/guitars.txt");
		// Adding 6, the length of "1.bin;", lands on the flag character that follows the file
		// name.
		int classic = types.indexOf("1.bin;") + 6;
		store.store(base + "module_guitar/audio/1/C_major.wav", "one".getBytes(), true);
		store.store(base + "module_guitar/audio/1/more/D_major.wav", "two".getBytes(), true);
		store.markDownloaded(false, classic, 1, "1.bin");
		// The false argument chooses guitars.txt, and value 1 writes the character '1' at
		// flagOffset, which markDownloaded just set.
		store.markReady(false, 1);
		assertEquals(types.substring(0, classic) + "1" + types.substring(classic + 1), read("module_guitar/data/guitars.txt"));

		// The trailing slash makes deleteFile take the folder with everything under it, the nested
		// "more" folder included.
		store.setAudioPath(base + "module_guitar/audio/1/");
		// Value 0 writes '0' back, which restores the original text, then deletes the named paths
		// while type 0's audio is left alone.
		store.markReady(false, 0);
		assertEquals(types, read("module_guitar/data/guitars.txt"));
		assertEquals("", read("module_guitar/audio/1/C_major.wav"));
		assertEquals("", read("module_guitar/audio/1/more/D_major.wav"));
		assertTrue(read("module_guitar/audio/0/C_major.wav").startsWith("RIFF"));

		String beats = read("module_beatbox/data/beats.txt");
		// Adding 6, the length of "<beat>", lands on the beat's flag character.
		int beat4 = beats.indexOf("<beat>0;beat4") + 6;
		store.markDownloaded(true, beat4, 0, "4.mid");
		store.markReady(true, 1);
		assertEquals('1', read("module_beatbox/data/beats.txt").charAt(beat4));
	}
}
