import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;

/**
 * Starts the game in MicroEmulator's headless mode, once per test class (each class runs in a JVM of its
 * own), and plays it through Engine's key handlers as the emulator would.
 */
public abstract class GameTest {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Engine engine;

	/** The screen states (Engine.state) seen while the game started, in order. */
	static final List<Integer> startStates = new ArrayList<Integer>();

	/** Set when the race loop sees player 1's ghost in view. */
	static boolean ghostSeen;

	interface Condition {
		boolean met() throws Exception;
	}

	@BeforeClass
	public static void startGame() throws Exception {
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GMIDlet",
				"--propertiesjad", "target/skirace.jad"});
		waitForMenu();
		engine = Engine.instance;
	}

	/** Waits for the first menu of a starting Engine, noting the screens shown on the way. */
	static void waitForMenu() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (Engine.instance == null || Engine.instance.currentMenu == null) {
			if (Engine.instance != null) {
				Integer state = (Integer) field(Engine.instance, "state");
				if (startStates.isEmpty() || !startStates.get(startStates.size() - 1).equals(state)) {
					startStates.add(state);
				}
			}
			assertTrue("no menu after 30 s", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void waitFor(String what, long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static int state() throws Exception {
		return (Integer) field(engine, "state");
	}

	static Menu menu() {
		return engine.currentMenu;
	}

	/**
	 * Presses and releases a key. A key that Engine queues for its loop (in a race only the pause key) is
	 * waited for until the loop has taken and handled it: the loop is back at its tick, or the key has sent
	 * it on to load or race, or ended it.
	 */
	static void press(int key) throws Exception {
		int phase = engine.phase;
		boolean queued = state() != 1 || key == GMIDlet.keyCodes[11];
		engine.keyPressed(key);
		if (queued) {
			waitFor("the game to handle key " + key, 10000, () -> engine.pendingKey == 0
					&& (atTick() || engine.phase != phase && engine.phase != 3 || !Engine.thread.isAlive()));
		}
		engine.keyReleased(key);
	}

	/** Whether the game's thread waits in Engine.run for the next tick of the menu loop. */
	private static boolean atTick() {
		StackTraceElement[] stack = Engine.thread.getStackTrace();
		int i = 0;
		while (i < stack.length && stack[i].getClassName().equals("java.lang.Object")) {
			i++;
		}
		return i > 0 && i < stack.length && stack[i].getClassName().equals("Engine")
				&& stack[i].getMethodName().equals("run");
	}

	/** Moves the selection of the current menu to item and fires. */
	static void pick(Item item) throws Exception {
		Menu menu = menu();
		int index = menu.items.indexOf(item);
		assertTrue("item not in the menu", index >= 0);
		for (int i = 0; menu.selected != index; i++) {
			assertTrue("item cannot be selected", i < menu.items.size());
			press(DOWN);
		}
		press(FIRE);
	}

	/** The texts a menu shows: titles, strings, lines and both sides of rows. */
	static String text(Menu menu) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < menu.items.size(); i++) {
			Item item = (Item) menu.items.elementAt(i);
			if (item.titleId >= 0) {
				s.append(Engine.texts[item.titleId]);
			} else if (item.target instanceof String) {
				s.append(item.target);
			} else if (item.target instanceof String[]) {
				String[] lines = (String[]) item.target;
				for (int j = 0; j < lines.length; j++) {
					s.append(lines[j]).append(' ');
				}
			}
			s.append('\n');
		}
		return s.toString();
	}

	/**
	 * Races the track now loading as a player would: steers back to the track's centre line, holding the
	 * tuck key when tuck is set, until the race ends and its results are shown.
	 */
	static void race(boolean tuck) throws Exception {
		long end = System.currentTimeMillis() + 150000;
		while (Engine.track != null || engine.phase != 3) {
			assertTrue("the race did not end", System.currentTimeMillis() < end);
			Racer player = RaceTrack.player;
			if (state() == 1 && player != null) {
				int lane = player.x - RaceTrack.centerX;
				if (tuck) {
					engine.keyPressed(UP);
				}
				steer(LEFT, lane > 6);
				steer(RIGHT, lane < -6);
				ghostSeen |= RaceTrack.replaying && RaceTrack.ghost.visible;
			}
			Thread.sleep(30);
		}
	}

	private static void steer(int key, boolean on) {
		if (on) {
			engine.keyPressed(key);
		} else {
			engine.keyReleased(key);
		}
	}

	/** From any menu back to the main menu, as the menus' back commands lead. */
	static void toMainMenu() {
		engine.setMenu(engine.mainMenu);
	}
}
