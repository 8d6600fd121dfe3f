import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The duel: player 1 races, then player 2 against player 1's ghost, and the winner is named.
 */
public class DuelTest extends GameTest {

	@Test
	public void secondPlayerRacesTheGhostAndTheWinnerIsNamed() throws Exception {
		toMainMenu();
		pick(engine.playItem);
		pick(engine.duelItem);
		pick(engine.firstGroupItem);
		press(LEFT_SOFT);
		assertTrue(RaceTrack.duelMode);
		race(true);
		assertTrue(text(menu()), text(menu()).contains(Engine.texts[9] + " 1"));
		assertSame(engine.secondRunItem, menu().leftCommand);

		press(LEFT_SOFT);
		assertTrue(RaceTrack.replaying);
		ghostSeen = false;
		// player 2 does not tuck, so player 1's ghost runs ahead in view
		race(false);
		assertTrue("player 1's ghost was never in view", ghostSeen);
		assertTrue(text(menu()), text(menu()).contains(Engine.texts[9] + " 2"));
		assertTrue(text(menu()), text(menu()).contains(Engine.texts[9] + " 1  " + Engine.texts[55]));
	}
}
