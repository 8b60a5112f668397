/*
 * Wraps one media Player held in a static field, so each new SoundPlayer replaces the player that
 * the static play and stop act on. The audio comes from the GameScreen.auPack archive, or from the
 * classpath when the archive has no such entry.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
	static Player player;

	public SoundPlayer(String path, String fileExtension) {
		player = createPlayer(path, fileExtension);
	}

	private static Player createPlayer(String path, String fileExtension) {
		Player mediaPlayer = null;
		try {
			InputStream stream;
			// Open the stream from the consolidated asset pack first
			if((stream = GameScreen.auPack.openStream(path)) == null) {
				// Otherwise try getting resource
				stream = "".getClass().getResourceAsStream(path);
			}
			mediaPlayer = Manager.createPlayer(stream, fileExtension);
			mediaPlayer.realize();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mediaPlayer;
	}
	
	public static void play(int loopCount) {
		// Nothing plays while the first gameData entry is zero.
		if (GameScreen.gameData[0] == 0) return;
		if (player == null) return;
		try {
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stop() {
		if (player == null) return;
		try {
			player.stop();
			player.setMediaTime(0L);
			// On 208 by 208 screens the player also releases its resources after rewinding.
			if (GameCanvas.screenWidth == 208 && GameCanvas.screenHeight == 208) {
				player.deallocate();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
