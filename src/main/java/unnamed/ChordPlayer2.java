/*
 * Runs a guitar chord viewer: it reads guitar types from guitars.txt and chord shapes from the
 * chords.txt of the selected style, plays the chord's audio clip through an MMAPI Player, and
 * paints the fretboard, finger markers and a string-by-string pluck animation. moveFocus picks one
 * of three menu sections and moveSelection changes the type, root or quality index of that
 * section, which flows through getStyleIndex, loadChords and loadChord in that order. loadChord
 * must have filled the chord fields before playCurrent or paintPanel read them. A Timer asks the
 * screen to repaint every 15 ms, and each paintPanel call moves the cursor slide and the pluck
 * frames forward one step. startThread runs run on a new thread, which registers a type's audio
 * paths with DataStore and sets that type's status flag in the shared type list.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class ChordPlayer2
implements PlayerListener, Runnable {

    /**
     * Owning canvas; supplies paths, images, soft-key setters, key-held flags and the current
     * view.
     */
    private MainCanvas screen;
    private LocalizedStrings labels;
    public Player player;
    private VolumeControl volumeControl;
    /**
     * Number of menu sections (type, root, quality), matching the three cases of moveSelection and
     * the three label rows drawn by paintPanel.
     */
    public int sectionCount;
    /**
     * Section holding the cursor, 0 to sectionCount - 1; paintPanel also uses it to pick which
     * pair of arrows and which label are highlighted.
     */
    private int focusIndex;
    /**
     * True while the cursor slide in paintPanel still has frames left; paintPanel clears it once
     * animFrame reaches the last index of Layout.animOffsets.
     */
    private boolean moving;
    public boolean keyRepeating;
    /**
     * Direction of the last moveFocus call, true for up; paintPanel uses it to pick the slide
     * direction and the wrap-around start point.
     */
    private boolean reverse;
    /**
     * Section the cursor left on the last moveFocus; the slide starts from its row.
     */
    private int lastFocusIndex;
    private int animFrame;
    /**
     * Whether paintPanel draws the vibrating strings; playCurrent sets it and resetStrings clears
     * it, which paintPanel also calls once no string is still animating.
     */
    private boolean showGuitar;
    /**
     * Position in the active type list used by getStyleIndex when allTypes is false; moveType
     * changes it with wrap-around.
     */
    public int chordIndex;
    /**
     * Chord root from 0 to 11, wrapped by moveRoot and used as the element index into the list for
     * the current quality.
     */
    public int rootIndex;
    /**
     * Chord quality from 0 to 4, mapped in loadChord as 0 major, 1 maj7, 2 seventh, 3 minor, 4
     * minor7.
     */
    public int qualityIndex;
    /**
     * Selected chord record as built by parseChords: 0 root key, 1 quality key, 2 audio file name,
     * 3 note triples, 4 sounding string numbers, 5 base fret text.
     */
    private Vector currentChord;
    /**
     * The five quality lists are replaced by parseChords on every chords file load; a chord's root
     * is its position in its list, in file order.
     */
    private Vector majorChords;
    private Vector minorChords;
    private Vector seventhChords;
    private Vector maj7Chords;
    private Vector minor7Chords;
    private String rootName;
    private String qualityName;
    private String audioFile;
    /**
     * Finger notes of the current chord, each an int[3] of marker type, fret relative to baseFret
     * (1-based) and string number (1-based).
     */
    private Vector noteList;
    /**
     * 1-based string numbers, held as strings, that sound in the chord; the first starts the pluck
     * in playCurrent and the last sets maxString.
     */
    private Vector fingerStrings;
    /**
     * Fret that relative fret 1 maps to; absolute fret = relative - 1 + baseFret, the same formula
     * loadChord and paintPanel use.
     */
    private int baseFret;
    /**
     * 0-based index of the last string the pluck cascade in paintPanel may switch on.
     */
    private int maxString;
    /**
     * Per-string pluck state: stringActive says a string is animating and stringFrame holds its
     * frame, 0 to 5, stepped once per paint.
     */
    private boolean[] stringActive;
    /**
     * Strings listed in fingerStrings; paintPanel draws these with the highlighted string image.
     */
    private boolean[] stringUsed;
    private int[] stringFrame;
    /**
     * Absolute pressed fret per string, computed by loadChord; paintPanel hides the vibrating
     * string above this fret.
     */
    private int[] stringFret;
    /**
     * Cached style from getStyleIndex: 0 acoustic, 1 classic, 2 distorted, -1 when the type name
     * matches none; the root and quality labels read this cache.
     */
    private int styleIndex;
    /**
     * Scratch pair {string number, relative fret} for the note being drawn in paintPanel.
     */
    private int[] notePos;
    public String sizeLabel;
    /**
     * When true, getStyleIndex and the wrap logic use the full types list with typeIndex; when
     * false, primaryTypes with chordIndex.
     */
    public boolean allTypes;
    public int typeIndex;
    /**
     * Entries built by loadTypes; the entries flagged "1" are the same Vector objects that also
     * sit in primaryTypes, so a status change on one is seen through both lists.
     */
    public Vector types;
    private Vector primaryTypes;
    private Downloader downloader;
    private Vector currentEntry;
    private Vector selectedEntry;
    /**
     * Holds the selected type's name right after getStyleIndex and the chords file path after
     * loadChords; each overwrites the other.
     */
    private String chordsPath;
    private Vector currentList;
    /**
     * Set during one paint once the barre image has been drawn, so further barre notes in that
     * paint are skipped.
     */
    private boolean barDrawn;
    /**
     * Counts paints; paintPanel resets it at 100 after requesting garbage collection.
     */
    private int frameCounter;
    /**
     * Repaint timer and task are both null while stopped; startRepaint and stopRepaint test them
     * to avoid a second timer.
     */
    public Timer repaintTimer;
    public TimerTask repaintTask;

    /**
     * Sets the menu and string state, then builds the type lists. Chord data is not loaded here,
     * so loadChords and loadChord must run before playCurrent or the chord part of paintPanel.
     */
    public ChordPlayer2(MainCanvas screen, LocalizedStrings labels) {
        this.sectionCount = 3;
        this.focusIndex = 0;
        this.stringActive = new boolean[6];
        this.stringUsed = new boolean[6];
        this.stringFrame = new int[] { 0, 0, 0, 0, 0, 0 };
        this.stringFret = new int[] { 0, 0, 0, 0, 0, 0 };
        this.notePos = new int[] { 0, 0 };
        this.typeIndex = 0;
        this.frameCounter = 0;

        this.screen = screen;
        this.labels = labels;
        this.qualityIndex = 0;
        this.rootIndex = 0;
        this.currentChord = new Vector();
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();
        this.moving = false;
        this.keyRepeating = false;
        this.allTypes = false;
        this.focusIndex = 0;
        this.moving = false;
        this.lastFocusIndex = 0;
        this.showGuitar = false;
        this.chordIndex = 0;

        // When running from RMS, guitars.txt is first copied from the bundled resource to
        // basePath, because loadTypes reads it from basePath.
        if (MusicMate.getInstance().runningOnRms) {
            DataStore.getInstance().copyFile(
                    "/musicmate2/module_guitar/data/guitars.txt",
                    new StringBuffer().append(screen.basePath).append("module_guitar/data/guitars.txt").toString());
        }

        this.loadTypes();
    }

    public final void run() {
        // File name of the selected type, e.g. typeIndex 2 gives "2.bin", the same form loadTypes
        // stores in entry element 3, so markDownloaded can find the entry by it.
        String functionId = new StringBuffer().append(this.typeIndex).append(".bin").toString();

        DataStore factory = DataStore.getInstance();
        // getCurrentTypeId reads types at typeIndex, so typeIndex must be within the full types
        // list here.
        factory.markDownloaded(false, this.getCurrentTypeId(), this.typeIndex, functionId);

        // After setDownload, both the .bin file and the style audio folder are processed, and the
        // type's entry is then marked non-primary ("0").
        StringBuffer destPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/audio/").append(this.typeIndex).append(".bin");
        factory.setAudioPath(destPath.toString());

        StringBuffer audioPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/audio/").append(this.typeIndex).append("/");
        factory.setAudioPath(audioPath.toString());

        factory.markReady(false, 0);

        this.markDownloaded(false, functionId);
        // Lets the canvas show the changed status flag once the list has been updated.
        this.screen.refreshView();
        System.gc();
    }

    /**
     * Starts playback of the chord chosen by loadChord and restarts the pluck animation from the
     * first sounding string; audioFile and fingerStrings must already be set.
     */
    public final void playCurrent() {
        this.styleIndex = this.getStyleIndex();
        this.showGuitar = true;

        if (this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(4, 0);
        } else {
            this.screen.setLabelIndicesAll(0, 4, 13);
        }

        // Only one Player is kept; the previous one is closed and dropped before a new one is
        // created.
        if (this.player != null) {
            try {
                this.player.close();
                this.player = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // MIME type comes from a substring anywhere in the name: "x.m4a" gives audio/mp4,
        // "x.wav.AMR" gives audio/amr-wb, anything else audio/mpeg.
        String mimeType = "audio/mpeg";
        if (this.audioFile.indexOf(".m4a") != -1) {
            mimeType = "audio/mp4";
        } else if (this.audioFile.indexOf(".wav.AMR") != -1) {
            mimeType = "audio/amr-wb";
        }

        // Clips live under the style number, e.g. styleIndex 1 and file "c.m4a" give basePath +
        // "module_guitar/audio/1/c.m4a".
        String audioPath = new StringBuffer().append(this.screen.basePath)
                .append("module_guitar/audio/")
                .append(this.styleIndex)
                .append("/")
                .append(this.audioFile).toString();

        DataStore factory = DataStore.getInstance();
        // A failure here is only printed; the string animation below still starts, and the player
        // field may be null afterwards.
        try {
            this.player = factory.createPlayer(audioPath, mimeType);
            this.player.addPlayerListener(this);
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(100);
            }
            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All strings go back to frame 0 so a new play restarts the cascade cleanly.
        for (int i = 0; i < this.stringActive.length; i++) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
        }

        // fingerStrings holds 1-based numbers, e.g. "2" switches on stringActive[1]; paintPanel
        // then passes activity to higher strings.
        this.stringActive[Integer.parseInt((String) this.fingerStrings.elementAt(0)) - 1] = true;
        System.gc();
    }

    public final boolean isPlaying() {
        // A prefetched or stopped player does not count as playing.
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    /**
     * Resolves the style of the selected type and, as side effects, refreshes currentList,
     * selectedEntry and chordsPath. Returns -1 when the type list is empty or the name matches no
     * known prefix.
     */
    public final int getStyleIndex() {
        int result = 0;
        this.currentList = this.getActiveTypes();

        if (this.types.size() > 0) {
            if (this.allTypes) {
                // With allTypes the index is typeIndex into all types; otherwise it is chordIndex
                // into the primary types only.
                this.selectedEntry = (Vector) this.currentList.elementAt(this.typeIndex);
            } else {
                this.selectedEntry = (Vector) this.currentList.elementAt(this.chordIndex);
            }

            this.chordsPath = (String) this.selectedEntry.elementAt(0);

            // Only the prefix counts, e.g. a name "classic_nylon" gives 1.
            if (this.chordsPath.startsWith("acoustic")) {
                result = 0;
            } else if (this.chordsPath.startsWith("classic")) {
                result = 1;
            } else if (this.chordsPath.startsWith("distorted")) {
                result = 2;
            } else {
                result = -1;
            }

            return result;
        } else {
            return -1;
        }
    }

    /**
     * Ends playback and resets the soft keys; string animation state is cleared but showGuitar
     * stays as it was.
     */
    public final void stopPlayback() {
        if (this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(5, 2);
        } else {
            this.screen.setLabelIndicesAll(2, 5, 13);
        }

        this.clearStringStates();

        // The player is stopped and closed only in STARTED state; in other states it is kept.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
            this.player.close();
            this.player = null;
        }
    }

    private Vector getActiveTypes() {
        return !this.allTypes ? this.primaryTypes : this.types;
    }

    /**
     * Fills the display and animation fields from the chord at rootIndex in the list for
     * qualityIndex. Each quality list needs an entry at rootIndex, or elementAt throws; a
     * qualityIndex outside 0 to 4 keeps the previous currentChord.
     */
    public final void loadChord() {
        // The quality order here (major, maj7, 7, minor, minor7) is the one the menu steps
        // through, not the order parseChords tests the keys.
        if (this.qualityIndex == 0) {
            this.currentChord = (Vector) this.majorChords.elementAt(this.rootIndex);
        } else if (this.qualityIndex == 1) {
            this.currentChord = (Vector) this.maj7Chords.elementAt(this.rootIndex);
        } else if (this.qualityIndex == 2) {
            this.currentChord = (Vector) this.seventhChords.elementAt(this.rootIndex);
        } else if (this.qualityIndex == 3) {
            this.currentChord = (Vector) this.minorChords.elementAt(this.rootIndex);
        } else if (this.qualityIndex == 4) {
            this.currentChord = (Vector) this.minor7Chords.elementAt(this.rootIndex);
        }

        this.rootName = this.labels.getNoteName((String) this.currentChord.elementAt(0));
        this.qualityName = this.labels.getChordTypeName((String) this.currentChord.elementAt(1));
        this.audioFile = (String) this.currentChord.elementAt(2);
        this.noteList = (Vector) this.currentChord.elementAt(3);
        this.fingerStrings = (Vector) this.currentChord.elementAt(4);
        this.baseFret = Integer.parseInt((String) this.currentChord.elementAt(5));

        // A string counts as used when any fingerStrings entry minus 1 equals its index, e.g.
        // {"5","4","3"} marks indices 4, 3 and 2.
        for (int i = 0; i < 6; i++) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
            this.stringUsed[i] = false;

            for (int j = 0; j < this.fingerStrings.size(); j++) {
                if (Integer.parseInt((String) this.fingerStrings.elementAt(j)) - 1 == i) {
                    this.stringUsed[i] = true;
                }
            }
        }


        // The last listed string bounds the cascade, e.g. "6" gives maxString 5, so the pluck can
        // reach every string.
        this.maxString = Integer.parseInt((String) this.fingerStrings.lastElement()) - 1;
        int barreCount = 0;
        int startString = 7;
        for (int i = 0; i < 6; i++) {
            this.stringFret[i] = 0;
        }
        // Builds stringFret from the notes, e.g. baseFret 3 with notes {1,1,6},{1,1,1},{2,3,4}:
        // the first sets stringFret[5] = 3, the second is the second barre note and fills indices
        // 0 to 5 with 3, the third sets stringFret[3] = 5, giving [3,3,3,5,3,3].
        for (int j = 0; j < this.noteList.size(); j++) {
            int noteType = ((int[]) this.noteList.elementAt(j))[0];
            int string = ((int[]) this.noteList.elementAt(j))[2] - 1;
            int fret = ((int[]) this.noteList.elementAt(j))[1] - 1 + this.baseFret;

            // From the second type-1 note on, a note whose string number is below startString
            // spreads its fret to its string and every higher index; other type-1 notes only raise
            // a string's fret.
            if (noteType == 1 && ++barreCount > 1 && (string + 1) < startString) {
                startString = string;
                for (int k = string; k < 6; k++) {
                    this.stringFret[k] = fret;
                }
                continue;
            }

            // Non-barre notes overwrite the string's fret outright; type-1 notes keep the higher
            // of the two values.
            if (noteType != 1 || fret > this.stringFret[string]) {
                this.stringFret[string] = fret;
            }
        }
    }

    /**
     * Reloads the chord lists for the current style; a style of -1 leaves chordsPath empty. The
     * lists are only replaced when the file has content, otherwise the previous chords stay.
     */
    public final void loadChords() {
        this.styleIndex = this.getStyleIndex();
        this.chordsPath = "";

        // Each style has its own chords file, e.g. style 2 reads basePath +
        // "module_guitar/data/2/chords.txt".
        if (this.styleIndex == 0) {
            this.chordsPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/data/").append(this.styleIndex).append("/chords.txt").toString();
        } else if (this.styleIndex == 1) {
            this.chordsPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/data/").append(this.styleIndex).append("/chords.txt").toString();
        } else if (this.styleIndex == 2) {
            this.chordsPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/data/").append(this.styleIndex).append("/chords.txt").toString();
        }

        byte[] fileData = null;
        DataStore factory = DataStore.getInstance();
        try {
            fileData = factory.readFile(this.chordsPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String xmlContent = "";
        if (fileData.length > 0) {
            try {
                xmlContent = new String(fileData);
            } catch (Exception e) {
            }
            this.parseChords(xmlContent);
        }

        System.gc();
    }

    /**
     * Rebuilds types and primaryTypes from guitars.txt by scanning for "<type>" records, each of
     * which must be followed by three semicolons.
     */
    public final void loadTypes() {
        this.types = new Vector();
        this.primaryTypes = new Vector();
        String guitarsPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/data/guitars.txt").toString();
        byte[] fileData = null;
        DataStore factory = DataStore.getInstance();
        try {
            fileData = factory.readFile(guitarsPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String xmlContent = "";
        if (fileData.length > 0) {
            try {
                xmlContent = new String(fileData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int length = xmlContent.length();
        Vector currentType = null;
        String nameTag = null;
        String primaryTag = null;
        String sizeTag = null;
        int position = 0;
        for (; position < length; position++) {
            // Worked record "<type>acoustic;0.bin;1;</type>" at offset 0: position becomes 6, the
            // semicolons sit at 14, 20 and 22, so name is "acoustic", the middle field "0.bin",
            // the flag "1", and valueEnd is 21.
            if (xmlContent.startsWith("<type>", position)) {
                position += 6;
                int modulePos = xmlContent.indexOf(";", position);
                int audioPos = xmlContent.indexOf(";", modulePos + 1);
                int primaryPos = xmlContent.indexOf(";", audioPos + 1);
                // The stored id is a character offset into the file text, unique per record but
                // tied to the exact file layout.
                int valueEnd = primaryPos - 1;
                String name = xmlContent.substring(position, modulePos);
                String size = xmlContent.substring(modulePos + 1, audioPos);
                String primary = xmlContent.substring(audioPos + 1, primaryPos);
                nameTag = name.trim();
                primaryTag = primary.trim();
                sizeTag = size.trim();

                // entry: name, status flag, id, file name
                currentType = new Vector();
                currentType.addElement(nameTag);
                currentType.addElement(primaryTag);
                currentType.addElement(new Integer(valueEnd));
                currentType.addElement(sizeTag);
                this.types.addElement((Object) currentType);

                // Only types flagged "1" go into primaryTypes, the list used while allTypes is
                // false.
                if (primaryTag.equals("1")) {
                    this.primaryTypes.addElement((Object) currentType);
                }
            }
            // Skips the closing tag; the scan continues one character at a time, so text outside
            // tags is ignored.
            if (xmlContent.startsWith("</type>", position)) {
                position += 7;
            }
        }
        System.gc();
    }

    /**
     * Splits "<chord>...</chord>" records into fields ending in ';' and sorts each record into a
     * quality list by its second field. Values after the last ';' of a record are not stored.
     */
    private void parseChords(String xmlContent) {
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();

        int length = xmlContent.length();
        int endPosition = 0;
        String fieldContent = null;

        for (int i = 0; i < length; i++) {
            if (xmlContent.startsWith("<chord>", i)) {
                String fieldSubstring;
                Vector chordFields = null;

                // Finds the end tag of this record; endPosition marks the text after it so the
                // outer scan can restart there.
                for (int j = i + 7; j < length; j++) {
                    if (xmlContent.startsWith("</chord>", j)) {
                        fieldSubstring = xmlContent.substring(i + 7, j);
                        endPosition = j + 8;
                        int fieldLength = fieldSubstring.length();
                        chordFields = new Vector();

                        for (int k = 0; k < fieldLength; k++) {
                            if (fieldSubstring.startsWith(";", k)) {
                                String fieldValue = fieldSubstring.substring(0, k);
                                fieldContent = fieldValue.trim();

                                // A field containing ':' is a list of note triples each ending in
                                // ':', e.g. "1,1,6:2,3,4:" gives {1,1,6} and {2,3,4}.
                                if (fieldContent.indexOf(":") != -1) {
                                    int subLength = fieldContent.length();
                                    Vector parsedElements = new Vector();

                                    for (int m = 0; m < subLength; m++) {
                                        int[] chordElement = new int[3];
                                        if (fieldContent.startsWith(":", m)) {
                                            String elementData = fieldContent.substring(0, m);
                                            // Each triple value is one digit at offsets 0, 2 and
                                            // 4, turned into a number by subtracting the code of
                                            // '0' (48), so values run 0 to 9.
                                            chordElement[0] = elementData.charAt(0) - 48;
                                            chordElement[1] = elementData.charAt(2) - 48;
                                            chordElement[2] = elementData.charAt(4) - 48;

                                            parsedElements.addElement((Object) chordElement);
                                            fieldContent = fieldContent.substring(m + 1, subLength);
                                            subLength = fieldContent.length();
                                            m = 0;
                                        }
                                    }
                                    chordFields.addElement((Object) parsedElements);
                                } else if (fieldContent.indexOf(":") == -1 &&
                                        fieldContent.indexOf(",") != -1) {
                                    Vector parsedElements = new Vector();
                                    int subLength = fieldContent.length();

                                    for (int m = 0; m < subLength; m++) {
                                        if (fieldContent.startsWith(",", m)) {
                                            String elementData = fieldContent.substring(0, m);
                                            parsedElements.addElement((Object) elementData);

                                            fieldContent = fieldContent.substring(m + 1, subLength);
                                            subLength = fieldContent.length();
                                            m = 0;
                                        }
                                    }
                                    chordFields.addElement((Object) parsedElements);
                                } else {
                                    chordFields.addElement((Object) fieldContent);
                                }

                                fieldSubstring = fieldSubstring.substring(k + 1, fieldLength);
                                fieldLength = fieldSubstring.length();
                                k = 0;
                            }
                        }

                        // Records whose second field is none of the five known keys are dropped.
                        if (((String) chordFields.elementAt(1)).equals("major")) {
                            this.majorChords.addElement(chordFields);
                        } else if (((String) chordFields.elementAt(1)).equals("minor")) {
                            this.minorChords.addElement(chordFields);
                        } else if (((String) chordFields.elementAt(1)).equals("7")) {
                            this.seventhChords.addElement(chordFields);
                        } else if (((String) chordFields.elementAt(1)).equals("maj7")) {
                            this.maj7Chords.addElement(chordFields);
                        } else if (((String) chordFields.elementAt(1)).equals("minor7")) {
                            this.minor7Chords.addElement(chordFields);
                        }
                        break;
                    }
                }   // end of inner for loop

                // The parsed record is cut off the text and the scan starts over on the rest.
                xmlContent = xmlContent.substring(endPosition, length);
                length = xmlContent.length();
                i = 0;
            }
        }   // end of outer for loop

        System.gc();
    }

    public final boolean isPrimaryType() {
        if (this.types.size() > 0) {
            // typeIndex indexes all types here, not only the primary ones.
            Vector type = (Vector) this.types.elementAt(this.typeIndex);
            String primaryTag = (String) type.elementAt(1);
            // The status flag must be numeric text, otherwise parseInt throws.
            int isPrimary = Integer.parseInt(primaryTag);
            return isPrimary == 1;
        } else {
            Log.log("There are no available beats for this type");
            return false;
        }
    }

    /**
     * Starts fetching the selected type's audio archive and keeps the Downloader so stopDownload
     * can cancel it.
     */
    public final void downloadGuitar() {
        Log.log("DOWNLOADING GUITAR");
        // The source is remoteRoot/module_guitar/audio/N/N.bin and the target is
        // localRoot/module_guitar/audio/N.bin, where N is typeIndex.
        String url = new StringBuffer().append(this.screen.serverUrl).append("module_guitar/audio/").append(this.typeIndex).append("/").append(this.typeIndex).append(".bin").toString();
        String destPath = new StringBuffer().append(this.screen.basePath).append("module_guitar/audio/").append(this.typeIndex).append(".bin").toString();
        String functionId = new StringBuffer().append(this.typeIndex).append(".bin").toString();

        DataStore factory = DataStore.getInstance();
        factory.markDownloaded(false, this.getCurrentTypeId(), this.typeIndex, functionId);
        this.downloader = Downloader.start(url, destPath, factory);
    }

    /**
     * Requires an earlier downloadGuitar call, since it cancels the downloader field.
     */
    public final void stopDownload() {
        Log.log("STOPPING GUITAR DOWNLOAD");
        this.downloader.cancel();
    }

    /**
     * run then does its DataStore work off the calling thread.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Caches the entry at typeIndex and returns its element 2, the character offset stored by
     * loadTypes.
     */
    private int getCurrentTypeId() {
        this.currentEntry = (Vector) this.types.elementAt(this.typeIndex);
        return (Integer) this.currentEntry.elementAt(2);
    }

    /**
     * Finds the first type entry whose element 3 equals filename; if none matches, nothing
     * changes.
     */
    public final void markDownloaded(boolean fromRaw, String filename) {
        Vector entry = null;
        int count = this.types.size();
        boolean found = false;

        for (int i = 0; i < count; ++i) {
            entry = (Vector) this.types.elementAt(i);
            String audioFile = (String) entry.elementAt(3);

            if (audioFile.equals(filename)) {
                found = true;
                break;
            }
        }

        if (found) {
            // fromRaw true stores "1" (primary), false stores "0". The entry is found by its file
            // name, but it is written back at typeIndex.
            String status = !fromRaw ? "0" : "1";
            // The entry is shared with primaryTypes, so the new flag is visible there too, but
            // primaryTypes membership is only rebuilt by loadTypes.
            entry.setElementAt(status, 1);
            this.types.setElementAt((Object) entry, this.typeIndex);
        }
    }

    /**
     * Steps the root through 12 values with wrap-around, e.g. reverse at 11 gives 0 and forward at
     * 0 gives 11, then reloads the chord; nothing changes when no style resolves.
     */
    private void moveRoot(boolean reverse) {
        this.stopPlayback();
        this.resetStrings();

        if (this.getStyleIndex() > -1) {
            if (reverse) {
                // keyHeld index 3 or 2 makes paintPanel draw the pressed arrow of the root row.
                this.screen.keyHeld[3] = true;
                if (this.rootIndex < 11) {
                    ++this.rootIndex;
                } else {
                    this.rootIndex = 0;
                }
            } else {
                this.screen.keyHeld[2] = true;
                if (this.rootIndex > 0) {
                    --this.rootIndex;
                } else {
                    this.rootIndex = 11;
                }
            }

            this.loadChord();
        }
    }

    /**
     * Same as moveRoot for the five qualities, wrapping 4 to 0 and 0 to 4, with arrow flags 5 and
     * 4.
     */
    private void moveQuality(boolean reverse) {
        this.stopPlayback();
        this.resetStrings();

        if (this.getStyleIndex() > -1) {
            if (reverse) {
                this.screen.keyHeld[5] = true;
                if (this.qualityIndex < 4) {
                    ++this.qualityIndex;
                } else {
                    this.qualityIndex = 0;
                }
            } else {
                this.screen.keyHeld[4] = true;
                if (this.qualityIndex > 0) {
                    --this.qualityIndex;
                } else {
                    this.qualityIndex = 4;
                }
            }

            this.loadChord();
        }
    }

    /**
     * Steps through the active type list and reloads both the chords file and the chord, because a
     * new type can mean a new style.
     */
    private void moveType(boolean reverse) {
        this.stopPlayback();
        this.currentList = this.getActiveTypes();

        // Here reverse moves forward, e.g. with 3 entries chordIndex 2 wraps to 0.
        if (reverse) {
            this.screen.keyHeld[1] = true;
            if (this.chordIndex < this.currentList.size() - 1) {
                ++this.chordIndex;
            } else {
                this.chordIndex = 0;
            }
        } else {
            this.screen.keyHeld[0] = true;
            // At index 0, going back sets the index to size and the decrement below turns it into
            // size - 1, the last entry. moveTypeSelection wraps the same way.
            if (this.chordIndex <= 0) {
                this.chordIndex = this.currentList.size();
            }

            --this.chordIndex;
        }

        // loadChords must come first so loadChord indexes the lists of the new style.
        this.loadChords();
        this.loadChord();
        System.gc();
    }

    /**
     * Steps typeIndex through the active list, in the opposite sense to moveType: reverse false
     * moves forward, e.g. with 3 entries 2 wraps to 0.
     */
    public final void moveTypeSelection(boolean reverse) {
        Vector typeList = this.getActiveTypes();

        if (!reverse) {
            if (this.typeIndex < typeList.size() - 1) {
                ++this.typeIndex;
            } else {
                this.typeIndex = 0;
            }
        } else {
            if (this.typeIndex <= 0) {
                this.typeIndex = typeList.size();
            }

            --this.typeIndex;
        }

        // The size labels are fixed for the first three types; any other index shows no size.
        switch (this.typeIndex) {
            case 0: {
                this.sizeLabel = "311kB";
                break;
            }
            case 1: {
                this.sizeLabel = "236kB";
                break;
            }
            case 2: {
                this.sizeLabel = "273kB";
                break;
            }
            default: {
                this.sizeLabel = "";
                break;
            }
        }

        // Type 0 gets its own soft keys. Other types show different keys depending on whether they
        // are primary.
        if (this.typeIndex != 0) {
            if (this.isPrimaryType()) {
                if (this.screen.twoSoftKeys) {
                    this.screen.setLabelIndices(9, 2);
                } else {
                    this.screen.setLabelIndicesAll(2, 9, 13);
                }
            } else if (this.screen.twoSoftKeys) {
                this.screen.setLabelIndices(8, 2);
            } else {
                this.screen.setLabelIndicesAll(2, 8, 13);
            }
        } else if (this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(0, 2);
        } else {
            this.screen.setLabelIndicesAll(2, 0, 13);
        }
    }

    public final void resetStrings() {
        this.showGuitar = false;
        this.clearStringStates();
    }

    /**
     * Leaves stringUsed and stringFret alone, so the fingering still shows after the animation
     * stops.
     */
    private void clearStringStates() {
        for (int i = 0; i < 6; i++) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
        }
    }

    /**
     * Reads the cached styleIndex rather than calling getStyleIndex, so it reflects the last
     * refresh.
     */
    private String getRootLabel() {
        return this.styleIndex > -1 ? this.rootName : "-";
    }

    private String getQualityLabel() {
        return this.styleIndex > -1 ? this.qualityName : "-";
    }

    /**
     * Calls getStyleIndex afresh and picks the style name for the screen's language.
     */
    private String getChordLabel() {
        String label = null;
        int styleIndex = this.getStyleIndex();

        if (styleIndex == 0) {
            label = LocalizedStrings.acousticLabels[this.screen.language];
        } else if (styleIndex == 1) {
            label = LocalizedStrings.classicLabels[this.screen.language];
        } else if (styleIndex == 2) {
            label = LocalizedStrings.distortedLabels[this.screen.language];
        } else {
            label = "-";
        }

        return label;
    }

    /**
     * Schedules screen repaints every 15 ms with no first delay; a second call while running does
     * nothing.
     */
    public final void startRepaint() {
        if (this.repaintTimer == null && this.repaintTask == null) {
            this.repaintTimer = new Timer();
            this.repaintTask = new TimerTask() {

                public final void run() {
                    screen.repaint();
                }
            };

            this.repaintTimer.scheduleAtFixedRate(this.repaintTask, 0L, 15L);
        }
    }

    /**
     * Cancels both and clears the fields so startRepaint can create a new timer later.
     */
    public final void stopRepaint() {
        if (this.repaintTimer == null || this.repaintTask == null) {
            return;
        }

        if (this.repaintTimer != null) {
            this.repaintTimer.cancel();
        }

        if (this.repaintTask != null) {
            this.repaintTask.cancel();
        }

        this.repaintTimer = null;
        this.repaintTask = null;
    }

    /**
     * When playback stops or the clip ends, the soft keys return to the same labels stopPlayback
     * sets.
     */
    public final void playerUpdate(Player source, String event, Object eventData) {
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            if (this.screen.twoSoftKeys) {
                this.screen.setLabelIndices(5, 2);
            } else {
                this.screen.setLabelIndicesAll(2, 5, 13);
            }
        }
    }

    public final void stopAll() {
        this.stopPlayback();
    }

    /**
     * Routes a left/right key to the focused section: 0 type, 1 root, 2 quality; other values do
     * nothing.
     */
    public final void moveSelection(boolean left) {
        switch (this.focusIndex) {
            case 0: {
                this.moveType(left);
                break;
            }
            case 1: {
                this.moveRoot(left);
                break;
            }
            case 2: {
                this.moveQuality(left);
                break;
            }
        }
    }

    /**
     * Moves focus with wrap-around, e.g. with 3 sections up from 0 gives 2 and down from 2 gives
     * 0.
     */
    public final void moveFocus(boolean up) {
        this.reverse = up;
        this.lastFocusIndex = this.focusIndex;

        if (!up) {
            if (this.focusIndex < this.sectionCount - 1) {
                ++this.focusIndex;
            } else {
                this.focusIndex = 0;
            }
        } else if (this.focusIndex > 0) {
            --this.focusIndex;
        } else {
            this.focusIndex = this.sectionCount - 1;
        }

        // The cursor is only animated while no key repeats; otherwise it jumps straight to the new
        // section.
        this.moving = !this.keyRepeating;
    }

    /**
     * Paints the whole panel and advances its animations by one step; expects loadChord to have
     * set noteList whenever a style resolves.
     */
    public final void paintPanel(Graphics g) {
        g.setFont(Layout.fontSmall);

        this.styleIndex = this.getStyleIndex();

        if (this.styleIndex > -1) {
            // Anchor 20 is TOP|LEFT; an unknown style falls back to the first background.
            g.drawImage(this.screen.guitarBackgrounds[this.styleIndex], 0, 0, 20);
        } else {
            g.drawImage(this.screen.guitarBackgrounds[0], 0, 0, 20);
        }

        for (int i = 0; i < 6; i++) {
            if (this.stringUsed[i]) {
                g.drawImage(this.screen.stringImages[1][i], MainCanvas.stringXs[i] + 1, 60, 20);
            } else {
                g.drawImage(this.screen.stringImages[0][i], MainCanvas.stringXs[i] + 1, 60, 20);
            }
        }

        // The clip is set to the menu image so the sliding cursor is hidden once it leaves the
        // menu area.
        g.drawImage(this.screen.menuImage, Layout.keyGrid[0][0] - 10, Layout.keyGrid[0][1], 0);
        g.setClip(Layout.keyGrid[0][0] - 10, Layout.keyGrid[0][1], this.screen.menuImage.getWidth(), this.screen.menuImage.getHeight());

        // Each section owns two keyGrid entries, 2f and 2f+1, one per arrow; the cursor uses the
        // first.
        if (!this.moving) {
            g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[this.focusIndex * 2][1] - 1, 0);
        } else if (this.animFrame < Layout.animOffsets.length - 1) {
            ++this.animFrame;
            if (this.reverse) {
                if (this.lastFocusIndex != 0) {
                    g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[this.lastFocusIndex * 2][1] - 2 * Layout.animOffsets[this.animFrame], 0);
                } else {
                    // Wrapping up from section 0 enters from 20 pixels below the last section.
                    g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[(this.sectionCount - 1) * 2][1] + 20 - 2 * Layout.animOffsets[this.animFrame], 0);
                }
            } else if (this.lastFocusIndex != this.sectionCount - 1) {
                g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[this.lastFocusIndex * 2][1] + 2 * Layout.animOffsets[this.animFrame], 0);
            } else {
                // Wrapping down from the last section enters from 20 pixels above the first.
                g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[0][1] - 20 + 2 * Layout.animOffsets[this.animFrame], 0);
            }
        } else if (this.moving) {
            this.moving = false;
            this.animFrame = 0;
            g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[this.focusIndex * 2][1] - 1, 0);
        } else {
            g.drawImage(this.screen.cursorImage, Layout.keyGrid[this.lastFocusIndex * 2][0] - 10, Layout.keyGrid[this.focusIndex * 2][1] - 1, 0);
        }

        int i;
        // In view 3 a keyHeld flag shows the pressed arrow for one paint and is then cleared;
        // other views leave the flags set.
        if (this.screen.view == 3) {
            for (i = 0; i < 6; ++i) {
                // The two type arrows are skipped when exactly one primary type exists.
                if (!(i != 0 && i != 1 || this.primaryTypes.size() != 1)) continue;
                if (!this.screen.keyHeld[i] && i / 2 == this.focusIndex) {
                    g.drawImage(this.screen.arrowImages[i % 2], Layout.keyGrid[i][0], Layout.keyGrid[i][1], 17);
                } else {
                    g.drawImage(this.screen.pressedArrowImages[i % 2], Layout.keyGrid[i][0], Layout.keyGrid[i][1], 17);
                    this.screen.keyHeld[i] = false;
                }
            }
        } else {
            for (i = 0; i < 6; ++i) {
                if (!(i != 0 && i != 1 || this.primaryTypes.size() != 1)) continue;
                if (i / 2 == this.focusIndex) {
                    g.drawImage(this.screen.arrowImages[i % 2], Layout.keyGrid[i][0], Layout.keyGrid[i][1], 17);
                    continue;
                }
                g.drawImage(this.screen.pressedArrowImages[i % 2], Layout.keyGrid[i][0], Layout.keyGrid[i][1], 17);
            }
        }
        // Focused label white, others grey 0x858585; anchor 17 is TOP|HCENTER.
        g.setColor(this.focusIndex == 0 ? 16777215 : 8750469);
        g.drawString(this.getChordLabel(), Layout.keyGrid[0][0] + 35, Layout.keyGrid[0][1] - 1, 17);

        g.setColor(this.focusIndex == 1 ? 16777215 : 8750469);
        g.drawString(this.getRootLabel(), Layout.keyGrid[0][0] + 35, Layout.keyGrid[3][1] - 1, 17);

        g.setColor(this.focusIndex == 2 ? 16777215 : 8750469);
        g.drawString(this.getQualityLabel(), Layout.keyGrid[0][0] + 35, Layout.keyGrid[5][1] - 1, 17);

        if (this.showGuitar && this.styleIndex > -1) {
            // Draws 133 one-row steps from y 66 for each string; a row at y = 66 + row shows the
            // string frame only when row + 63 exceeds fretYs[fret] + 6, e.g. fretYs 100 shows rows
            // 44 and up, while other rows draw at twice the screen width, off screen.
            g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
            // each string is drawn only below its pressed fret; elsewhere it is moved off screen
            for (int row = 0; row < 133; ++row) {
                if (MainCanvas.fretYs[this.stringFret[0]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[0]], MainCanvas.stringXs[0], 66 + row, 20);
                } else {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[0]], 2 * this.screen.screenWidth, 66 + row, 20);
                }
                if (MainCanvas.fretYs[this.stringFret[1]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[1]], MainCanvas.stringXs[1], 66 + row, 20);
                } else {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[1]], 2 * this.screen.screenWidth, 66 + row, 20);
                }
                if (MainCanvas.fretYs[this.stringFret[2]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[2]], MainCanvas.stringXs[2], 66 + row, 20);
                } else {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[2]], 2 * this.screen.screenWidth, 66 + row, 20);
                }
                if (MainCanvas.fretYs[this.stringFret[3]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[3]], MainCanvas.stringXs[3], 66 + row, 20);
                } else {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[3]], 2 * this.screen.screenWidth, 66 + row, 20);
                }
                if (MainCanvas.fretYs[this.stringFret[4]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[4]], MainCanvas.stringXs[4], 66 + row, 20);
                } else {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[4]], 2 * this.screen.screenWidth, 66 + row, 20);
                }
                if (MainCanvas.fretYs[this.stringFret[5]] + 6 < row + 66 - 3) {
                    g.drawImage(this.screen.stringFrames[this.stringFrame[5]], MainCanvas.stringXs[5], 66 + row, 20);
                    continue;
                }
                g.drawImage(this.screen.stringFrames[this.stringFrame[5]], 2 * this.screen.screenWidth, 66 + row, 20);
            }
            // Cascade: a string goes 0 to 1, then on each later paint steps up to 5 and switches
            // on the next string up to maxString; at 5 it resets and stops. The next string starts
            // in the same pass, one paint behind.
            int activeCount = 0;
            for (int string = 0; string < 6; ++string) {
                if (this.stringActive[string]) {
                    ++activeCount;
                    if (this.stringFrame[string] < 1) {
                        ++this.stringFrame[string];
                        continue;
                    }
                    if (this.stringFrame[string] < 5) {
                        ++this.stringFrame[string];
                    } else {
                        this.stringFrame[string] = 0;
                        this.stringActive[string] = false;
                    }
                    if (string >= this.maxString) continue;
                    this.stringActive[string + 1] = true;
                    continue;
                }
            }
            // The count includes strings that finished this pass, so the guitar is hidden on the
            // first paint where none is active.
            if (activeCount == 0) {
                this.resetStrings();
            }
        }
        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);

        int barreCount = 0;
        int barreStart = this.screen.screenWidth;
        this.barDrawn = false;
        if (this.styleIndex > -1) {
            // Finger markers are clipped to the 73-pixel-wide board area.
            g.setClip(0, 0, 73, this.screen.screenHeight);
            for (int note = 0; note < this.noteList.size(); ++note) {
                int noteType = ((int[]) this.noteList.elementAt(note))[0];
                this.notePos[0] = ((int[]) this.noteList.elementAt(note))[2];
                this.notePos[1] = ((int[]) this.noteList.elementAt(note))[1];
                if (noteType == 1) {
                    if (this.notePos[0] < barreStart) {
                        barreStart = this.notePos[0];
                    }
                    ++barreCount;
                }
                // The second type-1 note draws one barre image at the lowest barre string seen so
                // far, using this note's fret; later type-1 notes are skipped, while the first was
                // already drawn as a plain marker.
                if (barreCount > 1 && !this.barDrawn) {
                    g.drawImage(this.screen.fingerImages[5], MainCanvas.stringXs[barreStart - 1] - 2, MainCanvas.fretYs[this.baseFret + this.notePos[1] - 1] + 6, 20);
                    this.barDrawn = true;
                    continue;
                }
                if (noteType == 1 && this.barDrawn) continue;
                // Marker type picks the image, e.g. type 2 uses fingerImages[1]; the fret row uses
                // baseFret + relative - 1 as in loadChord.
                g.drawImage(this.screen.fingerImages[noteType - 1], MainCanvas.stringXs[this.notePos[0] - 1] - 2, MainCanvas.fretYs[this.baseFret + this.notePos[1] - 1] + 6, 20);
            }
            g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        }

        g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
        g.setFont(Layout.fontLarge);
        g.setColor(0);
        // Two black copies offset down-right by 1 and 2 pixels behind a white copy give the title
        // a shadow.
        g.drawString((String) this.screen.hintLabels.elementAt(1), (this.screen.screenWidth >> 1) + 1, 6, 17);
        g.drawString((String) this.screen.hintLabels.elementAt(1), 2 + (this.screen.screenWidth >> 1), 7, 17);
        g.setColor(0xFFFFFF);
        g.drawString((String) this.screen.hintLabels.elementAt(1), this.screen.screenWidth >> 1, 5, 17);
        ++this.frameCounter;
        // Garbage collection is requested once every 100 paints.
        if (this.frameCounter == 100) {
            System.gc();
            this.frameCounter = 0;
        }
    }
}
