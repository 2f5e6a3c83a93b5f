/*
 * Boots MicroEmulator headless on the built jar, waits until Game.sound is set, then checks that
 * two sounds were loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/** The jar as MicroEmulator loads it, through its own MIDlet class loader. */
public class SoundLoaderIT {
	@Test
	public void readsTheSoundPackIntoSoundCountPlayers() throws Exception {
		Headless.main(new String[] { "target/game.jar" });
		Phone.waitFor(() -> MIDletResourceLoader.classLoader != null
				&& MIDletResourceLoader.classLoader.loadClass("Game").getField("sound").get(null) != null);
		// Statics are read through the MIDlet loader, because Game from the test classpath would
		// be a separate class with its own fields.
		ClassLoader midlet = MIDletResourceLoader.classLoader;
		assertEquals(2, midlet.loadClass("Game").getField("soundCount").getInt(null));
		assertEquals(2, ((Object[]) midlet.loadClass("SoundLoader").getField("sounds").get(null)).length);
	}
}
