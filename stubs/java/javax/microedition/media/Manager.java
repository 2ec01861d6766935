/*
 * Stand-in (stubs/) for the handset's MMAPI Manager, ahead of MicroEmulator's own on the class
 * path: that one's MIDI player closes itself at the end of media, sends no STOPPED event and has
 * no TempoControl. Every player here is a SoundPlayer over Java Sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null stream throws NullPointerException here, not MMAPI's IllegalArgumentException.
		return new SoundPlayer(stream, type);
	}
}
