/*
 * Starts the MIDlet and runs its splash and language screens. The constructor loads images, reads
 * JAD properties and any stored language, checks whether the default beat file exists to choose
 * RMS or file-system storage, then maps the language to softkey labels. startApp starts two
 * threads: one shows SplashCanvas, the other runs run(), which waits until the splash has painted
 * its progress view and then switches to MainCanvas. SplashCanvas first offers a language menu
 * when no language is stored. KeepAliveTask flashes the backlight on its own thread, which the
 * static start and stop methods control.
 */
package com.sonyericsson.musicmate;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.DataStore;
import unnamed.KeyBinding;
import unnamed.Layout;
import unnamed.LocalizedStrings;
import unnamed.Log;
import unnamed.MainCanvas;

public class MusicMate extends MIDlet implements Runnable {

	private MainCanvas mainCanvas;
	private Display display;
	private Thread splashThread;
	private Thread mainThread;
	private Thread loadThread;
	private SplashCanvas splashCanvas;
	/**
	 * Cleared once a language is stored or chosen in the menu.
	 */
	public boolean needsLanguageChoice;
	/**
	 * Set by SplashCanvas.paint whenever it draws the progress view; run() spins on it before
	 * building the main canvas.
	 */
	private boolean initialized;
	/**
	 * Becomes true once the splash bar reaches its full width of 132; it decides whether
	 * confirming a language opens the main screen at once.
	 */
	public boolean splashFinished = false;
	public boolean appStarted;
	/**
	 * While true, SplashCanvas paints and handles keys for the language list instead of the
	 * progress bar.
	 */
	private boolean inLanguageMenu;
	private String storeName;
	public String languageCode;
	private RecordStore recordStore;
	private Image backgroundImage;
	public Image[] cornerImages = new Image[4];
	public Image highlightShader;
	public Image shaderImage;
	/**
	 * Filled width of the splash bar in pixels, from 0 up to 132, one pixel per advanceSplash
	 * call.
	 */
	public int progressWidth = 0;
	/**
	 * Position of languageCode in LocalizedStrings.localeCodes, or 0 when no code matches.
	 */
	public int languageIndex = 0;
	public String storagePath;
	public String localBeatIndexFile;
	public String localGuitarIndexFile;
	public String serverPath;
	public String userAgent;
	private static MusicMate instance;
	public boolean emulate;
	public String cancelLabel = "Cancel";
	public String selectLabel = "Select";
	/**
	 * Y of the menu highlight band, taken from Layout.titleXs or Layout.rowYs depending on how
	 * many locale names exist.
	 */
	private int highlightY;
	/**
	 * Menu row under the highlight; it wraps at both ends of LocalizedStrings.localeNames.
	 */
	private int selectedIndex = 0;
	
	public boolean runningOnRms; // false = running on FileSystem storage, true = running on RMS storage
	public boolean semcParadigm;
	
	/**
	 * Shared by every keep-alive thread, so its running flag affects whichever thread is current.
	 */
	private static KeepAliveTask keepAliveTask;
	private static Thread keepAliveThread;
	
	public boolean fullFsToResource = false;

	
	public MusicMate() {
		Log.log("MusicMate()");

		long free_mem = Runtime.getRuntime().freeMemory();
		long total_mem = Runtime.getRuntime().totalMemory();
		long used_mem = total_mem - free_mem;

		System.out.println("Free: " + free_mem + " Total: " + total_mem
				+ " Used: " + used_mem);
		instance = this;
		this.display = Display.getDisplay(this);

		try {
			this.backgroundImage = Image.createImage("/images/mm_bg.jpg");
			cornerImages[0] = Image.createImage("/images/corner0.png");
			cornerImages[1] = Image.createImage("/images/corner1.png");
			cornerImages[2] = Image.createImage("/images/corner2.png");
			cornerImages[3] = Image.createImage("/images/corner3.png");
			
			Image.createImage("/images/mark.png");
			highlightShader = Image.createImage("/images/shader0.png");
			shaderImage = Image.createImage("/images/shader.png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		keepAliveTask = new KeepAliveTask();

		this.storeName = "mmStore";
		this.languageCode = "";
		this.needsLanguageChoice = true;
		this.appStarted = false;
		this.inLanguageMenu = true;

		// Must run before KeyBinding.initEntries, because it sets semcParadigm, and before
		// applyStoredLanguage, because it sets languageCode.
		loadAppSettings();
		
		KeyBinding.initEntries(semcParadigm);
		
		// If opening the connection throws, runningOnRms keeps its default of false and
		// file-system storage is assumed.
		try {
	        FileConnection probe = (FileConnection) Connector.open(storagePath + "module_metronome/audio/1.mid");
	        if (!probe.exists()) { // if our default beat does not exist, running on RMS.
	        	runningOnRms = true;
	        } else {
	        	runningOnRms = false;
	        }
	        probe.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        Log.log(runningOnRms ? "---RUNNING ON RMS STORAGE---" : "---RUNNING ON FILE SYSTEM STORAGE---");
        
		// Sets only cancelLabel and languageIndex; with no match both keep their initial values.
		applyStoredLanguage();

		Log.log("MusicMate() DONE");
	}

	public static MusicMate getInstance() {
		return instance;
	}

	public void startApp() {
		// Once run() has finished, appStarted is true and a resume after pauseApp starts nothing
		// new; before that, the null checks keep a second call from creating duplicate threads.
		if (!this.appStarted) {
			if (this.splashCanvas == null) {
				this.splashCanvas = new SplashCanvas();
			}
			if (this.splashThread == null) {
				this.splashThread = new Thread(this.splashCanvas);
				this.splashThread.start();
			}
			if (this.mainThread == null) {
				this.mainThread = new Thread(this);
				this.mainThread.start();
			}
		}
	}

	public void pauseApp() {
		// Paused during the splash or the language menu, run() has not created the main canvas yet.
		if (this.mainCanvas != null) {
			this.mainCanvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		// Busy-waits until the splash canvas has painted outside the language menu, so the main
		// canvas never replaces the menu while it is still open.
		while (!this.initialized) {
			Thread.yield();
		}

		if (this.mainCanvas == null) {
			this.mainCanvas = new MainCanvas(this, this.backgroundImage);
		}

		this.display.setCurrent(this.mainCanvas);
		DataStore.load();
		this.mainCanvas.repaint();
		// loadThread is never assigned in the shown code, so the main canvas is started here.
		if (this.loadThread == null) {
			this.mainCanvas.start();
		}
		this.splashCanvas = null;
		this.splashThread = null;
		this.appStarted = true;
	}

	public final void exitApp() {
		// destroyApp(true) only calls notifyDestroyed, so exitApp ends the MIDlet directly.
		System.out.println("Max used: " + MainCanvas.peakMemory);
		destroyApp(true);
	}

	public final void loadAppSettings() {
		// READ APP SETTINGS FROM .JAD
		storagePath = getAppProperty("storagePath");
		localBeatIndexFile = getAppProperty("localBeatIndexFile");
		localGuitarIndexFile = getAppProperty("localGuitarIndexFile");
		serverPath = getAppProperty("serverPath");
		try {
			// A missing key makes userAgent null, so the trim call throws and the catch leaves
			// userAgent empty; otherwise a slash is always appended.
			userAgent = getAppProperty("userAgent");

			// append a '/' to the userAgent
			System.out.println("LENGTH: "+userAgent.trim().length());
				userAgent += "/";
		}catch(Exception e) {
			System.out.println(e);
			System.out.println(" > No userAgent key defined in JAD, will download content from default serverpath");
			userAgent = "";
		}
		
		
		String emulateValue = getAppProperty("EMULATE");
		if (emulateValue.equals("true")){
		 emulate=true;
		}
		else{
		 emulate=false;
		}
		
		if (getAppProperty("SEMC-2SK-PARADIGM").compareTo("Y") == 0){
			semcParadigm = true;
		} else {
			semcParadigm = false;
		}
		
		// optional JAD flag for full storage to the filesystem
		try {
			if (getAppProperty("fullFsToRes").compareTo("Y") == 0) {
				fullFsToResource = true;
			}
		} catch (Exception e) {
			// key not defined in JAD
		}
		
		// With no records, the platform locale is matched against each code, either in full or
		// against the code's first two characters; the first match is saved as a record.
		int storedRecords = 0;
		try {
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);
			storedRecords = this.recordStore.getNumRecords();
			if (storedRecords == 0) {
				// attempt to read preference from platform
				String platformLocale = System.getProperty("microedition.locale");
				Log.log("No language stored and platform locale is: "
						+ platformLocale);
				// iterate to see if locale is comprised in the list
				for (int i = 0; i < LocalizedStrings.localeCodes.length; i++) {
					// A null microedition.locale throws here, and the outer catch closes the store
					// and skips the rest of the settings load, leaving the language menu enabled.
					if (platformLocale.equals(LocalizedStrings.localeCodes[i])
							|| platformLocale
									.equals(LocalizedStrings.localeCodes[i]
											.substring(0, 2))) {
						Log.log(" Phone language is '" + platformLocale
								+ "' and will be used.");
						saveLanguage(LocalizedStrings.localeCodes[i]);
						break;
					}
				}
			}
			// Each stored record overwrites languageCode, so the last one added wins; any record
			// at all turns the language menu off.
			storedRecords = this.recordStore.getNumRecords();
			for (int i = 0; i < storedRecords; i++) {
				this.inLanguageMenu = false;
				this.needsLanguageChoice = false;
				try {
					this.languageCode = new String(this.recordStore
							.getRecord(i + 1));
					
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// The store may already be closed or never opened; the nested catch ignores that
			// failure.
			try { this.recordStore.closeRecordStore(); } catch (Exception f) {}
		}

		Log.log("MusicMate.loadAppSettings() - JAD settings");
		Log.log("------------------------------------------");
		Log.log(" storagePath:          " + storagePath);
		Log.log(" serverPath:           " + serverPath);
		Log.log(" userAgent:            " + userAgent);
		Log.log("");
		Log.log(" localBeatIndexFile:   " + localBeatIndexFile);
		Log.log(" localGuitarIndexFile: " + localGuitarIndexFile);
		Log.log("");
		Log.log(" SEMC-2SK-PARADIGM:    " + getAppProperty("SEMC-2SK-PARADIGM"));
		Log.log(" EMULATE:              " + emulate);
		Log.log("------------------------------------------");
	}

	/**
	 * Appends a new record on each call, so earlier choices stay in the store and loadAppSettings
	 * reads the newest one last.
	 */
	public final void saveLanguage(final String code) {
		try {
			this.recordStore = RecordStore.openRecordStore(this.storeName, true);
			this.recordStore.addRecord(code.getBytes(), 0, code.length());
			this.recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first code equal to languageCode picks the cancel label and the index; an empty code
	 * matches nothing.
	 */
	public final void applyStoredLanguage() {
		for (int i = 0; i < LocalizedStrings.localeCodes.length; i++) {
			if (this.languageCode.compareTo(LocalizedStrings.localeCodes[i]) == 0) {
				this.cancelLabel = LocalizedStrings.cancelLabels[i];
				this.languageIndex = i;
				return;
			}

		}
	}

	/**
	 * Repeats the tail of run(). It is used when a language is confirmed after the splash bar has
	 * already filled.
	 */
	public final void showMainScreen() {
		this.display.setCurrent(this.mainCanvas);
		if (this.loadThread == null) {
			this.mainCanvas.start();
		}
		this.splashCanvas = null;
		this.splashThread = null;
		this.appStarted = true;
	}

	/**
	 * Unlike applyStoredLanguage, it also sets selectLabel and falls back to English at index 0
	 * when nothing matches.
	 */
	public final void applyLanguageLabels() {
		for (int i = 0; i < LocalizedStrings.localeCodes.length; i++) {
			if (this.languageCode.compareTo(LocalizedStrings.localeCodes[i]) == 0) {
				this.selectLabel = LocalizedStrings.selectLabels[i];
				this.cancelLabel = LocalizedStrings.cancelLabels[i];
				this.languageIndex = i;
				return;
			}

		}

		// No matching language, use English labels
		this.selectLabel = "Select";
		this.cancelLabel = "Cancel";
		this.languageIndex = 0;
	}

	/**
	 * Does nothing once run() or showMainScreen has dropped the splash canvas.
	 */
	public final void advanceSplash() {
		if (this.splashCanvas != null) {
			this.splashCanvas.advanceProgress();
		}
	}

	// Periodically flashes the backlight while running
	private final class KeepAliveTask implements Runnable {
		public boolean running;

		/**
		 * running is reset to true here, so a new thread started after stopKeepAlive keeps
		 * looping.
		 */
		public final void run() {
			running = true;
			// A stop, or a newer keep-alive thread, ends this one.
			while (running && keepAliveThread == Thread.currentThread()) {
				try {
					Thread.sleep(5000);
					display.flashBacklight(1);
					display.flashBacklight(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the language list while inLanguageMenu is set, and otherwise shows the progress bar.
	 * Painting the progress view releases run().
	 */
	public final class SplashCanvas extends Canvas implements Runnable {

		private Image splashImage;
		private int screenHeight;
		private int screenWidth;

		public SplashCanvas() {
			try {
				this.splashImage = Image.createImage("/images/splashNotes.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.gc();
			setFullScreenMode(true);
			this.screenHeight = getHeight();
			this.screenWidth = getWidth();

			// Starts the highlight on the first row, using the same layout table that keyPressed
			// uses for this number of names.
			if (LocalizedStrings.localeNames.length == 5) {
				highlightY = Layout.titleXs[0];
			} else {
				highlightY = Layout.rowYs[0];
			}
		}
		
		public final void advanceProgress() {
			// Caps the width at 132, the full fill inside the 135-pixel outline drawn by paint.
			progressWidth = progressWidth < 132 ? progressWidth + 1 : 132;
			repaint();
		}

		public final void run() {
			MusicMate.this.display.setCurrent(this);
		}

		public final void keyReleased(int keyCode) {
			int keyId = KeyBinding.findIdForCode(keyCode);
	        if (keyId == 2) {
	        	exitApp();
	        } 
		}

		/**
		 * Repeats act as presses, so holding Up or Down keeps moving through the list.
		 */
		public final void keyRepeated(int keyCode) {
			keyPressed(keyCode);
		}

		public final void keyPressed(int keyCode) {
			int keyId = KeyBinding.findIdForCode(keyCode);
		      
			if (inLanguageMenu) {
				// Confirming saves the code at selectedIndex. Before the bar is full, the menu
				// just closes, and the next paint shows the progress view and sets initialized.
				if (keyId == 1 || keyId == 21) {
					try {
						languageCode = LocalizedStrings.localeCodes[selectedIndex];
						saveLanguage(languageCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
					needsLanguageChoice = false;

					if (splashFinished) {
						showMainScreen();
					} else {
						applyLanguageLabels();
						inLanguageMenu = false;
					}
				} else if (keyCode == -7) {
					exitApp();
				} 
				
				// Up from row 0 wraps to the last name, and Down from the last wraps to 0. For
				// example, with five names Up at 0 selects 4 and the highlight takes
				// Layout.titleXs[4]. Other list sizes leave highlightY unchanged.
				if (keyCode == -1) { // UP
					if (selectedIndex > 0) {
						selectedIndex--;
					} else {
						selectedIndex = LocalizedStrings.localeNames.length - 1;
					}
					if (LocalizedStrings.localeNames.length == 5) {
						highlightY = Layout.titleXs[selectedIndex];
					} else if (LocalizedStrings.localeNames.length == 2) {
						highlightY = Layout.rowYs[selectedIndex];
					}
				} else if (keyCode == -2) { // DOWN
					if (selectedIndex < LocalizedStrings.localeNames.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					if (LocalizedStrings.localeNames.length == 5) {
						highlightY = Layout.titleXs[selectedIndex];
					} else if (LocalizedStrings.localeNames.length == 2) {
						highlightY = Layout.rowYs[selectedIndex];
					}
				} 
				

			} else if (keyId == 3 || keyId == 22) {
				exitApp();
			}
			repaint();
		}

		public final void paint(Graphics g) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (inLanguageMenu) {
				paintMenu(g);

				g.setColor(0xffffff);
				g.setFont(Layout.fontMedium);
				if (semcParadigm) {
					g.drawString(MusicMate.this.selectLabel, 2,
							this.screenHeight - 2, Graphics.BOTTOM
									| Graphics.LEFT);
					g.drawString(MusicMate.this.cancelLabel, this.screenWidth - 2,
							this.screenHeight - 2, Graphics.BOTTOM
									| Graphics.RIGHT);

				} else {
					g.drawString(MusicMate.this.selectLabel, this.screenWidth / 2,
							this.screenHeight - 2, Graphics.BOTTOM
									| Graphics.HCENTER);
					g.drawString(MusicMate.this.cancelLabel, this.screenWidth - 2,
							this.screenHeight - 2, Graphics.BOTTOM
									| Graphics.RIGHT);
				}

			} else {
				g.setColor(0xffffff);
				g.setFont(Layout.fontMedium);
				g.drawString(MusicMate.this.cancelLabel, this.screenWidth - 2,
						this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);

				g.drawImage(this.splashImage, Layout.tempoPos[0],
						Layout.tempoPos[1], Graphics.TOP | Graphics.LEFT);

				g.setColor(0xffffff);
				g.drawRect(20, 155, 135, 12);
				g.setColor(0xdddfde);
				g.fillRect(22, 157, MusicMate.this.progressWidth, 9);

				// A full bar marks the splash as finished. The flag is read by keyPressed, not by
				// run().
				if (MusicMate.this.progressWidth >= 132) {
					MusicMate.this.splashFinished = true;
				}

				MusicMate.this.initialized = true;
			}
		}

		private void paintMenu(Graphics g) {
			paintFrame(g);
			paintHighlight(g);

			g.setFont(Layout.fontMedium);

			for (int i = 0; i < LocalizedStrings.localeNames.length; i++) {
				// The selected name is white over the highlight band and the others are black.
				g.setColor(i == selectedIndex ? 0xffffff : 0x000000);
				
				// Rows are 24 pixels apart, starting at y 90 for two names and at 46 otherwise.
				if (LocalizedStrings.localeNames.length == 2) {
					g.drawString(LocalizedStrings.localeNames[i],
							(screenWidth >> 1), 90 + (i * 24),
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(LocalizedStrings.localeNames[i],
							(screenWidth >> 1), 46 + (i * 24),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}

		private void paintHighlight(Graphics g) {
			// Centers the font in a 20-pixel band; for a 14-pixel font the offset is 3, so the
			// band starts 3 pixels above the text top.
			int offset = (20 - Layout.fontMedium.getHeight()) / 2;

			// The clip limits the shader image, drawn from the origin, to a band 26 pixels in from
			// each side. The anchor 20 is TOP | LEFT.
			g.setClip(26, highlightY - offset, screenWidth - 52, 20);
			g.drawImage(highlightShader, 0, 0, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		private void paintFrame(Graphics g) {
			g.setClip(0, 0, screenWidth, screenHeight);
			int x = 26;
			int y = 0;
			int width = 0;
			int height = 0;

			if (LocalizedStrings.localeNames.length == 2) {
				y = Layout.gaugeSizes[0] + 6;
				// The box width is the screen width minus 52; for a 176-pixel screen that gives
				// 124.
				width = (screenWidth - 40) - (2 * 6);
				height = Layout.handlePos[0] - (2 * 6);
			} else {
				y = Layout.gaugeSizes[1] + 6;
				width = (screenWidth - 40) - (2 * 6);
				height = Layout.handlePos[1] - (2 * 6);
			}

			paintRoundedBox(g, x, y, width, height);
		}

		/**
		 * Draws the four corners inside a clip around the box, then fills three strips with the
		 * shader through clips: the center column between the left and right corners, and the left
		 * and right edges between the top and bottom corners. Every strip is sized from corner 0's
		 * dimensions. The clip is restored to the full screen afterwards.
		 */
		private void paintRoundedBox(Graphics g, int x, int y, int width,
				int height) {
			g.setClip(x, y, width, height);
			g.drawImage(cornerImages[1], x, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(cornerImages[2], x + width,
					y, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(cornerImages[0], x,
					y + height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(cornerImages[3], x +
					width, y + height, Graphics.BOTTOM | Graphics.RIGHT);

			g.setClip(x + cornerImages[0].getWidth(), y, width - 2
					* cornerImages[0].getWidth(), height);
			g.drawImage(shaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setClip(x, y + cornerImages[0].getHeight(),
					cornerImages[0].getWidth(), height - 2
							* cornerImages[0].getHeight());
			g.drawImage(shaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setClip(x + width - cornerImages[0].getWidth(), y
					+ cornerImages[0].getHeight(), cornerImages[0].getWidth(),
					height - 2 * cornerImages[0].getHeight());
			g.drawImage(shaderImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
		}

	}

	public static void startKeepAlive() {
		// Each call starts a new thread. An older thread sees it is no longer keepAliveThread and
		// stops after its current sleep.
		keepAliveThread = new Thread(keepAliveTask);
		keepAliveThread.start();
	}

	public static void stopKeepAlive() {
		// Clearing the thread ends the loop after at most one more 5-second sleep and backlight
		// flash.
		keepAliveTask.running = false;
		keepAliveThread = null;
		System.gc();
	}

}
