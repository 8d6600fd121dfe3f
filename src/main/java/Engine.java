/*
 * Runs a MIDP racing game's canvas and main loop. One worker thread, started from run, moves
 * through phases: it loads resources, the save record and the language texts, then loops over menu
 * input or a live race until phase becomes -1. Key events are either queued in pendingKey or
 * forwarded to the RaceTrack, and onItem turns menu selections into new menus, race starts, saves
 * and settings changes. paint picks what to draw from state, which moves through the splash values
 * -2, -3 and -1 to 2 for menus and 1 for a race. Settings, progress, five save slots and five best
 * times share one record of the "op" store, written by saveGame and read back in phase 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Engine extends GameCanvas implements Runnable {

	/**
	 * Points to the most recently constructed Engine; the constructor sets it.
	 */
	public static Engine instance = null;

	/**
	 * Time after which the menu loop plays sound 0 once and resets this to Long.MAX_VALUE.
	 * pollFrame sets it one second after the canvas comes back from being hidden while a menu
	 * shows without a track.
	 */
	public long deadline = Long.MAX_VALUE;

	public static String[] texts;

	public static GMIDlet midlet;

	public static RaceTrack track;

	public final Display display;

	public Item championshipItem, firstRaceItem, singleRaceItem, startItem, quitItem, restartItem, helpItem, aboutItem, scoresItem,
			endRaceItem, mainMenuItem, resumeItem, settingsItem;

	private Item loadItem, saveItem;

	public Item playItem, firstGroupItem, secondGroupItem, thirdGroupItem, fourthGroupItem, duelItem, secondRunItem;

	private Item clearItem, confirmClearItem, confirmEndItem, volumeItem, vibrationItem, settingsBackItem, languageItem;

	public static int langCount = -1;

	public static int langIndex = -1;

	public static String[] langNames;

	/**
	 * Five saved race states written by RaceTrack.writeState. showResults fills slot 0 after each
	 * won campaign race, and only the save menu fills slots 1 to 4; null means empty.
	 */
	private byte[][] savedStates = new byte[5][];

	public Menu mainMenu, pauseMenu, currentMenu;

	private Menu languageMenu;

	/**
	 * Drawing state read by paint: -2 backdrop, -3 splash image, -1 loading screen, 2 menus, 1
	 * race. checkTimers steps -2 to -3 to -1, and setMenu moves it to 2 or 1.
	 */
	private int state = -1;

	/**
	 * Load and save slot menus.
	 */
	private Menu loadMenu, saveMenu;

	public static int trackId, variantIndex, groupIndex;

	/**
	 * Four groups of track ids read from /l. The select menu cycles variantIndex inside
	 * trackGroups[groupIndex], and groupOf maps a track id back to its group.
	 */
	public byte[][] trackGroups;

	private Image splashImage;

	/**
	 * run dispatches on this: 1 hands control to a new thread, 2 loads everything, 3 is the menu
	 * loop, 4 loads the track, 5 is the race loop, and -1 ends the program.
	 */
	public int phase = 1;

	private String playerName, playerTag;

	public static String[] hints;

	public static String[] trackNames;

	public static String defaultName;

	/**
	 * reloadTrackTexts compares this against its previous value to decide whether trackNames and
	 * hints must be read again. openLangStream reads from the text resource when it is 1 and from
	 * the "le" record store otherwise.
	 */
	public static int loadedMode;

	public static Random rand;

	private boolean noSound;

	public String host = "";

	public static long timecounter;

	public static long startTime = System.currentTimeMillis();

	public static int trackNumbers = 1;

	public static byte[][] trackData;

	public static byte[][] trackShapes;

	/**
	 * Opens the track file n, kept in trackData since /l was read.
	 */
	public static DataInputStream openLevel(int n) {
		return new DataInputStream(new ByteArrayInputStream(trackData[n]));
	}

	private long[] bestTimes;

	private String[] bestNames;

	private Menu lastMenu;

	static int compatibleVersion;

	private Item[] slotItems;

	public static Sprite splash;

	/**
	 * Highest track id the player may start; the select menu offers startItem only when trackId <=
	 * unlocked. It stays -1 until the save is read and drops to 0 when the save cannot be read.
	 */
	public int unlocked = -1;

	public Menu selectMenu;

	private String tipText;

	public static boolean campaign;

	/**
	 * showResults ranks the last entry of this array after the final campaign race.
	 */
	public static int[] levelScores = new int[RaceTrack.entryCount];

	public Menu playMenu;

	public static byte[] trackBackgrounds;

	public static Thread thread;

	/**
	 * Key queued for the menu loop.
	 */
	public int pendingKey;

	/**
	 * Set by showNotify and zeroed by hideNotify; pollFrame waits until it is positive again.
	 */
	public long shownAt;

	/**
	 * Set when the canvas is hidden. pollFrame treats any positive value as one pending return
	 * from hiding and clears it.
	 */
	public long hiddenAt;

	/**
	 * Computed in phase 2 as h/2 - fontHeight/2 - imageHeight(2)/2, which is the top of icon 2
	 * centred on the menu line. For example, h 208, font 14 and icon 30 give 104 - 7 - 15 = 82.
	 * List menus start 6 pixels below it, and paint draws the right-hand bar from it.
	 */
	public int menuTop;

	/**
	 * Pages of the help text. The menu loop swaps them into currentMenu.items, and pageIndex is
	 * the page shown.
	 */
	private Vector[] pages;

	private int pageIndex = 0;

	/**
	 * loadTexts holds this lock while it replaces texts, trackNames and hints. paint holds it for
	 * menus with flag 0x2000, so those menus never draw from a half-reloaded text table.
	 */
	private final Object drawLock = new Object();

	/**
	 * Only waited on with a 100 ms timeout; this paces the menu loop and pollFrame.
	 */
	private final Object tickLock = new Object();

	public Image bgImage, tileImage;

	/**
	 * Side length of the squares drawFade paints. paint lowers it by 2 each frame while it is
	 * positive.
	 */
	public static int fadeSize;

	public Engine(GMIDlet m) {
		// false keeps the keyPressed and keyReleased callbacks active.
		super(false);
		GMIDlet.graphics = getGraphics();
		midlet = m;
		display = Display.getDisplay(m);
		playerTag = "";
		playerName = "";
		rand = new Random(System.currentTimeMillis());
		instance = this;
	}

	/**
	 * Runs run on the caller's thread. Phase 1 there makes this canvas current, starts the worker
	 * thread and returns.
	 */
	public final void start() {
		//This is called when the game is starting
		run();
	}

	/**
	 * Draws one frame for the current state and flushes it. Menu screens get one of three frames
	 * chosen by flags: a panel for the select menu and for flag 0x20 or 0x1000 menus; a panel with
	 * a menu fitted to h - 20 for flag 0x100; otherwise the list layout, with icon 2 on the left,
	 * two rules and a bar on the right.
	 */
	public final void paint() {
		GMIDlet.graphics = getGraphics();
		int w = getWidth();
		int h = getHeight();
		int w2 = w >> 1;
		int h2 = h >> 1;
		// The origin is reset first because the menu branches shift it by 2 and a previous frame
		// may have left it moved.
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, w, h);

		if (this.state == -2) {
			drawBackdrop();
		} else if (this.state == 1) {
			track.render();
		} else if (this.state == -3) {
			if (splashImage != null) {
				GMIDlet.graphics.setColor(0x00FFFFFF);
				GMIDlet.graphics.fillRect(0, 0, w, h);
				GMIDlet.drawImage(splashImage, w2, h2, 3);
			}
		} else if (this.state == -1) {
			GMIDlet.graphics.setColor(0x00FFFFFF);
			GMIDlet.graphics.fillRect(0, 0, w, h);
			if (GMIDlet.images != null && GMIDlet.images[1] != null) {
				GMIDlet.drawIcon(1, w2, h2, 3);
				// The splash sprite is placed so that its full height, maxY - minY, sits just
				// above the bottom edge.
				splash.draw(w2, h - (-splash.getMinY() + splash.getMaxY()));
			}
		} else if (currentMenu != null) {
			GMIDlet.graphics.setColor(0x00FFFFFF);

			GMIDlet.graphics.fillRect(0, 0, w, h);
			if (currentMenu == selectMenu || (currentMenu.flags & 0x20) != 0 || (currentMenu.flags & 0x1000) != 0) {
				// h3 leaves one line of font 0 plus 4 pixels free under the panel.
				int h3 = h - 4 - GMIDlet.fontHeight(0);
				drawPanel(2, 2, w - 4, h3);
				if (GMIDlet.images[12] != null) {
					GMIDlet.drawIcon(12, w2, (2 + h3 - 5), 33);
					if (currentMenu == selectMenu) {
						// On the select menu the arrow is drawn on both sides of background image
						// 12, with orientation 3 on the left and 1 on the right. It ends on 1, the
						// orientation run gives it.
						int x = w2 - (GMIDlet.imageWidth(12) >> 1);
						int y = 2 + h3 - 5 - (GMIDlet.imageHeight(12) >> 1);
						Menu.arrow.orientation = 3;
						Menu.arrow.draw(x, y);
						Menu.arrow.orientation = 1;
						Menu.arrow.draw(x + GMIDlet.imageWidth(12), y);
					}
				} else {
					GMIDlet.drawString(0, texts[31], w2, h2, 3);
				}

				(GMIDlet.graphics).translate(2 - (GMIDlet.graphics).getTranslateX(), 0);

				currentMenu.top = 7;

				if ((currentMenu.flags & 0x2000) != 0) {
					synchronized (drawLock) {
						currentMenu.paint(GMIDlet.graphics);
					}
				} else {
					currentMenu.paint(GMIDlet.graphics);
				}

				if ((currentMenu.flags & 0x20) != 0) {
					(GMIDlet.graphics).translate(-(GMIDlet.graphics).getTranslateX(), -(GMIDlet.graphics).getTranslateY());

					splash.draw(w2, h - (-splash.getMinY() + splash.getMaxY()));
				}
			} else if ((currentMenu.flags & 0x100) != 0) {
				drawPanel(2, 2, w - 4, h - 4 - GMIDlet.fontHeight(0));
				(GMIDlet.graphics).translate(2 - (GMIDlet.graphics).getTranslateX(), 0);
				currentMenu.top = (12);

				// A negative maxHeight means the menu is not yet fitted. The first paint sets it
				// to h - 20 and lays the menu out again, and later frames reuse it.
				if (currentMenu.maxHeight < 0) {
					currentMenu.maxHeight = (h - 20);
					currentMenu.layout();
				}

				if ((currentMenu.flags & 0x2000) != 0) {
					synchronized (drawLock) {
						currentMenu.paint(GMIDlet.graphics);
					}
				} else {
					currentMenu.paint(GMIDlet.graphics);
				}
			} else {
				// midy2 is the vertical centre of one line of font 0 placed at the screen middle;
				// icon 2 and icon 15 are both drawn on it.
				int midy2 = h2 - (GMIDlet.fontHeight(0) >> 1);

				GMIDlet.drawIcon(2, 6, midy2, 6);
				GMIDlet.graphics.setColor(0x545F62);
				int lineEnd = w - 6;
				// The two rules sit 5 pixels beyond half of icon 2's height above and below the
				// line.
				int lineGap = (GMIDlet.imageHeight(2) >> 1) + 5;
				GMIDlet.graphics.drawLine(6, midy2 - lineGap, lineEnd, midy2 - lineGap);
				GMIDlet.graphics.drawLine(6, midy2 + lineGap, lineEnd, midy2 + lineGap);

				// The bar fills the height difference between icon 2 and icon 15, starting at
				// menuTop.
				int barHeight = GMIDlet.imageHeight(2) - GMIDlet.imageHeight(15);
				int barWidth = GMIDlet.imageWidth(15);
				GMIDlet.graphics.setColor(0x2668C4);
				GMIDlet.graphics.fillRect(w - 6 - barWidth, menuTop, barWidth, barHeight);
				GMIDlet.drawIcon(15, w - 6, midy2, 10);

				(GMIDlet.graphics).translate(2 - GMIDlet.graphics.getTranslateX(), 0);
				if ((currentMenu.flags & 0x2000) != 0) {
					synchronized (drawLock) {
						currentMenu.paint(GMIDlet.graphics);
					}
				} else {
					currentMenu.paint(GMIDlet.graphics);
				}
			}

			(GMIDlet.graphics).translate(-(GMIDlet.graphics).getTranslateX(), -((GMIDlet.graphics).getTranslateY()));
		}

		// Each frame shrinks the fade squares by 2. For example, a start of 8 covers the screen
		// fully, then 6, 4 and 2 leave growing gaps until it reaches 0.
		if (fadeSize > 0) {
			drawFade(GMIDlet.graphics);
			fadeSize -= 2;
		}

		// Flush errors are dropped so that the loops calling paint keep running.
		try {
			flushGraphics();
		} catch (Exception ignore) {
		}
	}

	public final void showNotify() {
		shownAt = System.currentTimeMillis();
	}

	/**
	 * Clearing shownAt makes pollFrame block until showNotify runs. Resetting deadline cancels any
	 * pending sound while the canvas is hidden.
	 */
	public final void hideNotify() {
		hiddenAt = System.currentTimeMillis();
		shownAt = 0;
		deadline = Long.MAX_VALUE;
		GMIDlet.stopSound();
		if (track != null) {
			track.pause();
		}
	}

	/**
	 * Builds a text menu from section type of the language text file. Each section is a short
	 * count followed by that many short-length-prefixed strings, so earlier sections are skipped
	 * by length without decoding. Type 3 also reads the next section as a second page for the menu
	 * loop to flip, and type 5 appends a version line. Any read error leaves the current menu
	 * unchanged.
	 */
	private final void showText(int type, Menu prevMenu) {
		try {
			DataInputStream stream = new DataInputStream(
					getClass().getResourceAsStream("/text" + "__" + langNames[langIndex] + ".txt"));
			int i;

			Menu menu;
			(menu = new Menu(getWidth() - 4, getHeight(), -1, -1)).flags = 2432;
			menu.anchor = 20;
			menu.textX = 2;

			menu.rightCommand = new Item(3, 14, prevMenu);

			for (i = 0; i < type; i++) {
				int count = stream.readShort();
				for (int j = 0; j < count; j++) {
					stream.skipBytes(stream.readShort());
				}
			}

			i = stream.readShort();
			while (i-- > 0) {
				menu.addText(2, stream.readUTF());
			}

			if (type == 3) {
				// The help text is shown as two pages
				menu.flags |= 1024;
				menu.hasNext = (true);

				pages = new Vector[2];
				pages[0] = menu.items;
				menu.items = new Vector();

				i = stream.readShort();
				while (i-- > 0) {
					menu.addText(2, stream.readUTF());
				}
				pages[1] = menu.items;
				pageIndex = 0;
				menu.items = pages[0];
			}

			stream.close();
			if (type == 5) {
				menu.addText(2, (new StringBuffer()).append(texts[25]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
			}
			menu.layout();
			setMenu(menu);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the whole save as one record: settings, names, sound flag, host, language, unlocked,
	 * five slots and five best times. run reads these fields back in exactly this order. Slot
	 * bytes pass through scramble with a key and rotation that step after every byte, so both
	 * sides must walk slots 4 down to 0 and each slot from last byte to first.
	 */
	public final void saveGame() {
		try {
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream(150);
			DataOutputStream out = new DataOutputStream(dataStream);
			out.writeByte(GMIDlet.settings);
			out.writeUTF(playerName);
			out.writeUTF(playerTag);
			out.writeBoolean(noSound);
			out.writeUTF(host);
			out.writeByte(langIndex);
			out.writeByte(unlocked);

			// Math.abs of a remainder keeps key in 1..253 and rotation in 1..7. For example,
			// nextInt -500 gives -500 % 253 = -247, then 247 + 1 = 248.
			int key = 1 + Math.abs(rand.nextInt() % 253);
			int rotation = 1 + Math.abs(rand.nextInt() % 7);
			out.writeByte(key);
			out.writeByte(rotation);

			for (int i = this.savedStates.length - 1; i >= 0; --i) {
				byte[] state = this.savedStates[i];
				if (state != null) {
					out.writeShort(state.length);
					for (int j = state.length - 1; j >= 0; --j) {
						out.writeByte((byte) scramble(key, rotation, state[j]));
						// key wraps as a byte, continuing from -128 after 127; the reader's byte
						// key++ wraps the same way, and only the low 8 bits reach the XOR.
						// rotation cycles 0..7, and at 0 scramble leaves the XORed byte unrotated.
						key = (byte) (key + 1);
						rotation = (byte) ((rotation + 1) % 8);
					}
				} else {
					out.writeShort(0);
				}
			}

			// bestTimes and bestNames are created in phase 2, before any menu can call this.
			for (int j = 0; j < 5; ++j) {
				out.writeLong(bestTimes[j]);
				if (bestNames[j] != null) {
					out.writeUTF(bestNames[j]);
				} else {
					out.writeUTF("");
				}
			}

			dataStream.close();
			out.close();

			byte[] data = dataStream.toByteArray();

			// Record 1 is the only record: it is added when the store is empty and overwritten
			// otherwise. Any failure flips create to false, so the finally block closes and then
			// deletes the whole "op" store.
			boolean create = true;
			RecordStore r = null;
			try {
				if ((r = RecordStore.openRecordStore("op", create)).getNumRecords() == 0)
					r.addRecord(data, 0, data.length);
				else
					r.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				create = false;
			} finally {
				try {
					if (r != null)
						r.closeRecordStore();
					if (!create)
						RecordStore.deleteRecordStore("op");
				} catch (RecordStoreException e) {
				}
			}
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Chooses the menus shown after a race. In campaign mode it advances trackId, autosaves into
	 * slot 0 or ranks the final score, and unlocks the next track behind an info menu that leads
	 * on to oldMenu. Single races and duels get restart and back commands. A summary menu is
	 * chained after the last campaign race when rank is not negative.
	 */
	public final void showResults(Menu oldMenu, Menu menu, int rank) {
		GMIDlet.stopSound();
		if (campaign) {
			// trackId is advanced first, so trackId < trackNumbers means another race remains and
			// trackId == trackNumbers marks the end of the campaign.
			trackId++;
			if (trackId < trackNumbers) {
				menu.leftCommand = (startItem);
				menu.rightCommand = (saveItem);

				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(dataStream);

				try {
					// The RaceTrack state goes into slot 0 and is stored at once, so it can be
					// loaded from the load menu later.
					RaceTrack.writeState(out);
					savedStates[0] = dataStream.toByteArray();
				} catch (IOException e) {
				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
				}

				saveGame();
				menu.listener = (this);
			} else {
				// After the last race, the last levelScores entry is offered to the best-times
				// table, and the save is written only when it ranks.
				if (recordScore(levelScores[levelScores.length - 1]) >= 0)
					saveGame();
				menu.leftCommand = (mainMenuItem);
				if (trackNumbers == 1) {
					menu.rightCommand = (restartItem);
					menu.listener = (this);
				}
			}
			if (trackId > unlocked && trackId < trackNumbers) {
				unlocked = trackId;
				saveGame();
				Menu infoMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
				infoMenu.flags = 6400;
				infoMenu.anchor = 17;
				infoMenu.textX = (getWidth() - 4 >> 1);
				infoMenu.addText(2, texts[41]);

				Item item = new Item(1, 36, null);
				// Items built with ids 36, 53 and 54 show whatever these texts entries hold, so
				// they are overwritten with the new track's strings. trackNames holds two strings
				// per track at 2*id+1 and 2*id; for example, track 3 uses 7 and 6.
				texts[36] = trackNames[(trackId << 1) + 1];
				infoMenu.add(item);

				item = new Item(1, 53, null);
				texts[53] = trackNames[trackId << 1];
				infoMenu.add(item);

				item = new Item(1, 54, null);
				// The group items use text ids 48 to 51, so texts[48 + group] is the label of the
				// track's group.
				texts[54] = texts[48 + groupOf(trackId)];
				infoMenu.add(item);

				loadBackground(trackBackgrounds[trackId]);

				// The info menu is shown in place of oldMenu, and its left command leads on to
				// oldMenu.
				infoMenu.leftCommand = new Item(3, 0, oldMenu);
				infoMenu.layout();
				infoMenu.listener = this;
				oldMenu = infoMenu;
			}
		} else {
			// The first run of a duel offers secondRunItem; a run that is already replaying goes
			// back to the main menu.
			if (RaceTrack.duelMode && !RaceTrack.replaying) {
				oldMenu.leftCommand = (secondRunItem);
			} else {
				oldMenu.leftCommand = (mainMenuItem);
			}

			oldMenu.rightCommand = (restartItem);
			oldMenu.listener = (this);
		}

		if (rank >= 0 && campaign && trackId == trackNumbers) {
			Menu summaryMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
			summaryMenu.flags = 2432;
			summaryMenu.anchor = 17;
			summaryMenu.textX = (getWidth() - 4 >> 1);
			summaryMenu.top = 4;
			// Ranks 0 to 3 get image 11, when loaded, and hints[rank]. Lower ranks show text 57
			// and a place number rank + 1; for example, rank 4 prints 5.
			if (rank >= 0 && rank <= 3) {
				if (GMIDlet.images[11] != null) {
					summaryMenu.add(new Item(4, null, new byte[]{11, 17}));
				}
				summaryMenu.addText(2, hints[rank]);
				((Item) summaryMenu.items.elementAt(1)).offset = (3);
			} else {
				Item item = new Item(1, 57, null);
				item.offset = (getHeight() >> 1) - GMIDlet.fontHeight(0) * 3;
				summaryMenu.add(item);
				summaryMenu.addEntry(1, -1, " ");
				summaryMenu.addText(2, (new StringBuffer()).append(texts[56]).append(" ").append(rank + 1).toString());
			}
			summaryMenu.leftCommand = (mainMenuItem);
			summaryMenu.layout();
			// The results menu's left command opens the summary rather than the main menu.
			menu.leftCommand = (new Item(3, 0, summaryMenu));
			menu.listener = (this);
		}

		setMenu(oldMenu);
	}

	/**
	 * Steps the splash states by time elapsed since timeout: after 1.5 s -2 becomes -3 and the
	 * backdrop images are dropped; after 3.5 s -3 becomes -1 and the splash image is dropped. It
	 * returns true from the -3 to -1 step and on every later call. Loading calls it between steps,
	 * so the switch happens at the first call after each limit.
	 */
	private boolean checkTimers(long timeout) {
		long ticks = System.currentTimeMillis() - timeout;

		if (state == -2 && ticks > 1500) {
			state = -3;
			clearBackdrop();
			paint();
			flushGraphics();
			return false;
		} else if (state == -3 && ticks > 3500) {
			state = -1;
			splashImage = null;
			paint();
			flushGraphics();
			return true;
		} else if (state == -1) {
			return true;
		}
		return false;
	}

	public final void run() {
		long splashEnd = 0;
		while (phase != -1) {
			switch (phase) {
				case 1:
					//Check if display is the current screen
					if (display.getCurrent() != this) {
						//This sets the current screen (display) to this
						display.setCurrent(this);
					}
					//Goes to case 2
					phase = 2;
					// The new thread runs run on this same object and continues at phase 2. The
					// calling thread returns here, so start gives control back while loading goes
					// on in the worker.
					thread = new Thread(this);
					thread.start();
					return;
				case 2:
					try {
						loadBackdrop();
						state = -2;
						paint();
						try {
							DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/br"));
							splashImage = GMIDlet.loadImage(stream, -1);
							stream.close();
						} catch (Exception ignore) {
						}
						// Loading screen end time, 6.5 s from here. The wait loop near the end of
						// phase 2 holds the screen until then.
						splashEnd = System.currentTimeMillis() + 1500 + 2000 + 3000;

						Menu.engine = this;

						checkTimers(startTime);

						DataInputStream stream;

						(stream = new DataInputStream(getClass().getResourceAsStream("/l"))).readShort();
						// /l is read strictly in order: a short, the key codes, the image count
						// and two bytes for GMIDlet.init, setup data, the splash sprite, images,
						// track counts and sprite indices, track data, shapes, backgrounds, four
						// groups and resources.
						stream.readFully(GMIDlet.keyCodes);
						byte imageCount = stream.readByte();
						GMIDlet.init(imageCount, stream.readByte(), stream.readByte());
						GMIDlet.readSetup(stream);

						checkTimers(startTime);

						{
							(Engine.splash = new Sprite()).load(stream);
							splash.mode = (1);
							splash.prepare();
							splash.looping = (true);
							splash.reset();
							splash.setFrame(0, 0);
						}

						checkTimers(startTime);

						int slot = 0;
						// The first two image slots load before the progress loop; slot 1 holds
						// the icon paint shows in state -1.
						GMIDlet.loadImage(stream, slot++);
						GMIDlet.loadImage(stream, slot++);

						checkTimers(startTime);

						while (slot < imageCount) {
							GMIDlet.loadImage(stream, slot++);
							// Image loading drives frames 0 to 11. For example, with imageCount
							// 22, finishing slot 11 shows frame 11 * 11 / 22 = 5.
							splash.setFrame(0, slot * 11 / imageCount);
							paint();
						}

						{
							trackNumbers = stream.readByte();
							// These three indices point into Sprite.sprites, which is filled later
							// from /spr, so they only become usable after that loop.
							byte arrowIndex = stream.readByte();
							byte hudIndex = stream.readByte();
							byte ghostIndex = stream.readByte();
							stream.readShort();

							int length;

							//Load track files
							trackData = new byte[length = stream.readShort()][];
							// Each track blob is a short length followed by its bytes; openLevel
							// wraps them later.
							for (int i = 0; i < length; ++i) {
								trackData[i] = new byte[stream.readShort()];
								stream.readFully(trackData[i]);
							}

							checkTimers(startTime);
							stream.readShort();
							trackShapes = new byte[length = stream.readShort()][];
							for (int i = 0; i < length; ++i) {
								trackShapes[i] = new byte[stream.readShort()];
								stream.readFully(trackShapes[i]);
							}

							trackBackgrounds = new byte[stream.readShort()];
							stream.readFully(trackBackgrounds);
							trackGroups = new byte[4][];
							for (int i = 0; i < trackGroups.length; i++) {
								byte[] group = new byte[stream.readShort()];
								stream.readFully(group);
								trackGroups[i] = group;
							}

							stream.readShort();

							checkTimers(startTime);
							splash.setFrame(0, 12);
							paint();
							GMIDlet.readResources(stream);
							checkTimers(startTime);

							stream.close();

							GMIDlet.loadFont(new DataInputStream(getClass().getResourceAsStream("/font")));

							//Set loading percentage

							splash.setFrame(0, 13);
							paint();

							checkTimers(startTime);

							menuTop = (getHeight() >> 1) - (GMIDlet.fontHeight(0) >> 1) - (GMIDlet.imageHeight(2) >> 1);

							Sprite sprite;

							//Load the sprites arrays from spr
							short spriteSize;
							// /spr starts with a short sprite count; each sprite gets its array
							// position as its index.
							Sprite.allocate(spriteSize = (stream = new DataInputStream(getClass().getResourceAsStream("/spr"))).readShort());

							for (int i = 0; i < spriteSize; i++) {
								(sprite = new Sprite()).load(stream);
								sprite.index = (i);
								Sprite.sprites[i] = sprite;

								checkTimers(startTime);
								paint();
							}

							stream.close();

							for (int i = 0; i < spriteSize; ++i) {
								(sprite = Sprite.sprites[i]).mode = (1);
								sprite.prepare();
								sprite.mode = (0);
								checkTimers(startTime);
							}

							splash.setFrame(0, 14);
							paint();

							// The menu arrow, the HUD and the ghost racer are built from the
							// indices read from /l.
							Menu.arrow = new Sprite(Sprite.sprites[arrowIndex]);
							Menu.arrow.prepare();
							Menu.arrow.reset();
							Menu.arrow.orientation = (1);
							Menu.arrow.setAnimation(0, false);

							checkTimers(startTime);

							RaceTrack.hud = new Sprite(Sprite.sprites[hudIndex]);
							RaceTrack.hud.prepare();
							RaceTrack.ghost = (new Racer(ghostIndex));
							RaceTrack.ghost.prepare();

							checkTimers(startTime);

							RaceTrack.setView(getWidth(), getHeight(), trackNumbers);

							Menu.engine = this;
						}
					} catch (IOException var) {
					}

					// A missing or unreadable record deletes the "op" store. in then stays null,
					// the first read below throws, and control lands in the reset branch.
					DataInputStream in = null;
					RecordStore s = null;
					boolean fail = false;
					try {
						//Load the save
						s = RecordStore.openRecordStore("op", false);
						in = new DataInputStream(new ByteArrayInputStream(s.getRecord(1)));
					} catch (Exception e) {
						fail = true;
					} finally {
						if (s != null) {
							try {
								s.closeRecordStore();
							} catch (RecordStoreException ignore) {
							}
						}
						if (fail) {
							try {
								RecordStore.deleteRecordStore("op");
							} catch (RecordStoreException ignore) {
							}
						}
					}

					bestTimes = new long[5];
					bestNames = new String[5];
					try {
						//Read the saved settings, progress and records
						GMIDlet.settings = in.readByte();
						playerName = in.readUTF();
						playerTag = in.readUTF();
						noSound = in.readBoolean();
						host = in.readUTF();
						langIndex = in.readByte();
						unlocked = in.readByte();
						byte key = in.readByte();
						byte rotation = in.readByte();
						// Slots are read from 4 down to 0 and bytes from last to first, mirroring
						// saveGame so that key and rotation step in step.
						for (int i0 = savedStates.length - 1; i0 >= 0; --i0) {
							short length = in.readShort();
							if (length > 0) {
								byte[] state = new byte[length];
								for (int i1 = state.length - 1; i1 >= 0; --i1) {
									state[i1] = (byte) (unscramble(key, rotation, in.readByte()));
									key++;
									rotation = (byte) ((rotation + 1) % 8);
								}

								savedStates[i0] = state;
							} else {
								savedStates[i0] = null;
							}
						}
						//Load score
						for (int i2 = 0; i2 < 5; ++i2) {
							bestTimes[i2] = in.readLong();
							bestNames[i2] = in.readUTF();
						}
					} catch (Exception var) {
						// Any read failure clears the best times and sets unlocked to 0. Fields
						// read before the failure keep their values.
						for (int i2 = 0; i2 < 5; ++i2) {
							bestTimes[i2] = 0;
							bestNames[i2] = (null);
						}
						unlocked = (0);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException var) {
							}
						}
					}

					boolean pickLanguage = false;
					{
						// Keep only the languages whose text file is present
						DataInputStream in0 = new DataInputStream(getClass().getResourceAsStream("/lang"));
						try {
							langNames = GMIDlet.readStrings(in0);
							in0.close();
							langCount = 0;
							for (int i0 = 0; i0 < langNames.length; i0++) {
								try {
									DataInputStream text = new DataInputStream(getClass().getResourceAsStream("/text" + "__" + langNames[i0] + ".txt"));
									text.close();
									System.gc();
								} catch (Exception var) {
									langNames[i0] = (null);
									continue;
								}

								langNames[langCount++] = langNames[i0];
								checkTimers(startTime);
							}
						} catch (Exception var) {
						}

						String locale;

						// The locale is only consulted when no language was saved. The first
						// listed name that prefixes it wins, so "de-DE" matches "de". No locale or
						// no match gives 0, and the language menu is then shown first.
						if (langIndex < 0) {
							if ((locale = System.getProperty("microedition.locale")) == null) {
								langIndex = 0;
							} else {
								for (langIndex = 0; langIndex < langCount; ++langIndex) {
									if (locale.startsWith(langNames[langIndex])) {
										break;
									}
								}

								if (langIndex >= langCount) {
									langIndex = (0);
								}
							}

							pickLanguage = true;
						}

						loadTexts();

						splash.setFrame(0, 15);
						paint();
					}

					checkTimers(startTime);

					mainMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
					mainMenu.flags = 0;
					mainMenu.top = (menuTop + 6);
					singleRaceItem = new Item(0, 38);
					secondGroupItem = (new Item(0, 49));
					fourthGroupItem = (new Item(0, 51));
					firstGroupItem = (new Item(0, 48));
					thirdGroupItem = (new Item(0, 50));
					championshipItem = (new Item(0, 10));
					firstRaceItem = (new Item(0, 6));
					loadItem = new Item(0, 26);
					saveItem = new Item(0, 27);
					settingsItem = (new Item(0, 3));
					helpItem = (new Item(0, 7));
					aboutItem = (new Item(0, 8));
					quitItem = (new Item(0, 1));
					scoresItem = (new Item(0, 28));
					clearItem = (new Item(0, 29));
					playItem = (new Item(0, 4));
					duelItem = (new Item(0, 58));
					secondRunItem = (new Item(0, 6));

					mainMenu.add(playItem);
					mainMenu.add(settingsItem);
					mainMenu.add(helpItem);
					mainMenu.add(aboutItem);
					mainMenu.add(quitItem);
					mainMenu.layout();
					mainMenu.listener = (this);

					checkTimers(startTime);

					resumeItem = (new Item(0, 17));
					startItem = (new Item(0, 6));
					// Type 3 items carry a target menu; onItem reads it back as
					// rightCommand.target. Here the target is the main menu.
					mainMenuItem = (new Item(3, 2, mainMenu));
					restartItem = (new Item(0, 5));
					endRaceItem = (new Item(0, 13));

					pauseMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
					pauseMenu.top = (menuTop + 6);
					pauseMenu.add(resumeItem);
					pauseMenu.add(restartItem);
					pauseMenu.add(settingsItem);
					pauseMenu.add(helpItem);
					pauseMenu.add(endRaceItem);
					pauseMenu.layout();
					pauseMenu.listener = (this);

					splash.setFrame(0, 16);
					paint();

					{
						final int[] onOff = {22, 21};
						// Volume offers four choices and vibration two; onItem copies each
						// selection into GMIDlet settings 3 and 4.
						volumeItem = new Item(0, new int[]{22, 43, 44, 45}, null);
						volumeItem.titleId = (18);
						vibrationItem = new Item(0, onOff, null);
						vibrationItem.titleId = (19);
					}

					checkTimers(startTime);

					// The language item exists only when more than one language file is present,
					// with one choice per language, each using text 12.
					if (langCount > 1) {
						final int[] languageTexts = new int[langCount];
						for (int i0 = 0; i0 < langCount; i0++) {
							languageTexts[i0] = 12;
						}
						languageItem = new Item(0, languageTexts, null);
						languageItem.titleId = (11);
					}

					{
						splash.setFrame(0, 17);
						paint();
						// Keeps animating until splashEnd. For example, with 1000 ms left, frame =
						// 18 - 5 = 13; after the 200 ms sleep frame becomes 14 and is shown, and
						// frames stop below 18.
						long remaining = splashEnd - System.currentTimeMillis();
						while (remaining > 0) {
							int frame;
							if ((frame = (int) (18L - remaining / 200)) < 0) {
								splash.setFrame(0, (0));
							}

							try {
								Thread.sleep(200);
								remaining -= 200L;
								checkTimers(startTime);
								if (frame++ > 0 && frame < 18) {
									splash.setFrame(0, frame);
									paint();
								}
							} catch (InterruptedException var) {
							}
						}
					}

					// On a first start without a saved language, the language menu comes before
					// the main menu. Its flag 8192 makes paint take drawLock, because choosing a
					// language reloads the texts.
					if (pickLanguage && langCount > 1) {
						languageMenu = (new Menu(getWidth() - 4, getHeight(), -1, -1));
						languageMenu.top = (menuTop + 6);
						languageItem.selected = langIndex;
						languageItem.offset = languageMenu.height >> 2;
						languageMenu.add(languageItem);
						settingsBackItem = new Item(3, 0, mainMenu);
						languageMenu.rightCommand = (settingsBackItem);
						languageMenu.layout();
						languageMenu.listener = (this);
						languageMenu.flags = ((languageMenu.flags | 8192));
						setMenu(languageMenu);
					} else {
						setMenu(mainMenu);
					}
					if (GMIDlet.sounds[0] == null) {
						GMIDlet.playSound(6);
					}
					// Icon 1 is only drawn on the loading screen, which is now done.
					GMIDlet.images[1] = (null);
					Thread.yield();
					phase = 3;
					break;
				case 3:
					while (phase == 3) {
						pollFrame();
						int command;
						// The deadline set by pollFrame fires here, once.
						if (System.currentTimeMillis() > deadline) {
							deadline = Long.MAX_VALUE;
							GMIDlet.playSound(0);
						}
						command = pendingKey;
						pendingKey = 0;
						if (command != 0 && currentMenu != null) {
							if (currentMenu == selectMenu) {
								// In the select menu, keyCodes[9] or digit key 4 (code 52) steps
								// to the previous variant, and keyCodes[10] or 6 (code 54) to the
								// next, wrapping. For example, with a group of length 3, index 0
								// goes back to 2. Of the other keys, only keyCodes 11, 12 and 3
								// reach the menu.
								if (command == GMIDlet.keyCodes[9] || command == GMIDlet.keyCodes[10] || command == 52 || command == 54) {
									if (command == GMIDlet.keyCodes[9] || command == 52) {
										if (--variantIndex < 0) {
											variantIndex = (trackGroups[groupIndex].length - 1);
										}
										trackId = (trackGroups[groupIndex][variantIndex]);
									} else {
										if (++variantIndex >= trackGroups[groupIndex].length) {
											variantIndex = (0);
										}
										trackId = (trackGroups[groupIndex][variantIndex]);
									}
									loadBackground(trackBackgrounds[trackId]);
									texts[36] = trackNames[1 + (trackId << 1)];
									texts[53] = trackNames[trackId << 1];
									texts[54] = texts[48 + groupOf(trackId)];
									// A locked track shows tipText and drops the start command, so
									// it cannot be raced.
									if (trackId <= unlocked) {
										texts[37] = "";
										selectMenu.leftCommand = (startItem);
									} else {
										texts[37] = tipText;
										selectMenu.leftCommand = (null);
									}
									selectMenu.layout();
								} else if (command == GMIDlet.keyCodes[11] || command == GMIDlet.keyCodes[12] || command == GMIDlet.keyCodes[3]) {
									currentMenu.handleKey(command);
								}
							} else if ((currentMenu.flags & 1024) != 0) {
								// Paged text: right steps forward only while hasNext, left steps
								// back only while hasPrevious, and the chosen page is laid out
								// again.
								if (command == GMIDlet.keyCodes[10] || command == GMIDlet.keyCodes[9] || command == 52 || command == 54) {
									if (command == GMIDlet.keyCodes[10] || command == 54) {
										if (currentMenu.hasNext) {
											currentMenu.hasPrevious = (true);
											// Paged text: pageIndex moves within pages, and
											// hasNext and hasPrevious are cleared at the last and
											// first page.
											if (++pageIndex == pages.length - 1) {
												currentMenu.hasNext = (false);
											} else {
												currentMenu.hasNext = (true);
											}
										}
									} else if (currentMenu.hasPrevious) {
										currentMenu.hasNext = (true);
										if (--pageIndex == 0) {
											currentMenu.hasPrevious = (false);
										} else {
											currentMenu.hasPrevious = (true);
										}
									}
									currentMenu.items = pages[pageIndex];
									currentMenu.layout();
								} else {
									currentMenu.handleKey(command);
								}
							} else {
								currentMenu.handleKey(command);
							}
						}

						// One frame per pass, then a wait of up to 100 ms.
						paint();
						synchronized (tickLock) {
							try {
								tickLock.wait(100);
							} catch (InterruptedException var) {
							}
						}
					}
					break;
				case 4:
					// The track is loaded on this thread before the race loop starts.
					track.load();
					phase = 5;
					break;

				case 5:
					while (phase == 5) {
						boolean resumed = pollFrame();
						// Coming back from being hidden, or pressing keyCodes[11], pauses the race
						// and opens the pause menu. Sound is stopped here only for the key, since
						// hideNotify already stopped it.
						if (resumed || pendingKey == GMIDlet.keyCodes[11]) {
							pendingKey = 0;
							phase = 3;
							track.pause();
							pauseMenu.layout();
							setMenu(pauseMenu);
							if (!resumed) {
								GMIDlet.stopSound();
							}
							break;
						}
						// update returning true ends the race. The track is dropped, and the menu
						// loop resumes with whatever menu is current.
						if (track.update()) {
							track.unload();
							track = null;
							phase = 3;
							break;
						}
					}
					break;
			}
		}

		midlet.notifyDestroyed();
	}

	/**
	 * Loads the background image /bgs<index> into image slot 12, which paint draws under the
	 * select and panel menus. Read errors leave the previous image in place.
	 */
	private void loadBackground(int index) {
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bgs" + index));
			try {
				GMIDlet.loadImage(dataInputStream, 12);
			} catch (IOException var) {

			}

			dataInputStream.close();
		} catch (IOException var) {
			return;
		}
	}

	/**
	 * The time is printed as plain decimal digits; for example, 83450 becomes "83450".
	 */
	public static final String toTimeString(long ms) {
		return Long.toString(ms);
	}

	/**
	 * During a race every key except keyCodes[11] goes to the track. That key and all keys outside
	 * a race land in pendingKey, which holds only the latest press until a loop reads it and
	 * resets it to 0.
	 */
	public final void keyPressed(int key) {
		if (state == 1 && key != GMIDlet.keyCodes[11]) {
			track.pressKey(key);
		} else {
			pendingKey = key;
		}
	}

	public final void keyReleased(int key) {
		if (state == 1) {
			track.releaseKey(key);
		}
	}

	/**
	 * Dispatches a selected item by identity. It builds submenus, starts or restarts races by
	 * setting phase 4, handles settings, scores, save and load slots, and the end-race
	 * confirmation. A null item is ignored.
	 */
	public final void onItem(Item item, Menu menu) {
		if (item == null) {
			return;
		}

		if (item == playItem) {
			// The play menu is built once and reused, which keeps its selection between visits.
			if (playMenu == null) {
				playMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
				playMenu.top = (menuTop + 6);
				playMenu.add(singleRaceItem);
				playMenu.add(championshipItem);
				playMenu.add(duelItem);
				playMenu.add(loadItem);
				playMenu.add(scoresItem);
				playMenu.rightCommand = (new Item(3, 14, mainMenu));
				playMenu.layout();
				playMenu.listener = (this);
			}
			setMenu(playMenu);
		} else if (item == secondRunItem) {
			// The second duel run needs the level recorded by the first run; without one the item
			// does nothing.
			if (RaceTrack.savedLevel != -1) {
				campaign = false;
				trackId = (RaceTrack.savedLevel);
				RaceTrack.replaying = true;

				if (track != null) {
					track.unload();
					track = null;
				}

				track = new RaceTrack(this);
				setMenu(buildLoadingMenu(false));
				phase = 4;
			}
		} else if (item == singleRaceItem || item == duelItem) {
			// Single race and duel share the group list; only the duelMode flag tells them apart.
			RaceTrack.duelMode = (item == duelItem);

			Menu list = new Menu(getWidth() - 4, getHeight(), -1, -1);
			list.top = (menuTop + 6);
			list.add(firstGroupItem);
			list.add(secondGroupItem);
			list.add(thirdGroupItem);
			list.add(fourthGroupItem);
			list.rightCommand = (new Item(3, 14, playMenu));
			list.layout();
			list.listener = (this);
			setMenu(list);
		} else if (item == firstGroupItem || item == secondGroupItem || item == thirdGroupItem || item == fourthGroupItem || item == championshipItem) {
			if (item == championshipItem) {
				trackId = (0);
			} else {
				if (item == firstGroupItem) {
					groupIndex = (0);
				} else if (item == secondGroupItem) {
					groupIndex = (1);
				} else if (item == thirdGroupItem) {
					groupIndex = (2);
				} else if (item == fourthGroupItem) {
					groupIndex = (3);
				}

				// A group always starts at its first variant.
				variantIndex = (0);
				trackId = (trackGroups[groupIndex][variantIndex]);
			}

			// loadedMode is forced to 1, so track names and hints are read again only if the
			// previous mode differed.
			int previousMode = loadedMode;
			campaign = (item == championshipItem);
			loadedMode = (1);
			reloadTrackTexts(previousMode);

			if (campaign) {
				RaceTrack.duelMode = (false);
				if (trackId == 0) {
					onItem(firstRaceItem, menu);
				} else {
					onItem(startItem, menu);
				}
			} else {
				selectMenu = new Menu(getWidth() - 4, getHeight(), -1, -1);
				selectMenu.flags = 776;
				selectMenu.textX = (selectMenu.width >> 1);
				selectMenu.anchor = 17;

				Item titleItem = new Item(1, 35, null);
				selectMenu.add(titleItem);

				Item item1 = new Item(1, 36, null);
				texts[36] = trackNames[(trackId << 1) + 1];
				selectMenu.add(item1);

				item1 = new Item(1, 53, null);
				texts[53] = trackNames[trackId << 1];
				selectMenu.add(item1);

				item1 = new Item(1, 54, null);
				texts[54] = texts[48 + groupOf(trackId)];
				selectMenu.add(item1);

				item1 = new Item(1, 37, null);
				item1.offset = (item1.defaultOffset());
				selectMenu.add(item1);

				loadBackground(trackBackgrounds[trackId]);

				selectMenu.rightCommand = (new Item(3, 14, menu));
				if (trackId <= unlocked) {
					texts[37] = "";
					selectMenu.leftCommand = (startItem);
				} else {
					texts[37] = tipText;
					selectMenu.leftCommand = (null);
				}
				selectMenu.layout();
				selectMenu.listener = (this);
				setMenu(selectMenu);
			}
		} else if (item == firstRaceItem || item == startItem || item == restartItem) {
			// Restart keeps the replay and duel flags. startItem clears only replaying, and
			// firstRaceItem clears both.
			if (item != restartItem) {
				RaceTrack.replaying = false;
				if (item != startItem) {
					RaceTrack.duelMode = (false);
				}
			}

			selectMenu = (null);

			// Any running track is unloaded before a new RaceTrack is built.
			if (track != null) {
				track.unload();
				track = null;
			}

			// firstRaceItem, a single-track build, or restartItem on track 0 restart at track 0.
			// Other cases keep the chosen trackId.
			if (item != firstRaceItem && trackNumbers != 1 && (item != restartItem || trackId != 0)) {
				if (!campaign) {
					try {
						RaceTrack.readState(null);
					} catch (IOException var) {
					}
				}
			} else {
				trackId = (0);

				try {
					RaceTrack.readState(null);
				} catch (IOException var) {
				}
			}

			track = new RaceTrack(this);
			setMenu(buildLoadingMenu(false));
			// Once a race has started, the pause menu offers restartItem as its second entry.
			if (!pauseMenu.items.contains(restartItem)) {
				pauseMenu.items.insertElementAt(restartItem, 1);
				restartItem.parent = (pauseMenu);
				pauseMenu.selected = (0);
				pauseMenu.layout();
			}

			// The race itself loads in phase 4 of run, after the loading menu is shown.
			phase = 4;
		} else if (item == resumeItem) {
			// A null menu resumes the race through setMenu and returns control to the race loop.
			setMenu((Menu) null);
			phase = 5;
			GMIDlet.playSound(1);
		} else if (item == this.aboutItem) {
			showText(5, menu);
		} else if (item == this.helpItem) {
			showText(3, menu);
		} else if (item == clearItem) {
			Menu menu_0 = new Menu(getWidth() - 4, getHeight(), -1, -1);
			menu_0.anchor = 20;
			menu_0.top = (menuTop + 6);
			// The width is narrowed only while the text entry is added, which places it beside
			// icon 15, and is then restored for the menu.
			menu_0.width = (GMIDlet.imageWidth(15) - 10);
			menu_0.textX = (getWidth() - 6 - 5 - menu_0.width);
			menu_0.addEntry(2, 30, null);
			menu_0.width = (getWidth() - 4);
			if (this.confirmClearItem == null) {
				this.confirmClearItem = (new Item(0, 23));
			}
			menu_0.leftCommand = confirmClearItem;
			menu_0.rightCommand = (new Item(3, 24, menu));
			menu_0.listener = (this);
			menu_0.layout();
			setMenu(menu_0);
		} else if (item == this.confirmClearItem) {
			// Fresh zeroed arrays empty the table, and saveGame writes them as zero times and
			// empty names.
			bestTimes = new long[5];
			bestNames = new String[5];
			saveGame();
			menu = buildScoreMenu(-1, -1);
			menu.rightCommand = (new Item(3, 14, playMenu));
			menu.leftCommand = (null);
			setMenu(menu);
		} else if (item == scoresItem) {
			menu = buildScoreMenu(-1, -1);
			menu.rightCommand = (new Item(3, 14, playMenu));
			// Clearing is offered only when at least one time exists.
			if (bestTimes[0] == 0) {
				menu.leftCommand = (null);
			} else {
				menu.leftCommand = (clearItem);
			}
			setMenu(menu);
		} else if (item == quitItem) {
			midlet.quit();
		} else if (item == endRaceItem) {
			Menu menu_0 = new Menu(getWidth() - 4, getHeight(), -1, -1);
			menu_0.anchor = 20;
			menu_0.top = (menuTop + 6);
			menu_0.width = (GMIDlet.imageWidth(15) - 10);
			menu_0.textX = (getWidth() - 6 - 5 - menu_0.width);
			menu_0.addText(2, texts[52]);
			menu_0.width = (getWidth() - 4);
			if (confirmEndItem == null) {
				confirmEndItem = new Item(0, 23, mainMenu);
			}
			menu_0.leftCommand = confirmEndItem;
			menu_0.rightCommand = (new Item(3, 24, pauseMenu));
			menu_0.listener = (this);
			menu_0.layout();
			setMenu(menu_0);
		} else if (item == confirmEndItem) {
			// Clearing confirmEndItem makes the next end request build a new one.
			confirmEndItem = (null);
			setMenu(mainMenu);
			track.unload();
			track = null;
		} else if (item == this.settingsItem) {
			Menu settings = new Menu(getWidth() - 4, getHeight(), -1, -1);
			settings.top = (menuTop + 6);
			volumeItem.selected = GMIDlet.getSetting(3);
			settings.add(volumeItem);
			vibrationItem.selected = GMIDlet.getSetting(4);
			settings.add(vibrationItem);
			// The language can only be changed outside a race.
			if (track == null) {
				if (langCount > 1) {
					languageItem.selected = (langIndex);
					settings.add(languageItem);
					settings.flags |= 8192;
				}
			}
			settingsBackItem = (new Item(3, 14, menu));
			settings.rightCommand = (settingsBackItem);
			settings.listener = (this);
			settings.layout();
			setMenu(settings);
		} else if (item == volumeItem) {
			GMIDlet.setSetting(3, volumeItem.selected);
		} else if (item == vibrationItem) {
			GMIDlet.setSetting(4, vibrationItem.selected);
		} else if (langCount > 1 && item == languageItem) {
			// Changing the language reloads all texts at once and activates the current menu again
			// to pick them up.
			langIndex = (byte) languageItem.selected;

			loadTexts();
			currentMenu.activate();
		} else if (item == settingsBackItem) {
			settingsBackItem = (null);
			if (languageItem != null) {
				languageItem.offset = (0);
			}
			// Leaving settings stores the chosen settings and language.
			saveGame();
		} else {
			if (item == loadItem) {
				loadMenu = buildSlotMenu(true, menu);
				setMenu(loadMenu);
			} else if (item == saveItem) {
				saveMenu = buildSlotMenu(false, menu);
				setMenu(saveMenu);
			} else if (loadMenu != null && menu == loadMenu && item.type != 3) {
				int slot = 0;
				// Finds the slot number of the chosen item by identity in slotItems.
				do {
					// The slotItems index equals the slot number.
					// slotItems is only set while a slot menu is shown.
					if (item == slotItems[slot]) {
						break;
					}
				} while (++slot >= 0);

				if (item != null) {
					int previousMode = loadedMode;
					DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(savedStates[slot]));
					try {
						// The chosen state is read back into RaceTrack, the game switches to
						// campaign mode, and startItem then starts the race.
						RaceTrack.readState(dataInputStream);
					} catch (Exception var) {
					} finally {
						try {
							dataInputStream.close();
						} catch (IOException var) {
						}
					}

					campaign = (true);
					RaceTrack.replaying = (false);
					RaceTrack.duelMode = (false);

					reloadTrackTexts(previousMode);
					onItem(startItem, menu);
				}
			} else if (saveMenu != null && menu == saveMenu && item.type != 3) {
				int slot = 0;
				do {
					if (item == slotItems[slot]) {
						break;
					}
				} while (++slot >= 0);

				if (item != null) {
					ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(dataStream);

					try {
						RaceTrack.writeState(out);
						// Saving into a numbered slot also empties slot 0.
						savedStates[0] = (null);
						savedStates[slot] = dataStream.toByteArray();
					} catch (IOException var) {
					} finally {
						try {
							out.close();
						} catch (IOException var) {
						}
					}

					saveGame();
					// After saving, the view returns to the slot list's parent menu, which gets
					// the main menu as its back command.
					Menu parentMenu = (Menu) menu.rightCommand.target;
					parentMenu.rightCommand = (mainMenuItem);
					setMenu(parentMenu);
				}
			}
		}
	}

	/**
	 * Sets trackNames[0] to defaultName when loadedMode is not 1, then re-reads trackNames and
	 * hints only when the mode changed. On a read error they stay null.
	 */
	private void reloadTrackTexts(int previousMode) {
		if (loadedMode != 1) {
			trackNames[0] = defaultName;
		}

		if (loadedMode != previousMode) {
			hints = (null);
			trackNames = (null);

			try {
				DataInputStream in;
				trackNames = GMIDlet.readStrings((in = openLangStream(-1)));
				hints = GMIDlet.readStrings(in);
				in.close();
			} catch (Exception var) {
			}
		}
	}

	/**
	 * Builds the unselectable loading screen for trackId. Flags 32 | 256 match paint's first
	 * branch through bit 0x20, so it draws inside the panel with the splash sprite at the bottom.
	 * It also loads the track's background into image slot 12.
	 */
	private final Menu buildLoadingMenu(boolean animate) {
		Menu menu = new Menu(getWidth() - 4, getHeight(), -1, -1);
		menu.flags = (32 | 256);
		Menu.engine = this;
		menu.anchor = 17;
		menu.textX = (getWidth() >> 1);
		menu.add(new Item(1, 31, null));
		menu.add(new Item(1, -1, trackNames[(trackId << 1) + 1]));
		menu.add(new Item(1, -1, trackNames[trackId << 1]));
		menu.add(new Item(1, -1, texts[48 + groupOf(trackId)]));

		loadBackground(trackBackgrounds[trackId]);
		if (animate) {
			splash.setAnimation(0, false);
		} else {
			splash.setFrame(0, 0);
		}
		menu.selectable = (false);
		menu.listener = (this);
		menu.layout();
		return menu;
	}

	/**
	 * Shows menu, or with null resumes the race, which then requires a track. Leaving the save and
	 * load lists clears slotItems, and only the list being shown keeps its reference. Entering
	 * the main or language menu after loading, or any menu from a race, switches to menu state 2.
	 */
	public final void setMenu(Menu menu) {
		if (lastMenu == menu) {
			lastMenu = (null);
		}

		if (menu != loadMenu && menu != saveMenu) {
			slotItems = (null);
		}

		if (menu != null) {
			currentMenu = menu;
			// Entering the main or language menu from the loading screen, or any menu from a race,
			// moves drawing to menu state 2.
			if (state == -1 && (menu == mainMenu || menu == languageMenu) || state == 1) {
				state = 2;
			}
			currentMenu.activate();
			if (menu != loadMenu) {
				loadMenu = (null);
			} else if (menu != saveMenu) {
				saveMenu = (null);
			}

			if (menu == mainMenu) {
				GMIDlet.playSound(0);
			}
		} else {
			// A null menu resumes the race: drawing goes back to state 1 and the track continues.
			Menu.focus = (null);
			state = 1;
			track.resume();
		}
	}

	/**
	 * Inserts time into the five-entry table, where larger times rank higher, and returns its
	 * place or -1. Displaced entries shift down. For example, {50, 40, 30, 0, 0} with 45 becomes
	 * {50, 45, 40, 30, 0} and returns 1. Zero and negative times never enter.
	 */
	public final int recordScore(long time) {
		int rank = Integer.MAX_VALUE;
		if (time > 0 && (time > bestTimes[4] || bestTimes[4] == 0)) {
			String name = this.playerName;
			for (int i = 0; i < 5; i++) {
				if (time > bestTimes[i]) {
					long prevTime = bestTimes[i];
					bestTimes[i] = time;
					time = prevTime;

					String prevName = bestNames[i];
					bestNames[i] = name;
					name = prevName;

					rank = Math.min(i, rank);
				}
			}
		}

		if (rank == Integer.MAX_VALUE)
			return -1;
		else
			return rank;
	}

	public final Menu buildScoreMenu(int y, int refreshY) {
		Menu menu = new Menu(getWidth() - 4, getHeight(), refreshY, -1);
		menu.top = (menuTop + 6);
		// With no times, one message entry is shown, narrowed beside icon 15 the same way as the
		// confirmation menus.
		if (bestTimes[0] == 0) {
			menu.width = (GMIDlet.imageWidth(15) - 10);
			menu.anchor = 20;
			menu.textX = (getWidth() - 6 - 5 - menu.width);
			menu.addEntry(1, 33, null);
			menu.width = (getWidth() - 4);
		} else {
			menu.textX = (getWidth() - 8 - 76);

			for (int i = 0; i < 5; i++) {
				if (bestTimes[i] == 0) {
					break;
				}

				String record = bestNames[i];
				// Each row shows a place label, then the name and the time; an entry with no
				// stored name prints an empty name.
				Item item = new Item(7, (i + 1) + ": ", (record != null ? record : "") + " " + toTimeString((bestTimes[i])), 72);
				item.align = (0);
				menu.add(item);
			}
		}
		menu.layout();
		menu.listener = (this);
		return menu;
	}

	/**
	 * loading true lists slots for loading, false for saving. slotItems is indexed by slot, so
	 * the selected item maps straight back to savedStates. Saving never offers slot 0, and loading
	 * shows it with texts[46] as its first line.
	 */
	public final Menu buildSlotMenu(boolean loading, Menu prevMenu) {
		Menu menu = new Menu(getWidth() - 4, getHeight(), -1, -1);
		menu.top = (menuTop + 6);

		try {
			int separatorWidth = GMIDlet.imageWidth(15) - 8;
			Item sep = new Item(10, -1, new int[]{separatorWidth, 0});
			slotItems = (new Item[5]);
			int shown = 0;

			// When saving, slot 0 is never listed, and empty slots 1 to 4 get a selectable entry
			// with text 20. When loading, empty slots are left out.
			for (int i = 0; i < 5; i++) {
				if (this.savedStates[i] == null || !loading && i <= 0) {
					if (!loading && i > 0) {
						if (menu.items.size() > 0) {
							menu.add(sep);
						}

						slotItems[i] = menu.addEntry(0, 20, null);
					}
				} else {
					String info[] = new String[2];
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedStates[i]));
					int size = 0;
					try {
						size = RaceTrack.readHeader(in, info);
					} catch (IOException var) {
						savedStates[i] = (null);
						if (!loading && i > 0) {
							slotItems[i] = menu.addEntry(0, 20, null);
						}
						continue;
					} finally {
						in.close();
					}

					++shown;
					// A slot loads only when its header version equals compatibleVersion or 1.
					// Other slots are shown as plain text without a slotItems entry, so they
					// cannot be picked.
					boolean loadable = !loading || size == compatibleVersion || size == 1;
					if (menu.items.size() > 0) {
						menu.add(sep);
					}

					if (!loadable) {
						menu.addLines(2, info);
					} else {
						if (i == 0) {
							info[1] = info[0];
							info[0] = texts[46];
						}

						slotItems[i] = menu.addLines(8, info);
					}
				}
			}

			// A load list with no usable slot gets a single text-20 entry so the menu is never
			// empty.
			if (loading && shown == 0) {
				menu.addEntry(1, 20, null);
			}

			((Item) menu.items.elementAt(0)).offset = (3);
		} catch (IOException var) {
		}

		menu.rightCommand = (new Item(3, 14, prevMenu));
		menu.layout();
		menu.listener = (this);
		return menu;
	}

	/**
	 * Obfuscates a saved byte: XOR with the key, then rotate right.
	 */
	public static final int scramble(int k, int rotation, int value) {
		// XORs value with k, then rotates its low 8 bits right by rotation. For example, k 3,
		// rotation 1, value 0x10: 0x13 rotated gives 0x89.
		value ^= k;
		return 255 & ((255 & value) >> rotation | value << 8 - rotation);
	}

	public static final int unscramble(int k, int rotation, int value) {
		// Inverse of scramble: rotate left, then XOR. Rotating 0x89 left by 1 gives 0x13, and 0x13
		// ^ 3 gives 0x10.
		value = 255 & ((255 & value) >> 8 - rotation | value << rotation);
		return value ^ k;
	}

	/**
	 * In mode 1, a non-negative code opens /l<code>. A negative code opens the current language
	 * file positioned after its first section, so the caller reads trackNames and then hints.
	 * Otherwise it reads record 3+code or 2 of the "le" store; on failure it returns null and
	 * deletes that store.
	 */
	public static final DataInputStream openLangStream(int langCode) throws IOException {
		if (loadedMode == 1) {
			if (langCode >= 0) {
				return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + langCode));
			}

			DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/text" + "__" + langNames[langIndex] + ".txt"));
			for (int section = 0; section < 1; section++) {
				int length = in.readShort();
				for (int entry = 0; entry < length; entry++) {
					in.skipBytes(in.readShort());
				}
			}

			return in;
		}

		RecordStore s = null;
		boolean fail = false;
		try {
			s = RecordStore.openRecordStore("le", false);
			return new DataInputStream(new ByteArrayInputStream(s.getRecord(langCode >= 0 ? 3 + langCode : 2)));
		} catch (Exception e) {
			fail = true;
			return null;
		} finally {
			if (s != null) {
				try {
					s.closeRecordStore();
					if (fail) {
						RecordStore.deleteRecordStore("le");
					}
				} catch (RecordStoreException ignore) {
				}
			}
		}
	}

	/**
	 * Reads texts, trackNames and hints from the current language file under drawLock. tipText
	 * keeps texts[37] because the select menu later overwrites that entry. On any error it retries
	 * once with language 0.
	 */
	private final void loadTexts() {
		DataInputStream stream;
		try {
			synchronized (drawLock) {
				stream = new DataInputStream(getClass().getResourceAsStream("/text" + "__" + langNames[langIndex] + ".txt"));
				texts = (null);
				texts = GMIDlet.readStrings(stream);
				trackNames = (null);
				trackNames = GMIDlet.readStrings(stream);
				hints = (null);
				hints = GMIDlet.readStrings(stream);
				tipText = texts[37];
				stream.close();
			}
		} catch (Exception var) {
			if (langIndex != 0) {
				langIndex = 0;
				loadTexts();
			}
			return;
		}
	}

	/**
	 * Fills the screen white, centres bgImage, and repeats tileImage in one row along the top and
	 * one along the bottom. With either image missing only the white fill is drawn.
	 */
	public final void drawBackdrop() {
		int width = getWidth(), height = getHeight();

		GMIDlet.graphics.setColor(255, 255, 255);
		GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
		if (bgImage == null ||
				tileImage == null) {
			return;
		}

		GMIDlet.graphics.setClip(0, 0, width, height);
		int itemWidth = bgImage.getWidth();
		int itemHeight = bgImage.getHeight();
		GMIDlet.graphics.drawImage(bgImage, (width - itemWidth) >> 1, (height - itemHeight) >> 1, 20);

		int tileWidth = tileImage.getWidth();
		int tileHeight = tileImage.getHeight();
		for (int scrollX = 0; scrollX < width; scrollX += tileWidth) {
			GMIDlet.graphics.drawImage(tileImage, scrollX, 0, 20);
		}

		int bottomY = height - tileHeight;
		for (int scrollX = 0; scrollX < width; scrollX += tileWidth) {
			GMIDlet.graphics.drawImage(tileImage, scrollX, bottomY, 20);
		}
	}

	public final void clearBackdrop() {
		bgImage = (null);
		tileImage = (null);
	}

	public final void loadBackdrop() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lm"));
		try {
			bgImage = GMIDlet.loadImage(stream, -1);
			tileImage = GMIDlet.loadImage(stream, -1);
		} catch (Exception var) {
		}
		try {
			stream.close();
		} catch (Exception var) {
		}
	}

	/**
	 * Covers the screen with a grid of 8-pixel cells and fills a fadeSize square at each cell's
	 * corner. For example, w 130 gives 16 full columns plus 1 for the 2-pixel remainder.
	 */
	private void drawFade(Graphics g) {
		int w = getWidth(), h = getHeight();

		g.setColor(0x00FFFFFF);

		int mapSize = 8;
		int columns = w / mapSize;
		if ((w % mapSize) != 0) {
			columns += 1;
		}

		g.setClip(0, 0, w, h);
		int rows = h / mapSize;
		if ((h % mapSize) != 0) {
			rows += 1;
		}
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				g.fillRect(x << 3, y << 3, fadeSize, fadeSize);
			}
		}
	}

	/**
	 * Fills the blue panel and draws its grey outline, inset 2 on the left and 3 at the top.
	 */
	private final void drawPanel(int panX, int panY, int panW, int panH) {
		GMIDlet.graphics.setColor(0x4084E4);
		GMIDlet.graphics.fillRect(panX, panY, panW, panH);
		GMIDlet.graphics.setColor(0x545F62);
		GMIDlet.graphics.drawRect(panX + 2, panY + 3, panW - 6, panH - 6);
	}

	/**
	 * Returns true once after the canvas was hidden, first blocking in 100 ms waits until
	 * showNotify runs. In menu state without a track it also schedules sound 0 one second after
	 * the canvas reappears.
	 */
	public final boolean pollFrame() {
		if (hiddenAt > (0)) {
			hiddenAt = (0);
			while (shownAt <= (0)) {
				synchronized (tickLock) {
					try {
						tickLock.wait(100);
					} catch (InterruptedException var) {
					}
				}
			}
			if (state == 2 && track == null) {
				deadline = (shownAt + 1000);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the first group whose ids contain trackIdx, or 0 when none does.
	 */
	private final int groupOf(int trackIdx) {
		int g, i;
		for (g = 0; g < trackGroups.length; g++) {
			for (i = 0; i < trackGroups[g].length; i++) {
				if (trackGroups[g][i] == trackIdx) {
					return g;
				}
			}
		}

		return 0;
	}
}
