/*
 * Plays a championship through the menus as four tests that must run in name order, because each
 * starts where the one before left the game and they pass standings and savedPoints along. The
 * first race checks points, autosave and unlocking. The second saves into a slot. The third jumps
 * to the last track for the final rank and high score. The fourth loads the slot back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The championship: points and standings, autosave, unlocking, saving into a slot and loading it, and
 * the final rank with its high score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest extends GameTest {

	/**
	 * Points by finishing place, first place first; places past 30 score nothing.
	 */
	static final int[] POINTS = {100, 80, 60, 50, 45, 40, 36, 32, 29, 26, 24, 22, 20, 18, 16, 15, 14, 13, 12, 11, 10,
		9, 8, 7, 6, 5, 4, 3, 2, 1};

	/**
	 * The player's entry is the last index of levelScores.
	 */
	static final int PLAYER = RaceTrack.entryCount - 1;

	static Menu standings;

	static int savedPoints;

	@Test
	public void a_raceScoresPointsAutosavesAndUnlocksTheNextTrack() throws Exception {
		toMainMenu();
		pick(engine.playItem);
		pick(engine.championshipItem);
		assertTrue(Engine.campaign);
		assertEquals(0, Engine.trackId);
		race(true);

		// the top 30 score, and the standings are ordered by points
		assertEquals(718, Arrays.stream(Engine.levelScores).sum());
		for (int i = 1; i < RaceTrack.entryCount; i++) {
			assertTrue(Engine.levelScores[RaceTrack.ranking[i - 1]] >= Engine.levelScores[RaceTrack.ranking[i]]);
		}
		assertEquals(1, Engine.trackId);
		// Slot 0 holds the autosave written after the race.
		byte[][] slots = (byte[][]) field(engine, "savedStates");
		String[] header = new String[2];
		RaceTrack.readHeader(new DataInputStream(new ByteArrayInputStream(slots[0])), header);
		assertEquals(Engine.trackNames[2], header[0]);
		assertEquals(1, engine.unlocked);

		assertTrue(text(menu()).startsWith(Engine.texts[41]));
		press(LEFT_SOFT);
		Menu results = menu();
		// Reads the player's place from the line of the results text that starts with a number and
		// a dot before the player's name.
		int place = Integer.parseInt(text(results).replaceAll("(?s).*\n(\\d+)\\.Maria Riesch.*", "$1"));
		assertEquals(place <= 30 ? POINTS[place - 1] : 0, Engine.levelScores[PLAYER]);
		press(FIRE);
		standings = menu();
		assertTrue(text(standings).contains(Engine.texts[39] + "  " + Engine.levelScores[PLAYER]));
		assertSame(engine.startItem, standings.leftCommand);
	}

	@Test
	public void b_standingsSaveIntoASlot() throws Exception {
		// The right soft key then fire stores the state: slot 1 gets it and the autosave in slot 0
		// is cleared.
		press(RIGHT_SOFT);
		press(FIRE);
		byte[][] slots = (byte[][]) field(engine, "savedStates");
		assertNotNull(slots[1]);
		assertNull("a manual save replaces the autosave", slots[0]);
		assertSame(standings, menu());
		assertSame(engine.mainMenuItem, standings.rightCommand);
		// Kept for the load test, which clears levelScores first.
		savedPoints = Engine.levelScores[PLAYER];
	}

	@Test
	public void c_lastRaceGivesTheFinalRankAndAHighScore() throws Exception {
		// straight on to the last track, in place of the races between
		Engine.trackId = Engine.trackNumbers - 1;
		// The left soft key is startItem, which starts the race at trackId.
		press(LEFT_SOFT);
		race(true);
		press(FIRE);
		// A zero-based rank, so rank 0 is the winner.
		int rank = 0;
		while (RaceTrack.ranking[rank] != PLAYER) {
			rank++;
		}
		press(LEFT_SOFT);
		String summary = text(menu()).replace('\n', ' ');
		// Ranks 0 to 3 show hints[rank]; lower ranks show texts[56] and the one-based place.
		assertTrue(summary, summary.contains(rank <= 3 ? Engine.hints[rank] : Engine.texts[56] + " " + (rank + 1)));
		assertEquals(Engine.levelScores[PLAYER], ((long[]) field(engine, "bestTimes"))[0]);
		press(LEFT_SOFT);
		assertSame(engine.mainMenu, menu());
	}

	@Test
	public void d_loadFromPlayContinuesAtTheSavedRace() throws Exception {
		byte[][] slots = (byte[][]) field(engine, "savedStates");
		// slot 2 holds a state of another version, which is listed but cannot be loaded; slot 3 does not read
		Engine.trackId = 0;
		// A state written while compatibleVersion is 7 belongs to another version once it is back
		// at 0.
		Engine.compatibleVersion = 7;
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		RaceTrack.writeState(new DataOutputStream(other));
		Engine.compatibleVersion = 0;
		slots[2] = other.toByteArray();
		slots[3] = new byte[]{0, 1};
		// Cleared so that the later check shows the points came from the loaded slot.
		Arrays.fill(Engine.levelScores, 0);

		pick(engine.playItem);
		pick((Item) field(engine, "loadItem"));
		Menu load = menu();
		// Listing the slots drops slot 3, which does not read.
		assertNull(slots[3]);
		assertEquals(3, load.items.size());
		assertEquals(2, ((Item) load.items.elementAt(2)).type);
		assertEquals(8, ((Item) load.items.elementAt(0)).type);
		assertArrayEquals(new String[]{Engine.trackNames[2], Engine.texts[32] + ": " + savedPoints},
				(String[]) ((Item) load.items.elementAt(0)).target);
		// Fire loads the first selectable entry, the save from slot 1.
		press(FIRE);
		assertTrue(Engine.campaign);
		assertEquals(1, Engine.trackId);
		assertEquals(savedPoints, Engine.levelScores[PLAYER]);
		assertNotNull(Engine.track);
		assertTrue(text(menu()).contains(Engine.trackNames[2]));
	}
}
