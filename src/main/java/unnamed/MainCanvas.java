/*
 * Runs every screen of a MIDP music application from one GameCanvas. An integer `view` picks what
 * paint draws and how keyPressed and keyReleased react, and `previousView` records the screen that
 * an overlay such as options, language or help sits on. Key handlers map raw key codes to action
 * ids through KeyBinding, then call a show method, which stops all repaint loops through
 * switchView, starts the one loop the new view needs, sets `view` and picks the soft-key label
 * indices. Four screen objects built in the constructor (ChordPlayer, ChordPlayer2,
 * MetronomePlayer, BeatBoxPlayer) draw and play their own screens. This class draws the main-menu
 * wheel, list overlays, dialogs and the download manager. Download and unpack callbacks feed one
 * shared progress value and return to the manager.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main GameCanvas for the application.
 * Handles all views, user input, rendering, and audio playback.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
	// State Management
	private static MainCanvas instance;
	/**
	 * The owning MIDlet, which supplies storage paths, the language index, the first-run and
	 * soft-key flags, splash stepping and exitApp.
	 */
	private MusicMate musicMate;
	/**
	 * Checked when an item is chosen on the main menu: while false, choosing starts DataStore
	 * loading and shows the wait overlay instead of opening the screen. In this class it is only
	 * ever set to false, when a sample image field for the chosen screen is still null.
	 */
	public boolean ready = false;
	/**
	 * True while the wait overlay and its progress bar cover the main menu. While it is set, the
	 * two wheel-turn ids are ignored, and the back and options ids cancel the overlay and show the
	 * menu again.
	 */
	public boolean loadingShown = false;
	/**
	 * Highest heap use seen so far, measured as total minus free memory at the end of each paint.
	 */
	public static long peakMemory = 0;

	// Threading & Rendering
	public Thread thread;
	/**
	 * Loop condition of run; start sets it and stop clears it.
	 */
	public boolean running = false;
	/**
	 * Read once in the constructor after full-screen mode is switched on, so it is the full
	 * display size; most layout in this class is computed from these two values.
	 */
	public int screenWidth;
	public int screenHeight;

	// Feature Screens
	private ChordPlayer chordScreen;
	private BeatBoxPlayer beatBox;
	private MetronomePlayer metronome;
	public ChordPlayer2 guitar;
	/**
	 * Set by updateScroll when the longest list item does not fit the standard frame;
	 * drawBackground and drawHighlight then use scrollX and scrollWidth instead of their fixed
	 * margins.
	 */
	private boolean scrolling = false;
	private int scrollX = 0;
	private int scrollWidth = 0;
	// View State
	public int view;
	/**
	 * The screen that an overlay (options 5, language 6, help 7) or the manager was opened from.
	 * paint draws that screen underneath, and the back keys and option actions branch on it. View
	 * codes follow the show methods: 1 main menu, 2 showMetronome, 3 showGuitar, 4 showKeyboard, 8
	 * showBeatBox, 9 showManager, and 10 to 16 the download, confirm, error and uninstall dialogs.
	 */
	public int previousView;
	/**
	 * Main-menu item from 0 to 3. Its value picks the highlighted thumbnail and the hint title. On
	 * select it opens showKeyboard, showGuitar, showMetronome or showBeatBox, in that order.
	 */
	public int selected;
	/**
	 * Highlighted row of the options menu and the index into cursorSteps for the highlight's y
	 * position. Most show methods reset it to 0.
	 */
	private int cursor;
	/**
	 * Index into every LocalizedStrings text array; it changes only when a language is confirmed.
	 */
	public int language;
	/**
	 * Row highlighted on the language screen. It is copied into language only on the select id, so
	 * moving without confirming leaves all texts as they were.
	 */
	public int listIndex;
	/**
	 * Icon index in each of the four slots drawn across the wheel, left to right. The entries
	 * always form a cyclic run such as {2,3,0,1}, so rotateButtons only needs to inspect the first
	 * entry.
	 */
	private int[] buttonOrder = { 0, 1, 2, 3 };
	/**
	 * Direction of the latest rotation; it decides whether the slide offsets are added to or
	 * subtracted from the slot positions.
	 */
	private boolean leftToRight = true;
	/**
	 * True from rotateButtons until drawMainMenu has advanced frame to lastFrame.
	 */
	private boolean transitioning;
	/**
	 * Set when a new rotation starts before the previous one has finished; while it is set,
	 * drawMainMenu reads positions from slideOffsetsAlt instead of slideOffsets.
	 */
	private boolean transitionPending;
	/**
	 * When true, paint draws only the left and center captions, placing them in the left and right
	 * corners. When false it draws three captions, including rightLabel.
	 */
	public boolean twoSoftKeys = true;

	// Resources
	public Player musicPlayer = null;
	/**
	 * Row icons of the manager list, indexed by a number read from each row; index 1 is forced for
	 * the built-in beats and the acoustic type. Nothing in this class fills the array.
	 */
	public Image[] instrumentIcons = new Image[2];
	/**
	 * Set once a download or removal has been started. The next exit from the manager then reloads
	 * the beat or guitar type list once and clears the flag.
	 */
	private boolean pendingSave = false;
	public static final String[] keyLabels = new String[12];
	/**
	 * Index 0 is drawn over the whole screen as a dimming layer under every frame and dialog, and
	 * drawHighlight draws it through a narrow clip.
	 */
	private Image[] shaderImages = new Image[3];
	private static final Font bodyFont = Layout.fontMedium;
	private static final Font titleFont = Layout.fontLarge;
	/**
	 * Flags that make an arrow draw in its pressed form. Indexes 0 and 1 are the manager's side
	 * arrows, 2 the lower and 3 the upper arrow of the help text. A flag shows its pressed image
	 * for one paint; that paint clears it, and so does every key release.
	 */
	public boolean[] keyHeld = { false, false, false, false, false, false };

	// Images
	public Image backgroundImage;
	public Image logoImage;
	public Image lightImage;
	public Image frameImage;
	public Image[] menuIcons = new Image[4];
	private Image[][] menuThumbnails = new Image[2][4];
	public Image classicImage;
	public Image modernImage;
	public Image[] ribbonImages;
	public Image[] markerImages;
	public Sprite cursorSprite;
	public Sprite selectionSprite;
	public Image optionBackground;
	public Image optionBackground2;
	public Image shaderImage;
	public Image[] cornerImages = new Image[4];
	public Image markImage;
	public Image selectionImage;
	public Image managerBackground;
	public Image[][] keyImages;
	public Image[] managerIcons;
	public Image[][] bigIcons;
	public Image[][] chordgridImages;
	public Image[] banksImages;
	public Image[] pracButtons;
	public Image[] miniButtons;
	public Image[] pracChecks;
	public Image[][] bigIcons2;
	public Image[] guitarBackgrounds;
	public Image[][] markedKeyImages;
	public Image[][] litKeyImages;
	public Image[] rootIcons;
	public Image[] arrowDownImages;
	public Image[] arrowIdleImages;
	public Image[][] stringImages;
	public Image[] stringFrames;
	public Image[] fingerImages;
	public Image menuImage;
	public Image cursorImage;
	/**
	 * Normal and pressed arrow images, indexed the same way as keyHeld.
	 */
	public Image[] arrowImages = new Image[4];
	public Image[] pressedArrowImages = new Image[4];
	// Texts
	public Vector labelTexts;
	/**
	 * Option-menu rows: mainItems over the main menu, guitarItems and beatBoxItems over those two
	 * screens, and subItems over the others. drawItemList picks one list by previousView.
	 */
	public Vector mainItems;
	public Vector subItems;
	public Vector guitarItems;
	public Vector beatBoxItems;
	/**
	 * Its size decides the language-screen layout: 2 and 5 have their own tables in setCursorStep
	 * and in the key handler, and any other size leaves cursorY where it was.
	 */
	public Vector languageNames;
	public Vector wrappedLines;
	/**
	 * Titles drawn at the top of the screen: entries 0 to 3 follow selected on the main menu, 4
	 * heads the beat manager and 5 the guitar-type manager.
	 */
	public Vector hintLabels;
	/**
	 * Evaluated while the object is being built, when language still holds its default 0, so the
	 * first pleaseWaitTexts entry is used whatever language is chosen later. paint draws these two
	 * lines while loadingShown is true.
	 */
	public String[] titleLines = { LocalizedStrings.pleaseWaitTexts[language], "" };
	public String mainHelp;
	public String metronomeHelp;
	public String guitarHelp;
	public String keyboardHelp;
	public String beatBoxHelp;
	public String manageGuitarsHelp;
	public String manageBeatsHelp;
	/**
	 * Indices into labelTexts for the soft-key captions, set by every show method through
	 * setLabelIndices or setLabelIndicesAll.
	 */
	private int leftLabel;
	private int centerLabel;
	private int rightLabel;
	/**
	 * Index of the first help line drawn. buildHelpLines sets it to 0, and the keys keep it
	 * between 0 and lineCount minus 7.
	 */
	private int scrollOffset;
	private int lineCount;
	public LocalizedStrings strings;

	// Animation & Layout
	private static final int[] slideOffsets = Layout.slideSteps;
	private static final int[] slideOffsetsAlt = Layout.fadeSteps;
	/**
	 * Horizontal centers of the four main-menu thumbnails, indexed like selected.
	 */
	private static final int[] tabPositions = Layout.knobXs;
	/**
	 * Last index of the slide table; frame equal to lastFrame means the wheel is drawn at rest.
	 */
	private int lastFrame = slideOffsets.length - 1;
	public int frame = lastFrame;

	public static final int[] metronomeImageYs = Layout.volumeYs;
	public static final int[][] ribbonPositions = Layout.buttonPositions;
	public static final int[][] noteKeyLayout = Layout.noteLayoutA;
	public int[][] chordKeyLayout = Layout.noteLayoutD;
	public static final int[][] noteArrowLayout = Layout.noteLayoutB;
	public static final int[][] chordArrowLayout = Layout.noteLayoutC;
	public static final int[] fretYs = Layout.stepXs;
	public static final int[] stringXs = Layout.columnXs;
	/**
	 * cursorSteps, indexed by cursor, gives the highlight y for option rows; listSteps2 and
	 * listSteps5, indexed by listIndex, give it for a two- or five-name language list.
	 */
	private static final int[] cursorSteps = Layout.rowXs;
	private static final int[] listSteps2 = Layout.rowYs;
	private static final int[] listSteps5 = Layout.titleXs;
	/**
	 * Top of the highlight band that drawHighlight draws behind the chosen row.
	 */
	private int cursorY = cursorSteps[0];

	// File Handling & Networking
	private String[] menuLines;
	/**
	 * Text of the cannot-remove dialog, drawn by paint for view 16; the confirm dialogs use
	 * menuLines instead.
	 */
	private String[] helpLines;
	private String[] wrappedText;
	/**
	 * Download progress from 0 to 1. The download fills 0 to 0.7 and unpacking fills 0.7 to 1.0,
	 * and the value returns to 0 on completion, stop or error.
	 */
	public double progress;
	public String basePath;
	public String dataRoot;
	public String serverUrl;
	public String cacheRoot;
	private String currentText;
	/**
	 * Holds either a localized message or the literal marker "DownloadError", which drawMessage
	 * turns into the connection-lost text.
	 */
	private String errorKey;
	private InputStream midiStream;
	/**
	 * Scratch fields that drawManager reuses for each row; after a paint they hold the last row
	 * drawn.
	 */
	private Vector instrumentRows;
	private Vector currentRow;
	private String currentRowName;
	private Vector activeItems;
	/**
	 * Exit flag of the retry loop in checkAudioResources. It becomes true after a muted start
	 * succeeds or after the retries run out.
	 */
	private boolean audioMuted;
	public boolean compactLayout = false;


	/**
	 * Constructor initializes all application resources and loads initial view.
	 *
	 * @param midlet  the parent MIDlet
	 * @param bgImage background image for the canvas
	 */
	public MainCanvas(MusicMate midlet, Image bgImage) {
		// false keeps key events flowing to keyPressed, keyReleased and keyRepeated instead of
		// suppressing them for getKeyStates polling.
		super(false);
		this.musicMate = midlet;
		this.backgroundImage = bgImage;
		// Set before anything else, so getInstance returns this canvas to any code that runs
		// during the rest of construction.
		instance = this;
		twoSoftKeys = midlet.semcParadigm;

		// Storage is prepared only when the MIDlet reports that it runs on the record store.
		if (MusicMate.getInstance().runningOnRms) {
			DataStore.getInstance();
			DataStore.prepareStorage();
		}

		// loadSettings must come first, because preloadAudio builds its file paths from basePath.
		loadSettings();
		preloadAudio();
		// The advanceSplash calls scattered through construction step the splash screen forward as
		// loading proceeds.
		musicMate.advanceSplash();

		selected = 1;
		cursor = 0;
		// strings is created before the branch below, which reads languageNames and calls
		// strings.buildMenus.
		loadStrings();
		loadImages();

		musicMate.advanceSplash();
		language = musicMate.languageIndex;
		listIndex = language;

		// On first run the language list comes up first. With previousView 1, paint draws the main
		// menu beneath it, and select there moves on to the main menu.
		if (musicMate.needsLanguageChoice) {
			view = 6;
			previousView = 1;
			setCursorStep(true, languageNames.size());
		} else {
			view = 1;
			strings.buildMenus();
			if(twoSoftKeys)
				setLabelIndices(1, 2);
			else
				setLabelIndicesAll(2, 1, 7);
			setCursorStep(false, 0);
		}

		// Full-screen mode is switched on before the size is read, since getWidth and getHeight
		// report the area of the current mode.
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		// Busy-waits, stepping the splash, until the MIDlet reports the splash finished; only then
		// are the screen objects built.
		while (!musicMate.splashFinished) {
			musicMate.advanceSplash();
		}
		// The screen objects are built last, once size, strings and paths exist; each receives
		// this canvas, and ChordPlayer2 also receives the strings object.
		chordScreen = new ChordPlayer(this);
		musicMate.advanceSplash();
		metronome = new MetronomePlayer(this);
		musicMate.advanceSplash();
		beatBox = new BeatBoxPlayer(this);
		musicMate.advanceSplash();
		guitar = new ChordPlayer2(this, strings);
		musicMate.advanceSplash();

		progress = 0;
		Log.log("GUI() DONE");
	}

	/**
	 * Returns the canvas stored by the constructor, or null before one has been built.
	 */
	public static final MainCanvas getInstance() {
		return instance;
	}

	// Preloads initial audio resources
	private void preloadAudio() {
		// Preloads the three guitar audio files under basePath through DataStore, so loadSettings
		// must already have set basePath.
		String path = basePath + "module_guitar/audio/";
		DataStore store = DataStore.getInstance();
		store.preload(path + "0.bin");
		store.preload(path + "1.bin");
		store.preload(path + "2.bin");
	}
	
	// Copies configuration paths from the MIDlet
	private void loadSettings() {
		// Copies storage, index-file and server settings from the MIDlet; serverUrl is the server
		// path with the user agent appended to it.
		basePath = musicMate.storagePath;
		dataRoot = musicMate.localBeatIndexFile;
		cacheRoot = musicMate.localGuitarIndexFile;
		serverUrl = musicMate.serverPath + musicMate.userAgent;
		compactLayout = musicMate.fullFsToResource;
	}

	// Called when the canvas becomes visible; restores the appropriate view.
	public final void showNotify() {
		// Re-enters the screen that view names, which restarts its repaint loop and labels after
		// the canvas was hidden. frame is snapped to lastFrame so the wheel reappears at rest.
		Log.log("Gui.showNotify() view: " + view);
		frame = lastFrame;
		// Each show method sets view to the same code checked here, so only one branch runs even
		// though the checks are not chained with else.
		if (view == 1)
			showMainMenu();
		if (view == 2) {
			// For the metronome, a muted player is started first to check that audio can be
			// played, and only then is the screen reloaded.
			checkAudioResources();
			showMetronome();
		}
		if (view == 3)
			showGuitar();
		if (view == 4)
			showKeyboard();
		if (view == 8)
			showBeatBox();
		if (view == 6)
			showLanguages();
		if (view == 7)
			showHelp();
		if (view == 9)
			showManager();
		if (view == 13)
			showDownloadError();
		if (view == 14)
			showErrorScreen();
		if (view == 10)
			showDownload();
		if (view == 11)
			showDownloadConfirm();
		if (view == 12)
			showRemoveConfirm();
		if (view == 16)
			showCannotRemove();
		if (view == 5)
			showOptions();
		if (view == 15)
			showUninstalling();

	}

	//Called when the canvas is hidden; stops music and releases view-specific resources.
	public final void hideNotify() {
		Log.log("Gui.hideNotify()");

		// Checking previousView as well stops the sound of a screen that is still playing under an
		// overlay.
		if (view == 1 || previousView == 1) {
			stopMusic();
		}
		if (view == 2 || previousView == 2) {
			metronome.release();
		}
		if (view == 3 || previousView == 3) {
			guitar.stopAll();
		}
		if (view == 4 || previousView == 4) {
			chordScreen.onStop();
		}
		if (view == 8 || previousView == 8) {
			beatBox.back();
		}

		// In the manager, whichever list is open is stopped: beats when allBeats is set, otherwise
		// guitar types.
		if (view == 9 ) {
			if(beatBox.allBeats)
			beatBox.back();
			else
			guitar.stopAll();
		}
				
		// Only the canvas's own repaint thread is ended here; the screen objects' timers are
		// stopped by switchView on the next show.
		this.stop();
	}
	
	// Rotates the button order and starts the slide animation when navigating the main menu
	private void rotateButtons(boolean toRight) {
		// frame 0 starts the slide that drawMainMenu advances. Traced: with toRight each slot
		// takes the icon of the slot to its left, so {0,1,2,3} becomes {3,0,1,2}; otherwise each
		// takes the icon to its right, so {0,1,2,3} becomes {1,2,3,0}.
		leftToRight = toRight;
		transitioning = true;
		frame = 0;

		if (leftToRight) {
			if (buttonOrder[0] == 0) {
				buttonOrder[0] = 3;
				buttonOrder[1] = 0;
				buttonOrder[2] = 1;
				buttonOrder[3] = 2;
			} else if (buttonOrder[0] == 3) {
				buttonOrder[0] = 2;
				buttonOrder[1] = 3;
				buttonOrder[2] = 0;
				buttonOrder[3] = 1;
			} else if (buttonOrder[0] == 2) {
				buttonOrder[0] = 1;
				buttonOrder[1] = 2;
				buttonOrder[2] = 3;
				buttonOrder[3] = 0;
			} else if (buttonOrder[0] == 1) {
				buttonOrder[0] = 0;
				buttonOrder[1] = 1;
				buttonOrder[2] = 2;
				buttonOrder[3] = 3;
			}
		} else {
			if (buttonOrder[0] == 0) {
				buttonOrder[0] = 1;
				buttonOrder[1] = 2;
				buttonOrder[2] = 3;
				buttonOrder[3] = 0;
			} else if (buttonOrder[0] == 2) {
				buttonOrder[0] = 3;
				buttonOrder[1] = 0;
				buttonOrder[2] = 1;
				buttonOrder[3] = 2;
			} else if (buttonOrder[0] == 1) {
				buttonOrder[0] = 2;
				buttonOrder[1] = 3;
				buttonOrder[2] = 0;
				buttonOrder[3] = 1;
			} else if (buttonOrder[0] == 3) {
				buttonOrder[0] = 0;
				buttonOrder[1] = 1;
				buttonOrder[2] = 2;
				buttonOrder[3] = 3;
			}
		}

	}

	// Stops all repaint threads and timers, then starts the one for the new view.
	private void switchView(int newView) {

		// Every loop is stopped first, so at most one runs afterwards. Views 1 and 9 are animated
		// by this canvas's thread, and 2, 3, 4 and 8 by the screen objects' timers. All other
		// views get no loop and are redrawn only by the repaint calls at the end of the key
		// handlers and download callbacks.
		stop();
		if (beatBox != null)
			beatBox.stopRepaintTimer();
		if (guitar != null)
			guitar.stopRepaint();
		if (metronome != null)
			metronome.cancelTimer();
		if (chordScreen != null)
			chordScreen.stopRepaintTimer();

		switch (newView) {

			case 1:
			case 9:
				start();
				break;

			case 2:
				metronome.startTimer();
				break;

			case 3:
				guitar.startRepaint();
				break;

			case 4:
				chordScreen.startRepaintTimer();
				break;

			case 8:
				beatBox.startRepaintTimer();
				break;
		}
	}

	// Loads all images required for the application
	private void loadImages() {
		// All images load in one try block, so a failure stops at that image and leaves it and
		// every later field null; the stack trace is printed and loading carries on with gc.
		try {

			optionBackground = Image.createImage("/images/optionbg.png");
			managerBackground = Image.createImage("/images/managerbg.png");
			optionBackground2 = Image.createImage("/images/optionbg2.png");
			shaderImage = Image.createImage("/images/shader.png");

			cornerImages[0] = Image
					.createImage("/images/corner0.png");
			cornerImages[1] = Image
					.createImage("/images/corner1.png");
			cornerImages[2] = Image
					.createImage("/images/corner2.png");
			cornerImages[3] = Image
					.createImage("/images/corner3.png");

			markImage = Image.createImage("/images/mark.png");
			selectionImage = Image
					.createImage("/images/manager/selection.png");

			shaderImages[0] = Image
					.createImage("/images/shader0.png");
			musicMate.advanceSplash();
			shaderImages[1] = Image
					.createImage("/images/shader1.png");

			musicMate.advanceSplash();
			shaderImages[2] = Image
					.createImage("/images/shader2.png");
			musicMate.advanceSplash();

			// Icon and thumbnail index i go with selected value i, so the wheel slot, thumbnail
			// and hint all match what select opens.
			menuIcons[1] = Image
					.createImage("/images/mainMenu/mm_guitar.png");
			musicMate.advanceSplash();
			menuIcons[2] = Image
					.createImage("/images/mainMenu/mm_metronome.png");
			musicMate.advanceSplash();

			menuIcons[0] = Image.createImage("/images/mainMenu/mm_pitch.png");

			musicMate.advanceSplash();
			menuIcons[3] = Image
					.createImage("/images/mainMenu/mm_beatbox.png");
			musicMate.advanceSplash();
			musicMate.advanceSplash();
			// Row 0 holds the thumbnails drawn for every tab; row 1 holds the versions drawn over
			// the selected tab.
			menuThumbnails[0][2] = Image
					.createImage("/images/mainMenu/mm_thumb_metronome.png");
			musicMate.advanceSplash();
			menuThumbnails[0][1] = Image
					.createImage("/images/mainMenu/mm_thumb_guitar.png");

			musicMate.advanceSplash();
			menuThumbnails[0][0] = Image
					.createImage("/images/mainMenu/mm_thumb_pitch.png");

			musicMate.advanceSplash();
			menuThumbnails[0][3] = Image
					.createImage("/images/mainMenu/mm_thumb_beatbox.png");

			musicMate.advanceSplash();
			musicMate.advanceSplash();
			menuThumbnails[1][2] = Image
					.createImage("/images/mainMenu/mm_thumb_metronomeS.png");
			musicMate.advanceSplash();
			menuThumbnails[1][1] = Image
					.createImage("/images/mainMenu/mm_thumb_guitarS.png");
			musicMate.advanceSplash();

			menuThumbnails[1][0] = Image
					.createImage("/images/mainMenu/mm_thumb_pitchS.png");

			musicMate.advanceSplash();
			menuThumbnails[1][3] = Image
					.createImage("/images/mainMenu/mm_thumb_beatboxS.png");

			// These last calls step the splash forward without loading anything.
			musicMate.advanceSplash();
			musicMate.advanceSplash();
			musicMate.advanceSplash();
			musicMate.advanceSplash();
			musicMate.advanceSplash();

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/** Initializes string resources */
	private void loadStrings() {
		strings = new LocalizedStrings(musicMate, this);
	}

	/** Shows the manager list of beats or guitar types */
	private void showManager() {
		// The canvas repaint loop is started for the manager before the labels are set.
		switchView(9);
		view = 9;
		
		// The beat list opens when coming from the beat box or when beat mode is already on. The
		// guitar-type list opens when coming from the guitar screen or when type mode is already
		// on. The kept flags hold the manager on the same list after dialogs and options, where
		// previousView is no longer 3 or 8; if neither applies, the labels stay as they were.
		if (previousView != 8 && !beatBox.allBeats) {
			if (previousView == 3 || guitar.allTypes) {
				guitar.allTypes = true;
				// Type 0 gets label 0, because select does nothing for it. For other types, label
				// 9 goes with isPrimaryType, where select asks to remove, and label 8 otherwise,
				// where select asks to download.
				if (guitar.typeIndex != 0) {
					if (guitar.isPrimaryType()) {
						if(twoSoftKeys) setLabelIndices(9, 2);
						else setLabelIndicesAll(2, 9, 13);
					} else {
						if(twoSoftKeys) setLabelIndices(8, 2);
						else setLabelIndicesAll(2, 8, 13);
					}
				} else {
					if(twoSoftKeys) setLabelIndices(0, 2);
					else setLabelIndicesAll(2, 0, 13);
				}
			}
		} else {
			beatBox.allBeats = true;
			String fileName = beatBox.getBeatFileName();
			// The built-in beats "1.mid" and "2.mid" get label 0, because select does nothing for
			// them.
			if (fileName.equals("1.mid") || fileName.equals("2.mid")) {
				if(twoSoftKeys) setLabelIndices(0, 2);
				else setLabelIndicesAll(2, 0, 13);
			} else if (beatBox.isDownloaded()) {
				if(twoSoftKeys) setLabelIndices(9, 2);
				else setLabelIndicesAll(2, 9, 13);
			} else {
				if(twoSoftKeys) setLabelIndices(8, 2);
				else setLabelIndicesAll(2, 8, 13);
			}
		}

		System.gc();
	}

	/** Shows the error message over the manager list */
	private void showDownloadError() {

		switchView(13);
		view = 13;
		// The dialog is left by the select id or a release of id 2, both of which return to the
		// manager.
		if(twoSoftKeys) setLabelIndices(12, 0);
		else setLabelIndicesAll(0, 12, 0);
		System.gc();
	}

	/** Shows error screen */
	private void showErrorScreen() {

		// errorKey is replaced with the generic error text, so drawError shows that text whatever
		// message was stored before.
		errorKey = LocalizedStrings.errorLabels[language];
		switchView(14);
		view = 14;
		if(twoSoftKeys) setLabelIndices(0, 6);
		else setLabelIndicesAll(0, 0, 6);
		System.gc();
	}

	/** Shows main menu */
	final void showMainMenu() {

		// cursor is reset so that options opened from the menu start on the first row.
		cursor = 0;
		switchView(1);
		view = 1;
		if(twoSoftKeys) setLabelIndices(1, 2);
		else setLabelIndicesAll(2, 1, 7);
		System.gc();
	}

	/** Shows the help text for the previous view */
	private void showHelp() {
		// The help text is chosen by previousView, which still points at the screen the options
		// menu was opened over.
		buildHelpLines();
		switchView(7);
		view = 7;
		if(twoSoftKeys) setLabelIndices(0, 6);
		else setLabelIndicesAll(0, 0, 6);
		System.gc();
	}

	/** Shows the uninstall message */
	private void showUninstalling() {

		switchView(15);
		view = 15;
		if(twoSoftKeys) setLabelIndices(0, 0);
		else setLabelIndicesAll(0, 0, 13);
		System.gc();
	}

	/** Shows language selector */
	private void showLanguages() {

		// The highlight position comes from listIndex, and updateScroll widens the frame if a
		// language name is too long for it.
		setCursorStep(true, languageNames.size());
		updateScroll(languageNames);
		switchView(6);
		view = 6;
		if(twoSoftKeys) setLabelIndices(1, 6);
		else setLabelIndicesAll(0, 1, 6);
		System.gc();
	}

	/** Shows metronome screen */
	private void showMetronome() {

		// The metronome is reloaded before switchView starts its timer.
		metronome.reload();
		view = 2;
		if(twoSoftKeys) setLabelIndices(3, 2);
		else setLabelIndicesAll(2, 3, 13);
		cursor = 0;
		switchView(2);
		System.gc();
	}

	/** Shows guitar screen */
	private void showGuitar() {

		// Leaving type mode means a later showManager lands in the guitar branch only through
		// previousView 3.
		guitar.allTypes = false;
		cursor = 0;
		// Chords load only when getStyleIndex is not negative; the same test then picks caption 5
		// or 0.
		if (guitar.getStyleIndex() > -1) {
			guitar.loadChords();
			guitar.loadChord();

		}
		view = 3;
		switchView(3);
		if (guitar.getStyleIndex() > -1) {
			if(twoSoftKeys) setLabelIndices(5, 2);
			else setLabelIndicesAll(2, 5, 13);
		} else {
			if(twoSoftKeys) setLabelIndices(0, 2);
			else setLabelIndicesAll(2, 0, 13);
		}

		System.gc();
	}

	/** Shows chord screen */
	private void showKeyboard() {

		byte[] chordData = null;
		// Chord data is read from the piano module under basePath. If the read throws, chordData
		// stays null and that null is still passed to loadChords.
		String chordPath = basePath + "module_piano/data/1/chords.txt";
		cursor = 0;
		DataStore store = DataStore.getInstance();

		try {
			chordData = store.readFile(chordPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		chordScreen.loadChords(chordData);
		switchView(4);
		view = 4;
		if(twoSoftKeys) setLabelIndices(5, 2);
		else setLabelIndicesAll(2, 5, 13);
		System.gc();
	}

	/**
	 * Shows beat box player
	 */
	private void showBeatBox() {
		
		// selectFirstBeats runs before the timer starts, so the first frame already shows the
		// chosen beats.
		beatBox.selectFirstBeats();
		cursor = 0;
		switchView(8);
		view = 8;
	
		if (!beatBox.allBeats) {
			if(twoSoftKeys) setLabelIndices(3, 2);
			else setLabelIndicesAll(2, 5, 13);	
		} else {
			if(twoSoftKeys) setLabelIndices(0, 2);
			else setLabelIndicesAll(2, 0, 13);
		}
		

		System.gc();
	}

	/**
	 * Shows the options menu over the previous view
	 */
	private void showOptions() {

		// An unfinished wheel slide is cut short so the menu behind the options is drawn at rest.
		if (transitioning) {
			transitioning = false;
			frame = lastFrame;
		}
		switchView(5);
		view = 5;
		// cursor is not reset here, so returning from the language or help screen puts the
		// highlight back on the row that opened it.
		setCursorStep(false, 0);
		if(twoSoftKeys) setLabelIndices(1, 6);
		else setLabelIndicesAll(0, 1, 6);
		System.gc();
	}

	/**
	 * Shows download progress
	 */
	private void showDownload() {
		switchView(10);
		view = 10;
		if(twoSoftKeys) setLabelIndices(0, 6);
		else setLabelIndicesAll(0, 0, 6);
		System.gc();
	}

	/**
	 * Shows the download confirmation
	 */
	private void showDownloadConfirm() {
		menuLines = null;
		// The text is wrapped to 124 px in the small font. In type mode a blank line and
		// guitar.sizeLabel are appended; for example, 3 wrapped lines become 5 entries: the 3
		// lines, "" and the size.
		String[] confirmLines = TextUtils.wrapText(
				LocalizedStrings.downloadConfirmTexts[language], 124,
				Layout.fontSmall);

		if (guitar.allTypes) {
			menuLines = new String[confirmLines.length + 2];
			for (int i = 0; i < confirmLines.length; i++) {
				menuLines[i] = confirmLines[i];
			}
			menuLines[confirmLines.length] = "";
			menuLines[confirmLines.length + 1] = guitar.sizeLabel;
		} else {
			menuLines = confirmLines;
		}

		switchView(11);
		view = 11;

		if(twoSoftKeys) setLabelIndices(10, 11);
		else setLabelIndicesAll(0, 10, 11);
		System.gc();
	}

	/** Shows the removal confirmation */
	private void showRemoveConfirm() {
		menuLines = null;
		// Same 124 px small-font wrap as the download confirmation, with no size line.
		menuLines = TextUtils.wrapText(
				LocalizedStrings.removeConfirmTexts[language], 124,
				Layout.fontSmall);

		switchView(12);
		view = 12;

		if(twoSoftKeys) setLabelIndices(10, 11);
		else setLabelIndicesAll(0, 10, 11);
		System.gc();
	}

	/** Shows the message that the selected item cannot be removed */
	private void showCannotRemove() {

		helpLines = null;

		// The message follows the open manager list: beats when allBeats is set, guitar styles
		// otherwise.
		helpLines = TextUtils.wrapText(
				beatBox.allBeats ? LocalizedStrings.beatRemoveErrorTexts[language]
						: LocalizedStrings.guitarStyleRemoveErrorTexts[language],
				124, Layout.fontSmall);

		// switchView(12) and switchView(16) behave the same, since neither code starts a repaint
		// loop; view is still set to 16.
		switchView(12);
		view = 16;
		if(twoSoftKeys) setLabelIndices(12, 0);
		else setLabelIndicesAll(0, 12, 0);
		System.gc();
	}

	/** Draws main menu */
	private void drawMainMenu(Graphics g) {
		// Base x offset of the wheel; the four slots are spaced 220 px apart.
		int slidePos = 25;
		Image[] thumbs;
		int selThumb;

		// Each paint during a slide advances frame by one. On the paint after frame reaches
		// lastFrame the flags are cleared, and DataStore loading is resumed if a wheel turn paused
		// it while not ready.
		if (transitioning) {
			if (frame < lastFrame) {
				frame++;
			} else if (transitioning) {
				transitioning = false;
				transitionPending = false;
				if (DataStore.isPaused()) {
					DataStore.resume();
				}
			}
		}
		if (!transitionPending) {
			// At rest, the left-to-right slots sit at -440, -220, 0 and 220 plus
			// slideOffsets[frame] plus 25; the other direction subtracts the offset from 0, 220,
			// 440 and 660. Anchor 20 is TOP|LEFT.
			if (leftToRight) {
				g.drawImage(menuIcons[buttonOrder[0]], -440
						+ slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[1]], -220
						+ slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[2]],
						slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[3]],
						220 + slideOffsets[frame] + slidePos, 35, 20);
			} else {
				g.drawImage(menuIcons[buttonOrder[0]],
						-slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[1]],
						220 - slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[2]],
						440 - slideOffsets[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[3]],
						660 - slideOffsets[frame] + slidePos, 35, 20);
			}
		} else {
			if (leftToRight) {
				g.drawImage(menuIcons[buttonOrder[0]], -440
						+ slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[1]], -220
						+ slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[2]],
						slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[3]], 220
						+ slideOffsetsAlt[frame] + slidePos + 220, 35, 20);
			} else {
				g.drawImage(menuIcons[buttonOrder[0]],
						-slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[1]],
						220 - slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[2]],
						440 - slideOffsetsAlt[frame] + slidePos, 35, 20);
				g.drawImage(menuIcons[buttonOrder[3]],
						660 - slideOffsetsAlt[frame] + slidePos, 35, 20);
			}
		}

		// Anchor 17 is TOP|HCENTER, so tabPositions are the thumbnails' centers; all four are
		// drawn from row 0 at y 167.
		for (int i = 0; i < tabPositions.length; i++) {
			g.drawImage(menuThumbnails[0][i], tabPositions[i], 167, 17);
		}

		// selected starts at 1, the guitar that the wheel shows at rest.
		if (selected < 0) {
			thumbs = menuThumbnails[1];
			selThumb = 1;
		} else {
			thumbs = menuThumbnails[1];
			selThumb = selected;
		}
		// The selected tab is drawn again, from row 1, on top of its row-0 image.
		g.drawImage(thumbs[selThumb], tabPositions[selThumb], 167, 17);

		g.setFont(Layout.fontLarge);
		g.setColor(0xffffff);
		String hint;

		if (selected < 0) {
			hint = (String) hintLabels.elementAt(1);
		} else {
			// The hint title follows selected and is centered at the top in the large font.
			hint = (String) hintLabels.elementAt(selected);
		}
		g.drawString(hint, screenWidth >> 1, 5, Graphics.HCENTER
				| Graphics.TOP);
	}

	// Widens the list frame when the longest item does not fit
	private void updateScroll(Vector items) {

		// The standard list area is screenWidth minus 52; items need 16 px of margin. For example,
		// with a 176 px screen the area is 124: a longest item of 100 fits because 100 < 108,
		// while 120 turns scrolling on with a frame 136 wide at x (176-136)/2 = 20.
		int maxLen = TextUtils.maxWidth(bodyFont, items);

		int listW = screenWidth - 40 - 12;

		scrolling = false;

		if (maxLen < listW - 16)
			return;

		scrolling = true;

		int title = maxLen + 16;

		scrollX = (screenWidth - title) / 2;
		scrollWidth = title;

	}

	/** Draws item list */
	private void drawItemList(Graphics g) {

		// Over the beat box and the manager, this is where the screen beneath is drawn, since
		// paint's view-5 switch has no case for 8 or 9.
		if (previousView == 1)
			activeItems = mainItems;
		else if (previousView == 8) {
			activeItems = beatBoxItems;
			beatBox.paint(g);
		} else if (previousView == 3) {
			activeItems = guitarItems;
			guitar.paintPanel(g);
		} else if (previousView == 1) {
			activeItems = subItems;
			drawMainMenu(g);
		} else if (previousView == 2) {
			activeItems = subItems;
			metronome.paint(g);
		} else if (previousView == 4) {
			activeItems = subItems;
			chordScreen.paint(g);
		} else if (previousView == 9) {
			activeItems = subItems;
			drawManager(g, true);
		}

		// The width check is repeated on every paint because the chosen list can change with
		// previousView.
		updateScroll(activeItems);

		drawBackground(g);
		drawHighlight(g);
		g.setFont(bodyFont);

		// Rows are 24 px apart from y 65, centered; the cursor row is white and the rest black.
		for (int i = 0; i < activeItems.size(); i++) {

			g.setColor(i == cursor ? 0xffffff : 0);

			g.drawString((String) activeItems.elementAt(i), screenWidth >> 1,
					65 + 24 * i, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// Draws the highlight behind the selected list row
	private void drawHighlight(Graphics g) {

		// 26 matches drawBackground's default left edge of 20 plus its 6 px inset. When the list
		// is widened, scrollX is used instead, so the band spans the same width as the frame.
		int offset = scrolling ? scrollX : 26;
		
		int itemHeight = 20;

		// Centers the 20 px band on the text row; for a font 14 px high the band starts 3 px above
		// cursorY.
		int y = (itemHeight - Layout.fontMedium.getHeight()) / 2;

		// The dimming image is drawn only through this band, then the clip is reset to the full
		// screen.
		g.setClip(offset, cursorY - y, screenWidth - 2 * offset, 20);
		g.drawImage(shaderImages[0], 0, 0, 20);

		g.setClip(0, 0, screenWidth, screenHeight);

	}
	
	// Dims the screen and draws the frame sized for the current view
	private void drawBackground(Graphics g) {

		int ly, lx, rw, rh;

		g.setClip(0, 0, screenWidth, screenHeight);

		// Over the manager, its list is drawn again under the frame, without the scroll bar when
		// help (view 7) is on top.
		if (previousView == 9 && view == 7)
			drawManager(g, false);
		else if (previousView == 9)
			drawManager(g, true);

		// The whole screen is dimmed before the frame is drawn.
		g.drawImage(shaderImages[0], 0, 0, 20);

		// Default frame: x 20, width screenWidth minus 40; y and height are set per view below.
		ly = 0;
		lx = 20;
		rw = screenWidth - 40;
		rh = 0;

		// Options are 97 high from y 50, or 120 over the guitar or beat box, whose menus have a
		// fourth row. The language frame comes from Layout tables chosen by list size, and help
		// uses a wider 160 px box.
		if (view == 5) {
			ly = 50;
			rh = 97;
			if (previousView == 8)
				rh = 120;
			if (previousView == 3)
				rh = 120;
		} else if (view == 6) {

			if (languageNames.size() == 2) {
				ly = Layout.gaugeSizes[0];
				rh = Layout.handlePos[0];
			} else {
				ly = Layout.gaugeSizes[1];
				rh = Layout.handlePos[1];
			}

		} else if (view == 7) {
			lx = 10;
			ly = 30;
			rw = screenWidth - 20;
			rh = 160;

		}
		// Inset 6 px on every side. Traced for options over the beat box on a 176 px screen: x 26,
		// y 56, width 124, height 108.
		ly += 6;
		lx += 6;
		rw -= 12;
		rh -= 12;

		// A widened list replaces only x and width; y and height stay as computed.
		if (scrolling) {
			rw = scrollWidth;
			lx = scrollX;
		}
		drawFrame(g, lx, ly, rw, rh);

	}

	/**
	 * Draws a box of the given size from corner images and shaderImage. The corners use anchors 20
	 * TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT, so each sits inside its corner
	 * point. Then a middle column between the corner widths is filled over the full height, and
	 * the left and right columns between the corner heights; all four corners are taken to be the
	 * size of cornerImages[0].
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h) {

		// The first clip keeps the corner images inside the box.
		g.setClip(x, y, w, h);
		g.drawImage(cornerImages[1], x, y, 20);
		g.drawImage(cornerImages[2], x + w, y, 24);
		g.drawImage(cornerImages[0], x, y + h, 36);
		g.drawImage(cornerImages[3], x + w, y + h, 40);
		g.setClip(x + cornerImages[0].getWidth(), y, w
				- (cornerImages[0].getWidth() * 2), h);
		g.drawImage(shaderImage, 0, 0, 20);
		g.setClip(x, y + cornerImages[0].getHeight(),
				cornerImages[0].getWidth(), h
						- (cornerImages[0].getHeight() * 2));
		g.drawImage(shaderImage, 0, 0, 20);
		g.setClip(x + w - cornerImages[0].getWidth(), y
				+ cornerImages[0].getHeight(), cornerImages[0].getWidth(), h
				- (cornerImages[0].getHeight() * 2));
		g.drawImage(shaderImage, 0, 0, 20);
		// The clip is reset so later drawing is not cut to the frame.
		g.setClip(0, 0, screenWidth, screenHeight);

	}

	/** Draws language list */
	private void drawLanguages(Graphics g) {
		// Uses the same frame and highlight as the options list.
		drawBackground(g);
		drawHighlight(g);
		g.setFont(bodyFont);

		for (int i = 0; i < languageNames.size(); i++) {
			g
					.setColor(i == listIndex ?
							0xffffff : 0);
			// A two-name list starts at y 90 and a longer one at 46, each row 24 px lower than the
			// last, centered.
			if (languageNames.size() == 2)
				g.drawString((String) languageNames.elementAt(i), screenWidth >> 1,
						90 + i * 24, Graphics.HCENTER | Graphics.TOP);
			else
				g.drawString((String) languageNames.elementAt(i), screenWidth >> 1,
						46 + i * 24, Graphics.HCENTER | Graphics.TOP);

		}
	}

	/** Draws wrapped list with scrolling */
	private void drawWrappedList(Graphics g) {

		// Cleared so the help frame keeps its fixed width even if a list drawn earlier had widened
		// it.
		scrolling = false;

		drawBackground(g);
		g.setColor(0x000000);
		// At most 7 lines fit; fewer are drawn when the text is shorter.
		int rows = 7;

		int j = 0;
		g.setFont(bodyFont);
		if (lineCount < rows)
			rows = lineCount;

		for (int i = scrollOffset; i < rows + scrollOffset; i++) {
			g.drawString((String) wrappedLines.elementAt(i), 20, 45 + 19 * j,
					20);
			j++;
		}

		// The upper arrow at y 40 appears only when lines lie above, and the lower one at y 166
		// only when lines remain below; a held flag swaps in the pressed image for one paint.
		if (scrollOffset > 0) {

			if (keyHeld[3]) {
				g.drawImage(pressedArrowImages[3], 141, 40, 20);
				keyHeld[3] = false;
			} else
				g.drawImage(arrowImages[3], 141, 40, 20);
		}
		if (scrollOffset < (lineCount - 7)) {
			if (keyHeld[2]) {
				g.drawImage(pressedArrowImages[2], 141, 166, 20);
				keyHeld[2] = false;
			} else
				g.drawImage(arrowImages[2], 141, 166, 20);
		}
	}

	/** Draws message screen */
	private void drawMessage(Graphics g) {

		// errorKey is matched against the texts of the current language. The marker
		// "DownloadError" becomes the connection-lost text, and any other value becomes the
		// generic error text.
		currentText = errorKey.equals(LocalizedStrings.connectionFailedTexts[language]) ? LocalizedStrings.connectionFailedTexts[language]
				: errorKey.equals(LocalizedStrings.fileSystemFullTexts[language]) ? LocalizedStrings.fileSystemFullTexts[language]
				: errorKey.equals("DownloadError") ? LocalizedStrings.connectionLostTexts[language]
						: LocalizedStrings.errorLabels[language];
		// Wrapped to screenWidth minus 50 px in the small font, the width drawLines' dialog leaves
		// for text.
		wrappedText = TextUtils.wrapText(currentText, screenWidth - 40 - 10,
				Layout.fontSmall);
		g.setColor(0xffffff);
		drawLines(g, wrappedText);

	}

	/** Draws info screen */
	private void drawUninstalling(Graphics g) {

		currentText = LocalizedStrings.uninstallingTexts[language];
		wrappedText = TextUtils.wrapText(currentText, screenWidth - 40 - 10,
				Layout.fontSmall);
		g.setColor(0x000000);
		drawLines(g, wrappedText);

	}

	/** Draws the manager list of beats or guitar types */
	private void drawManager(Graphics g, boolean active) {
		// The manager background is centered horizontally with its top at y 50 (anchor 17,
		// TOP|HCENTER).
		g.setColor(0x222222);

		g.drawImage(managerBackground, screenWidth / 2, 50, 17);
		g.setColor(0xffffff);

		// Beat mode is tested first, so if both flags were set the beat list would be drawn.
		if (beatBox.allBeats) {
			g.setFont(titleFont);
			g.drawString((String) hintLabels.elementAt(4), screenWidth >> 1, 5,
					Graphics.HCENTER | Graphics.TOP);
			g.setFont(bodyFont);
			g.drawString(beatBox.getTypeName(), screenWidth / 2, 32,
					Graphics.HCENTER | Graphics.TOP);
			
			// The two side arrows are placed by Layout.cornerGrid and centered on their x; a held
			// flag shows the pressed image once and clears itself.
			for(int i = 0; i < 2; i++)
			{
                if (keyHeld[i]) 
                {
                    g.drawImage(pressedArrowImages[i], Layout.cornerGrid[i][0], Layout.cornerGrid[i][1], 17);
                    keyHeld[i] = false;
                } else
                    g.drawImage(arrowImages[i], Layout.cornerGrid[i][0], Layout.cornerGrid[i][1], 17);
			}

			// Rows are clipped to the background's height, so any past its bottom edge are cut
			// off.
			g.setClip(0, 50, screenWidth, managerBackground.getHeight());

			// The selection bar sits at 55 + 25 times the visible row index, raised to center on
			// the text; for example, beatIndex 4 with scrollOffset 2 gives 105 before centering.
			g.drawImage(selectionImage, screenWidth / 2
					- managerBackground.getWidth() / 2, 55 + 25
					* (beatBox.beatIndex - beatBox.scrollOffset)
					- (selectionImage.getHeight() - Layout.fontMedium.getHeight()) / 2, 20);

			g.setColor(0xffffff);

			instrumentRows = beatBox.getBeatList();

			// Rows are drawn from scrollOffset to the end of the list, 25 px apart; the clip hides
			// the overflow.
			for (int i = 0; i < beatBox.getBeatCount()
					- beatBox.scrollOffset; i++) {

				currentRow = (Vector) instrumentRows.elementAt(i
						+ beatBox.scrollOffset);
				// Each beat row is a Vector with the name at element 0 and the icon index at
				// element 3 as a decimal string; parseInt throws on anything that is not a number.
				int iconIndex = Integer.parseInt((String) currentRow
						.elementAt(3));
				currentRowName = (String) currentRow.elementAt(0);

				// The built-in beats always use icon 1, whatever their row says.
				if (currentRowName.equals("beat1")
						|| currentRowName.equals("beat2"))
					g.drawImage(instrumentIcons[1], 20, 55 + 25 * i
							- (instrumentIcons[1].getHeight() - Layout.fontMedium.getHeight()) / 2, 20);
				else
					g.drawImage(instrumentIcons[iconIndex], 20, 55 + 25 * i
							- (instrumentIcons[iconIndex].getHeight() - Layout.fontMedium.getHeight()) / 2, 20);

				g.drawString(currentRowName, 40, 55 + 25 * i, 20);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			// The scroll bar is drawn only on the active manager, with 5 rows taken as visible.
			if (active) {
				double currentY = beatBox.scrollOffset;
				double totalY = beatBox.getBeatCount();
				drawScrollBar(g, totalY, 5, currentY);
			}
		} else if (guitar.allTypes) {
			g.setFont(titleFont);
			String title = (String) hintLabels.elementAt(5);

			// A title wider than screenWidth minus 10 is drawn in the bold font instead, still
			// centered.
			int w = titleFont.stringWidth(title);
			int l = screenWidth - 10;
			if (w > l)
				g.setFont(Layout.fontBold);
			g.drawString(title, screenWidth >> 1, 5, Graphics.HCENTER
					| Graphics.TOP);

			g.setFont(bodyFont);

			// The type list does not scroll, so the bar is placed at 55 + 25 times typeIndex.
			g.drawImage(selectionImage, screenWidth / 2
					- managerBackground.getWidth() / 2, 55 + 25
					* guitar.typeIndex
					- (selectionImage.getHeight() - Layout.fontMedium.getHeight()) / 2, 20);

			g.setColor(0xffffff);

			instrumentRows = guitar.types;

			for (int i = 0; i < instrumentRows.size(); i++) {

				currentRow = (Vector) instrumentRows.elementAt(i);
				currentRowName = (String) currentRow.elementAt(0);
				// Type rows keep their icon index at element 1.
				int iconIndex = Integer.parseInt((String) currentRow
						.elementAt(1));

				if (currentRowName.equals("acoustic"))
					g.drawImage(instrumentIcons[1], 20, 55 + 25 * i
							- (instrumentIcons[1].getHeight() - Layout.fontMedium.getHeight()) / 2, 20);
				else
					g.drawImage(instrumentIcons[iconIndex], 20, 55 + 25 * i
							- (instrumentIcons[iconIndex].getHeight() - Layout.fontMedium.getHeight()) / 2, 20);

				String name = null;

				// Displayed names come from localized arrays chosen by row position 0, 1 or 2, not
				// from the row's stored name.
				if (i == 0)
					name = LocalizedStrings.acousticGuitarLabels[language];
				if (i == 1)
					name = LocalizedStrings.classicLabels[language];
				if (i == 2)
					name = LocalizedStrings.distortedLabels[language];

				g.drawString(name, 40, 55 + 25 * i, 20);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/** Draws error message */
	private void drawError(Graphics g) {
		// errorKey is shown as the message text itself, wrapped like the other dialogs.
		wrappedText = TextUtils.wrapText(errorKey, screenWidth - 40 - 10,
				Layout.fontSmall);
		g.setColor(0xffffff);
		drawLines(g, wrappedText);
	}

	/** Draws download progress bar */
	private void drawDownloadBar(Graphics g) {
		g.setColor(0xffffff);
		// A 113 by 10 outline with a fill 109 × progress + 1 px wide; for example, progress 0.35
		// gives 38 + 1 = 39 px, and progress 0 still shows 1 px.
		g.drawRect(30, 136, 113, 10);
		g.setColor(0xdddfde);
		g.fillRect(32, 138, (int) ((progress * 109)) + 1, 7);
	}

	/** Draws list scroll bar */
	private void drawScrollBar(Graphics g, double totalSize,
			double visibleSize, double offset) {

		// Drawn only when there are more rows than fit. The track is 8 wide at x screenWidth minus
		// 33 from y 56, and screenHeight minus 91 high. For a 220 px screen with 10 rows, 5
		// visible and offset 5: track 129, thumb 62 + 2 = 64 high at y 56 + 2 + 62 = 120.
		int sbx, sby, sbw, sbh, fillx, filly, fillw, fillh;

		if (totalSize > visibleSize) {

			sby = 56;
			sbw = 8;
			sbh = screenHeight - sby - 35;
			sbx = screenWidth - 8 - 25;
			double rly = visibleSize / totalSize;

			double tly = (sbh - 4) / totalSize * offset;

			g.setColor(0xffffff);
			g.drawRect(sbx, sby, sbw, sbh);
			fillx = sbx + 2;
			filly = (int) tly + 56 + 2;
			fillh = (int) (rly * (sbh - 4)) + 2;
			fillw = 5;

			g.setColor(0xdddfde);
			g.fillRect(fillx, filly, fillw, fillh);
		}
	}

	/** Draws centered lines with dialog */
	private void drawLines(Graphics g, String[] lines) {

		// Text is always white; a color set by the caller beforehand is replaced here.
		g.setColor(0xffffff);

		g.setFont(Layout.fontSmall);
		// The dialog is at least 100 px high, or the text height plus 10. With 12 px lines, 4
		// lines give 48 and so a 100 px dialog, while 10 lines give 130.
		if (g.getFont().getHeight() * lines.length < 100)
			drawDialog(g, screenWidth - 40 - 2, 100);
		else
			drawDialog(g, screenWidth - 40 - 2, g.getFont().getHeight()
					* lines.length + 10);

		for (int i = 0; i < lines.length; i++) {
			// Lines are stacked so the block is centered on the screen; 4 lines of 12 px start 24
			// px above the middle.
			g.drawString(lines[i], screenWidth / 2, screenHeight / 2
					- g.getFont().getHeight() * lines.length / 2
					+ i * g.getFont().getHeight(), Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	/** Draws centered dialog */
	private void drawDialog(Graphics g, int w, int h) {

		// Dims the whole screen, then frames a box of the given size centered on it.
		g.drawImage(shaderImages[0], 0, 0, 20);
		drawFrame(g, screenWidth / 2 - w / 2, screenHeight / 2 - h / 2, w, h);

	}

	/** Draws the downloading message with its progress bar */
	private void drawDownloading(Graphics g) {

		// The message is wrapped and boxed, then the progress bar is drawn on top; drawDownloadBar
		// sets its own colors.
		currentText = LocalizedStrings.downloadingTexts[language];

		wrappedText = TextUtils.wrapText(currentText, screenWidth - 40 - 10,
				Layout.fontSmall);
		drawLines(g, wrappedText);
		g.setColor(0x000000);
		drawDownloadBar(g);

	}

	/** Builds help lines from help text */
	private void buildHelpLines() {

		// Resets scrolling and rebuilds the line list each time help opens.
		scrollOffset = 0;
		wrappedLines = new Vector();

		String helpText = "";
		// Text is chosen by the screen beneath the options; in the manager, allBeats is tested
		// before allTypes, and an unmatched view keeps the empty string.
		if (previousView == 1)
			helpText = mainHelp;
		else if (previousView == 2)
			helpText = metronomeHelp;
		else if (previousView == 3)
			helpText = guitarHelp;
		else if (previousView == 4)
			helpText = keyboardHelp;
		else if (previousView == 8)
			helpText = beatBoxHelp;
		else if (previousView == 9 && beatBox.allBeats)
			helpText = manageBeatsHelp;
		else if (previousView == 9 && guitar.allTypes)
			helpText = manageGuitarsHelp;

		// Wrapped to 120 px in the body font through the strings object, then copied into
		// wrappedLines for drawWrappedList.
		wrappedText = strings.wrapText(helpText, 120, bodyFont);

		for (int i = 0; i < wrappedText.length; i++) {
			wrappedLines.addElement(wrappedText[i]);
		}
		lineCount = wrappedLines.size();
	}

	/** Sets left and center label indices */
	public final void setLabelIndices(int left, int center) {
		// rightLabel is left as it was; paint does not draw it in two-soft-key mode.
		leftLabel = left;
		centerLabel = center;
	}

	/** Sets all three label indices */
	public final void setLabelIndicesAll(int left, int center, int right) {
		// Used in three-soft-key mode, where paint draws all three captions.
		leftLabel = left;
		centerLabel = center;
		rightLabel = right;
	}

	/** Sets cursor step position for menu navigation */
	private void setCursorStep(boolean isLanguage, int itemCount) {

		// A language list of 2 or 5 names looks up listIndex in its table; other counts leave
		// cursorY unchanged. Otherwise the options table is indexed by cursor.
		if (isLanguage) {
			switch (itemCount) {
				case 2:
					cursorY = listSteps2[listIndex];
					break;
				case 5:
					cursorY = listSteps5[listIndex];
					break;
			}
		} else {
			cursorY = cursorSteps[cursor];
		}
	}

	/** Handles key press events */
	public final void keyPressed(int key) {

		// Raw codes are mapped to action ids; the chord screen's number keys are also tested on
		// the raw code below.
		int keyCode = KeyBinding.findIdForCode(key);
		switch (view) {

		case 1: // Main menu
			switch (keyCode) {
				case 21:
				case 1:

					// Music stops and the slide is snapped to rest before any screen opens.
					stopMusic();
					frame = slideOffsets.length - 1;

					// A null image for the chosen item (0 keyImages, 1 guitarBackgrounds, 2
					// classicImage, 3 logoImage) forces ready to false.
					switch (selected) {
						case 0:
							if (keyImages == null)
								ready = false;
							break;
						case 1:
							if (guitarBackgrounds == null)
								ready = false;
							break;
						case 2:
							if (classicImage == null)
								ready = false;
							break;
						case 3:
							if (logoImage == null)
								ready = false;
							break;
					}

					// While not ready, loading starts and the wait overlay with captions 0 and 6
					// covers the menu; otherwise selected 0 to 3 opens its screen.
					if (!ready) {

						DataStore.startLoading();
						loadingShown = true;
						if(twoSoftKeys) setLabelIndices(0, 6);
						else setLabelIndicesAll(0, 0, 6);
					} else {
						switch (selected) {
							case 0:
								showKeyboard();
								break;
							case 1:
								showGuitar();
								break;
							case 2:
								showMetronome();
								break;
							case 3:
								showBeatBox();
								break;
						}

					}
					break;
				// During loading this cancels the overlay; otherwise the options menu opens over
				// the main menu.
				case 3:
					if (loadingShown) {
						showMainMenu();
						loadingShown = false;
					} else
					{
						previousView = view;
						showOptions();
					}
					break;
				// Cancels loading if it is shown; otherwise stops music and exits.
				case 22:

					if (loadingShown) {
						loadingShown = false;
						showMainMenu();
						break;
					}
					stopMusic();
					musicMate.exitApp();
					break;
				case 12:
					if (loadingShown) {
						break;
					}

					// Turning the wheel while assets are not ready pauses loading; drawMainMenu
					// resumes it when the slide ends.
					if (!ready)
						DataStore.pause();
					// Steps the selection forward through the ring 0→1→2→3→0.
					selected = selected == 0 ? 1 : selected == 1 ? 2
							: selected == 2 ? 3 : selected == 3 ? 0 : selected;

					playMainMusic();
					if (transitioning) {
						// A turn during a running slide switches drawMainMenu to the alternative
						// offset table.
						transitionPending = true;
					}
					rotateButtons(false);
					break;
				case 13:
					if (loadingShown) {
						break;
					}

					if (!ready)
						DataStore.pause();
					// Steps the selection backward through the ring: 0→3, 3→2, 2→1, 1→0.
					selected = selected == 0 ? 3 : selected == 1 ? 0
							: selected == 2 ? 1 : selected == 3 ? 2 : selected;

					playMainMusic();
					if (transitioning) {
						transitionPending = true;
					}
					rotateButtons(true);
					break;
				case 20:
					previousView = view;
					showOptions();
					break;
				case 2:
					break;
			}
			break;
		case 2: // Metronome
			switch (keyCode) {
				// Ids 3 and 20 share this branch; options open only while the metronome is not
				// running.
				case 3:

				case 20:
					if (!metronome.running)
					{
						previousView = view;
						showOptions();
					}
					break;
				// Stops both players and the metronome before leaving for the main menu.
				case 22:
					metronome.stopPlayers(false);
					metronome.stop(false);
					showMainMenu();
					break;

				case 2:

					break;
				case 13:
					metronome.adjustValue(false);
					break;
				case 12:
					metronome.adjustValue(true);
					break;
				case 11:
					metronome.moveSelection(false);
					break;
				case 10:
					metronome.moveSelection(true);
					break;
				case 21:
				case 1:
					// Starts only when neither running nor still stopping; any other state stops
					// the metronome.
					if (!(metronome.running)
							&& metronome.stopped) {
						metronome.start();
					} else {
						metronome.stopPlayers(false);
						metronome.stop(false);
					}
					break;
			}
			break;
		case 3: // Guitar
			switch (keyCode) {
				case 3:

				case 20:
					// Options open only while nothing plays; strings are reset first.
					if (!guitar.isPlaying()) {
						guitar.resetStrings();
						previousView = view;
						showOptions();
					}
					break;
				case 22:
					guitar.stopPlayback();
					showMainMenu();
					break;
				case 13:

					guitar.moveSelection(false);
					break;
				case 12:

					guitar.moveSelection(true);
					break;
				case 11:

					guitar.moveFocus(false);
					break;
				case 10:

					guitar.moveFocus(true);
					break;
				case 21:
				case 1:

					// A second press stops the sound instead of restarting it.
					if ((guitar.player != null)
							&& guitar.player.getState() == Player.STARTED) {
						guitar.stopPlayback();
					} else if (guitar.getStyleIndex() > -1) {
						guitar.loadChord();
						guitar.playCurrent();

					}
					break;
			}
			break;

		case 4: // Chord screen
			boolean keyProcessed = false;
			switch (chordScreen.mode) {

				case 1:

					// Number, star and hash keys select a note by their raw key code
					switch (key) {
						// The keypad is mapped to note indexes in reading order: '1' to '9' (49 to
						// 57) become 0 to 8, '*' (42) becomes 9, '0' (48) becomes 10 and '#' (35)
						// becomes 11.
						case 35:
							chordScreen.noteIndex = key - 24;

							chordScreen.togglePlayback(key);
							keyProcessed = true;
							break;
						case 42:
							chordScreen.noteIndex = key - 33;

							chordScreen.togglePlayback(key);
							keyProcessed = true;
							break;
						case 48:
							chordScreen.noteIndex = key - 38;

							chordScreen.togglePlayback(key);
							keyProcessed = true;
							break;
						case 49:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 57:
							chordScreen.noteIndex = key - 49;

							chordScreen.togglePlayback(key);
							keyProcessed = true;
							break;
					}
					// keyProcessed keeps a number key from also being read as an action id.
					if (!keyProcessed) {
						switch (keyCode) {
							case 21:
							case 1:

								// loadNoteFile runs once unconditionally, and a second time when
								// the player exists and is closed.
								if (!chordScreen.playing) {
									if (chordScreen.player != null
											&& chordScreen.player.getState() == Player.CLOSED) {
										chordScreen.loadNoteFile();

									}

									chordScreen.loadNoteFile();

									chordScreen.startPlayback();
									chordScreen.playing = true;
								} else {
									chordScreen.stopPlayback();
								}
								break;
							// Id 2 acts on release, in keyReleased, so pressing it does nothing
							// here.
							case 2:
								break;
							case 10:

								chordScreen.moveRow(true);
								break;
							case 11:

								chordScreen.moveRow(false);
								break;
							case 12:

								chordScreen.handleNavigation(true);
								break;
							case 13:

								chordScreen.handleNavigation(false);
								break;
							case 22:
								chordScreen.stopPlayback();
								showMainMenu();
								break;
							case 3:
							case 20:
								if (!chordScreen.playing) {
									previousView = view;
									showOptions();
								}
								break;
						}
					}
					break;

				// In mode 2 the number keys are not read; the select id plays the loaded chord
				// file instead of a note.
				case 2:
					switch (keyCode) {
						case 21:
						case 1:

							if (!chordScreen.playing) {
								chordScreen.loadChordFile();
								chordScreen.startPlayback();
								chordScreen.playing = true;
							} else {
								chordScreen.stopPlayback();
							}
							break;
						case 2:
							break;
						case 10:

							chordScreen.moveRow(true);
							break;
						case 11:

							chordScreen.moveRow(false);
							break;
						case 12:

							chordScreen.handleNavigation(true);
							break;
						case 13:

							chordScreen.handleNavigation(false);
							break;
						case 22:
							chordScreen.stopPlayback();
							showMainMenu();
							break;
						case 3:
						case 20:
							if (!chordScreen.playing) {
								previousView = view;
								showOptions();
							}
							break;
					}
					break;

				default:
					break;
			}
			break;

		case 5: // Options menu
			switch (keyCode) {
				case 22:
					// view is restored first, then the matching show method re-enters the screen
					// beneath the options.
					view = previousView;
					if (view == 1)
						showMainMenu();
					else if (view == 2)
						showMetronome();
					else if (view == 3)
						showGuitar();
					else if (view == 4)
						showKeyboard();
					// Manager
					else if (view == 9)
						showManager();
					else if (view == 8) {
						showBeatBox();
					}
					break;

				case 3:
					// Same targets as the back id; each show method sets view itself.
					if (previousView == 1)
						showMainMenu();
					else if (previousView == 4)
						showKeyboard();
					else if (previousView == 3)
						showGuitar();
					else if (previousView == 2)
						showMetronome();
					else if (previousView == 8)
						showBeatBox();
					// Manager
					else if (previousView == 9)
						showManager();

					break;

				case 10:

					// The cursor moves up and wraps; the last row is 2, or 3 over the guitar or
					// beat box. For example, from row 0 over the guitar it goes to 3.
					keyHeld[2] = true;
					int maxm = 2;
					if (previousView == 3 || previousView == 8)
						maxm = 3;
					cursor = cursor > 0 ? cursor - 1 : maxm;
					cursorY = cursorSteps[cursor];

					break;

				case 11:

					keyHeld[3] = true;
					int max = 2;
					if (previousView == 3 || previousView == 8)
						max = 3;
					// The cursor moves down and wraps past the last row back to 0.
					cursor = cursor < max ? cursor + 1 : 0;
					cursorY = cursorSteps[cursor];

					break;

				case 21:
				case 1:
					// Row actions by screen beneath: over the guitar or beat box, 0 manager, 1
					// languages, 2 help, 3 main menu. Over the main menu, 0 languages, 1 help, 2
					// exit. Over the manager, 2 leaves it for its player. Otherwise 2 returns to
					// the main menu.
					if (cursor == 0) {
						if (previousView == 8 || previousView == 3)
							showManager();
						else
							showLanguages();
					} else if (cursor == 1) {
						if (previousView == 8 || previousView == 3) {
							showLanguages();
						} else {
							showHelp();
						}
					} else if (cursor == 2) {
						if (previousView == 1) {
							musicMate.exitApp();
						}
						else if (previousView == 8 || previousView == 3) {
							showHelp();
						} else if (previousView == 9) {

							if (beatBox.allBeats) {
								// After a download or removal the list is reloaded once before the
								// player reopens.
								if (pendingSave) {
									beatBox.resetBeat();
									beatBox.loadBeats();
									pendingSave = false;
								}
								beatBox.allBeats = false;
								showBeatBox();
							} else {
								if (pendingSave) {

									guitar.chordIndex = 0;
									guitar.loadTypes();

									pendingSave = false;

								}

								guitar.allTypes = false;
								showGuitar();

							}

						} else {

							showMainMenu();
						}
					} else if (cursor == 3) {

						if (previousView == 9) {
							showManager();
						} else {
							showMainMenu();
						}
					}
					break;

			}
			break;
		case 6: // Change language
			switch (keyCode) {
				case 22:
					// On first run there is no language to fall back to, so back exits the
					// application.
					if (musicMate.needsLanguageChoice) {
						musicMate.exitApp();
					} else {
						showOptions();
					}

					break;
				case 11:

					// Moves down and wraps to 0; for example, with 5 names index 4 goes to 0. The
					// highlight y comes from the table for the list size.
					if (listIndex < languageNames.size() - 1) {
						listIndex++;
						if (languageNames.size() == 5)
							cursorY = listSteps5[listIndex];
						else if (languageNames.size() == 2)
							cursorY = listSteps2[listIndex];
					} else {
						listIndex = 0;
						if (languageNames.size() == 5)
							cursorY = listSteps5[listIndex];
						else if (languageNames.size() == 2)
							cursorY = listSteps2[listIndex];
					}
					break;
				case 10:

					if (listIndex > 0) {
						listIndex--;
						if (languageNames.size() == 5)
							cursorY = listSteps5[listIndex];
						else if (languageNames.size() == 2)
							cursorY = listSteps2[listIndex];
					} else {
						listIndex = languageNames.size() - 1;
						if (languageNames.size() == 5)
							cursorY = listSteps5[listIndex];
						else if (languageNames.size() == 2)
							cursorY = listSteps2[listIndex];
					}
					break;
				case 21:
				case 1:
					// The choice is saved through the MIDlet; if saving throws, the new index
					// still stays in effect.
					language = listIndex;
					try {
						musicMate.saveLanguage(strings.getLanguage(language));
						strings.locale = strings.getLanguage(language);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Menus are rebuilt in the new language before either screen is shown.
					strings.buildMenus();
					if (musicMate.needsLanguageChoice) {
						showMainMenu();
						chordScreen.loadNoteFile();
						musicMate.needsLanguageChoice = false;
					} else {
						showOptions();

						// previousView still names the screen beneath the options, so the guitar's
						// chord is reloaded for the new language.
						if (previousView == 3) {
							guitar.loadChord();
						}
					}
					break;
				case 3:
					if (musicMate.needsLanguageChoice) {
						musicMate.exitApp();
						break;
					}
					showOptions();
					break;

			}
			break;
		// Scroll through list
		case 7:
			switch (keyCode) {
				case 3:

					showOptions();
					break;
				case 11:

					// Scrolls only while more than 7 lines exist and lines remain below, and
					// flashes the lower arrow.
					if (scrollOffset < (lineCount - 7)) {
						if (lineCount > 7) {
							scrollOffset++;
							keyHeld[2] = true;
						}
					} else
						keyHeld[2] = false;

					break;
				case 10:

					if (scrollOffset > 0) {
						scrollOffset--;
						keyHeld[3] = true;
					} else
						keyHeld[3] = false;
					break;

				case 22:
					showOptions();
					break;
			}
			break;
		case 8:
			switch (keyCode) {
				case 3:

				case 20:
					// Options open only while no beat plays; the player is stopped first.
					if (!beatBox.isPlaying()) {
						beatBox.stopPlayer();
						previousView = view;
						showOptions();
					}
					break;
				case 22:
					beatBox.stopPlayer();
					showMainMenu();
					break;
				case 13:
					beatBox.adjust(false);
					break;
				case 12:

					beatBox.adjust(true);
					break;
				case 10:

					beatBox.changeMode(true);
					break;
				case 11:

					beatBox.changeMode(false);
					break;
				case 21:
				case 1:
					// Playback toggles only when the list has beats.
					if (beatBox.getBeatCount() > 0)
						if (beatBox.isPlaying()) {
							beatBox.stopPlayer();
						} else {
							beatBox.startPlayback();
						}
					break;
			}
			break;
		case 9:
			switch (keyCode) {
				case 3:
				case 20:
					previousView = view;
					showOptions();
					break;
				case 22:
					// A removal shortens the lists, so the selections start again from the first
					if (beatBox.allBeats) {
						beatBox.resetBeat();
						beatBox.loadBeats();
						showBeatBox();
					} else {
						guitar.chordIndex = 0;
						guitar.loadTypes();
						showGuitar();
					}
					break;
				case 10:
					// Ids 10 and 11 move through the open list, beats or guitar types.
					if (beatBox.allBeats)
						beatBox.navigateBeat(true);
					else {

						guitar.moveTypeSelection(true);
					}
					break;
				case 11:
					if (beatBox.allBeats)
						beatBox.navigateBeat(false);
					else {

						guitar.moveTypeSelection(false);
					}
					break;
				case 21:
				case 1:
					// Built-in beats do nothing. Downloaded items ask for removal, the rest ask
					// for download; guitar type 0 does nothing.
					if (beatBox.allBeats) {
						String fileName = beatBox.getBeatFileName();
						if (fileName.equals("1.mid") || fileName.equals("2.mid")) {
						} else if (beatBox.isDownloaded()) {
							showRemoveConfirm();
						} else {
							showDownloadConfirm();
						}
					} else {
						if (guitar.typeIndex != 0) {
							if (guitar.isPrimaryType()) {
								showRemoveConfirm();
							} else {
								showDownloadConfirm();
							}
						}
					}
					break;
				case 4:

					// Built-in beats that report downloaded show the cannot-remove message; other
					// downloaded beats ask for removal. Type 0 that is primary cannot be removed,
					// and other primary types ask for removal.
					if (beatBox.allBeats) {
						String fileName = beatBox.getBeatFileName();
						if (!(fileName.equals("1.mid") || fileName.equals("2.mid"))) {
							if (beatBox.isDownloaded()) {
								showRemoveConfirm();
							}
						}
						if ((fileName.equals("1.mid") || fileName.equals("2.mid"))) {
							if (beatBox.isDownloaded()) {
								showCannotRemove();
							}
						}

					} else {
						if (guitar.typeIndex == 0) {
							if (guitar.isPrimaryType()) {
								showCannotRemove();
							}
						} else {
							if (guitar.isPrimaryType()) {
								showRemoveConfirm();
							}
						}
					}
					break;

				case 12:

					// Ids 12 and 13 change the beat type only in beat mode.
					if (beatBox.allBeats) {
						beatBox.changeType(true);
					}
					break;
				case 13:
					if (beatBox.allBeats) {
						beatBox.changeType(false);
					}
					break;

			}
			break;
		case 10:
			switch (keyCode) {
				case 3:
				case 22:
					// Cancels the running download for the open list, then returns to the manager.
					if (beatBox.allBeats) {
						BeatBoxPlayer.stopDownload();
					} else {
						guitar.stopDownload();
					}
					showManager();
					break;
			}
			break;

		case 13:
			switch (keyCode) {
				case 21:
				case 1:
					showManager();
					break;

			}
			break;

		case 11:
			switch (keyCode) {
				case 3:
				case 22:
					showManager();
					break;
				case 21:
				case 1:
					// The download starts before the progress screen is shown; pendingSave makes
					// leaving the manager reload the list.
					if (beatBox.allBeats) {
						beatBox.downloadBeat();
					} else
						guitar.downloadGuitar();
					showDownload();
					pendingSave = true;
					break;
			}
			break;

		case 14:
			switch (keyCode) {

				case 3:
					showMainMenu();
					break;
			}
			break;
		case 16:
			switch (keyCode) {
				// Id 3 is ignored here; only select or a release of id 2 closes the message.
				case 3:
					break;
				case 21:
				case 1:
					showManager();
					break;
			}
			break;
		case 12:
			switch (keyCode) {
				case 3:
				case 22:
					showManager();
					break;
				case 21:
				case 1:
					// Beats are removed at once and the list is shown again. Guitar types show the
					// uninstalling screen and hand the work to the guitar's thread.
					if (beatBox.allBeats) {
						beatBox.uninstall();
						showManager();
					} else {

						showUninstalling();

						guitar.startThread();
					}
					pendingSave = true;
					break;
			}
			break;
		}
		// Views without a repaint loop are redrawn only through this call.
		repaint();
	}
	
	/** Handles key release events */
	public final void keyReleased(int key) {

		int keyCode;
		// Id 2 acts only on release and takes each view back one step. Every other key ends the
		// current screen's key repeat.
		if((keyCode = KeyBinding.findIdForCode(key)) == 2) {
		switch (view) {
		case 1:
			// During loading, release cancels the overlay; otherwise it stops music and exits.
			if (loadingShown) {
				loadingShown = false;
				showMainMenu();
				break;
			}
			stopMusic();
			musicMate.exitApp();
			break;
		case 7:
			showOptions();
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
			showManager();
			break;
		case 14:
			showMainMenu();
			break;
		case 5:

			// Returns to the screen beneath the options, as the back id does on press.
			view = previousView;
			if (view == 1)
				showMainMenu();
			else if (view == 2)
				showMetronome();
			else if (view == 3)
				showGuitar();
			else if (view == 4)
				showKeyboard();
			// Manager
			else if (view == 9)
				showManager();
			else if (view == 8) {
				showBeatBox();
			}
			break;
		case 6:
			if (musicMate.needsLanguageChoice) {
				musicMate.exitApp();
				break;
			}
			showOptions();
			break;
		case 2:
			metronome.stopPlayers(false);
			metronome.stop(false);
			showMainMenu();
			break;
		case 4:
			chordScreen.stopPlayback();
			showMainMenu();
			break;
		case 3:
			guitar.stopPlayback();
			showMainMenu();
			break;

		case 8:

			beatBox.stopPlayer();
			showMainMenu();
			break;
		case 9:
			// Unlike back id 22 on press, a release here opens the options over the player:
			// previousView is set to 8 or 3 after the pending list reload.
			if (beatBox.allBeats) {
				if (pendingSave) {
					beatBox.resetBeat();
					beatBox.loadBeats();
					pendingSave = false;
				}
				beatBox.allBeats = false;

				previousView = 8;
				showOptions();

			} else {

				if (pendingSave) {

					guitar.chordIndex = 0;
					guitar.loadTypes();

					pendingSave = false;
				}
				guitar.allTypes = false;
				previousView = 3;
				showOptions();

			}
			break;
		}
		} else {
			// Any other released key ends the key-repeat state of the current screen
			switch (view) {
			case 2:
				metronome.keyRepeating = false;
				break;
			case 3:
				guitar.keyRepeating = false;
				break;
			case 4:
				chordScreen.keyRepeating = false;
				break;
			case 8:
				beatBox.keyRepeating = false;
				break;
			}
		}

		// Clears the four arrow flags so no pressed arrow stays drawn.
		keyHeld[0] = keyHeld[1] = keyHeld[2] = keyHeld[3] = false;

		repaint();

	}

	/**
	 * Repeats only navigation ids 10 to 13 by calling keyPressed again, and marks the screen
	 * objects as repeating until keyReleased clears the mark; options, language and help repeat
	 * the same ids.
	 */
	public final void keyRepeated(int key) {

		switch (view) {
		case 2:
			metronome.keyRepeating = true;
			switch (KeyBinding.findIdForCode(key)) {
				case 10:
				case 11:
				case 12:
				case 13:
					keyPressed(key);
			}
			break;
		case 3:
			guitar.keyRepeating = true;
			switch (KeyBinding.findIdForCode(key)) {
				case 10:
				case 11:
				case 12:
				case 13:
					keyPressed(key);
			}
			break;
		case 4:
			chordScreen.keyRepeating = true;
			// The chord screen tests raw key codes here, not mapped ids.
			switch ((key)) {
				case -1:
				case -2:
				case -3:
				case -4:
				case -6:
				case -7:
					keyPressed(key);
			}
			break;
		case 8:
			beatBox.keyRepeating = true;
			switch (KeyBinding.findIdForCode(key)) {
				case 10:
				case 11:
				case 12:
				case 13:
					keyPressed(key);

			}
			break;

		case 5:
		case 6:
		case 7:

			switch (KeyBinding.findIdForCode(key)) {

				case 10:
				case 11:
				case 12:
				case 13:
					keyPressed(key);

			}
			break;
		case 9:

			switch (KeyBinding.findIdForCode(key)) {
				case 10:
				case 11:
				case 12:
				case 13:
					keyPressed(key);
			}
			break;
		}
		repaint();

	}

	/** Plays main menu background music */
	private void playMainMusic() {
		// Any previous menu player is closed first, so each wheel turn restarts the tune from the
		// start.
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		midiStream = null;
		// The tune is read from the application's own resources as MIDI.
		midiStream = getClass().getResourceAsStream("/audio/mainMenu/mmMainMenu.mid");

		try {
			// realize, prefetch and start run in order; a failure at any step is printed and
			// leaves musicPlayer set but not playing.
			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/** Stops music playback */
	private void stopMusic() {
		// A negative selected skips closing the player.
		if (selected < 0)
			return;

		if (musicPlayer != null) {

			try {
				musicPlayer.close();
				musicPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repaints about every 15 ms while running. stop clears thread, so the loop breaks at its next
	 * null check.
	 */
	public final void run() {
		while (running) {
			repaint();
			try {

				if (thread != null) {
					if (thread.isAlive()) {
						Thread.sleep(15);
					}
				} else
					break;

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The repaint thread runs at maximum priority.
	 */
	public final synchronized void start() {
		running = true;
		// The thread field is always cleared by stop(), so in practice each start() creates and
		// starts a new thread; a second start() before stop() (MusicMate.run and showNotify both
		// start the canvas) leaves the running one alone.
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Clearing both fields ends run at its next check; synchronized with start so the pair is
	 * changed together.
	 */
	private synchronized void stop() {
		running = false;
		thread = null;
		System.gc();
	}

	/**
	 * Download progress fills the first 70 percent of the bar; for example, a downloader progress
	 * of 0.5 shows as 0.35. A successful finish marks the beat downloaded and returns to the
	 * manager, while an unsuccessful finish only updates progress.
	 */
	public final void onDownloadState(DataStore ds, Downloader dl, String state, boolean ok,
			int v, String storedName) {

		if (state.equals("DownloadFinished")) {
			if (ok) {
				beatBox.setDownloaded(true, v, storedName);

				showManager();
				progress = 0;
			} else
			{
				progress = dl.getProgress() * 0.7;
			}
		} else if (state.equals("DownloadUpdate")) {
			progress = dl.getProgress() * 0.7;

		} else if (state.equals("DownloadStopped")) {
			showManager();
			progress = 0;
		} else {
			// Known errors store a message or the "DownloadError" marker; any other state keeps
			// the old errorKey but still opens the error dialog.
			if (state.equals("ConnectionError")) {
				errorKey = LocalizedStrings.connectionFailedTexts[language];
			} else if (state.equals("DownloadError")) {
				errorKey = state;
			} else if (state.equals("FilesystemFull")) {
				errorKey = LocalizedStrings.fileSystemFullTexts[language];
			}
			progress = 0;
			showDownloadError();
		}
		System.gc();
		repaint();

	}

	/**
	 * Unpacking fills the remaining 30 percent; for example, unpack progress 0.5 shows as 0.7 +
	 * 0.15 = 0.85. A finished unpack marks the guitar type downloaded and returns to the manager.
	 */
	public final void onUnpackState(DataStore ds, Unpacker unpacker, String state, int v,
			String storedName) {
		if (state.equals("UnpackUpdate")) {
			progress = 0.7 + (unpacker.getProgress() * 0.3);

		} else if (state.equals("UnpackFinished")) {

			guitar.markDownloaded(true, storedName);
			progress = 0;
			showManager();
		}
		System.gc();
		repaint();

	}

	/**
	 * Public way back to the manager screen with an immediate redraw.
	 */
	public final void refreshView() {
		showManager();
		repaint();
	}

	// Starts a muted player to make sure audio resources are available, retrying a limited number of times
	private void checkAudioResources() {

		// The check player is built from the metronome's first classic file under basePath; if
		// building fails it stays null and the loop is skipped.
		Player resourceCheckPlayer = null;

		String path = basePath + "module_metronome/audio/classic1.mid";

		try {
			resourceCheckPlayer = DataStore.getInstance().createPlayer(path, "audio/midi");
			resourceCheckPlayer.realize();
			resourceCheckPlayer.prefetch();

		} catch (Exception e) {
			e.printStackTrace();
		}
		audioMuted = false;
		int i = 0;
		// Retries start() up to 20 times if it throws MediaException, then gives up. After a
		// successful muted start, as after giving up, the player is closed below.
		while (!audioMuted && resourceCheckPlayer != null) {
			// Mutes when the player offers a VolumeControl, so the test start is silent.
			VolumeControl vc = (VolumeControl) resourceCheckPlayer
					.getControl("VolumeControl");
			if (vc != null)
				vc.setMute(true);
			try {
				resourceCheckPlayer.start();
				audioMuted = true;
				Log.log("Resource check - Successfully played muted player, returning");
				break;
			} catch (MediaException e) {
				// i climbs to 20 on the first 20 failures; the 21st failure sets the flag to leave
				// the loop.
				if (i < 20)
					i++;
				else
					audioMuted = true;
				Log.log("Resource check - EXCEPTION starting muted player, will try "
						+ (20 - i) + " more times");
				e.printStackTrace();
			}
		}
		// The check player is always closed afterwards, so the metronome starts with its own
		// players.
		if (resourceCheckPlayer != null) {
			try {
				resourceCheckPlayer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.gc();
	}

	
	
	/**
	 * The background image is drawn first, then the view. Overlay views draw the screen beneath
	 * them, chosen by previousView, before their own list or dialog.
	 */
	public final void paint(Graphics g) {

		g.drawImage(backgroundImage, 0, 0, 20);

		g.setFont(bodyFont);

		switch (view) {
			case 1:
				drawMainMenu(g);
				if (loadingShown) {
					drawLines(g, titleLines);
					drawDownloadBar(g);
				}
				break;

			case 2:
				metronome.paint(g);
				break;
			case 3:
				guitar.paintPanel(g);
				break;
			case 4:
				chordScreen.paint(g);
				break;
			case 5:

				// Beat box and manager backgrounds for view 5 are drawn inside drawItemList
				// instead.
				switch (previousView) {
					case 1:
						drawMainMenu(g);
						break;
					case 2:
						metronome.paint(g);
						break;
					case 3:
						guitar.paintPanel(g);
						break;
					case 4:
						chordScreen.paint(g);
						break;
				}
				drawItemList(g);
				break;
			case 6:
				switch (previousView) {
					case 1:
						drawMainMenu(g);
						break;
					case 2:
						metronome.paint(g);
						break;
					case 3:
						guitar.paintPanel(g);
						break;
					case 4:
						chordScreen.paint(g);
						break;
					case 8:
						beatBox.paint(g);
						break;
				}
				drawLanguages(g);
				break;
			case 7:
				switch (previousView) {
					case 1:
						drawMainMenu(g);
						break;
					case 2:
						metronome.paint(g);
						break;
					case 3:
						guitar.paintPanel(g);
						break;
					case 4:
						chordScreen.paint(g);
						break;
					case 8:
						beatBox.paint(g);
						break;
				}
				drawWrappedList(g);
				break;
			case 8:
				beatBox.paint(g);
				break;
			case 9:
				drawManager(g, true);
				break;
			case 10:
				drawManager(g, true);
				drawDownloading(g);
				break;
			// Dialogs 11, 12, 13, 15 and 16 draw the manager list first, then their boxed text on
			// top.
			case 11:
				drawManager(g, true);
				drawLines(g, menuLines);
				break;
			case 12:
				drawManager(g, true);
				drawLines(g, menuLines);
				break;
			case 13:
				drawManager(g, true);
				drawMessage(g);
				break;
			case 14:
				// The error screen sits over the main menu.
				drawMainMenu(g);
				drawError(g);
				break;
			case 15:
				drawManager(g, true);
				drawUninstalling(g);
				break;
			case 16:
				drawManager(g, true);
				drawLines(g, helpLines);
				break;

		}
		g.setColor(0xffffff);
		g.setFont(bodyFont);
		String left, center, right;

		// In two-soft-key mode the center caption is drawn at the right corner; in three-key mode
		// captions sit left, center and right on the bottom baseline.
		if (twoSoftKeys) {
			left = (String) labelTexts.elementAt(leftLabel);
			center = (String) labelTexts.elementAt(centerLabel);
			g.drawString(left, 2, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
			g.drawString(center, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BASELINE);
		} else {
			g.setFont(bodyFont);
			left = (String) labelTexts.elementAt(leftLabel);
			center = (String) labelTexts.elementAt(centerLabel);
			right = (String) labelTexts.elementAt(rightLabel);
			g.drawString(left, 2, screenHeight - 2, Graphics.LEFT | Graphics.BASELINE);
			g.drawString(center, screenWidth / 2, screenHeight - 2, Graphics.HCENTER |Graphics.BASELINE);
			g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BASELINE);
		}
		// Used heap is total minus free memory, and only a new high replaces peakMemory.
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalHeapMemory = Runtime.getRuntime().totalMemory();
		long curUsedMem = totalHeapMemory - freeMem;
		if (curUsedMem > peakMemory){
			peakMemory = curUsedMem;
		}

	}

}
