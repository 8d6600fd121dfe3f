import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause key in a race and the pause menu: resume, restart, end race, and hiding the screen.
 */
public class PauseTest extends GameTest {

	@Test
	public void pauseMenuResumesRestartsEndsAndHidingPauses() throws Exception {
		toMainMenu();
		pick(engine.optionsItem);
		pick(engine.backItem);
		pick(engine.groupItem);
		press(LEFT_SOFT);
		RaceTrack race = racing();

		press(RIGHT_SOFT);
		assertSame(engine.trackMenu, menu());
		assertEquals(3, engine.phase);
		assertTrue((Boolean) field(race, "paused"));

		pick(engine.backToRaceItem);
		waitFor("the race to go on", 2000, () -> state() == 1 && engine.phase == 5);
		assertFalse((Boolean) field(race, "paused"));

		engine.hideNotify();
		assertTrue((Boolean) field(race, "paused"));
		engine.showNotify();
		waitFor("the pause menu after the screen comes back", 2000, () -> state() == 2 && menu() == engine.trackMenu);

		pick(engine.continueItem);
		RaceTrack again = racing();
		assertNotSame(race, again);

		press(RIGHT_SOFT);
		pick(engine.creditsItem);
		assertEquals(Engine.texts[52] + "\n", text(menu()));
		press(RIGHT_SOFT);
		assertSame("No goes back to the pause menu", engine.trackMenu, menu());
		pick(engine.creditsItem);
		press(LEFT_SOFT);
		assertSame(engine.mainMenu, menu());
		assertNull(Engine.track);
	}

	/** Waits until the countdown of a newly started race is over and the skier moves. */
	private static RaceTrack racing() throws Exception {
		waitFor("the race to start", 30000, () -> state() == 1 && Engine.track != null
				&& (Boolean) field(Engine.track, "racing") && RaceTrack.player.speed > 0);
		return Engine.track;
	}
}
