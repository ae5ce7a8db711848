import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up: the emulator check, then logos, volume screen, intro and loading bar up to the title menu. */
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
		GameHarness.waitFor("title menu", 40000, new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.screen() != null && GameHarness.mode() == 2 && GameHarness.menuId() == 0 && Game.loadProgress >= 116;
			}
		});
	}
}
