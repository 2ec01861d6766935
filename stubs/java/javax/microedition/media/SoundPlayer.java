/*
 * Stand-in (stubs/) for the handset's media players, over Java Sound. "audio/midi" plays on a
 * Sequencer that feeds one shared Synthesizer; any other type is sampled audio that Java Sound
 * can read (WAV, AU, AIFF) and plays on a Clip. Events go to the listeners on a thread of their
 * own. The sequencer or clip is held from prefetch until stop, close or the end of media, and
 * taken again by start(), which after the end of media plays from the start again.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.UnsupportedAudioFileException;

final class SoundPlayer implements Player, VolumeControl, TempoControl {

	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "player events");
		thread.setDaemon(true);
		return thread;
	});
	private static Synthesizer synthesizer;

	private final String type;
	private final byte[] data;
	private Sequence sequence;
	private float fileTempo = 120;
	private float tempoFactor = 1;
	private Sequencer sequencer;
	private Receiver synthReceiver;
	private Clip clip;
	private long position;
	private int state = UNREALIZED;
	private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
	private volatile int level = 100;
	private volatile boolean muted;

	SoundPlayer(InputStream stream, String type) throws IOException, MediaException {
		this.type = type;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		data = out.toByteArray();
		try {
			if ("audio/midi".equals(type)) {
				sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
				fileTempo = firstTempo(sequence);
			} else {
				AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
			}
		} catch (InvalidMidiDataException | UnsupportedAudioFileException e) {
			throw new MediaException("cannot play " + type + ": " + e.getMessage());
		}
	}

	/** The tempo that the file sets first, in beats per minute (MIDI's default is 120). */
	private static float firstTempo(Sequence sequence) {
		long firstTick = Long.MAX_VALUE;
		float bpm = 120;
		for (Track track : sequence.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				MidiMessage message = event.getMessage();
				if (message instanceof MetaMessage && ((MetaMessage) message).getType() == 0x51 && event.getTick() < firstTick) {
					byte[] mpq = ((MetaMessage) message).getData();
					firstTick = event.getTick();
					bpm = 60000000f / (((mpq[0] & 0xff) << 16) | ((mpq[1] & 0xff) << 8) | (mpq[2] & 0xff));
				}
			}
		}
		return bpm;
	}

	private static synchronized Synthesizer synthesizer() throws Exception {
		if (synthesizer == null) {
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
		}
		return synthesizer;
	}

	private void checkClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private void acquire() throws MediaException {
		try {
			if (sequence != null) {
				final Sequencer own = MidiSystem.getSequencer(false);
				sequencer = own;
				own.open();
				synthReceiver = synthesizer().getReceiver();
				own.getTransmitter().setReceiver(new VolumeReceiver(synthReceiver));
				own.setSequence(sequence);
				own.setTempoFactor(tempoFactor);
				own.setMicrosecondPosition(position);
				own.addMetaEventListener(message -> {
					if (message.getType() == 47) {
						EVENTS.execute(() -> endOfMedia(own));
					}
				});
			} else {
				final Clip own = AudioSystem.getClip();
				clip = own;
				own.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
				own.setMicrosecondPosition(position);
				applyVolume();
				own.addLineListener(event -> {
					if (event.getType() == LineEvent.Type.STOP) {
						EVENTS.execute(() -> endOfMedia(own));
					}
				});
			}
		} catch (Exception e) {
			release();
			throw new MediaException(e.toString());
		}
	}

	private void release() {
		if (sequencer != null) {
			sequencer.close();
			synthReceiver.close();
			sequencer = null;
		}
		if (clip != null) {
			clip.close();
			clip = null;
		}
	}

	private synchronized void endOfMedia(Object source) {
		// Events of a sequencer or clip given back already, or of stop(), are not the end
		if (state != STARTED || (source != sequencer && source != clip)) {
			return;
		}
		state = PREFETCHED;
		release();
		position = 0;
		post(PlayerListener.END_OF_MEDIA, Long.valueOf(getDuration()));
	}

	private void post(final String event, final Object eventData) {
		EVENTS.execute(() -> {
			for (PlayerListener listener : listeners) {
				listener.playerUpdate(this, event, eventData);
			}
		});
	}

	public synchronized void realize() throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			acquire();
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		if (sequencer == null && clip == null) {
			acquire();
		}
		if (sequencer != null) {
			sequencer.start();
		} else {
			clip.start();
		}
		state = STARTED;
		post(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
	}

	public synchronized void stop() throws MediaException {
		checkClosed();
		if (state != STARTED) {
			return;
		}
		state = PREFETCHED;
		position = getMediaTime();
		release();
		post(PlayerListener.STOPPED, Long.valueOf(position));
	}

	public synchronized void deallocate() {
		checkClosed();
		position = getMediaTime();
		release();
		if (state == STARTED) {
			post(PlayerListener.STOPPED, Long.valueOf(position));
		}
		if (state != UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state == CLOSED) {
			return;
		}
		release();
		state = CLOSED;
		post(PlayerListener.CLOSED, null);
	}

	/**
	 * A media time is accepted here in the UNREALIZED state too, unlike MMAPI, whose setMediaTime
	 * throws IllegalStateException there.
	 */
	public synchronized long setMediaTime(long now) throws MediaException {
		checkClosed();
		position = Math.max(0, now);
		if (sequencer != null) {
			sequencer.setMicrosecondPosition(position);
		}
		if (clip != null) {
			clip.setMicrosecondPosition(position);
		}
		return position;
	}

	/**
	 * A closed player still answers with the last position in this stub, where MMAPI's
	 * getMediaTime throws IllegalStateException in the CLOSED state.
	 */
	public synchronized long getMediaTime() {
		if (sequencer != null) {
			return sequencer.getMicrosecondPosition();
		}
		return clip != null ? clip.getMicrosecondPosition() : position;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return sequence != null ? sequence.getMicrosecondLength() : TIME_UNKNOWN;
	}

	public String getContentType() {
		return type;
	}

	/** Not used by the MIDlet: a player plays once a start. */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.remove(listener);
	}

	public Control[] getControls() {
		return sequence != null ? new Control[] { (VolumeControl) this, (TempoControl) this } : new Control[] { this };
	}

	public Control getControl(String controlType) {
		// Only the short names match in this stub, unlike MMAPI, which also accepts the fully
		// qualified name such as javax.microedition.media.control.VolumeControl. Such a name gives
		// null here, and a null type throws NullPointerException rather than MMAPI's
		// IllegalArgumentException.
		if (controlType.equals("VolumeControl") || (controlType.equals("TempoControl") && sequence != null)) {
			return this;
		}
		return null;
	}

	// VolumeControl: MIDI note velocities are scaled, a clip's gain is set

	public void setMute(boolean mute) {
		muted = mute;
		applyVolume();
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int newLevel) {
		level = Math.max(0, Math.min(100, newLevel));
		applyVolume();
		return level;
	}

	public int getLevel() {
		return level;
	}

	private synchronized void applyVolume() {
		if (clip == null) {
			return;
		}
		try {
			((BooleanControl) clip.getControl(BooleanControl.Type.MUTE)).setValue(muted);
			FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			gain.setValue(level == 0 ? gain.getMinimum() : Math.max(gain.getMinimum(), (float) (20 * Math.log10(level / 100.0))));
		} catch (IllegalArgumentException e) {
			// the line has no such control
		}
	}

	// TempoControl: the tempo factor of the sequencer, relative to the file's own tempo

	public synchronized int setTempo(int millitempo) {
		tempoFactor = millitempo / 1000f / fileTempo;
		if (sequencer != null) {
			sequencer.setTempoFactor(tempoFactor);
		}
		return millitempo;
	}

	private final class VolumeReceiver implements Receiver {
		private final Receiver target;

		VolumeReceiver(Receiver target) {
			this.target = target;
		}

		public void send(MidiMessage message, long timeStamp) {
			if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON) {
				ShortMessage note = (ShortMessage) message;
				try {
					message = new ShortMessage(ShortMessage.NOTE_ON, note.getChannel(), note.getData1(), muted ? 0 : note.getData2() * level / 100);
				} catch (InvalidMidiDataException e) {
					return;
				}
			}
			target.send(message, -1);
		}

		public void close() {
		}
	}
}
