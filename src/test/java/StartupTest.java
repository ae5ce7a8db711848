import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start-up: the emulator check, then logos, volume screen, intro and loading bar (also one carried
 * past its end) up to the title menu.
 */
public class StartupTest {
	@Test
	public void emulatorIsRefusedThenTheGameStartsBehindTheCheck() throws Exception {
		GameHarness.start();
		assertTrue("MicroEmulator is seen as an emulator", Device.isEmulator);
		Thread.sleep(1500);
		assertEquals("nothing runs on an emulator", -2, GameHarness.splashState());

		Device.isEmulator = false;
		GameHarness.waitFor("logos to pass", 20000, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.splashState() == -1;
			}
		});
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue("the intro runs after the volume screen", GameHarness.splashState() >= 0);
		GameHarness.waitFor("the loading bar", 40000, () -> GameHarness.screen() != null && GameHarness.mode() == 2 && !loaded());
		// The loader thread's step of 2 can carry the bar past 116.
		Game.loadProgress = 117;
		GameHarness.waitFor("title menu", 5000, () -> loaded() && GameHarness.menuId() == 0);
	}

	static boolean loaded() {
		return (Boolean) GameHarness.field(Game.class, GameHarness.screen(), "loadBarFull");
	}
}
