// Stand-in for a sound card, for the tests (see the class comment).
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the computer's sound card, for tests on machines without one (CI has none). Java
 * Sound finds it through META-INF/services/javax.sound.sampled.spi.MixerProvider. It offers one
 * mixer with one SourceDataLine that takes the audio and drops it, at the pace a sound card
 * would play it. With it the Java synthesizer opens, so MicroEmulator's MIDI players (a
 * javax.sound.midi sequencer) open and play, silently; without it they never open.
 */
public final class SilentAudioDevice extends MixerProvider {
	/**
	 * Mixer.Info's constructor is protected, so the empty anonymous subclass is what lets this
	 * class create one; getMixer compares requests with this one instance.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a sound card that plays nothing", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// Each matching request gets a new SilentMixer, which holds no state; any other Mixer.Info
		// gets null.
		return INFO.equals(info) ? new SilentMixer() : null;
	}

	static final class SilentMixer implements Mixer {
		/**
		 * A SourceDataLine for signed 16-bit little-endian PCM (false is the big-endian flag);
		 * rate, channels and frame size are NOT_SPECIFIED, so any value of them fits, and no
		 * buffer size is set.
		 */
		static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
						AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false) }, AudioSystem.NOT_SPECIFIED,
				AudioSystem.NOT_SPECIFIED);

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		/**
		 * Under Java Sound's matching rules a request fits when LINE's class is its class or a
		 * subclass and its formats fit LINE's format, so a SourceDataLine in 16-bit signed
		 * little-endian PCM is granted.
		 */
		public boolean isLineSupported(Line.Info info) {
			return info.matches(LINE);
		}

		/**
		 * Each granted request makes a new, unopened SilentLine; the caller opens it with its own
		 * format.
		 */
		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("no line " + info);
			}
			return new SilentLine();
		}

		/**
		 * NOT_SPECIFIED tells Java Sound there is no limit on lines open at once.
		 */
		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		/**
		 * The mixer has nothing to set up: open and close do nothing and isOpen reports true
		 * throughout.
		 */
		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/** Accepts the audio and drops it, sleeping as long as it would take to play. */
	static final class SilentLine implements SourceDataLine {
		/**
		 * Set by open; write and the position methods divide by its frame size and rate, so they
		 * need an opened line.
		 */
		AudioFormat format;
		int bufferSize;
		/**
		 * Frames taken by write so far, the base of every position the line reports.
		 */
		long frames;
		boolean open, running;

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			// With no size given the buffer holds half a second: at 44100 frames/s and 4-byte
			// frames that is 44100 × 4 / 2 = 88200 bytes.
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
			open = true;
		}

		public void open(AudioFormat format) {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open() {
			// 44.1 kHz 16-bit stereo signed little-endian, a format that fits LINE.
			open(new AudioFormat(44100, 16, 2, true, false));
		}

		/**
		 * Bytes count as whole frames: 17640 bytes of 4-byte frames at 44100 Hz are 4410 frames
		 * and a 100 ms sleep; an interrupt ends the sleep early, and len is returned either way.
		 */
		public int write(byte[] b, int off, int len) {
			int n = len / format.getFrameSize();
			frames += n;
			try {
				Thread.sleep((long) (n * 1000L / format.getFrameRate()));
			} catch (InterruptedException e) {
			}
			return len;
		}

		/**
		 * Nothing is held back, since write has already waited out the audio, so drain and flush
		 * have nothing to do.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * The whole buffer always reads as free, so writers never wait for room before calling
		 * write.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		/**
		 * Frames over rate: 44100 frames at 44100 Hz give 1000000 µs.
		 */
		public long getMicrosecondPosition() {
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return SilentMixer.LINE;
		}

		public void close() {
			open = false;
			running = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
