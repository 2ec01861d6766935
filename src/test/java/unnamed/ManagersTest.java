/*
 * Drives beat and guitar-type downloads and removals through key presses, in both storage modes,
 * against a local HTTP server that serves the stubs/server folder. Each test checks the index
 * files, the stored audio and the view the canvas returns to. Two tests relaunch midway, to show
 * that what was installed or removed is read back from storage by a new MIDlet. The server is
 * stopped after every test, and the MIDlet once after the class.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Jobs 8 and 11 in both storage modes, against the content server stand-in. */
@RunWith(Parameterized.class)
public class ManagersTest {

	@Parameters(name = "file system: {0}")
	public static Collection<Object[]> modes() {
		return storageModes();
	}

	private final boolean fileSystem;

	public ManagersTest(boolean fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Before
	public void startApp() throws Exception {
		newHome(fileSystem);
		// serve must come before start: it rewrites the JAD that launch passes to the emulator, so
		// a MIDlet started first would keep the old serverPath.
		serve("stubs/server");
		start(0);
	}

	@After
	public void stopServer() throws Exception {
		// stopServer does nothing when no server is running, as after the test that stops it
		// itself.
		Emulator.stopServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		exit();
	}

	private static String file(String path) {
		// readFile gives an empty array for a missing file, so an empty string here means the file
		// is absent.
		return new String(DataStore.getInstance().readFile(canvas().basePath + path));
	}

	private static BeatBoxPlayer beatBox() throws Exception {
		return field(canvas(), "beatBox");
	}

	@Test
	public void aBeatIsDownloadedKeptAfterARestartAndRemoved() throws Exception {
		key(LEFT, LEFT, SELECT, OPTIONS, SELECT); // beat box, options, Manage beats
		assertEquals(9, canvas().view);
		key(DOWN, DOWN); // rock's beat3, not downloaded
		assertEquals("3.mid", beatBox().getBeatFileName());
		key(SELECT);
		assertEquals(11, canvas().view);
		key(SELECT);
		// The download runs off the key-handling thread, so the test polls until the view changes
		// back.
		waitFor(() -> canvas().view == 9);
		assertTrue(beatBox().isDownloaded());
		// The beat's flag now reads 1, which DataStore writes on DownloadFinished for a beat.
		assertTrue(file("module_beatbox/data/beats.txt").contains("<beat>1;beat3;120;3.mid;</beat>"));
		assertEquals(151, file("module_beatbox/audio/0/3.mid").length());
		key(BACK);
		assertEquals(8, canvas().view);
		assertEquals(3, beatBox().getBeatList().size());

		// The relaunch rebuilds the beat lists from the stored beats.txt, so the three rock beats
		// include the downloaded one.
		start(0);
		assertEquals(3, beatBox().rockFirstBeats.size());
		key(LEFT, LEFT, SELECT, OPTIONS, SELECT, DOWN, DOWN, CLEAR);
		assertEquals(12, canvas().view);
		key(SELECT);
		// Removal deletes the audio path through markReady with value 0; the test polls because
		// this may happen after the key is handled.
		waitFor(() -> file("module_beatbox/audio/0/3.mid").isEmpty());
		assertTrue(file("module_beatbox/data/beats.txt").contains("<beat>0;beat3;120;3.mid;</beat>"));
		waitFor(() -> !beatBox().isDownloaded() && canvas().view == 9);

		key(UP, UP, CLEAR); // the built-in beat1 cannot be removed
		assertEquals(16, canvas().view);
		key(SELECT);
		assertEquals(9, canvas().view);
		// The refused removal leaves the bundled beat's file intact.
		assertTrue(file("module_beatbox/audio/0/1.mid").startsWith("MThd"));
	}

	@Test
	public void aGuitarTypeIsInstalledPlayedKeptAfterARestartAndRemoved() throws Exception {
		key(SELECT, OPTIONS, SELECT); // guitar, options, Manage guitars
		assertEquals(9, canvas().view);
		ChordPlayer2 guitar = canvas().guitar;
		key(DOWN, SELECT);
		assertEquals(11, canvas().view);
		key(SELECT);
		assertEquals(10, canvas().view);
		// An installed type is unpacked after its download finishes, so the test waits for the
		// manager's list to return.
		waitFor(() -> canvas().view == 9);
		assertTrue(guitar.isPrimaryType());
		assertTrue(file("module_guitar/data/guitars.txt").contains("<type>classic;1.bin;1;</type>"));
		assertTrue(file("module_guitar/audio/1/Cs_maj7.wav").startsWith("RIFF"));
		// The downloaded package is gone once its contents are unpacked.
		assertEquals("", file("module_guitar/audio/1.bin"));
		key(BACK, RIGHT); // the guitar screen offers the classic type
		assertEquals(1, guitar.getStyleIndex());
		key(SELECT);
		assertTrue(guitar.isPlaying());

		start(0);
		guitar = canvas().guitar;
		key(SELECT, RIGHT);
		assertEquals(1, guitar.getStyleIndex());
		key(OPTIONS, SELECT, DOWN, CLEAR);
		assertEquals(12, canvas().view);
		// A package file is put back beside the installed type, to check that removal deletes it
		// as well.
		DataStore.getInstance().store(canvas().basePath + "module_guitar/audio/1.bin", "x".getBytes(), true);
		key(SELECT);
		waitFor(() -> canvas().view == 9);
		assertEquals("", file("module_guitar/audio/1.bin")); // a package left beside the type goes with it
		assertTrue(file("module_guitar/data/guitars.txt").contains("<type>classic;1.bin;0;</type>"));
		assertEquals("", file("module_guitar/audio/1/Cs_maj7.wav"));
		key(UP, CLEAR); // acoustic cannot be removed
		assertEquals(16, canvas().view);
		key(SELECT, BACK);
		assertEquals(3, canvas().view);
		// With the classic type removed, the guitar falls back to style 0 and only one primary
		// type remains.
		assertEquals(0, guitar.getStyleIndex());
		assertEquals(1, ((Vector<?>) field(guitar, "primaryTypes")).size());
	}

	@Test
	public void aBeatMovedElsewhereAndSentWithoutItsLengthIsDownloaded() throws Exception {
		// These are the exact bytes the handler sends, so the stored file must match them byte for
		// byte.
		byte[] beat = Files.readAllBytes(Paths.get("stubs/server/module_beatbox/audio/0/3.mid"));
		// Port 0 lets the system pick a free loopback port.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String moved = "http://127.0.0.1:" + http.getAddress().getPort() + "/moved/3.mid";
		http.createContext("/", exchange -> {
			// A POST is refused, so the download succeeds only if it is made with GET.
			if (exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
			} else if (!exchange.getRequestURI().getPath().startsWith("/moved")) {
				// Each path outside /moved answers with a redirect to an absolute URL, so the
				// client must follow a Location header that names the host as well.
				exchange.getResponseHeaders().add("Location", moved); // an absolute address
				exchange.sendResponseHeaders(302, -1);
			} else {
				// A length of 0 makes the JDK's HttpServer send a chunked body with no
				// Content-Length header.
				exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
				exchange.getResponseBody().write(beat);
			}
			exchange.close();
		});
		http.start();
		try {
			// This replaces the JAD that @Before wrote for the stubs server, and start relaunches
			// with it.
			serverAt(http.getAddress().getPort());
			start(0);
			key(LEFT, LEFT, SELECT, OPTIONS, SELECT, DOWN, DOWN, SELECT, SELECT);
			// Either view ends the wait, so a failed download fails the assertions below instead
			// of timing out.
			waitFor(() -> canvas().view == 9 || canvas().view == 13);
			assertTrue(beatBox().isDownloaded());
			assertArrayEquals(beat, DataStore.getInstance().readFile(canvas().basePath + "module_beatbox/audio/0/3.mid"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void cancellingADownloadLeavesNothingInstalled() throws Exception {
		// BACK is pressed right after the confirmation, while the download is under way.
		key(SELECT, OPTIONS, SELECT, DOWN, DOWN, SELECT, SELECT, BACK); // distorted, yes, cancel
		assertEquals(9, canvas().view);
		// The pause gives a download that was not stopped time to finish; view, flag and files
		// must still show nothing installed.
		Thread.sleep(1500);
		assertEquals(9, canvas().view);
		assertTrue(file("module_guitar/data/guitars.txt").contains("<type>distorted;2.bin;0;</type>"));
		assertEquals("", file("module_guitar/audio/2.bin"));
		assertEquals("", file("module_guitar/audio/2/C_major.wav"));
	}

	@Test
	public void aDownloadWithoutTheServerShowsTheConnectionError() throws Exception {
		// With the server gone the connection fails, and no flag may change.
		Emulator.stopServer();
		key(LEFT, LEFT, SELECT, OPTIONS, SELECT, DOWN, DOWN, SELECT, SELECT);
		waitFor(() -> canvas().view == 13);
		// start(0) chose the first language, so errorKey holds that language's text.
		assertEquals(LocalizedStrings.connectionFailedTexts[0], field(canvas(), "errorKey"));
		key(SELECT);
		assertEquals(9, canvas().view);
		assertTrue(file("module_beatbox/data/beats.txt").contains("<beat>0;beat3;120;3.mid;</beat>"));
	}
}
