/*
 * Runs a metronome and draws its option screen, which has three rows: sound set, tempo and beats
 * per bar. reload builds eight MIDI players in two sets, and start spawns a worker thread that
 * runs run(). Each loop of run plays one sound through playTick, repaints, and then sleeps until
 * the beat interval set by tempo has passed. The worker and paint share running, measureStep,
 * tickFrame, toggle and redrawPending, with no locking. stop only clears running, so the loop ends
 * after its current pass; a repaint Timer redraws the screen whenever the worker is not running.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MetronomePlayer implements Runnable {
	private MainCanvas canvas;

	private Thread worker;

	private VolumeControl volumeControl;

	/**
	 * Number of option rows. moveSelection wraps within it, and paint indexes buttonGrid with
	 * row*2, so at most 3 rows fit the six arrow entries paint reads.
	 */
	public int rowCount = 3;
	public int selectedRow = 0;
	public int previousRow = 0;

	/**
	 * Counts accent beats, cycling 1..4 after a reset to 0. In mode 2, paint uses it as the
	 * selectionSprite frame.
	 */
	private int tickFrame = 0;
	/**
	 * playTick sets this right after a mode 2 beat, and run clears it before its own repaint, so
	 * the beat markers show for about 50 ms.
	 */
	public boolean redrawPending = false;
	/**
	 * 1 selects the classic players and label, 2 the modern ones; toggleMode flips it.
	 */
	private int mode;
	public boolean running;
	/**
	 * Beat position within the bar, 0 right after start, then cycling 1..beatsPerBar.
	 */
	public int measureStep;
	/**
	 * Milliseconds per beat. At tempo 120: 120*1000/60 = 2000 and 1000000/2000 = 500 ms. It stays
	 * 0 until start or a tempo change computes it.
	 */
	public int frameDelay;
	/**
	 * Set when each beat begins, so waitForFrame counts the sleep, repaint and gc time as part of
	 * the beat.
	 */
	private long lastFrameTime;
	/**
	 * Flipped on every beat; in mode 1, paint picks ribbon image 0 or 1 from it.
	 */
	public boolean toggle = true;

	/**
	 * Stays within 2..4 through changeSubdivision.
	 */
	public int beatsPerBar;
	/**
	 * Kept within 80..160 by increaseTempo and decreaseTempo.
	 */
	public int tempo;
	/**
	 * A plays the accent, and B, C and D play beats 1 to 3. B, C and D load the same file, so each
	 * beat in a bar has its own Player.
	 */
	private Player classicPlayerA = null;
	private Player classicPlayerB = null;
	private Player classicPlayerC = null;
	private Player classicPlayerD = null;
	private Player modernPlayerA = null;
	private Player modernPlayerB = null;
	private Player modernPlayerC = null;
	private Player modernPlayerD = null;
	private Player introPlayer = null;

	/**
	 * Cleared when run begins and set when its loop ends.
	 */
	public boolean stopped;
	/**
	 * Makes the first playTick of a run reset tickFrame and measureStep.
	 */
	public boolean firstRun;
	/**
	 * True while paint is sliding the selection marker between rows; paint clears it when the
	 * slide ends.
	 */
	private boolean animating;
	public boolean keyRepeating;
	private boolean forward;
	/**
	 * Index into Layout.animOffsets; 0 between slides.
	 */
	private int animStep;

	private int frameCounter = 0;

	public Timer timer;
	public TimerTask timerTask;
	/**
	 * Set by stop; run reads it on exit to decide whether to restart the repaint timer.
	 */
	private boolean timerCancelled;

	/**
	 * frameDelay is not computed here; start computes it from tempo.
	 */
	public MetronomePlayer(MainCanvas mainCanvas) {
		canvas = mainCanvas;
		running = false;
		lastFrameTime = System.currentTimeMillis();
		mode = 1;
		animating = false;
		keyRepeating = false;
		measureStep = animStep = 0;
		beatsPerBar = 4;
		tempo = 120;
		stopped = true;
	}

	/**
	 * Each player is stopped in its own try, so a failure on one does not skip the rest. With
	 * fullStop, all nine are also closed and set to null, and only loadPlayers creates them again;
	 * introPlayer is only touched in that closing step.
	 */
	public final void stopPlayers(boolean fullStop) {
		try {
			try {
				if (classicPlayerA != null &&
					classicPlayerA.getState() == Player.STARTED) {
					classicPlayerA.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (classicPlayerB != null &&
					classicPlayerB.getState() == Player.STARTED) {
					classicPlayerB.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (classicPlayerC != null &&
					classicPlayerC.getState() == Player.STARTED) {
					classicPlayerC.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (classicPlayerD != null &&
					classicPlayerD.getState() == Player.STARTED) {
					classicPlayerD.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (modernPlayerA != null &&
					modernPlayerA.getState() == Player.STARTED) {
					modernPlayerA.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (modernPlayerB != null &&
					modernPlayerB.getState() == Player.STARTED) {
					modernPlayerB.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (modernPlayerC != null &&
					modernPlayerC.getState() == Player.STARTED) {
					modernPlayerC.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			try {
				if (modernPlayerD != null &&
					modernPlayerD.getState() == Player.STARTED) {
					modernPlayerD.stop();
				}
			} catch (MediaException e) {
				e.printStackTrace();
			}
			if (fullStop) {
				if (introPlayer != null) {
					introPlayer.close();
					introPlayer = null;
				}
				if (classicPlayerA != null) {
					classicPlayerA.close();
					classicPlayerA = null;
				}
				if (classicPlayerB != null) {
					classicPlayerB.close();
					classicPlayerB = null;
				}
				if (classicPlayerC != null) {
					classicPlayerC.close();
					classicPlayerC = null;
				}
				if (classicPlayerD != null) {
					classicPlayerD.close();
					classicPlayerD = null;
				}
				if (modernPlayerA != null) {
					modernPlayerA.close();
					modernPlayerA = null;
				}
				if (modernPlayerB != null) {
					modernPlayerB.close();
					modernPlayerB = null;
				}
				if (modernPlayerC != null) {
					modernPlayerC.close();
					modernPlayerC = null;
				}
				if (modernPlayerD != null) {
					modernPlayerD.close();
					modernPlayerD = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes any old players first, then builds each one from a path under canvas.basePath. Each
	 * player is realized, set to full volume when it has a VolumeControl, and prefetched so that
	 * start in playTick has less to do. If createPlayer throws, that field stays null; if a later
	 * step throws, the field holds a player that is not fully prepared. volumeControl ends up
	 * holding the control of the last player that got this far.
	 */
	private void loadPlayers() {
		stopPlayers(true);
		DataStore mgr = DataStore.getInstance();
		try {
			String audioDir = new StringBuffer()
					.append(canvas.basePath)
					.append("module_metronome/audio/")
					.toString();
			String classicKick = new StringBuffer()
					.append(audioDir)
					.append("classic1.mid")
					.toString();
			String classicSnare = new StringBuffer()
					.append(audioDir)
					.append("classic2.mid")
					.toString();
			String mimeType = "audio/midi";
			try {
				classicPlayerA = mgr.createPlayer(classicKick, mimeType);
				classicPlayerA.realize();
				volumeControl = (VolumeControl)
						classicPlayerA.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				classicPlayerA.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				classicPlayerB = mgr.createPlayer(classicSnare, mimeType);
				classicPlayerB.realize();
				volumeControl = (VolumeControl)
						classicPlayerB.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				classicPlayerB.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				classicPlayerC = mgr.createPlayer(classicSnare, mimeType);
				classicPlayerC.realize();
				volumeControl = (VolumeControl)
						classicPlayerC.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				classicPlayerC.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				classicPlayerD = mgr.createPlayer(classicSnare, mimeType);
				classicPlayerD.realize();
				volumeControl = (VolumeControl)
						classicPlayerD.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				classicPlayerD.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String modernKick = new StringBuffer()
					.append(audioDir)
					.append("modern1.mid")
					.toString();
			String modernSnare = new StringBuffer()
					.append(audioDir)
					.append("modern2.mid")
					.toString();
			try {
				modernPlayerA = mgr.createPlayer(modernKick, mimeType);
				modernPlayerA.realize();
				volumeControl = (VolumeControl)
						modernPlayerA.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				modernPlayerA.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				modernPlayerB = mgr.createPlayer(modernSnare, mimeType);
				modernPlayerB.realize();
				volumeControl = (VolumeControl)
						modernPlayerB.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				modernPlayerB.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				modernPlayerC = mgr.createPlayer(modernSnare, mimeType);
				modernPlayerC.realize();
				volumeControl = (VolumeControl)
						modernPlayerC.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				modernPlayerC.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				modernPlayerD = mgr.createPlayer(modernSnare, mimeType);
				modernPlayerD.realize();
				volumeControl = (VolumeControl)
						modernPlayerD.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(100);
				}
				modernPlayerD.prefetch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Worker loop. The repaint timer is cancelled while it runs because the loop repaints after
	 * each beat, and it is restarted once running goes false, unless stop cancelled it.
	 */
	@Override
	public final void run() {
		cancelTimer();
		stopped = false;
		firstRun = true;
		// One pass per beat: play the sound, wait 50 ms, repaint, then sleep out the rest of
		// frameDelay. At tempo 120 that is a 50 ms sleep plus about 450 ms in waitForFrame.
		while (running) {
			if (running) {
				playTick();
			}
			if (running) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared before the repaint, so this redraw hides the beat markers that playTick's
			// mode 2 repaint showed.
			redrawPending = false;
			canvas.repaint();
			if (running) {
				waitForFrame();
			}
		}
		// Reached only after stop cleared running; the timer restart below brings back the
		// periodic repaint.
		stopped = true;
		if (!timerCancelled) {
			startTimer();
		}
	}

	private void playTick() {
		// Taken before the sound starts, so the beat interval is measured from the start of the
		// beat.
		lastFrameTime = System.currentTimeMillis();
		if (firstRun) {
			firstRun = false;
			tickFrame = 0;
			measureStep = 0;
		}
		try {
			if (running) {
				toggle = !toggle;
				Player player;
				if (mode == 1) {
					// measureStep == beatsPerBar is also the accent slot, because after the last
					// step it wraps to 1, not 0.
					if (measureStep == beatsPerBar || measureStep == 0) {
						// Runs on each accent: tickFrame 0 becomes 1, and 4 becomes 0 and then 1,
						// so it cycles 1,2,3,4.
						tickFrame %= 4;
						tickFrame++;
						player = classicPlayerA;
						player.start();
					} else if (measureStep == 1) {
						player = classicPlayerB;
						player.start();
					} else if (measureStep == 2) {
						player = classicPlayerC;
						player.start();
					} else if (measureStep == 3) {
						player = classicPlayerD;
						player.start();
					}
				} else if (measureStep == beatsPerBar || measureStep == 0) {
					tickFrame %= 4;
					tickFrame++;
					player = modernPlayerA;
					player.start();
				} else if (measureStep == 1) {
					player = modernPlayerB;
					player.start();
				} else if (measureStep == 2) {
					player = modernPlayerC;
					player.start();
				} else if (measureStep == 3) {
					player = modernPlayerD;
					player.start();
				}
				// After the last step the next value is 1, e.g. beatsPerBar 4 gives
				// 0,1,2,3,4,1,2,...
				measureStep =
						measureStep >= beatsPerBar ? 1 : measureStep + 1;
				// In mode 2 the beat markers are drawn at once; mode 1 waits for run's repaint.
				if (mode == 2) {
					redrawPending = true;
					canvas.repaint();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void increaseTempo() {
		// Marks arrow index 3 as pressed for paint. At the upper limit of 160 the delay is
		// 1000000/(160000/60 = 2666) = 375 ms.
		if (tempo < 160) {
			canvas.keyHeld[3] = true;
			tempo++;
			frameDelay = 1000000 / (tempo * 1000 / 60);
		}
	}

	private void decreaseTempo() {
		// Marks arrow index 2; at 80 the delay is 1000000/1333 = 750 ms.
		if (tempo > 80) {
			canvas.keyHeld[2] = true;
			tempo--;
			frameDelay = 1000000 / (tempo * 1000 / 60);
		}
	}

	/**
	 * Resets the counters and sets running before the thread starts, since run loops only while
	 * running is true. Each call starts a new worker thread, and the soft-key labels are changed
	 * in the two-key or three-key form that canvas.twoSoftKeys selects.
	 */
	public final void start() {
		MusicMate.startKeepAlive();
		tickFrame = 0;
		measureStep = 0;
		frameDelay = 1000000 / (tempo * 1000 / 60);
		running = true;
		worker = null;
		worker = new Thread(this);
		worker.start();
		if (canvas.twoSoftKeys) {
			canvas.setLabelIndices(4, 0);
		} else {
			canvas.setLabelIndicesAll(0, 4, 13);
		}
	}

	/**
	 * Does not wait for the worker: the worker ends after its current pass, and then run reads
	 * timerCancelled to decide whether to restart the repaint timer. With cancelTimer false, the
	 * timer comes back once the loop exits.
	 */
	public final void stop(boolean cancelTimer) {
		MusicMate.stopKeepAlive();
		running = false;
		if (canvas.twoSoftKeys) {
			canvas.setLabelIndices(3, 2);
		} else {
			canvas.setLabelIndicesAll(2, 3, 13);
		}
		timerCancelled = cancelTimer;
		if (cancelTimer) {
			cancelTimer();
		}
		worker = null;
		tickFrame = measureStep = 0;
		System.gc();
	}

	/**
	 * Sleeps only for what is left of the beat, e.g. with frameDelay 500 and 60 ms elapsed it
	 * sleeps 440 ms. Once elapsed reaches frameDelay it returns at once. The time spent in gc
	 * counts toward elapsed, because now is read after it.
	 */
	private void waitForFrame() {
		try {
			System.gc();
			long now = System.currentTimeMillis();
			int elapsed = 0;

			elapsed = (int) (now - lastFrameTime);
			if (elapsed < frameDelay) {
				Thread.sleep(frameDelay - elapsed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves beatsPerBar by one within 2..4. At a limit the value stays, but the arrow (5 for up, 4
	 * for down) is still marked as pressed.
	 */
	private void changeSubdivision(boolean increase) {
		if (increase) {
			canvas.keyHeld[5] = true;
			if (beatsPerBar == 2) {
				beatsPerBar = 3;
			} else if (beatsPerBar == 3) {
				beatsPerBar = 4;
			}
		} else {
			canvas.keyHeld[4] = true;
			if (beatsPerBar == 4) {
				beatsPerBar = 3;
			} else if (beatsPerBar == 3) {
				beatsPerBar = 2;
			}
		}
	}

	/**
	 * stop(false) ends playback and keeps the repaint timer able to restart, and
	 * stopPlayers(false) silences the sounds but keeps them loaded for the other mode.
	 */
	private void toggleMode() {
		stop(false);
		stopPlayers(false);
		mode = mode == 1 ? 2 : 1;
	}

	private String getModeLabel() {
		return mode == 1
				? LocalizedStrings.classicLabels[canvas.language]
				: LocalizedStrings.modernLabels[canvas.language];
	}

	/**
	 * forward moves the selection up, else down; both wrap, e.g. with 3 rows moving up from 0
	 * gives 2. The slide animates only while stopped and no key repeats.
	 */
	public final void moveSelection(boolean forward) {
		previousRow = selectedRow;
		this.forward = forward;
		selectedRow = !forward
				? (selectedRow < rowCount - 1 ? selectedRow + 1 : 0)
				: (selectedRow > 0 ? selectedRow : rowCount) - 1;
		// paint advances the slide one step per repaint; while playing, or while a key repeats,
		// the marker jumps straight to the new row.
		animating = !running && !keyRepeating;
	}

	public final void adjustValue(boolean increase) {
		// The keyHeld index is row*2 + (increase ? 1 : 0), matching the arrow index in paint. On
		// row 0, either direction toggles the mode.
		switch (selectedRow) {
		case 0:
			if (increase) {
				canvas.keyHeld[1] = true;
			} else {
				canvas.keyHeld[0] = true;
			}
			toggleMode();
			break;
		case 1:
			if (increase) {
				increaseTempo();
			} else {
				decreaseTempo();
			}
			break;
		case 2:
			changeSubdivision(increase);
			break;
		}
	}

	public final void startTimer() {
		// The null checks keep a single timer. It repaints every 15 ms at a fixed rate, starting
		// at once.
		if (timer == null && timerTask == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public final void run() {
					canvas.repaint();
				}
			};
			timer.scheduleAtFixedRate(timerTask, 0L, 15L);
		}
	}

	/**
	 * Both fields are set to null because a cancelled java.util.Timer cannot schedule again, so
	 * startTimer must make a new one.
	 */
	public final void cancelTimer() {
		if (timer != null && timerTask != null) {
			if (timer != null) {
				timer.cancel();
			}
			if (timerTask != null) {
				timerTask.cancel();
			}
			timer = null;
			timerTask = null;
		}
	}

	/**
	 * Stops playback with the timer cancelled, so run does not restart it, and then closes every
	 * player.
	 */
	public final void release() {
		stop(true);
		stopPlayers(true);
	}

	/**
	 * Must run before start, because playTick starts the players without creating them.
	 */
	public final void reload() {
		loadPlayers();
		tickFrame = measureStep = 0;
	}

	public final void paint(Graphics g) {
		Image markerImage;
		int cx;
		int markerY = 0;
		g.drawImage(
				canvas.optionBackground,
				canvas.screenWidth / 2 -
						canvas.optionBackground.getWidth() / 2,
				Layout.buttonGrid[0][1],
				0);
		// The clip keeps the sliding marker inside the option background until the clip is reset
		// below.
		g.setClip(
				canvas.screenWidth / 2 -
						canvas.optionBackground.getWidth() / 2,
				Layout.buttonGrid[0][1],
				canvas.optionBackground.getWidth(),
				canvas.optionBackground.getHeight());
		markerImage = canvas.markImage;
		cx =
				canvas.screenWidth / 2 -
						canvas.optionBackground.getWidth() / 2;
		// Slide the selection marker from the previous row towards the new one
		if (animating && !running) {
			// Example of moving down from row 0: markerY goes 41, 45, 49, 53, 57 over five paints.
			// The next paint ends the slide at 59 - 1 = 58. Moving up from row 0 wraps: the marker
			// starts 20 pixels below the last row's y.
			if (animStep < Layout.animOffsets.length - 1) {
				animStep++;
				if (forward) {
					if (previousRow != 0) {
						markerY = Layout.buttonGrid[previousRow * 2][1] -
								2 * Layout.animOffsets[animStep];
					} else {
						markerY = Layout.buttonGrid[
								(rowCount - 1) * 2][1] + 20 -
								2 * Layout.animOffsets[animStep];
					}
				} else if (previousRow != rowCount - 1) {
					markerY = Layout.buttonGrid[previousRow * 2][1] +
							2 * Layout.animOffsets[animStep];
				} else {
					markerY = Layout.buttonGrid[0][1] - 20 +
							2 * Layout.animOffsets[animStep];
				}
			} else {
				animating = false;
				if (running) {
					cancelTimer();
				}
				animStep = 0;
				markerY = Layout.buttonGrid[selectedRow * 2][1] - 1;
			}
		} else {
			markerY = Layout.buttonGrid[selectedRow * 2][1] - 1;
		}
		g.drawImage(markerImage, cx, markerY, 0);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.setFont(Layout.fontSmall);
		if (mode == 1) {
			g.drawImage(
					canvas.classicImage,
					canvas.screenWidth / 2,
					MainCanvas.metronomeImageYs[1],
					Graphics.TOP | Graphics.HCENTER);
			// The ribbon alternates between two images because toggle flips on every beat.
			if (toggle) {
				g.drawImage(
						canvas.ribbonImages[0],
						MainCanvas.ribbonPositions[0][0],
						MainCanvas.ribbonPositions[0][1],
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(
						canvas.ribbonImages[1],
						MainCanvas.ribbonPositions[1][0],
						MainCanvas.ribbonPositions[1][1],
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.drawImage(
					canvas.modernImage,
					Layout.labelPos[0],
					Layout.labelPos[1],
					Graphics.TOP | Graphics.LEFT);
			if (redrawPending) {
				// measureStep is 1 right after an accent has played, so markerImages[0] flashes
				// only on accents, while markerImages[1] flashes on every beat.
				if (measureStep == 1) {
					g.drawImage(
							canvas.markerImages[0],
							Layout.beatPositions[0][0],
							Layout.beatPositions[0][1],
							Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(
						canvas.markerImages[1],
						Layout.beatPositions[1][0],
						Layout.beatPositions[1][1],
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(4080193);
			canvas.selectionSprite.setFrame(tickFrame);
			canvas.selectionSprite.paint(g);
			canvas.cursorSprite.setFrame(measureStep);
			canvas.cursorSprite.paint(g);
		}
		g.setFont(Layout.fontSmall);
		g.setColor(4539717);
		g.setColor(0x333333);
		// The selected row's text is drawn in white and the other rows in the second color.
		g.setColor(selectedRow == 0 ? 0xFFFFFF : 8750469);
		g.drawString(
				getModeLabel(),
				canvas.screenWidth / 2,
				Layout.buttonGrid[0][1],
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(selectedRow == 1 ? 0xFFFFFF : 8750469);
		g.drawString(
				new StringBuffer().append("").append(tempo).toString(),
				canvas.screenWidth / 2,
				Layout.buttonGrid[2][1],
				Graphics.TOP | Graphics.HCENTER);
		g.setColor(selectedRow == 2 ? 0xFFFFFF : 8750469);
		g.drawString(
				beatsPerBar == 2
						? LocalizedStrings.timeSig2of4Labels[canvas.language]
						: (beatsPerBar == 3
								? LocalizedStrings.timeSig3of4Labels[
										canvas.language]
								: LocalizedStrings.timeSig4of4Labels[
										canvas.language]),
				canvas.screenWidth / 2,
				Layout.buttonGrid[4][1],
				Graphics.TOP | Graphics.HCENTER);
		// Arrows on the selected row use arrowImages and the others use pressedArrowImages; i%2
		// picks the left or right image.
		if (canvas.view != 9) {
			for (int i = 0; i < 6; i++) {
				// Hides arrows that cannot act: tempo down at 80, up at 160, beatsPerBar down at
				// 2, up at 4.
				if ((i != 2 || tempo != 80) &&
					(i != 3 || tempo != 160) &&
					(i != 4 || beatsPerBar != 2) &&
					(i != 5 || beatsPerBar != 4)) {
					g.drawImage(
							i / 2 == selectedRow
									? canvas.arrowImages[i % 2]
									: canvas.pressedArrowImages[i % 2],
							Layout.buttonGrid[i][0],
							Layout.buttonGrid[i][1],
							Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if ((i != 2 || tempo != 80) &&
					(i != 3 || tempo != 160) &&
					(i != 4 || beatsPerBar != 2) &&
					(i != 5 || beatsPerBar != 4)) {
					// In view 9 a held arrow is drawn pressed, and its flag is cleared after
					// drawing, so the pressed look lasts one paint.
					if (canvas.keyHeld[i] || i / 2 != selectedRow) {
						g.drawImage(
								canvas.pressedArrowImages[i % 2],
								Layout.buttonGrid[i][0],
								Layout.buttonGrid[i][1],
								Graphics.TOP | Graphics.LEFT);
						canvas.keyHeld[i] = false;
					} else {
						g.drawImage(
								canvas.arrowImages[i % 2],
								Layout.buttonGrid[i][0],
								Layout.buttonGrid[i][1],
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		g.setFont(Layout.fontLarge);
		g.setColor(0xFFFFFF);
		g.drawString(
				(String) canvas.hintLabels.elementAt(2),
				canvas.screenWidth >> 1,
				5,
				Graphics.TOP | Graphics.HCENTER);
		// Calls gc every 100 paints, which with the 15 ms timer is about every 1.5 s.
		frameCounter++;
		if (frameCounter == 100) {
			System.gc();
			frameCounter = 0;
		}
	}
}
