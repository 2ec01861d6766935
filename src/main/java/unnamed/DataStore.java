package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Storage of the modules' content, the players made from it, the tool images and the events of
 * downloads and unpacking. Every path is a full path under the storage path. On the file system
 * it goes through FileConnection. On RMS, what is written is kept in the record store "mmFiles",
 * one record a file (its path, then its bytes), and a path never written there is read from the
 * jar's bundled copy under /musicmate2/.
 */
public final class DataStore implements Runnable {

	private static final String STORE_NAME = "mmFiles";
	private static final String BUNDLE_ROOT = "/musicmate2/";
	/** Images loaded by run(); the progress bar counts them. */
	private static final int IMAGE_COUNT = 70;

	/**
	 * One store serves the whole MIDlet; it is made on first use.
	 */
	private static DataStore instance;
	/**
	 * The thread of the last load(); startLoading() starts another only when this one has ended.
	 */
	private static Thread loader;
	private static boolean paused;

	private RecordStore records;
	/**
	 * Maps each path to its record id as an Integer, in record-store mode only. prepareStorage
	 * fills it, and store and deleteFile keep it in step with the records.
	 */
	private Hashtable recordIds = new Hashtable();
	private int imagesLoaded;

	// What the running download fetches (markDownloaded) and what a removal deletes (setAudioPath)
	private boolean beatDownload;
	private int flagOffset;
	private int itemIndex;
	private String itemFile;
	/**
	 * Paths named by setAudioPath since the last removal. markReady(..., 0) deletes them and
	 * empties the list.
	 */
	private Vector audioPaths = new Vector();
	/**
	 * True only around the unpack in notifyListener, so events of a downloaded package can be told
	 * apart from those of preload.
	 */
	private boolean unpackingDownload;

	public static DataStore getInstance() {
		if (instance == null) {
			instance = new DataStore();
		}
		return instance;
	}

	/** Opens the record store and indexes its records by path. */
	public static void prepareStorage() {
		DataStore store = getInstance();
		try {
			// With true, the record store is created when it does not exist yet.
			store.records = RecordStore.openRecordStore(STORE_NAME, true);
			RecordEnumeration e = store.records.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				int id = e.nextRecordId();
				// Every record starts with its path in writeUTF form, so reading that alone gives
				// the key.
				String path = new DataInputStream(new ByteArrayInputStream(store.records.getRecord(id))).readUTF();
				// If two records hold the same path, the one enumerated last wins.
				store.recordIds.put(path, new Integer(id));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean onRms() {
		return MusicMate.getInstance().runningOnRms;
	}

	/**
	 * Reads to the end in 1024-byte steps and closes the stream it was given.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The bytes of a file, or an empty array when there is none. */
	public final byte[] readFile(String path) {
		try {
			if (!onRms()) {
				FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
				try {
					// A folder or a missing file falls through to the empty array.
					if (fc.exists() && !fc.isDirectory()) {
						return readAll(fc.openInputStream());
					}
				} finally {
					fc.close();
				}
			} else {
				Integer id = (Integer) recordIds.get(path);
				if (id != null) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id.intValue())));
					// Skips the path at the head of the record; the rest is the file.
					in.readUTF();
					return readAll(in);
				}
				// A path never written is looked up in the jar only if it lies under storagePath.
				// For example, storagePath + "module_piano/data/1/chords.txt" reads
				// /musicmate2/module_piano/data/1/chords.txt.
				String storagePath = MusicMate.getInstance().storagePath;
				if (path.startsWith(storagePath)) {
					InputStream in = getClass().getResourceAsStream(BUNDLE_ROOT + path.substring(storagePath.length()));
					if (in != null) {
						return readAll(in);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Never null: a missing file and any error both give zero bytes, so callers cannot tell
		// them from an empty file.
		return new byte[0];
	}

	/** Writes a file, making the folders it needs; an existing file is kept unless replace is set. */
	public final void store(String path, byte[] data, boolean replace) {
		try {
			if (onRms()) {
				Integer id = (Integer) recordIds.get(path);
				// A path that exists only in the jar has no id, so it counts as absent and is
				// written. copyFile relies on this.
				if (id != null && !replace) {
					return;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Record layout: the path in writeUTF form, then the raw bytes. prepareStorage and
				// readFile read it back in this order.
				out.writeUTF(path);
				out.write(data);
				byte[] record = bytes.toByteArray();
				if (id != null) {
					// Replacing keeps the record id, so recordIds needs no change.
					records.setRecord(id.intValue(), record, 0, record.length);
				} else {
					recordIds.put(path, new Integer(records.addRecord(record, 0, record.length)));
				}
				return;
			}
			// Every folder below the root ("file:///root/") that is missing is made first
			for (int i = path.indexOf('/', 8) + 1; (i = path.indexOf('/', i) + 1) > 0;) {
				FileConnection dir = (FileConnection) Connector.open(path.substring(0, i));
				if (!dir.exists()) {
					dir.mkdir();
				}
				dir.close();
			}
			FileConnection fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				if (!replace) {
					fc.close();
					return;
				}
				// Emptied first so that a shorter new content leaves none of the old bytes behind.
				fc.truncate(0);
			} else {
				fc.create();
			}
			OutputStream os = fc.openOutputStream();
			os.write(data);
			os.close();
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes a file, or a folder (a path ending in '/') with all under it. */
	public final void deleteFile(String path) {
		try {
			if (onRms()) {
				Vector matches = new Vector();
				for (Enumeration e = recordIds.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					// Only a path ending in '/' removes every key under it; without the slash,
					// only an exact match is removed. A folder has no record of its own.
					if (key.equals(path) || (path.endsWith("/") && key.startsWith(path))) {
						matches.addElement(key);
					}
				}
				// Keys are collected first and removed afterwards, so the Hashtable is not changed
				// while its keys are being enumerated.
				for (int i = 0; i < matches.size(); i++) {
					records.deleteRecord(((Integer) recordIds.remove(matches.elementAt(i))).intValue());
				}
				return;
			}
			FileConnection fc = (FileConnection) Connector.open(path);
			if (fc.exists()) {
				if (fc.isDirectory()) {
					for (Enumeration e = fc.list(); e.hasMoreElements();) {
						// Names that list() returns for folders end in '/', so the joined path
						// recurses as a folder. Everything under a folder goes before the folder
						// is deleted.
						deleteFile(path + e.nextElement());
					}
				}
				fc.delete();
			}
			fc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Copies a bundled file into storage unless it is there already. */
	public final void copyFile(String resource, String path) {
		try {
			// replace is false, so a file already in storage, changed or not, is kept. A missing
			// resource makes readAll throw, and nothing is written.
			store(path, readAll(getClass().getResourceAsStream(resource)), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Player createPlayer(String path, String type) throws Exception {
		return Manager.createPlayer(new ByteArrayInputStream(readFile(path)), type);
	}

	/** Free bytes in the storage that the path would be written to. */
	public final long getFreeSpace(String path) {
		try {
			if (onRms()) {
				// In record-store mode this is the space left to this one record store. On the
				// file system it is the free size under storagePath. An error gives 0.
				return records.getSizeAvailable();
			}
			FileConnection fc = (FileConnection) Connector.open(MusicMate.getInstance().storagePath, Connector.READ);
			long free = fc.availableSize();
			fc.close();
			return free;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Unpacks a guitar package found at the path into a folder beside it. */
	public final void preload(String path) {
		if (readFile(path).length > 0) {
			// An empty or missing package is skipped. The package unpacks into the folder that
			// holds it, e.g. ".../audio/7.bin" into ".../audio/".
			Unpacker.unpack(path, path.substring(0, path.lastIndexOf('/') + 1), true, this);
		}
	}

	/**
	 * Names what the next download or removal is about: a beat (flag in beats.txt) or a guitar type
	 * (flag in guitars.txt), the offset of its flag character, its type index and its file.
	 */
	public final void markDownloaded(boolean isBeat, int offset, int index, String fileName) {
		// One pending item at a time: a later call replaces what an earlier one named.
		beatDownload = isBeat;
		flagOffset = offset;
		itemIndex = index;
		itemFile = fileName;
	}

	public final void setAudioPath(String path) {
		audioPaths.addElement(path);
	}

	/** Writes the flag named by markDownloaded; 0 also deletes each path setAudioPath named. */
	public final void markReady(boolean isBeat, int value) {
		MainCanvas canvas = MainCanvas.getInstance();
		String indexFile = canvas.basePath + (isBeat ? canvas.dataRoot : "module_guitar/data/guitars.txt");
		byte[] data = readFile(indexFile);
		// An offset at or past the end of the index (an empty read included) writes nothing. The
		// flag is one ASCII digit, so value 1 writes '1' and value 0 writes '0'.
		if (flagOffset < data.length) {
			data[flagOffset] = (byte) ('0' + value);
			store(indexFile, data, true);
		}
		// Value 0 means removal. The list is emptied so the next removal starts fresh.
		if (value == 0) {
			for (int i = 0; i < audioPaths.size(); i++) {
				deleteFile((String) audioPaths.elementAt(i));
			}
			audioPaths.removeAllElements();
		}
	}

	public final void notifyListener(Downloader downloader, String event) {
		// These two events are neither acted on nor passed to the canvas.
		if (event.equals("ConnectionEstablished") || event.equals("StreamOpened")) {
			return;
		}
		// A beat's flag is set before the canvas hears of the finish. A guitar type's flag is set
		// only once its package is unpacked.
		if (event.equals("DownloadFinished") && beatDownload) {
			markReady(true, 1);
		}
		MainCanvas.getInstance().onDownloadState(this, downloader, event, beatDownload, itemIndex, itemFile);
		if (event.equals("DownloadFinished") && !beatDownload) {
			String folder = MainCanvas.getInstance().basePath + "module_guitar/audio/";
			// Set only around this call, so the Unpacker events it causes reach the canvas.
			unpackingDownload = true;
			Unpacker.unpack(folder + itemFile, folder, true, this);
			unpackingDownload = false;
		}
	}

	public final void notifyListener(Unpacker unpacker, String event) {
		// A package unpacked at start (preload) is not reported
		if (unpackingDownload) {
			if (event.equals("UnpackFinished")) {
				markReady(false, 1);
			}
			MainCanvas.getInstance().onUnpackState(this, unpacker, event, itemIndex, itemFile);
		}
	}

	/** Starts loading the tool images on a thread of its own. */
	public static void load() {
		// Always starts a new thread; use startLoading to avoid running two.
		loader = new Thread(getInstance());
		loader.start();
	}

	/** Makes sure the tool images are loading, while the main menu waits for them. */
	public static void startLoading() {
		paused = false;
		// paused is cleared first, so a loader waiting in image() goes on.
		if (loader == null || !loader.isAlive()) {
			load();
		}
	}

	public static void pause() {
		paused = true;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void resume() {
		paused = false;
	}

	private Image image(String name) throws Exception {
		// A pause holds loading between two images, checked every 50 ms.
		while (paused) {
			Thread.sleep(50);
		}
		Image image = Image.createImage("/images/" + name + ".png");
		// IMAGE_COUNT must equal the image() calls in run(): 8 arrows, 2 icons, 30 keyboard, 19
		// guitar, 8 metronome and 3 beat box make 70. After 35 images, progress is 0.5.
		MainCanvas.getInstance().progress = (double) ++imagesLoaded / IMAGE_COUNT;
		return image;
	}

	/**
	 * Loads the images of the tools, the managers and the help view. The image that MainCanvas
	 * tests to open a tool is set last in its group.
	 */
	public final void run() {
		MainCanvas canvas = MainCanvas.getInstance();
		// Reset so that a second run counts from zero again.
		imagesLoaded = 0;
		try {
			for (int i = 0; i < 4; i++) {
				canvas.arrowImages[i] = image("arrows/on" + i);
				canvas.pressedArrowImages[i] = image("arrows/off" + i);
			}
			canvas.instrumentIcons[0] = image("manager/icon0");
			canvas.instrumentIcons[1] = image("manager/icon1");

			// Keyboard: [0] note mode, [1] chord mode; four key shapes each
			Image[][] keys = new Image[2][4];
			canvas.markedKeyImages = new Image[2][4];
			canvas.litKeyImages = new Image[2][4];
			canvas.rootIcons = new Image[2];
			canvas.arrowDownImages = new Image[2];
			canvas.arrowIdleImages = new Image[2];
			for (int m = 0; m < 2; m++) {
				for (int v = 0; v < 4; v++) {
					keys[m][v] = image("keyboard/key" + m + v);
					canvas.markedKeyImages[m][v] = image("keyboard/mark" + m + v);
					canvas.litKeyImages[m][v] = image("keyboard/lit" + m + v);
				}
				canvas.rootIcons[m] = image("keyboard/root" + m);
				canvas.arrowDownImages[m] = image("keyboard/marker" + m);
				canvas.arrowIdleImages[m] = image("keyboard/idle" + m);
			}
			canvas.keyImages = keys;

			// Guitar: a background a style, six strings idle and used, strum frames, fingers
			Image[] backgrounds = new Image[3];
			canvas.stringImages = new Image[2][6];
			canvas.stringFrames = new Image[6];
			canvas.fingerImages = new Image[6];
			// Loaded once and shared by all six strings.
			Image idle = image("guitar/string0");
			Image used = image("guitar/string1");
			for (int i = 0; i < 6; i++) {
				if (i < 3) {
					backgrounds[i] = image("guitar/bg" + i);
				}
				canvas.stringImages[0][i] = idle;
				canvas.stringImages[1][i] = used;
				canvas.stringFrames[i] = image("guitar/frame" + i);
				canvas.fingerImages[i] = image("guitar/finger" + i);
			}
			canvas.menuImage = image("guitar/menu");
			canvas.cursorImage = image("guitar/cursor");
			canvas.guitarBackgrounds = backgrounds;

			// Metronome: classic and modern pictures, beat and bar sprites of five frames
			canvas.ribbonImages = new Image[] { image("metronome/ribbon0"), image("metronome/ribbon1") };
			canvas.markerImages = new Image[] { image("metronome/marker0"), image("metronome/marker1") };
			canvas.modernImage = image("metronome/modern");
			Image ticks = image("metronome/ticks");
			// The strip holds five frames side by side; a 100-pixel strip gives 20-pixel frames.
			canvas.selectionSprite = new Sprite(ticks, ticks.getWidth() / 5, ticks.getHeight());
			canvas.selectionSprite.setPosition(Layout.tickPositions[0][0], Layout.tickPositions[0][1]);
			Image steps = image("metronome/steps");
			canvas.cursorSprite = new Sprite(steps, steps.getWidth() / 5, steps.getHeight());
			canvas.cursorSprite.setPosition(Layout.tickPositions[1][0], Layout.tickPositions[1][1]);
			canvas.classicImage = image("metronome/classic");

			// Beat box
			canvas.frameImage = image("beatbox/frame");
			canvas.lightImage = image("beatbox/light");
			canvas.logoImage = image("beatbox/logo");

			// Set only when every image loaded; any exception leaves ready false.
			canvas.ready = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reset whether or not loading succeeded.
		canvas.progress = 0;
		// The "Please wait" overlay of the main menu closes when the images are in
		if (canvas.loadingShown) {
			canvas.showMainMenu();
			canvas.loadingShown = false;
		}
		canvas.repaint();
		System.gc();
	}
}
