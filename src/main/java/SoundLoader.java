/*
 * Builds WAV players from the packed resource "/s.p": a byte giving the sound count, then, for
 * each sound, a short length followed by that many bytes. The count is stored in Game.soundCount
 * and the players in the shared sounds array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundLoader {
    public static Player[] sounds;

    public final void loadSounds() {
        DataInputStream dataInputStream = null;
        try {
            String fileName = "/s.p";
            dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            Game.soundCount = dataInputStream.readByte();
            sounds = new Player[Game.soundCount];
            for (int i = 0; i < Game.soundCount; i++) {
                short soundLength = dataInputStream.readShort();
                byte[] soundData = new byte[soundLength];
                // readFully throws if the stream ends early, so a truncated chunk never reaches a
                // Player.
                dataInputStream.readFully(soundData, 0, soundLength);
                sounds[i] = Manager.createPlayer(new ByteArrayInputStream(soundData), "audio/x-wav");
            }
        } catch (Exception e) {
            // A failure stops the loop, and any entries not yet filled stay null.
            e.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
    }
}
