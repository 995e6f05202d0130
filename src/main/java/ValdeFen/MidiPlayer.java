package ValdeFen;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time. The player is created once and reused until stop() discards
 * it.
 */
public final class MidiPlayer {

	private Player player;

	private VolumeControl volumeControl;

	private boolean loaded;

	public boolean enabled;

	public MidiPlayer() {
		this.enabled = false; 
	}

	private boolean load(String midiFilename, int loop, int volume) {
		try {
			this.player = Manager.createPlayer(this.getClass().getResourceAsStream(midiFilename), "audio/midi");
			this.player.setLoopCount(loop);
			this.player.prefetch();
			this.player.realize();
			this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
			this.volumeControl.setLevel(volume);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		// A player that failed to load is discarded, so the next play loads it again.
		this.stop();
		return false;
	}

	public final boolean play(String midiFilename, int loop, int volume) {
		try{
			// Only the first call, or the first call after stop() or a failed load, loads the
			// player. Later calls ignore the filename, loop and volume and restart the loaded
			// player.
			if (this.player == null) {
				this.loaded = load(midiFilename, loop, volume);
			}
			if (this.loaded) {
				resumePending = false;
				try {
					this.player.start();
					return true;
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			return false;
		}catch(Exception e){
			this.stop();
			return false;
		}
	}

	/** 
	 * Redemarre la musique en cours de jeu, si precedemment arretee.
	 */
	private boolean resume() {
		if (this.loaded == false) {
			return false;
		}
		resumePending = false;
		try {
			this.player.start();
			return true;
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return false;
	}

	public final boolean stop() {
		if (this.player != null) {
			try {
				this.player.stop();
				this.player.close();
				this.player = null;
				System.gc();
				return true;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * This is static, so every MidiPlayer shares it. play() and resume() clear it, and nothing in
	 * this class sets it to true.
	 */
	private static boolean resumePending = false;
	
	/** Redemarre la musique du jeu si une reprise est en attente. */
	public final void resumeIfPending() {
		if (resumePending) {
			resumePending = false; // n'appeler qu'une fois par reprise.
			this.resume();
		}
	}
	public static boolean isPendingResume() {
		return resumePending;
	}
}
