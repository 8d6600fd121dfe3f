/*
 * Opens the track menu of the first group and steps RIGHT to track 1, which is locked: the tip
 * texts[37] appears, there is no left command, and neither the left soft key nor FIRE starts a
 * race. Back on track 0 the tip is empty and the race runs to its results, which are checked for
 * ranking order, a named racer and their two commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A single race: choosing a track, a locked one refusing to start, a race run to its results.
 */
public class SingleRaceTest extends GameTest {

	@Test
	public void lockedTrackShowsTipAndUnlockedOneRacesToResults() throws Exception {
		toMainMenu();
		pick(engine.playItem);
		pick(engine.singleRaceItem);
		pick(engine.firstGroupItem);
		Menu select = menu();
		assertSame(engine.selectMenu, select);
		assertEquals(0, Engine.trackId);

		press(RIGHT);
		assertEquals(1, Engine.trackId);
		assertTrue(text(select).contains(Engine.texts[37]));
		assertEquals("Unlock it in the championship", Engine.texts[37]);
		assertNull(select.leftCommand);
		press(LEFT_SOFT);
		press(FIRE);
		assertNull("a locked track does not start", Engine.track);

		press(LEFT);
		assertEquals(0, Engine.trackId);
		assertEquals("", Engine.texts[37]);
		press(LEFT_SOFT);
		race(true);

		Menu results = menu();
		// everyone is ranked by finish time, fastest first
		for (int i = 1; i < RaceTrack.entryCount; i++) {
			assertTrue(RaceTrack.finishTimes[RaceTrack.ranking[i - 1]] <= RaceTrack.finishTimes[RaceTrack.ranking[i]]);
		}
		assertTrue(text(results), text(results).contains("Maria Riesch"));
		assertSame(engine.mainMenuItem, results.leftCommand);
		assertSame(engine.restartItem, results.rightCommand);
		press(LEFT_SOFT);
		assertSame(engine.mainMenu, menu());
	}
}
