/*
 * Stand-in (stubs/) for MMAPI's TempoControl, which MicroEmulator's jar lacks; SoundPlayer
 * implements it for MIDI players. Only the member that the MIDlet calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Unlike MMAPI's, this has no getTempo and does not extend RateControl.
 */
public interface TempoControl extends Control {

	/** Sets the playback tempo in milli-beats per minute (120000 is 120 BPM); returns it. */
	int setTempo(int millitempo);
}
