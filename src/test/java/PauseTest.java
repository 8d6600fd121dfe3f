/*
 * Starts a single race on the first track group and works the pause menu: the right soft key
 * pauses (phase 3), and resume returns to racing (phase 5). hideNotify pauses the race, and
 * showNotify brings back the pause menu. Restart builds a new RaceTrack, and ending the race asks
 * for confirmation, where No returns to the pause menu and Yes goes to the main menu with
 * Engine.track cleared.
 */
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
		pick(engine.playItem);
		pick(engine.singleRaceItem);
		pick(engine.firstGroupItem);
		// The left soft key starts the race on the selected track.
		press(LEFT_SOFT);
		RaceTrack race = racing();

		press(RIGHT_SOFT);
		assertSame(engine.pauseMenu, menu());
		assertEquals(3, engine.phase);
		assertTrue((Boolean) field(race, "paused"));

		pick(engine.resumeItem);
		waitFor("the race to go on", 2000, () -> state() == 1 && engine.phase == 5);
		assertFalse((Boolean) field(race, "paused"));

		// Hiding pauses the race at once, but the pause menu is only waited for after the screen
		// comes back.
		engine.hideNotify();
		assertTrue((Boolean) field(race, "paused"));
		engine.showNotify();
		waitFor("the pause menu after the screen comes back", 2000, () -> state() == 2 && menu() == engine.pauseMenu);

		pick(engine.restartItem);
		RaceTrack again = racing();
		assertNotSame(race, again);

		press(RIGHT_SOFT);
		pick(engine.endRaceItem);
		// The confirmation shows texts[52] alone.
		assertEquals(Engine.texts[52] + "\n", text(menu()));
		press(RIGHT_SOFT);
		assertSame("No goes back to the pause menu", engine.pauseMenu, menu());
		pick(engine.endRaceItem);
		press(LEFT_SOFT);
		assertSame(engine.mainMenu, menu());
		assertNull(Engine.track);
	}

	/** Waits until the countdown of a newly started race is over and the skier moves. */
	private static RaceTrack racing() throws Exception {
		// A positive skier speed is required, so the countdown is surely over before keys are
		// pressed.
		waitFor("the race to start", 30000, () -> state() == 1 && Engine.track != null
				&& (Boolean) field(Engine.track, "racing") && RaceTrack.player.speed > 0);
		return Engine.track;
	}
}
