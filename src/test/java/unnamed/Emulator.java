package unnamed;

import static org.junit.Assert.assertTrue;

import com.sonyericsson.musicmate.MusicMate;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode in this JVM, as the host does,
 * and drives it with keys through the emulator's event thread.
 */
final class Emulator {

	/**
	 * Key codes as the emulator's keypad sends them.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, OPTIONS = -6, BACK = -7, CLEAR = -8;

	static File home;
	static String jad = "musicmate.jad";
	private static Process server;

	/** A new, empty emulator home (record stores and file system root); with content, file-system mode. */
	static void newHome(boolean fileSystem) throws Exception {
		// Ends any MIDlet still running from the last test before the home changes.
		exit();
		home = Files.createTempDirectory("emulator").toFile();
		// The emulator takes its home from user.home. Clearing Config's cached meHome makes it
		// read the new temp folder, with its empty record stores and file system.
		System.setProperty("user.home", home.getPath());
		Field configured = Config.class.getDeclaredField("meHome");
		configured.setAccessible(true);
		configured.set(null, null);
		jad = "musicmate.jad";
		// Only file-system mode copies the bundled content onto the card. Record-store mode reads
		// that content from the jar.
		if (fileSystem) {
			Path source = Paths.get("src/main/resources/musicmate2");
			Path target = cardRoot();
			try (Stream<Path> files = Files.walk(source)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path copy = target.resolve(source.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(copy);
					} else {
						Files.copy(p, copy);
					}
				}
			}
		}
	}

	/** The parameters of the tests run in both storage modes: record store, then file system. */
	static Collection<Object[]> storageModes() {
		return Arrays.asList(new Object[][] { { false }, { true } });
	}

	static Path cardRoot() {
		return home.toPath().resolve(".microemulator/filesystem/e");
	}

	/** Starts the MIDlet as a new process would: the singletons of the last run are gone. */
	static MusicMate launch() throws Exception {
		exit();
		MusicMate last = MusicMate.getInstance();
		// DataStore keeps instance and loader in static fields. Clearing them gives the launch a
		// new store and loader, as a new process would have.
		for (String name : new String[] { "instance", "loader" }) {
			Field f = DataStore.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"--rms", "file", "com.sonyericsson.musicmate.MusicMate", "--propertiesjad", jad });
		// Waits until a MusicMate other than the last one is the current MIDlet.
		waitFor(() -> MusicMate.getInstance() != last && MIDletBridge.getCurrentMIDlet() == MusicMate.getInstance());
		return MusicMate.getInstance();
	}

	/** Launches and comes to the main menu, choosing the language if the splash asks for one. */
	static MainCanvas start(int language) throws Exception {
		MainCanvas last = MainCanvas.getInstance();
		MusicMate midlet = launch();
		// language is the number of DOWN presses in the language menu. It is used only when the
		// splash shows that menu.
		if ((Boolean) field(midlet, "inLanguageMenu")) {
			waitFor(() -> Emulator.<Display>field(midlet, "display").getCurrent() instanceof MusicMate.SplashCanvas);
			for (int i = 0; i < language; i++) {
				key(DOWN);
			}
			key(SELECT);
		}
		// ready is set when DataStore.run has loaded every tool image.
		waitFor(() -> MainCanvas.getInstance() != last && MainCanvas.getInstance().isShown()
				&& MainCanvas.getInstance().ready);
		return MainCanvas.getInstance();
	}

	static MainCanvas canvas() {
		return MainCanvas.getInstance();
	}

	static void exit() throws Exception {
		if (MusicMate.getInstance() != null && MIDletBridge.getCurrentMIDlet() == MusicMate.getInstance()) {
			MusicMate.getInstance().exitApp();
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != MusicMate.getInstance());
		}
	}

	/** Presses and releases each key, as the emulator's keypad does, and waits until they are handled. */
	static void key(int... codes) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		for (int code : codes) {
			display.keyPressed(code);
			display.keyReleased(code);
			CountDownLatch handled = new CountDownLatch(1);
			// callSerially runs after the key events queued before it, so the latch falls only
			// once they are handled.
			display.getDisplay().callSerially(handled::countDown);
			// Also stops waiting when the key made the MIDlet change, e.g. on exit.
			waitFor(() -> handled.await(20, TimeUnit.MILLISECONDS) || MIDletBridge.getCurrentMIDlet() != midlet);
			Thread.sleep(30);
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Every wait fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// A Class as owner reads a static field.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner instanceof Class ? null : owner);
	}

	/** The colour of a pixel of the main canvas as it paints now. */
	static int pixel(int x, int y) {
		MainCanvas canvas = canvas();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha and leaves 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Serves a folder as the content server on a free loopback port; the JAD then points at it. */
	static void serve(String folder) throws Exception {
		stopServer();
		int port;
		// Binding port 0 finds a free port. The socket is closed so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", String.valueOf(port),
				"--directory", folder).redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
		final int p = port;
		// Waits until the server accepts connections, before the JAD points at it.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", p)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		serverAt(port);
	}

	/** Points the JAD's serverPath at a content server on this loopback port. */
	static void serverAt(int port) throws Exception {
		String settings = new String(Files.readAllBytes(Paths.get("musicmate.jad")), "UTF-8");
		Path copy = home.toPath().resolve("server.jad");
		// Only the copy changes. launch() reads it through jad, from the next start on.
		Files.write(copy, settings.replaceAll("serverPath: .*", "serverPath: http://127.0.0.1:" + port + "/").getBytes("UTF-8"));
		jad = copy.toString();
	}

	static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}
}
