/*
 * Drives the running game through its menus with key presses and checks start-up, help paging, the
 * about text, settings that outlast a restart, high-score ranking and clearing, dropping an
 * unreadable save, and quitting. The tests run in name order, so z_exitEndsTheMidlet comes last,
 * after which the engine thread is gone. restart throws away the current Engine and starts the
 * midlet again, so the next state comes only from what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the menus without a race: start, help, about, settings, high scores, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameTest {

	@Test
	public void a_startShowsIntroThenLanguageChoiceThenMainMenu() throws Exception {
		// The recorded start states must hold -2 before -3, and a -1 after both; lastIndexOf is
		// used so that an earlier -1 cannot break the order.
		int backdrop = startStates.indexOf(-2), splash = startStates.indexOf(-3);
		assertTrue("intro screens " + startStates, backdrop >= 0 && splash > backdrop && startStates.lastIndexOf(-1) > splash);
		// first start with two languages: the language choice comes first
		Item language = (Item) menu().items.elementAt(0);
		// On a first start the language menu comes before the main menu, and two choices mean two
		// languages.
		assertNotSame(engine.mainMenu, menu());
		assertEquals(2, language.choices.length);
		// The right soft key accepts the highlighted language and moves on to the main menu.
		press(RIGHT_SOFT);
		assertSame(engine.mainMenu, menu());
		assertEquals("Play\nSettings\nHelp\nAbout\nQuit\n", text(menu()));
	}

	@Test
	public void b_helpHasTwoPages() throws Exception {
		toMainMenu();
		pick(engine.helpItem);
		Menu help = menu();
		String first = text(help);
		// On the first page only forward paging is offered, and RIGHT then LEFT must bring back
		// exactly the first text.
		assertTrue(help.hasNext);
		assertFalse(help.hasPrevious);
		press(RIGHT);
		assertTrue(help.hasPrevious);
		assertFalse(help.hasNext);
		String second = text(help);
		assertTrue(second.startsWith("Championship"));
		assertFalse(first.equals(second));
		press(LEFT);
		assertEquals(first, text(help));
		press(RIGHT_SOFT);
		assertSame(engine.mainMenu, menu());
	}

	@Test
	public void c_aboutShowsTheVersion() throws Exception {
		toMainMenu();
		pick(engine.aboutItem);
		// The menu text is passed as the failure message, so a wrong version shows what was
		// printed.
		assertTrue(text(menu()), text(menu()).contains("Version: 1.0.0"));
		press(RIGHT_SOFT);
		assertSame(engine.mainMenu, menu());
	}

	@Test
	public void d_settingsChangeSoundVibrationLanguageAndSurviveARestart() throws Exception {
		toMainMenu();
		pick(engine.settingsItem);
		// medium volume and vibration on by default: sound down to Off, vibration Off, language German
		assertEquals(2, GMIDlet.getSetting(3));
		// At medium volume playSound creates a player, which is read by reflection.
		GMIDlet.playSound(0);
		assertNotNull(field(GMIDlet.class, "player"));
		press(LEFT);
		press(LEFT);
		assertEquals(0, GMIDlet.getSetting(3));
		// DOWN moves to the vibration row, where one LEFT turns setting 4 off.
		press(DOWN);
		press(LEFT);
		assertEquals(0, GMIDlet.getSetting(4));
		// On the language row RIGHT switches to German, and the texts are reloaded at once, as
		// texts[12] and the "Ton" row show.
		press(DOWN);
		press(RIGHT);
		assertEquals("Deutsch", Engine.texts[12]);
		assertTrue(text(menu()).startsWith("Ton"));
		// with the sound off, playSound starts no player
		GMIDlet.playSound(0);
		assertNull(field(GMIDlet.class, "player"));
		press(RIGHT_SOFT);
		assertSame(engine.mainMenu, menu());

		// After the restart all three changes are still in force and the language choice is
		// skipped.
		restart();
		assertSame("no language choice once one is saved", engine.mainMenu, menu());
		assertEquals(0, GMIDlet.getSetting(3));
		assertEquals(0, GMIDlet.getSetting(4));
		assertEquals("Deutsch", Engine.texts[12]);
	}

	@Test
	public void e_highScoresAreOrderedShownAndClearedAfterConfirmation() throws Exception {
		// recordScore keeps the five best, highest first, and returns the rank or -1
		assertEquals(0, engine.recordScore(300));
		assertEquals(0, engine.recordScore(500));
		assertEquals(2, engine.recordScore(100));
		assertEquals(1, engine.recordScore(400));
		assertEquals(-1, engine.recordScore(0));
		assertEquals(4, engine.recordScore(50));
		assertEquals(-1, engine.recordScore(20));
		assertEquals(4, engine.recordScore(60));
		assertArrayEquals(new long[]{500, 400, 300, 100, 60}, (long[]) field(engine, "bestTimes"));

		toMainMenu();
		pick(engine.playItem);
		pick(engine.scoresItem);
		// rows: place, then the player's name (none given) and the score
		assertEquals("1:   500 \n2:   400 \n3:   300 \n4:   100 \n5:   60 \n", text(menu()));
		// The first left soft key only asks for confirmation with texts[30]; the second clears the
		// list and shows texts[33].
		press(LEFT_SOFT);
		assertEquals(Engine.texts[30] + "\n", text(menu()));
		press(LEFT_SOFT);
		assertEquals(0, ((long[]) field(engine, "bestTimes"))[0]);
		assertEquals(Engine.texts[33] + "\n", text(menu()));
	}

	@Test
	public void f_aSaveThatDoesNotReadIsDropped() throws Exception {
		// A real save is written first, then its record 1 in store "op" is overwritten with two
		// bytes that cannot be read. After the restart the best time and the unlocked count must
		// be back at zero.
		engine.recordScore(700);
		engine.saveGame();
		RecordStore store = RecordStore.openRecordStore("op", false);
		store.setRecord(1, new byte[]{6, 0}, 0, 2);
		store.closeRecordStore();

		restart();
		assertEquals(0, ((long[]) field(engine, "bestTimes"))[0]);
		assertEquals(0, engine.unlocked);
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		toMainMenu();
		pick(engine.quitItem);
		// The join waits at most five seconds; quitting must set phase -1 and let the thread end.
		Engine.thread.join(5000);
		assertEquals(-1, engine.phase);
		assertFalse(Engine.thread.isAlive());
	}

	/** Starts the game anew, as the phone would: a new Engine that reads the saved state. */
	private static void restart() throws Exception {
		// Clearing the instance and the language index makes startApp build a new Engine and take
		// the language from the save.
		Engine.instance = null;
		Engine.langIndex = -1;
		Engine.midlet.startApp();
		waitForMenu();
		// The static engine field still points at the discarded Engine until it is set again here.
		engine = Engine.instance;
	}

	private static void assertArrayEquals(long[] expected, long[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual);
	}
}
