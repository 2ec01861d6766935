/*
 * Drives a beat-box screen: it loads a text list of beats sorted into four types, lets the user
 * pick a type, a beat and a tempo on three rows, plays the chosen MIDI file in a loop and paints
 * the screen. Each parsed beat is a small Vector held both in a full per-type list and, when its
 * flag is "1", in a second per-type list; getBeatList picks one by typeIndex and allBeats, and
 * most methods reach the current beat through it with selectedIndex or beatIndex. Playback needs a
 * player from createPlayers first; startPlayback then starts it and runs an animator thread for
 * the tick bar, which stopPlayer ends by clearing playerThread. Download and uninstall record
 * flags through DataStore and update the in-memory flag with setDownloaded.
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
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable supplies the uninstall work started by uninstall; PlayerListener lets the player report
 * end of media so the beat restarts.
 */
public final class BeatBoxPlayer implements Runnable, PlayerListener {
   /**
    * Owning canvas that supplies paths, images, soft-key labels, the keyHeld flags and repaint.
    */
   private MainCanvas screen;
   private Player player;
   private VolumeControl volumeControl;
   private TempoControl tempoControl;
   private Runnable animator;
   /**
    * Thread running the animator; the animator loops only while this field still points to its own
    * thread, so setting it to null or to a new thread ends the old loop.
    */
   private Thread playerThread;
   /**
    * Static so the static stopDownload can cancel the transfer that downloadBeat started.
    */
   private static Downloader downloader;
   /**
    * Number of tick bars painted while playing; refilled to subdivisions at each beat and counted
    * down once per tick period.
    */
   private int ticks;
   private int subdivisions;
   /**
    * Types are indexed 0 rock, 1 hiphop, 2 pop, 3 dance, matching getBeatList and getTypeName.
    */
   private static int typeCount = 4;
   /**
    * Number of rows that mode cycles through: 0 type, 1 beat, 2 tempo, as dispatched in adjust.
    */
   private int kindCount;
   private int mode;
   /**
    * Beats per minute; the step methods keep it between 80 and 280 in steps of 10.
    */
   private int tempo;
   private int defaultTempo;
   private boolean animating;
   /**
    * When true, changeMode jumps the mode marker without the slide animation.
    */
   public boolean keyRepeating;

   /**
    * Slide animation state: direction of the last mode change, the row it left and the current
    * frame index into Layout.animOffsets.
    */
   private boolean forward;
   private int previousMode;
   private int animStep;
   /**
    * Each beat Vector holds name, tempo text, file name, flag text and an Integer offset; the
    * FirstBeats lists hold the same Vector objects as the full lists, so a change made through one
    * is seen through the other.
    */
   public Vector rockBeats;
   public Vector hiphopBeats;
   public Vector popBeats;
   public Vector danceBeats;
   public Vector rockFirstBeats;
   public Vector hiphopFirstBeats;
   public Vector popFirstBeats;
   public Vector danceFirstBeats;
   /**
    * beatIndex indexes the full list and selectedIndex the list in use when allBeats is false;
    * scrollOffset is the first row of the five-row window kept by navigateBeat.
    */
   public int beatIndex;
   public int scrollOffset;
   public int selectedIndex;
   public boolean allBeats;
   public int typeIndex;
   /**
    * Scratch results written as a side effect by getBeatFileName, getBeatName and getFlagOffset.
    */
   public Vector currentList;
   public Vector currentBeat;
   public String audioPath;
   private int frameCount;
   /**
    * Derived from tempo: milliseconds per beat and per animator tick; recomputed on each tempo
    * change and playback start.
    */
   private long beatPeriodMs;
   private long tickPeriodMs;
   /**
    * Tempo as shown on screen; setTempo updates it only when the player offers a TempoControl.
    */
   private String tempoText;
   private Timer repaintTimer;
   private TimerTask repaintTask;

   /**
    * Starts on type 0 with allBeats false, so the initial tempo comes from the first flagged rock
    * beat.
    */
   public BeatBoxPlayer(MainCanvas screen) {
      this.ticks = 0;
      this.subdivisions = 20;
      this.kindCount = 3;
      this.mode = 0;
      this.frameCount = 0;
      this.beatIndex = 0;
      this.scrollOffset = 0;
      this.selectedIndex = 0;
      this.animating = false;
      this.keyRepeating = false;
      // When runningOnRms is set the bundled beats file is first copied to the data path, so
      // loadBeats below finds it there.
      if(MusicMate.getInstance().runningOnRms) {
         DataStore.getInstance().copyFile("/musicmate2/module_beatbox/data/beats.txt", screen.basePath + screen.dataRoot);
      }

      this.screen = screen;
      // screen must be assigned before this call because loadBeats builds its path from
      // screen.basePath and screen.dataRoot.
      this.loadBeats();
      Vector beatList = this.getBeatList();
      // Element 1 is the tempo text; this needs at least one flagged rock beat, otherwise
      // elementAt throws.
      this.defaultTempo = Integer.parseInt((String)((Vector)beatList.elementAt(this.selectedIndex)).elementAt(1));
      this.tempo = this.defaultTempo;
      this.tempoText = String.valueOf(this.tempo);
   }

   /**
    * Uninstall work, run on the thread started by uninstall; paths and flags refer to the beat
    * chosen by typeIndex and the current index.
    */
   public final void run() {
      this.audioPath = this.screen.basePath + "module_beatbox/audio/" + this.typeIndex + "/" + this.getBeatFileName();
      DataStore rmsData = DataStore.getInstance();
      // Records the change through DataStore using the beat's character offset, its type and its
      // file name.
      rmsData.markDownloaded(true, this.getFlagOffset(), this.typeIndex, this.getBeatFileName());
      rmsData.setAudioPath(this.audioPath);
      rmsData.markReady(true, 0);
      // Writes "0" into the in-memory flag so isDownloaded now returns false for this beat.
      this.setDownloaded(false, this.typeIndex, this.getBeatFileName());
      this.screen.refreshView();
      System.gc();
   }

   /**
    * Converts the file bytes with the platform default encoding and parses them; with an empty
    * array parseBeats is skipped, so the beat lists keep their earlier values, null before the
    * first load.
    */
   private void parseBeatData(byte[] data) {
      String beatData = "";
      if(data.length > 0) {
         try {
            beatData = new String(data);
         } catch (Exception ex) {
         }

         // If the conversion threw, beatData is still the empty string and parseBeats builds eight
         // empty lists.
         this.parseBeats(beatData);
      }
   }

   /**
    * Left or right action on the current row: direction true steps type or beat forward and raises
    * the tempo; a mode outside 0–2 does nothing.
    */
   public final void adjust(boolean direction) {
      switch(this.mode) {
      case 0:
         this.changeType(direction);
         break;
      case 1:
         this.changeBeat(direction);
         break;
      case 2:
         if(direction) {
            this.increaseTempo();
         } else {
            this.decreaseTempo();
         }
      }

   }

   /**
    * Reads text shaped like "<type>rock<beat>1;Intro;120;1.mid;</beat>...</type>": the text before
    * the first <beat> names the type and each beat holds ';'-terminated fields in the order flag,
    * name, tempo, file.
    */
   private void parseBeats(String beats) {
	      // All eight lists are rebuilt on every call, so a reload drops earlier entries.
	      rockBeats = new Vector();
	      hiphopBeats = new Vector();
	      popBeats = new Vector();
	      danceBeats = new Vector();
	      rockFirstBeats = new Vector();
	      hiphopFirstBeats = new Vector();
	      popFirstBeats = new Vector();
	      danceFirstBeats = new Vector();

	      int i, beatCounter = 0;

	      int k, len1 = 0, len2 = beats.length(), j = 0, len3 = 0, typeEnd = 0, beatEnd = 0, nextBeatIndex = 0, l = 0;
	      // Field holders live outside the loops, so a beat that lacks a field keeps the value
	      // read for the previous beat.
	      String isFirstBeat = "", type = "", name = "", file = "", tempo = "";
	      Vector beat;

	      String section = "";

	      Vector indexVector = new Vector();

	      // Will find all starting points
	      while (true) {
	         // Pre-scan: for each "<beat>" it stores the index just before the next ';'. Example:
	         // "<beat>1;" at offset 100 puts ';' at 107 and stores 106, the flag character's
	         // offset. The scan stops once indexOf returns -1 or 0.
	         if(beats.indexOf("<beat>", nextBeatIndex)>0) {
	            nextBeatIndex = beats.indexOf(";", beats.indexOf("<beat>", nextBeatIndex));
	            indexVector.addElement(new Integer(nextBeatIndex-1));
	         }
	         else {
	            break;
	         }
	      }

	      // Main scan; each "<type>" block is handled whole and the text is then cut down to what
	      // follows it.
	      for (i = 0; i < len2; i++) {
	         //Parsing beat info types
	         if (beats.startsWith("<type>", i)) {
	            // Six is the length of "<type>", so the block content starts at k.
	            len1 = 6;
	            k = i + len1;
	            j = i + len1;
	      
	            while (j < len2) {
	               //End of the beat info types found!
	               if (beats.startsWith("</type>", j)) {
	                  beat = new Vector();

	                  int lenk = 0;
	                  int locj = 0;
	                  len3 = j;
	                  typeEnd = j;
	                  // section is the trimmed text between <type> and </type>.
	                  section = beats.substring(k, len3);
	                  section = section.trim();
	                  boolean found = true;
	                  String type1 = "";
	                  lenk = section.length();
	                  for (int as = 0; as < lenk; as++) {
	                     if (section.startsWith("<beat>", as)) {
	                        // Only the first <beat> in a block splits off the type name; later
	                        // beats reuse locj, which skips the six characters of "<beat>".
	                        if (found == true) {
	                           type1 = section.substring(0, as);
	                           type = type1.trim();
	                           section = section.substring(as, lenk);
	                           section = section.trim();
	                           as = 0;
	                           lenk = section.length();
	                           found = false;
	                        }
	                        len1 = 6;
	                        locj = len1;
	                     }
	                     // At each closing tag the text between <beat> and </beat> is split into
	                     // its fields.
	                     if(section.startsWith("</beat>", as)) {
	                        len3 = as;
	                        String beatEast = "";
	                        beatEast = section.substring(locj, len3);
	                        beatEast = beatEast.trim();
	                        beatEnd = beatEast.length();
	                        l = 0;
	               
	                        // Each ';' ends a field: l counts fields and the string is cut after
	                        // the ';'. Example: "1;Intro;120;1.mid;" gives flag "1", name "Intro",
	                        // tempo "120", file "1.mid"; text after the last ';' is dropped.
	                        for(int ab = 0; ab < beatEnd; ++ab) {
	                           if(beatEast.startsWith(";", ab)) {
	                              if(l == 0) {
	                                 isFirstBeat = beatEast.substring(0, ab);
	                                 isFirstBeat = isFirstBeat.trim();
	                              } else if(l == 1) {
	                                 name = beatEast.substring(0, ab);
	                                 name = name.trim();
	                              } else if(l == 2) {
	                                 tempo = beatEast.substring(0, ab);
	                                 tempo = tempo.trim();
	                              } else if(l == 3) {
	                                 file = beatEast.substring(0, ab);
	                                 file = file.trim();
	                              }

	                              ++l;
	                              beatEast = beatEast.substring(ab + 1, beatEnd);
	                              beatEast = beatEast.trim();
	                              beatEnd = beatEast.length();
	                              ab = 0;
	                           }
	                        }

	                        // Record layout read elsewhere: 0 name, 1 tempo, 2 file, 3 flag, 4
	                        // offset; beatCounter pairs beats with pre-scan offsets in document
	                        // order, so both scans must see the same number of beats.
	                        beat.addElement(name);
	                        beat.addElement(tempo);
	                        beat.addElement(file);
	                        beat.addElement(isFirstBeat);
	                        beat.addElement(indexVector.elementAt(beatCounter));
	               
	                        // The type is matched by prefix; a beat of an unknown type is only
	                        // logged and goes into no list.
	                        if (type.startsWith("rock")) {
	                           rockBeats.addElement(beat);
	                           if(isFirstBeat.equals("1")) {
	                              rockFirstBeats.addElement(beat);
	                           }
	                        }
	                        else if (type.startsWith("hiphop")) {
	                           hiphopBeats.addElement(beat);
	                           if(isFirstBeat.equals("1")) {
	                              hiphopFirstBeats.addElement(beat);
	                           }
	                        }
	                        else if (type.startsWith("pop")) {
	                           popBeats.addElement(beat);
	                           if(isFirstBeat.equals("1")) {
	                              popFirstBeats.addElement(beat);
	                           }
	                        }
	                        else if (type.startsWith("dance")) {
	                           danceBeats.addElement(beat);
	                           if(isFirstBeat.equals("1")) {
	                              danceFirstBeats.addElement(beat);
	                           }
	                        }
	                        else {
	                           Log.log(new StringBuffer().append("Type ").append(type).append(" cant be used!!").toString());
	                        }
	                        beat = new Vector();
	                        // Seven is the length of "</beat>"; the scan continues on the rest of
	                        // the block from its start.
	                        section = section.substring(len3 + 7, lenk);
	                        section = section.trim();
	                        lenk = section.length();
	                        as = 0;
	                        beatCounter++;
	                     }
	                  }

	                  break;
	               }
	      
	               ++j;
	            }

	            // Continue with the data left after this type
	            beats = beats.substring(typeEnd, len2);
	            beats = beats.trim();
	            len2 = beats.length();
	            i = 0;
	         }
	      }
	      System.gc();
	   }


   /**
    * allBeats false selects the flagged list of the current type, true the full list.
    */
   public final Vector getBeatList() {
      if(!this.allBeats) {
         switch(this.typeIndex) {
         case 0:
            return this.rockFirstBeats;
         case 1:
            return this.hiphopFirstBeats;
         case 2:
            return this.popFirstBeats;
         case 3:
            return this.danceFirstBeats;
         }
      } else {
         switch(this.typeIndex) {
         case 0:
            return this.rockBeats;
         case 1:
            return this.hiphopBeats;
         case 2:
            return this.popBeats;
         case 3:
            return this.danceBeats;
         }
      }

      // A typeIndex outside 0–3 yields a new empty Vector that is not stored anywhere.
      return new Vector();
   }

   /**
    * Reads the whole beats file from basePath plus dataRoot through DataStore and parses it into
    * the lists.
    */
   public final void loadBeats() {
      byte[] beatData = null;
      String filePath = this.screen.basePath + this.screen.dataRoot;
      DataStore rmsData = DataStore.getInstance();

      try {
         beatData = rmsData.readFile(filePath);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      this.parseBeatData(beatData);
      System.gc();
   }

   /**
    * Sets the flag element of the beat with the given file name in the given type, then restores
    * typeIndex, beatIndex, selectedIndex and allBeats, so the caller's selection is unchanged.
    */
   public final void setDownloaded(boolean downloaded, int typeIndex, String beatFileName) {
      int actualType = this.typeIndex;
      int actualBeat = this.beatIndex;
      int actualSelected = this.selectedIndex;
      this.typeIndex = typeIndex;
      boolean actualAllBeats = this.allBeats;
      // The full list is searched so beats whose flag was not "1" at parse time are found too.
      this.allBeats = true;
      Vector beatList = this.getBeatList();
      Vector temp = null;
      int listSize = beatList.size();
      String name = null;
      boolean success = false;

      int c;
      // Matches element 2, the file name; the first match wins and with no match nothing is
      // changed.
      for(c = 0; c < listSize; ++c) {
         temp = (Vector)beatList.elementAt(c);
         name = (String)temp.elementAt(2);
         if(name.equals(beatFileName)) {
            success = true;
            break;
         }
      }
      
      if(success) {
         this.beatIndex = c;
         this.selectedIndex  = c;
         if(!downloaded) {
            // Element 3 is the field parseBeats filled from the first-beat flag; isDownloaded
            // reads this same element.
            temp.setElementAt("0", 3);
         } else {
            temp.setElementAt("1", 3);
         }

         beatList.setElementAt(temp, this.beatIndex);
      }

      this.typeIndex = actualType;
      this.beatIndex = actualBeat;
      this.selectedIndex = actualSelected;
      this.allBeats = actualAllBeats;
   }

   public final void downloadBeat() {
      Log.log("DOWNLOADING BEAT");
      int flagOffset = this.getFlagOffset();
      String remoteFile = this.screen.serverUrl + "module_beatbox/audio/" + this.typeIndex + "/" + this.getBeatFileName();
      String localFile = this.screen.basePath + "module_beatbox/audio/" + this.typeIndex + "/" + this.getBeatFileName();
      DataStore rmsData = DataStore.getInstance();
      rmsData.markDownloaded(true, flagOffset, this.typeIndex, this.getBeatFileName());
      // The handle is kept in the static field so stopDownload can cancel it.
      downloader = Downloader.start(remoteFile, localFile, rmsData);
   }

   public static void stopDownload() {
      Log.log("STOPPING BEAT DOWNLOAD");
      downloader.cancel();
   }

   /**
    * Runs run() on a new thread, so this returns before the uninstall work is done.
    */
   public final void uninstall() {
      Log.log("UNINSTALLING");
      Thread uninstall = new Thread(this);
      uninstall.start();
   }

   /**
    * Reads element 3 of the beat at beatIndex, whatever allBeats is; "1" means downloaded and text
    * that is not a number makes parseInt throw.
    */
   public final boolean isDownloaded() {
      Vector list = this.getBeatList();
      if(list.size() > 0) {
         Vector actBeat = (Vector)list.elementAt(this.beatIndex);
         String downloaded = (String)actBeat.elementAt(3);
         int isDownloaded = Integer.parseInt(downloaded);
         return isDownloaded == 1;
      } else {
         Log.log("There are no available beats for this type");
         return false;
      }
   }

   public final int getBeatCount() {
      return this.getBeatList().size();
   }

   /**
    * Closes the player but keeps the reference, so isPlaying and startPlayback still see a
    * non-null player.
    */
   public final void back() {
      if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(3, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 3, 13);
      }

      if(this.player != null) {
         this.player.close();
      }

   }

   /**
    * Switches to the flagged lists and builds a player for the selected beat, which startPlayback
    * needs before it does anything.
    */
   public final void selectFirstBeats() {
      this.allBeats = false;
      this.createPlayers();
   }

   private void createPlayers() {
      String mimeType = "audio/midi";
      String beatName = "";
      Vector list = this.getBeatList();
      DataStore rmsData = DataStore.getInstance();
      if(list.size() == 0) {
         Log.log("There are no available beats for this type!");
      } else {
         try {
            // Each call prefetches a new player for the selected beat, registers this object as
            // its listener and closes the player it replaces.
            Vector e = (Vector)list.elementAt(this.selectedIndex);
            beatName = (String)e.elementAt(2);
            Player previous = this.player;
            this.player = rmsData.createPlayer(this.screen.basePath + "module_beatbox/audio/" + this.typeIndex + "/" + beatName, mimeType);
            if(previous != null) {
               previous.close();
            }
            // VolumeControl levels run from 0 to 100, so 100 is full volume.
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            if(this.volumeControl != null) {
               this.volumeControl.setLevel(100);
            } else {
               Log.log("BeatBox.createBeatBoxPlayers() _ NULL VOLUME RC");
            }

            // Prefetch acquires the media resources ahead of start.
            this.player.prefetch();
            this.player.addPlayerListener(this);
         } catch (Exception ex) {
            Log.log("createBeatBoxPlayers error");
            ex.printStackTrace();
         }
      }

      System.gc();
   }

   public final void changeType(boolean direction) {
      this.stopPlayer();
      this.ticks = 0;
      if(direction) {
         // keyHeld pairs map to rows: 0/1 type, 2/3 beat, 4/5 tempo; paint shows the pressed arrow
         // and clears the flag.
         this.screen.keyHeld[1] = true;
         // Wraps within 0..typeCount-1: stepping forward from 3 gives 0, backward from 0 gives 3.
         if(this.typeIndex < typeCount - 1) {
            ++this.typeIndex;
         } else {
            this.typeIndex = 0;
         }
      } else {
         this.screen.keyHeld[0] = true;
         if(this.typeIndex > 0) {
            --this.typeIndex;
         } else {
            this.typeIndex = typeCount - 1;
         }
      }

      this.selectedIndex = 0;
      this.beatIndex = 0;
      // Label choice depends only on allBeats and the number of soft keys.
      if(!this.allBeats) {
         if(this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(3, 2);
         } else {
            this.screen.setLabelIndicesAll(2, 5, 13);
         }
      } else if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(0, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 0, 13);
      }

      // Tempo is reset to the first beat of the new type; that list must not be empty or elementAt
      // throws.
      Vector beatList = this.getBeatList();
      Vector actualBeat = (Vector)beatList.elementAt(this.selectedIndex);
      this.defaultTempo = Integer.parseInt((String)actualBeat.elementAt(1));
      this.tempo = this.defaultTempo;
      this.tempoText = (String)actualBeat.elementAt(1);
   }

   /**
    * Steps selectedIndex with wrap-around: with four beats, forward from 3 gives 0 and backward
    * from 0 gives 3; tempo is then reset to the new beat's default.
    */
   private void changeBeat(boolean direction) {
      Vector beatList = this.getBeatList();
      this.stopPlayer();
      if(direction) {
         this.screen.keyHeld[3] = true;
         if(this.selectedIndex < beatList.size() - 1) {
            ++this.selectedIndex;
         } else {
            this.selectedIndex = 0;
         }
      } else {
         this.screen.keyHeld[2] = true;
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
         } else {
            this.selectedIndex = beatList.size() - 1;
         }
      }

      if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(3, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 5, 13);
      }

      Vector listRef = this.getBeatList();
      Vector actualBeat = (Vector)listRef.elementAt(this.selectedIndex);
      this.defaultTempo = Integer.parseInt((String)actualBeat.elementAt(1));
      this.tempo = this.defaultTempo;
      this.tempoText = (String)actualBeat.elementAt(1);
   }

   /**
    * Returns to the first beat of the current list and its default tempo; the list must not be
    * empty.
    */
   public final void resetBeat() {
      this.selectedIndex = 0;
      if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(3, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 5, 13);
      }

      Vector beats = this.getBeatList();
      Vector actualBeat = (Vector)beats.elementAt(this.selectedIndex);
      this.defaultTempo = Integer.parseInt((String)actualBeat.elementAt(1));
      this.tempo = this.defaultTempo;
      this.tempoText = (String)actualBeat.elementAt(1);
   }

   /**
    * Moves beatIndex through the list with a five-row window starting at scrollOffset; direction
    * false moves down, true moves up, and both wrap.
    */
   public final void navigateBeat(boolean direction) {
      Vector beats = this.getBeatList();
      int temp;
      if(!direction) {
         if(this.beatIndex < beats.size() - 1) {
            // temp is zero when beatIndex is on the window's bottom row, scrollOffset + 4, so the
            // window scrolls by one.
            temp = this.beatIndex - this.scrollOffset - 4;
            if(temp == 0) {
               ++this.scrollOffset;
            }

            ++this.beatIndex;
         } else {
            this.beatIndex = 0;
            this.scrollOffset = 0;
         }
      } else if(this.beatIndex > 0) {
         // Moving up from the window's top row shifts the window up one.
         if(this.scrollOffset > 0 && this.beatIndex == this.scrollOffset) {
            --this.scrollOffset;
         }

         --this.beatIndex;
      } else {
         // Wrapping to the last beat shows the last five rows: with eight beats scrollOffset
         // becomes 3, showing rows 3–7; with five or fewer it is left as it was.
         this.beatIndex = beats.size() - 1;
         if(beats.size() > 5) {
            this.scrollOffset = beats.size() - 1 - 4;
         }
      }

      String beatList = this.getBeatFileName();
      // "1.mid" and "2.mid" always get label 0; other beats get 9 when isDownloaded is true,
      // otherwise 8.
      if(!beatList.equals("1.mid") && !beatList.equals("2.mid")) {
         if(this.isDownloaded()) {
            if(this.screen.twoSoftKeys) {
               this.screen.setLabelIndices(9, 2);
            } else {
               this.screen.setLabelIndicesAll(2, 9, 13);
            }
         } else if(this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(8, 2);
         } else {
            this.screen.setLabelIndicesAll(2, 8, 13);
         }
      } else if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(0, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 0, 13);
      }

   }

   /**
    * Uses selectedIndex with the flagged list and beatIndex with the full list; an empty list
    * makes elementAt throw.
    */
   public final String getBeatFileName() {
      this.currentList = this.getBeatList();
      this.currentBeat = null;
      if(!this.allBeats) {
         this.currentBeat = (Vector)this.currentList.elementAt(this.selectedIndex);
      } else {
         this.currentBeat = (Vector)this.currentList.elementAt(this.beatIndex);
      }

      String fileName = (String)this.currentBeat.elementAt(2);
      return fileName;
   }

   /**
    * Same choice of index as getBeatFileName, but returns "-" for an empty list.
    */
   private String getBeatName() {
      this.currentList = this.getBeatList();
      if(this.currentList.size() > 0) {
         this.currentBeat = null;
         if(!this.allBeats) {
            this.currentBeat = (Vector)this.currentList.elementAt(this.selectedIndex);
         } else {
            this.currentBeat = (Vector)this.currentList.elementAt(this.beatIndex);
         }

         String beatName = (String)this.currentBeat.elementAt(0);
         return beatName;
      } else {
         return "-";
      }
   }

   /**
    * Always indexes with beatIndex and returns element 4, the file offset stored by parseBeats.
    */
   private int getFlagOffset() {
      this.currentList = this.getBeatList();
      this.currentBeat = (Vector)this.currentList.elementAt(this.beatIndex);
      return this.currentBeat != null?((Integer)this.currentBeat.elementAt(4)).intValue():-1;
   }

   /**
    * Picks the localized label array by type and then indexes it by screen.language.
    */
   public final String getTypeName() {
      switch(this.typeIndex) {
      case 0:
         return LocalizedStrings.rockLabels[this.screen.language];
      case 1:
         return LocalizedStrings.hiphopLabels[this.screen.language];
      case 2:
         return LocalizedStrings.popLabels[this.screen.language];
      case 3:
         return LocalizedStrings.danceLabels[this.screen.language];
      default:
         return "Error when getting type name";
      }
   }

   public final void stopPlayer() {
      if(this.screen.twoSoftKeys) {
         this.screen.setLabelIndices(3, 2);
      } else {
         this.screen.setLabelIndicesAll(2, 3, 13);
      }

      // Clearing this ends the animator loop after its current sleep.
      this.playerThread = null;
      if(this.player != null) {
         // The keep-alive is stopped only when a player exists, mirroring startPlayback, which
         // starts it only then.
         MusicMate.stopKeepAlive();

         try {
            this.player.stop();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         // stop() is tried a second time if the player is still running after the first call.
         if(this.player.getState() == Player.STARTED) {
            try {
               this.player.stop();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }

         try {
            // Rewinds so the next start begins at the top of the beat.
            this.player.setMediaTime(0L);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Does nothing until a player exists; each call then builds a fresh player for the selected
    * beat, so the restart on end of media reloads it as well.
    */
   public final void startPlayback() {
      if(this.player != null) {
         MusicMate.startKeepAlive();
         this.createPlayers();
         this.startPlayer();
         if(this.screen.twoSoftKeys) {
            this.screen.setLabelIndices(4, 0);
         } else {
            this.screen.setLabelIndicesAll(0, 4, 13);
         }

         // Example at 120 bpm: 60000 / 120 = 500 ms per beat; 500 / 20 = 25, / 2 = 12 ms per tick
         // in integer division.
         this.beatPeriodMs = 60000L / (long)this.tempo;
         this.tickPeriodMs = 60000L / (long)this.tempo / (long)this.subdivisions / 2L;
         // The bar starts full at the first beat.
         this.ticks = this.subdivisions;
         this.animator = new Runnable() {
            private long lastTick;
            private long now;
            private final BeatBoxPlayer owner;

            {
               owner = BeatBoxPlayer.this;
               this.lastTick = System.currentTimeMillis();
               this.now = System.currentTimeMillis();
            }

            public final void run() {
               Thread thisThread = Thread.currentThread();

               // Stops once playerThread is cleared or replaced by a newer animator.
               while(owner.playerThread == thisThread) {
                  try {
                     Thread.sleep(owner.tickPeriodMs);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }

                  // The count stops at zero rather than going negative.
                  if(owner.ticks > 0) {
                     --owner.ticks;
                  }

                  now = System.currentTimeMillis();
                  // Refills once a beat period has passed since the last refill; at 120 bpm twenty
                  // 12 ms ticks drain in about 240 ms, so the bar stays empty for the rest of the
                  // 500 ms beat.
                  if(now - this.lastTick >= owner.beatPeriodMs) {
                     this.lastTick = System.currentTimeMillis();
                     owner.ticks = owner.subdivisions;
                  }

                  owner.screen.repaint();
               }

            }
         };
         this.playerThread = new Thread(this.animator);
         this.playerThread.start();
      }
   }

   /**
    * Raises the tempo by 10 up to 280; at 280 the tempo is unchanged but the periods are still
    * recomputed and reapplied.
    */
   private void increaseTempo() {
      this.screen.keyHeld[5] = true;
      if(this.tempo < 280) {
         this.tempo += 10;
      }

      this.beatPeriodMs = 60000L / (long)this.tempo;
      this.tickPeriodMs = 60000L / (long)this.tempo / (long)this.subdivisions / 2L;
      // TempoControl takes milli-beats per minute, hence the factor 1000.
      this.setTempo(this.tempo * 1000);
   }

   /**
    * Lowers the tempo by 10 down to 80, with the same recomputation as increaseTempo.
    */
   private void decreaseTempo() {
      this.screen.keyHeld[4] = true;
      if(this.tempo > 80) {
         this.tempo -= 10;
      }

      this.beatPeriodMs = 60000L / (long)this.tempo;
      this.tickPeriodMs = 60000L / (long)this.tempo / (long)this.subdivisions / 2L;
      this.setTempo(this.tempo * 1000);
   }

   /**
    * Looks up the TempoControl on the current player each call; without one, playback keeps the
    * file's tempo and tempoText keeps its old value.
    */
   private void setTempo(int tempo) {
      if(this.player != null) {
         this.tempoControl = (TempoControl)this.player.getControl("TempoControl");
         if(this.tempoControl != null) {
            this.tempoControl.setTempo(tempo);
            this.tempoText = String.valueOf(tempo / 1000);
         }
      }

   }

   private void startPlayer() {
      if(this.player != null) {
         try {
            // The tempo is applied before start so playback begins at the chosen speed.
            this.setTempo(this.tempo * 1000);
            this.player.start();
         } catch (MediaException ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * direction false moves the marker down (mode + 1) and true moves it up, both wrapping across
    * the kindCount rows; previousMode and forward feed the slide animation in paint.
    */
   public final void changeMode(boolean direction) {
      this.previousMode = this.mode;
      this.forward = direction;
      if(!direction) {
         this.screen.keyHeld[1] = true;
         if(this.mode < this.kindCount - 1) {
            ++this.mode;
         } else {
            this.mode = 0;
         }
      } else {
         this.screen.keyHeld[0] = true;
         if(this.mode > 0) {
            --this.mode;
         } else {
            this.mode = this.kindCount - 1;
         }
      }

      // The mode marker slides only when keyRepeating is false; otherwise it jumps straight to the new
      // row.
      this.animating = !this.keyRepeating;
   }

   public final boolean isPlaying() {
      if(this.player != null) {
         return this.player.getState() == Player.STARTED;
      } else {
         return false;
      }
   }

   /**
    * "endOfMedia" is the PlayerListener end-of-media event; clearing playerThread first ends the
    * old animator before startPlayback starts a new one, so the beat loops.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      if(event.equals("endOfMedia")) {
         this.playerThread = null;
         this.startPlayback();
      }

   }

   /**
    * Repaints the canvas every 15 ms on a Timer thread, starting at once.
    */
   public final void startRepaintTimer() {
      this.repaintTimer = new Timer();
      this.repaintTask = new TimerTask() {
         public final void run() {
            screen.repaint();
         }
      };
      this.repaintTimer.scheduleAtFixedRate(this.repaintTask, 0L, 15L);
   }

   /**
    * Cancels both timer and task and drops them, so a later startRepaintTimer builds new ones.
    */
   public final void stopRepaintTimer() {
      if(this.repaintTimer != null && this.repaintTask != null) {
         if(this.repaintTimer != null) {
            this.repaintTimer.cancel();
         }

         if(this.repaintTask != null) {
            this.repaintTask.cancel();
         }

         this.repaintTimer = null;
         this.repaintTask = null;
      }

   }

   /**
    * Draws the option box and mode marker, the arrows, the three row values, the tempo light and
    * tick bars, and the hint label, in that order.
    */
   public final void paint(Graphics g) {
      g.setFont(Layout.fontSmall);
      g.drawImage(this.screen.optionBackground, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[0][1], 0);
      // Limits drawing to the option box so the sliding marker is cut off at its edges.
      g.setClip(this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[0][1], this.screen.optionBackground.getWidth(), this.screen.optionBackground.getHeight());
      int i;
      if(this.animating) {
         // Each paint advances one frame; the marker moves from the previous row by twice the
         // offset for that frame.
         if(this.animStep < Layout.animOffsets.length - 1) {
            ++this.animStep;
            if(this.forward) {
               // Moving up from row 0 wraps, so the marker starts 20 px below the last row and
               // slides up.
               if(this.previousMode != 0) {
                  g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[this.previousMode * 2][1] - 2 * Layout.animOffsets[this.animStep], 0);
               } else {
                  g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[(this.kindCount - 1) * 2][1] + 20 - 2 * Layout.animOffsets[this.animStep], 0);
               }
            } else if(this.previousMode != this.kindCount - 1) {
               g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[this.previousMode * 2][1] + 2 * Layout.animOffsets[this.animStep], 0);
            } else {
               g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[0][1] - 20 + 2 * Layout.animOffsets[this.animStep], 0);
            }
         } else {
            // On the last frame the animation ends and the marker is drawn at rest on the current
            // row.
            if(this.animating) {
               this.animating = false;
               this.animStep = 0;
            }

            // labelGrid entry mode * 2 is the first arrow of the current row and gives the row's
            // y.
            g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[this.mode * 2][1] - 1, 0);
         }
      } else {
         g.drawImage(this.screen.markImage, this.screen.screenWidth / 2 - this.screen.optionBackground.getWidth() / 2, Layout.labelGrid[this.mode * 2][1] - 1, 0);
      }

      // Restores the full-screen clip for the rest of the frame.
      g.setClip(0, 0, this.screen.screenWidth, this.screen.screenHeight);
      g.setColor(2236962);
      g.drawImage(this.screen.logoImage, Layout.frameXs[0], Layout.frameXs[1], 20);
      if(this.isPlaying()) {
         g.drawImage(this.screen.frameImage, Layout.panelXs[0], Layout.panelXs[1], 20);
      }

      g.setColor(8947848);
      if(this.screen.view == 8) {
         // Arrow i belongs to row i / 2 and uses left or right image i % 2; arrows 4 and 5 are
         // hidden at tempo 80 and 280.
         for(i = 0; i < 6; ++i) {
            if((i != 4 || this.tempo != 80) && (i != 5 || this.tempo != 280)) {
               // Pressed look is shown for held keys and for rows other than the current one; the
               // flag is cleared after drawing, so a key press shows for one paint.
               if(this.screen.keyHeld[i] || i / 2 != this.mode) {
                  this.screen.keyHeld[i] = false;
                  g.drawImage(this.screen.pressedArrowImages[i % 2], Layout.labelGrid[i][0], Layout.labelGrid[i][1], 20);
               } else {
                  g.drawImage(this.screen.arrowImages[i % 2], Layout.labelGrid[i][0], Layout.labelGrid[i][1], 20);
               }
            }
         }
      } else {
         for(i = 0; i < 6; ++i) {
            if((i != 4 || this.tempo != 80) && (i != 5 || this.tempo != 280)) {
               // Outside view 8 only the current row uses the normal arrow images.
               if(i / 2 == this.mode) {
                  g.drawImage(this.screen.arrowImages[i % 2], Layout.labelGrid[i][0], Layout.labelGrid[i][1], 20);
               } else {
                  g.drawImage(this.screen.pressedArrowImages[i % 2], Layout.labelGrid[i][0], Layout.labelGrid[i][1], 20);
               }
            }
         }
      }

      g.setColor(16777215);
      // Each row's text is drawn in the first colour when it is the current mode's row and in the
      // second otherwise.
      if(this.mode != 1 && this.mode != 2) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      // Anchor 17 is Graphics.TOP | HCENTER, centring the text on x.
      g.drawString(this.getTypeName(), this.screen.screenWidth / 2, Layout.labelGrid[0][1], 17);
      if(this.mode != 0 && this.mode != 2) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      g.drawString(this.getBeatName(), this.screen.screenWidth / 2, Layout.labelGrid[2][1], 17);
      if(this.mode != 0 && this.mode != 1) {
         g.setColor(16777215);
      } else {
         g.setColor(8750469);
      }

      g.drawString(this.tempoText, this.screen.screenWidth / 2, Layout.labelGrid[4][1], 17);
      // The light's x moves linearly with tempo over 80–280: at 180 it sits halfway between
      // frameYs[0] and frameYs[1].
      g.drawImage(this.screen.lightImage, Layout.frameYs[0] + (int)((double)(Layout.frameYs[1] - Layout.frameYs[0]) * ((double)(this.tempo - 80) / 200.0D)), 169, 20);
      g.setFont(Layout.fontBold);
      g.setColor(27499);
      // Anchor 24 is Graphics.TOP | RIGHT, so the text ends at the given x.
      g.drawString(this.tempoText, Layout.panelYs[0], Layout.panelYs[1], 24);
      int x;
      // While playing, one bar pair per remaining tick is drawn 4 px apart; when stopped a single
      // pair is shown.
      if(this.isPlaying()) {
         for(x = 0; x < this.ticks; ++x) {
            g.fillRect(71 + x * 4, Layout.panelSizes[0], 2, 5);
            g.fillRect(71 + x * 4, Layout.panelSizes[1], 2, 5);
         }
      } else {
         g.fillRect(71, Layout.panelSizes[0], 2, 5);
         g.fillRect(71, Layout.panelSizes[1], 2, 5);
      }

      g.setFont(Layout.fontLarge);
      g.setColor(16777215);
      // screenWidth >> 1 halves the width, centring hint label 3 at the top.
      g.drawString((String)this.screen.hintLabels.elementAt(3), this.screen.screenWidth >> 1, 5, 17);
      // Requests garbage collection once every 100 paints.
      ++this.frameCount;
      if(this.frameCount == 100) {
         System.gc();
         this.frameCount = 0;
      }

   }
}
