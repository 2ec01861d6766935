/*
 * Runs the piano module's note and chord screen: it picks a note or chord, loads its MIDI clip
 * into a media Player, plays it for a short time and paints the keyboard, the menu rows and the
 * markers. MainCanvas supplies images, layout, labels and key events, calls handleNavigation,
 * moveRow and togglePlayback on input, and calls paint on every repaint. Chord data comes in once
 * through loadChords and is parsed into seven catalogs. Mode 1 plays single notes from a fixed
 * file list, and mode 2 plays chords. Playback state is shared between the UI thread, two Timer
 * threads and the Player callback: startTime, playing, tickCount and player.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

//------------------------------------------------------------------------------
//The Virtual Chord Player
//------------------------------------------------------------------------------
public final class ChordPlayer implements PlayerListener {

    // Icon variant for each note in an octave
    private static final int[] semitoneOffsets = {0, 1, 2, 1, 3, 0, 1, 2, 1, 2, 1, 3};

    // --- Fields ---
    private MainCanvas owner;
    /**
     * 1 is single-note mode with two menu rows, and 2 is chord mode with three rows. toggleMode
     * flips between them, and paint draws only these two values.
     */
    public int mode = 1;

    // Audio
    private VolumeControl volumeControl;

    // Note selection
    public int noteIndex;
    private Vector noteFiles;

    // Chord selection
    public int chordIndex = 0;
    private int chordType = 0; // 0=major, 1=maj7, 2=7, 3=minor, 4=min7, 5=aug, 6=dim

    // Chord catalogs
    private Vector majorChords;
    private Vector minorChords;
    private Vector dominant7Chords;
    private Vector maj7Chords;
    private Vector minor7Chords;
    private Vector augChords;
    private Vector dimChords;

    // Active chord properties
    public String chordName;
    public String chordQuality;
    public Vector chordNotes;

    // Menu/UI state
    public int selectedRow;
    private boolean animating;
    public boolean keyRepeating;
    private boolean scrollUp;
    private int previousRow;
    private int animFrame;
    /**
     * Number of menu rows that moveRow wraps around: 2 in mode 1 and 3 in mode 2. paint also uses
     * it to place the marker when the selection wraps.
     */
    public int rowCount;

    // Matching/detection
    private int matchCount;
    private boolean blackKey;
    /**
     * One flag per key across two octaves, key 0 being the lowest. loadChordState rebuilds it from
     * the current chord's note list, and the mode 2 painting loops read it.
     */
    private boolean[] activeKeys = new boolean[24];
    private Vector currentChord;

    // Frames drawn since the last garbage collection
    private int frameCounter = 0;

    // Playback state
    public Player player;
    public boolean playing;
    /**
     * Read by togglePlayback: while it is true, a press stops the sound instead of restarting it.
     * togglePlayback clears it whenever a different key is pressed or nothing is playing.
     */
    public boolean stopPending = false;
    /**
     * Set just before player.start(). paint compares it with the clock each frame and stops
     * playback after 1500 ms.
     */
    public long startTime;
    public int lastKey = 0;

    /**
     * Starts in single-note mode with the selection on row 1, the note row. The chord catalogs
     * here stay empty until loadChords parses data into them.
     */
    public ChordPlayer(MainCanvas owner) {
        this.owner = owner;

        loadNoteFiles(mode);

        majorChords = new Vector();
        minorChords = new Vector();
        dominant7Chords = new Vector();
        maj7Chords = new Vector();
        minor7Chords = new Vector();

        selectedRow = 1;

        // Animate row selections
        animating = false;
        keyRepeating = false;
        previousRow = selectedRow;
        animFrame = 0;

        // NOTE MODE
        rowCount = 2; // 0 = "mode"; 1 = note
    }

    /**
     * Turns the raw name from the chord data into the display text of the current language through
     * owner.strings. getLocalQuality does the same for the quality string.
     */
    private String getLocalChordName() {
        return owner.strings.getNoteName(chordName);
    }

    private String getLocalQuality() {
        return owner.strings.getChordTypeName(chordQuality);
    }

    // Method called once at startup, then at mode change.
    private void loadNoteFiles(int newMode) {
        // Note files for single-note mode
        if (newMode == 1) {
            // Only mode 1 builds the list, so switching to mode 2 keeps the existing list. The 12
            // file names follow the chromatic order from C, which keeps noteIndex 0..11 in step
            // with MainCanvas.keyLabels.
            noteFiles = null;
            noteFiles = new Vector();
            noteFiles.addElement("C.mid");
            noteFiles.addElement("C#.mid");
            noteFiles.addElement("D.mid");
            noteFiles.addElement("Eb.mid");
            noteFiles.addElement("E.mid");
            noteFiles.addElement("F.mid");
            noteFiles.addElement("F#.mid");
            noteFiles.addElement("G.mid");
            noteFiles.addElement("G#.mid");
            noteFiles.addElement("A.mid");
            noteFiles.addElement("Bb.mid");
            noteFiles.addElement("B.mid");
        }
    }

    /**
     * Returns a particular Chord according to ChordType and ChordIndex
     */
    private Vector getCurrentChord() {
        // Picks the catalog from chordType and returns entry chordIndex of it. A chordType outside
        // 0..6 returns null. moveChord lets chordIndex reach 12, so each catalog needs 13 entries
        // for every index to resolve.
        Vector currentChord = null;
        Vector chordSet = null;

        if (chordType == 0) {
            chordSet = majorChords;
        } else if (chordType == 1) {
            chordSet = maj7Chords;
        } else if (chordType == 2) {
            chordSet = dominant7Chords;
        } else if (chordType == 3) {
            chordSet = minorChords;
        } else if (chordType == 4) {
            chordSet = minor7Chords;
        } else if (chordType == 5) {
            chordSet = augChords;
        } else if (chordType == 6) {
            chordSet = dimChords;
        } else {
            return currentChord;
        }

        // Each entry is the Vector that parseChords built for one block: name, quality, audio file
        // name and note list, in that order.
        currentChord = (Vector) chordSet.elementAt(chordIndex);

        return currentChord;
    }

    /**
     * Retrieve & store current chord state.
     */
    private void loadChordState() {
        // paint calls this on every mode 2 frame, so the name, quality and key flags always follow
        // the latest chordIndex and chordType.
        currentChord = getCurrentChord();

        chordName = (String) currentChord.elementAt(0);
        chordQuality = (String) currentChord.elementAt(1);
        currentChord.elementAt(2);
        chordNotes = (Vector) currentChord.elementAt(3);

        // The note list holds 1-based key numbers. The loop walks keys upward and compares each
        // key only with the next unmatched note, so the list must be ascending. For example,
        // [1,5,8] sets keys 0, 4 and 7, and a number below an earlier one stops all later matches.
        matchCount = 0;

        // Activate keys corresponding to chord notes
        for (int i = 0; i < 24; i++) {
            if ((matchCount < chordNotes.size())
                    && (new Integer(i + 1).equals((Integer) chordNotes.elementAt(matchCount)))) {
                activeKeys[i] = true;
                matchCount++;
            } else {
                activeKeys[i] = false;
            }
        }
    }

    public final void loadChords(byte[] chords) {
        String input = "";

        // An empty array leaves the catalogs as they are. If the String conversion throws, input
        // stays "" and parseChords then empties all seven catalogs.
        if (chords.length > 0) {
            try {
                // Decodes with the platform's default character encoding.
                input = new String(chords);
            } catch (Exception e) {
            }
            parseChords(input);
        }
    }

    // Each <chord> block holds ';'-terminated fields; a field containing commas
    // is a list of note numbers, the second field names the chord type.
    private void parseChords(String input) {
        // Every call rebuilds all seven catalogs from scratch, so a second load replaces the first
        // instead of adding to it.
        majorChords = new Vector();
        minorChords = new Vector();
        dominant7Chords = new Vector();
        maj7Chords = new Vector();
        minor7Chords = new Vector();
        augChords = new Vector();
        dimChords = new Vector();

        int len = input.length();
        int idx = 0;
        // After each complete block the input is cut down to the text after "</chord>" and the
        // scan restarts at 0. Text between blocks is skipped, and a "<chord>" without a matching
        // "</chord>" cuts the input to nothing, which ends the loop with nothing added.
        for (int start = 0; start < len; start++) {
            if (input.startsWith("<chord>", start)) {
                // Skips the 7 characters of "<chord>", so idx2 scans the block body for the
                // closing tag.
                int idx2 = start + 7;
                // Stays len unless a closing tag is found. The input is then cut to nothing and
                // the outer loop ends.
                idx = len;
                while (idx2 < len) {
                    if (!input.startsWith("</chord>", idx2)) {
                        idx2++;
                        continue;
                    }
                    // Adding 8 moves past "</chord>". pair is the body between the tags, for
                    // example "C;major;C.mid;1,5,8,;".
                    idx = idx2 + 8;
                    String pair = input.substring(start + 7, idx2);
                    int pairLen = pair.length();
                    Vector pair2 = new Vector();
                    // Each ';' ends one field, and the field text before it is trimmed. After a
                    // field is taken, pair is cut to the rest and sep is reset, so the loop's
                    // increment resumes scanning at index 1 of the remainder. Text after the last
                    // ';' is never added.
                    for (int sep = 0; sep < pairLen; sep++) {
                        if (pair.startsWith(";", sep)) {
                            String name = pair.substring(0, sep).trim();
                            // A field containing a comma becomes a Vector of Integers, and any
                            // other field is kept as a String. A block with no ';' adds no fields,
                            // and elementAt(1) below then throws.
                            if (name.indexOf(",") != -1) {
                                int nameLen = name.length();
                                Vector pair3 = new Vector();
                                // Only numbers that are followed by a comma are added. "1,5,8,"
                                // yields [1,5,8], while "1,5,8" yields [1,5]. Each number goes
                                // through Integer.parseInt, so spaces or letters inside the list
                                // throw NumberFormatException.
                                for (int comma = 0; comma < nameLen; comma++) {
                                    if (name.startsWith(",", comma)) {
                                        String num = name.substring(0, comma);
                                        pair3.addElement(new Integer(Integer.parseInt(num)));
                                        name = name.substring(comma + 1, nameLen);
                                        nameLen = name.length();
                                        comma = 0;
                                    }
                                }
                                pair2.addElement(pair3);
                            } else {
                                pair2.addElement(name);
                            }
                            pair = pair.substring(sep + 1, pairLen);
                            pairLen = pair.length();
                            sep = 0;
                        }
                    }
                    // The second field picks the catalog by exact, case-sensitive match. A quality
                    // that matches none of the seven names drops the block.
                    if (((String) pair2.elementAt(1)).equals("major")) {
                        majorChords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("minor")) {
                        minorChords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("7")) {
                        dominant7Chords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("maj7")) {
                        maj7Chords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("minor7")) {
                        minor7Chords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("aug")) {
                        augChords.addElement(pair2);
                    } else if (((String) pair2.elementAt(1)).equals("dim")) {
                        dimChords.addElement(pair2);
                    }
                    // Stops scanning after the first closing tag, so each "<chord>" pairs with the
                    // nearest "</chord>".
                    break;
                }
                input = input.substring(idx, len);
                len = input.length();
                // The loop's increment brings it to 0, so a block right after "</chord>" is seen.
                start = -1;
            }
        }
    }

    public final void startPlayback() {
        Log.log("PlayPitchNote2");

        // Shows the soft-key labels for the playing state. stopPlayback and togglePlayback switch
        // back to the stopped-state pair.
        if (owner.twoSoftKeys) {
            owner.setLabelIndices(4, 0);
        } else {
            owner.setLabelIndicesAll(0, 4, 13);
        }

        if (mode == 2) {
            // The tick timer starts only in chord mode and before player.start(), so tickCount
            // counts from the start of the sound. paint uses it to light the chord's keys one by
            // one.
            startTickTimer();
        }

        try {
            // If player is null because the last load failed, start() throws, and the catch below
            // only prints the error.
            startTime = System.currentTimeMillis();

            if (mode == 2) {
                player.start();
            } else {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the MIDI file of the selected note into a new player.
    public final void loadNoteFile() {
        Log.log("setPitchNote - FILES");

        // Closes the previous Player before creating a new one, so only one Player holds the audio
        // resources at a time. The reference is nulled even when close() throws.
        if (player != null) {
            try {
                player.close();
                player = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // noteIndex must be in 0..11 and noteFiles filled, which loadNoteFiles(1) does in the
        // constructor.
        String fileName = (String) noteFiles.elementAt(noteIndex);
        String imagePath = owner.basePath + "module_piano/audio/0/" + fileName;
        String mediaType = "audio/midi";
        DataStore dataStore = DataStore.getInstance();

        try {
            // The new Player reports to playerUpdate. Volume is set to the maximum MMAPI level of
            // 100 when the control exists, and prefetch gets the clip ready before startPlayback
            // calls start().
            player = dataStore.createPlayer(imagePath, mediaType);
            player.addPlayerListener(this);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(100);
            }
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    // Player related code
    public final void playerUpdate(Player player, String status, Object value) {
        // Runs on the media system's thread. Only STOPPED is acted on: it ends the tick timer,
        // which also resets tickCount to 0.
        Log.log("PLAYER UPDATE: " + status.toString());

        if (status.equals(PlayerListener.STOPPED)) {
            stopTickTimer();
        }
    }

    // Loads the MIDI file of the current chord into a new player.
    public final void loadChordFile() {
        // Same load sequence as loadNoteFile, but the file comes from the current chord's third
        // field and from the "1" audio folder.
        if (player != null) {
            try {
                player.close();
                player = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Vector chord = getCurrentChord();
        // getCurrentChord returns null for a chordType outside 0..6, and elementAt then throws
        // before any Player is created. That leaves player null.
        String audioFile = (String) chord.elementAt(2);

        String imagePath = owner.basePath + "module_piano/audio/1/" + audioFile;
        String mediaType = "audio/midi";
        DataStore dataStore = DataStore.getInstance();

        try {
            player = dataStore.createPlayer(imagePath, mediaType);
            player.addPlayerListener(this);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(100);
            }
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    public int flashCount = 1;

    /**
     * A repeated press of the same key while playing keeps stopPending as it is and re-arms the
     * one-frame flash. Any other press clears stopPending, so a new press always restarts
     * playback.
     */
    public final void togglePlayback(int keyCode) {
        if (lastKey == keyCode && playing) {
            flashCount = 1;
        } else {
            stopPending = false;
        }

        // Restart path: it reloads the note file, so each press closes the old Player and plays
        // from the start. It always loads the single-note file for the current noteIndex.
        if (!stopPending) {
            loadNoteFile();
            startPlayback();
            playing = true;

            if (owner.twoSoftKeys) {
                owner.setLabelIndices(4, 0);
            } else {
                owner.setLabelIndicesAll(0, 4, 13);
            }

        } else {
            // Stop path: it closes the Player instead of stopping it, so the next press must
            // reload through loadNoteFile.
            if (playing && stopPending) {
                try {
                    player.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (owner.twoSoftKeys) {
                    owner.setLabelIndices(5, 2);
                } else {
                    owner.setLabelIndicesAll(2, 5, 13);
                }

                this.playing = false;
                this.stopPending = false;
            }
        }

        // Remembered so the next call can tell a repeated key from a new one.
        lastKey = keyCode;
    }

    /**
     * Called when the 1500 ms in paint run out, when the selection changes and from onStop. It
     * clears animating, so any slide in progress jumps to the selected row on the next paint.
     */
    public final void stopPlayback() {
        Log.log("stopPitch");

        if (owner.twoSoftKeys) {
            owner.setLabelIndices(5, 2);
        } else {
            owner.setLabelIndicesAll(2, 5, 13);
        }

        animating = false;
        try {
            if (player != null) {
                // stop() keeps the Player loaded. On a started Player it posts STOPPED, which
                // reaches playerUpdate and ends the tick timer.
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    public final void onStop() {
        stopPlayback();
    }

    // ---------- Control and selectable items ---------

    private void toggleMode() {
        // Stops only a running Player, so a Player that is prefetched but idle is left alone.
        if (player != null && player.getState() == Player.STARTED) {
            stopPlayback();
        }
        selectedRow = 0;
        // selectedRow is set to 0 first, so the marker stays on the mode row, which exists in both
        // layouts. rowCount then becomes 3 for chords and 2 for notes.
        mode = (mode == 1) ? 2 : 1;
        rowCount = (mode == 2) ? 3 : 2;
        loadNoteFiles(mode);
    }

    private void moveChord(boolean forward) {
        if (forward) {
            owner.keyHeld[3] = true;

            // Cycle forwards through chords, wrapping after 12
            chordIndex = (chordIndex < 12) ? (chordIndex + 1) : 0;
        } else {
            owner.keyHeld[2] = true;

            // Cycle backwards through chords, wrapping to 12
            chordIndex = (chordIndex > 0) ? (chordIndex - 1) : 12;
        }

        // Changing the chord stops any playback. The next paint's loadChordState then shows the
        // new chord's keys.
        stopPlayback();
    }

    public final void moveRow(boolean up) {
        scrollUp = up;
        previousRow = selectedRow;
        // Wraps at both ends. With rowCount 3, going up from row 0 gives 2, and going down from
        // row 2 gives 0.
        selectedRow = up ? ((selectedRow > 0) ? selectedRow : rowCount) - 1 : ((selectedRow < rowCount - 1) ? selectedRow + 1 : 0);
        // The slide animation runs only while keyRepeating is false.
        animating = !keyRepeating;
    }

    /**
     * Navigates through UI elements based on current mode and selected row.
     *
     * Navigation depends on:
     * - Current mode (single note vs multifunction chord)
     * - Selected row index
     * - Direction
     */
    public final void handleNavigation(boolean forward) {
        if (mode == 2) {
            switch (selectedRow) {
                case 0:
                    // keyHeld index is row * 2 plus 1 for forward, matching the arrow slots in
                    // touchGrid that paint highlights. Here that is 0 or 1, and moveChord and
                    // moveChordType use 2/3 and 4/5.
                    owner.keyHeld[forward ? 1 : 0] = true;
                    toggleMode();
                    break;
                case 1:
                    moveChord(forward);
                    break;
                case 2:
                    moveChordType(forward);
                    break;
            }
            //---------- single note mode ----------
        } else {

            switch (selectedRow) {
                case 0: // Mode
                    owner.keyHeld[forward ? 1 : 0] = true;
                    toggleMode();
                    break;
                case 1: // note
                    moveNote(forward);
                    break;
            }
        }
    }

    private void moveChordType(boolean forward) {
        if (forward) {
            owner.keyHeld[5] = true;

            // Cycle through chord types: 0=major, 1=maj7, 2=7, 3=minor, 4=min7, 5=aug, 6=dim
            chordType = (chordType < 6) ? (chordType + 1) : 0;
        } else {
            owner.keyHeld[4] = true;

            // Cycle backwards through chord types
            chordType = (chordType > 0) ? (chordType - 1) : 6;
        }

        stopPlayback();
    }

    private void moveNote(boolean forward) {
        if (forward) {
            // Cycle through notes: 0 1 2 3 4 5 6 7 8 9 10 11
            owner.keyHeld[3] = true;
            noteIndex = (noteIndex < 11) ? (noteIndex + 1) : 0;
        } else {
            // Cycle backwards through notes: 11 10 9 8 7 6 5 4 3 2 1 0
            owner.keyHeld[2] = true;
            noteIndex = (noteIndex > 0) ? (noteIndex - 1) : 11;
        }

        // Changing the note stops the current sound. The next togglePlayback loads the new note's
        // file.
        stopPlayback();

        owner.keyHeld[3] = true;
    }

    // -----------------------------------------------------
    // Timer-based animation and UI setup.
    // 15 ms interval triggers onscreen animation.
    // -----------------------------------------------------

    public final void startRepaintTimer() {
        // setup the timer
        if (repaintTimer == null && repaintTask == null) {
            // The null check means repeated calls never stack a second timer. stopRepaintTimer
            // nulls both fields so that this can create them again.
            repaintTimer = new Timer();
            repaintTask = new TimerTask() {
                public final void run() {
                    owner.repaint();
                }
            };

            // Requests a repaint every 15 ms from the Timer thread. Each paint also advances the
            // slide animation, the playback cut-off and the GC counter.
            repaintTimer.scheduleAtFixedRate(repaintTask, 0, 15);
        }
    }

    private void startTickTimer() {
        // setup the timer
        if (tickTimer == null && tickTask == null) {
            tickTimer = new Timer();
            tickTask = new TimerTask() {
                public final void run() {
                    // Runs on the Timer thread every 250 ms and is read by paint to decide how
                    // many chord keys are lit.
                    tickCount++;
                }
            };

            tickTimer.scheduleAtFixedRate(tickTask, 0, 250);
        }
    }

    public final void stopRepaintTimer() {
        if (repaintTimer != null && repaintTask != null) {
            // stop and free the timers
            if (repaintTimer != null) {
                repaintTimer.cancel();
            }
            if (repaintTask != null) {
                repaintTask.cancel();
            }
            repaintTimer = null;
            repaintTask = null;
        }

    }

    private void stopTickTimer() {
        // The reset happens even when no timer is running, so every STOPPED event returns the
        // chord display to its unlit state.
        tickCount = 0;

        if (tickTimer != null && tickTask != null) {
            // stop and free the timers
            if (tickTimer != null) {
                tickTimer.cancel();
            }
            if (tickTask != null) {
                tickTask.cancel();
            }
            tickTimer = null;
            tickTask = null;
        }
    }

    /**
     * Counts 250 ms ticks since startPlayback in chord mode and is 0 otherwise.
     */
    private int tickCount;

    private Timer repaintTimer;
    private TimerTask repaintTask;

    private Timer tickTimer;
    private TimerTask tickTask;

    // MAIN DRAW METHOD
    public final void paint(Graphics g) {
        g.setFont(Layout.fontSmall);
        g.setColor(0xffffff);

        // Draw chord or feature selection interface
        if (mode == 1) {
            // The y position of row r is touchGrid[r * 2][1]. Entries r * 2 and r * 2 + 1 also
            // hold row r's two arrow buttons.
            g.drawImage(owner.optionBackground2, owner.screenWidth / 2 - owner.optionBackground2.getWidth() / 2, Layout.touchGrid[0][1], 0);
            // Clip knob
            g.setClip(owner.screenWidth / 2 - owner.optionBackground2.getWidth() / 2, Layout.touchGrid[0][1], owner.optionBackground2.getWidth(), owner.optionBackground2.getHeight());
            // The slide runs one step of Layout.animOffsets per paint. It starts at the previous
            // row and moves up or down by twice the offset, then ends by resetting animFrame and
            // drawing the marker at selectedRow.
            if (animating) {
                if (animFrame < Layout.animOffsets.length - 1) {
                    animFrame++;
                    if (scrollUp) {
                        // Going up from row 0 wraps to the last row, so the marker slides in from
                        // just below the last row instead of from row 0.
                        if (previousRow == 0) {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[(rowCount - 1) * 2][1] + 20 - 2 * Layout.animOffsets[animFrame], 0);
                        } else {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[previousRow * 2][1] - 2 * Layout.animOffsets[animFrame], 0);
                        }
                    } else {
                        // Going down from the last row wraps to row 0, so the marker slides in
                        // from 20 pixels above row 0.
                        if (previousRow == rowCount - 1) {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[0][1] - 20 + 2 * Layout.animOffsets[animFrame], 0);
                        } else {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[previousRow * 2][1] + 2 * Layout.animOffsets[animFrame], 0);
                        }
                    }

                } else {
                    // Finished animating
                    if (animating) {
                        animating = false;
                        animFrame = 0;
                    }
                    g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[selectedRow * 2][1], 0);
                }
            } else {
                g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[selectedRow * 2][1], 0);
            }
            g.setClip(0, 0, owner.screenWidth, owner.screenHeight);

            // In view 4, an arrow whose keyHeld flag is set is drawn pressed for exactly one frame
            // and then cleared. The selected row's other arrows are drawn normally. Arrows of
            // unselected rows always use the pressed image.
            if (owner.view == 4) {
                // If user is not holding the button highlight this element
                for (int i = 0; i < 4; i++) {
                    if (!owner.keyHeld[i] && i / 2 == selectedRow) {
                        g.drawImage(owner.arrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    } else {
                        g.drawImage(owner.pressedArrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                        owner.keyHeld[i] = false;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (i / 2 == selectedRow) {
                        g.drawImage(owner.arrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    } else {
                        g.drawImage(owner.pressedArrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    }
                }
            }

            g.setColor(selectedRow == 0 ? 0xffffff : 0x858585);
            g.drawString(LocalizedStrings.pitchLabels[owner.language], owner.screenWidth / 2, Layout.touchGrid[0][1], Graphics.HCENTER | Graphics.TOP);

            if (playing) {
                // The sound is cut after 1500 ms. The check happens here, so it depends on paint
                // being called, which the repaint timer ensures.
                if ((System.currentTimeMillis() - startTime) > 1500) {
                    stopPlayback();
                }
            }

            g.setColor(selectedRow == 1 ? 0xffffff : 0x858585);
            g.drawString(MainCanvas.keyLabels[noteIndex], owner.screenWidth / 2, Layout.touchGrid[2][1], Graphics.HCENTER | Graphics.TOP);

            // Go through the keys and select the shown icon:
            // normal off/on icons, or note icons
            for (int i = 12 - 1; i >= 0; i--) {
                if (i == noteIndex) {
                    // Playing Notes
                    if (playing) {
                        // While playing, the first frame after a press with flashCount set shows
                        // the marked icon. Later frames show the lit icon. The continue skips the
                        // second check below, which would skip this key anyway.
                        if (flashCount > 0) {
                            g.drawImage(owner.markedKeyImages[0][semitoneOffsets[noteIndex]], MainCanvas.noteKeyLayout[i][0], MainCanvas.noteKeyLayout[i][1], 20);
                            flashCount--;
                            continue;
                        } else {
                            g.drawImage(owner.litKeyImages[0][semitoneOffsets[noteIndex]], MainCanvas.noteKeyLayout[i][0], MainCanvas.noteKeyLayout[i][1], 20);
                        }
                    } else {
                        g.drawImage(owner.markedKeyImages[0][semitoneOffsets[noteIndex]], MainCanvas.noteKeyLayout[i][0], MainCanvas.noteKeyLayout[i][1], 20);
                    }
                }

                // The selected key was drawn above, so only the other keys get their idle icons
                // here. Key 0 uses the root icon instead of its variant.
                if (i == noteIndex) {
                    continue;
                } else {
                    // Root note
                    if (i == 0) {
                        g.drawImage(owner.rootIcons[0], MainCanvas.noteKeyLayout[i][0], MainCanvas.noteKeyLayout[i][1], 20);
                    } else {
                        g.drawImage(owner.keyImages[0][semitoneOffsets[i]], MainCanvas.noteKeyLayout[i][0], MainCanvas.noteKeyLayout[i][1], 20);
                    }
                }
            }

            // Keys 2, 4, 7, 9 and 11 each have an arrow slot in noteArrowLayout, 0..4 in that order.
            // The selected key's slot is left empty here so the down arrow below can take it while
            // not playing.
            if (noteIndex != 2) {
                g.drawImage(owner.arrowIdleImages[0],
                        MainCanvas.noteArrowLayout[0][0],
                        MainCanvas.noteArrowLayout[0][1],
                        20);
            }

            if (noteIndex != 4) {
                g.drawImage(owner.arrowIdleImages[0],
                        MainCanvas.noteArrowLayout[1][0],
                        MainCanvas.noteArrowLayout[1][1],
                        20);
            }

            if (noteIndex != 7) {
                g.drawImage(owner.arrowIdleImages[0],
                        MainCanvas.noteArrowLayout[2][0],
                        MainCanvas.noteArrowLayout[2][1],
                        20);
            }

            if (noteIndex != 9) {
                g.drawImage(owner.arrowIdleImages[0],
                        MainCanvas.noteArrowLayout[3][0],
                        MainCanvas.noteArrowLayout[3][1],
                        20);
            }

            if (noteIndex != 11) {
                g.drawImage(owner.arrowIdleImages[0],
                        MainCanvas.noteArrowLayout[4][0],
                        MainCanvas.noteArrowLayout[4][1],
                        20);
            }

            // Marker of the selected note while not playing
            if (!playing) {

                switch (noteIndex) {
                    case 2:
                        g.drawImage(owner.arrowDownImages[0],
                                MainCanvas.noteArrowLayout[0][0],
                                MainCanvas.noteArrowLayout[0][1],
                                20);
                        break;
                    case 4:
                        g.drawImage(owner.arrowDownImages[0],
                                MainCanvas.noteArrowLayout[1][0],
                                MainCanvas.noteArrowLayout[1][1],
                                20);
                        break;
                    case 7:
                        g.drawImage(owner.arrowDownImages[0],
                                MainCanvas.noteArrowLayout[2][0],
                                MainCanvas.noteArrowLayout[2][1],
                                20);
                        break;
                    case 9:
                        g.drawImage(owner.arrowDownImages[0],
                                MainCanvas.noteArrowLayout[3][0],
                                MainCanvas.noteArrowLayout[3][1],
                                20);
                        break;
                    case 11:
                        g.drawImage(owner.arrowDownImages[0],
                                MainCanvas.noteArrowLayout[4][0],
                                MainCanvas.noteArrowLayout[4][1],
                                20);
                        break;
                }
            }

        } else if (mode == 2) {
            // Same marker and arrow logic as mode 1, but with the wider background and three rows.
            // The wrap cases start from touchGrid[rowCount * 2] and touchGrid[9].
            g.drawImage(owner.optionBackground, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[0][1], 0);
            // Clip knob
            g.setClip(owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[0][1], owner.optionBackground.getWidth(), owner.optionBackground.getHeight());
            if (animating) {
                if (animFrame < Layout.animOffsets.length - 1) {
                    animFrame++;
                    if (scrollUp) {
                        if (previousRow == 0) {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[(rowCount) * 2][1] - 2 * Layout.animOffsets[animFrame], 0);
                        } else {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[previousRow * 2][1] - 2 * Layout.animOffsets[animFrame], 0);
                        }
                    } else {
                        if (previousRow == rowCount - 1) {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[9][1] + 2 * Layout.animOffsets[animFrame], 0);
                        } else {
                            g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[previousRow * 2][1] + 2 * Layout.animOffsets[animFrame], 0);
                        }
                    }

                } else {
                    // Finished animating
                    if (animating) {
                        animating = false;
                        animFrame = 0;
                    }
                    g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[selectedRow * 2][1] - 1, 0);
                }
            } else {
                g.drawImage(owner.markImage, owner.screenWidth / 2 - owner.optionBackground.getWidth() / 2, Layout.touchGrid[selectedRow * 2][1] - 1, 0);
            }
            g.setClip(0, 0, owner.screenWidth, owner.screenHeight);

            g.setColor(selectedRow == 0 ? 0xffffff : 0x858585);
            g.drawString(LocalizedStrings.chordsLabels[owner.language], owner.screenWidth / 2, Layout.touchGrid[0][1], Graphics.HCENTER | Graphics.TOP);

            if (playing) {
                if ((System.currentTimeMillis() - startTime) > 1500) {
                    stopPlayback();
                }
            }

            g.setColor(0x333333);

            if (owner.view == 4) {
                for (int i = 0; i < 6; i++) {
                    // If user is not holding, highlight this element
                    if (!owner.keyHeld[i] && i / 2 == selectedRow) {
                        g.drawImage(owner.arrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    } else {
                        g.drawImage(owner.pressedArrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                        owner.keyHeld[i] = false;
                    }
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    if (i / 2 == selectedRow) {
                        g.drawImage(owner.arrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    } else {
                        g.drawImage(owner.pressedArrowImages[(i % 2)], Layout.touchGrid[i][0], Layout.touchGrid[i][1], 20);
                    }
                }
            }

            // Load chord information up this point
            loadChordState();

            // This row depends on the loadChordState call above. loadChords must have filled the
            // current type's catalog, or getCurrentChord throws on every frame.
            g.setColor(selectedRow == 1 ? 0xffffff : 0x858585);
            g.drawString(getLocalChordName(), owner.screenWidth >> 1, Layout.touchGrid[2][1], Graphics.HCENTER | Graphics.TOP);

            g.setColor(selectedRow == 2 ? 0xffffff : 0x858585);
            g.drawString(getLocalQuality(), owner.screenWidth >> 1, Layout.touchGrid[4][1], Graphics.HCENTER | Graphics.TOP);

            // Triads (major, minor, aug, dim) have three notes, the others four
            int fadersCount = (chordType == 0 || chordType == 3 || chordType == 5 || chordType == 6) ? 3 : 4;

            // Reset each frame, then set again per key by the arrow loop below.
            blackKey = false;

            // Notes representation on play
            for (int m = 23; m >= 0; m--) {
                // Keys are scanned from the top down, and fadersCount counts down per active key.
                // A key lights once fadersCount < tickCount. For a triad, the keys get 2, 1 and 0
                // from top to bottom. tickCount 1 lights the lowest key, and 3 lights all three,
                // so the chord lights upward, one key every 250 ms.
                if (activeKeys[m]) {

                    fadersCount--;

                    if (playing) {
                        // Playing Notes
                        if (flashCount > 0) {
                            g.drawImage(owner.markedKeyImages[1][semitoneOffsets[m % 12]], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                            flashCount--;
                        }
                        if (fadersCount < tickCount) {
                            g.drawImage(owner.litKeyImages[1][semitoneOffsets[m % 12]], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                        } else {
                            g.drawImage(owner.markedKeyImages[1][semitoneOffsets[m % 12]], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                        }
                    } else {
                        g.drawImage(owner.markedKeyImages[1][semitoneOffsets[m % 12]], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                    }
                } else {
                    // Root note
                    if (m == 0) {
                        g.drawImage(owner.rootIcons[1], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                    } else {
                        g.drawImage(owner.keyImages[1][semitoneOffsets[m % 12]], owner.chordKeyLayout[m][0], owner.chordKeyLayout[m][1], 20);
                    }
                }
            }

            // Arrow markers
            fadersCount = (chordType == 0 || chordType == 3 || chordType == 5 || chordType == 6) ? 3 : 4;
            // localInc starts one past the last arrow slot and drops by one at each listed key
            // from the top. Key 23 takes slot 9, key 21 slot 8, and so on down to key 2 at slot 0.
            // The listed keys are the same five positions in each octave.
            int localInc = 10;

            for (int m = 23; m >= 0; m--) {
                // Only these keys carry an arrow marker
                if ((m == 2) || (m == 4) || (m == 7) || (m == 9) || (m == 11) || (m == 14) || (m == 16) || (m == 19) || (m == 21) || (m == 23)) {
                    blackKey = true;
                    localInc--;
                } else {
                    blackKey = false;
                }
                // fadersCount repeats the countdown of the key loop, so an arrow disappears on the
                // same tick that its key lights.
                if (activeKeys[m]) {
                    fadersCount--;
                    if (playing) {
                        // Notes not yet reached by the tick counter
                        if (fadersCount >= tickCount && blackKey) {
                            g.drawImage(owner.arrowDownImages[1], MainCanvas.chordArrowLayout[localInc][0], MainCanvas.chordArrowLayout[localInc][1], 20);
                        }
                    } else {
                        if (blackKey) {
                            g.drawImage(owner.arrowDownImages[1], MainCanvas.chordArrowLayout[localInc][0], MainCanvas.chordArrowLayout[localInc][1], 20);
                        }
                    }
                } else {
                    if (blackKey) {
                        g.drawImage(owner.arrowIdleImages[1], MainCanvas.chordArrowLayout[localInc][0], MainCanvas.chordArrowLayout[localInc][1], 20);
                    }
                }
            }
        }

        // Hint labels
        g.setFont(Layout.fontLarge);
        g.setColor(0xffffff);
        // The first hint label is always drawn centred at the top, in both modes.
        g.drawString((String) owner.hintLabels.elementAt(0), owner.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);

        frameCounter++;
        // The counter counts paint calls, so the interval follows the repaint rate and not a fixed
        // time.
        if (frameCounter == 100) { // Collect garbage every 100 frames
            System.gc();
            frameCounter = 0;
        }
    }
}
