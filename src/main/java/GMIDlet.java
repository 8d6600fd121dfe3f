import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the Engine, and holds the images, fonts, keys, settings and sounds that Engine and
 * RaceTrack share.
 */
public final class GMIDlet extends MIDlet {

	public static Graphics graphics;

	public static Image[] images;

	/**
	 * Key codes read from /l: [3] fire, [7] up, [8] down, [9] left, [10] right, [11] right soft key,
	 * [12] left soft key.
	 */
	public static byte[] keyCodes = new byte[13];

	/**
	 * The saved settings: bits 0-1 the sound volume (0 off, 1 low, 2 medium, 3 high), bit 2 vibration.
	 */
	public static int settings;

	/**
	 * MIDI data by sound id; null where a sound is missing.
	 */
	public static Object[] sounds;

	private static Font[] fonts;

	private static int[] fontColors;

	private static Player player;

	public final void startApp() {
		if (Engine.instance == null) {
			new Engine(this).start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		stopSound();
	}

	/**
	 * Ends Engine's loop, which then destroys the MIDlet.
	 */
	public final void quit() {
		Engine.instance.phase = -1;
	}

	public static final void init(int imageCount, int soundCount, int fontCount) {
		images = new Image[imageCount];
		sounds = new Object[soundCount];
		fonts = new Font[fontCount];
		fontColors = new int[fontCount];
	}

	/**
	 * Reads the default settings, used until a save overrides them.
	 */
	public static final void readSetup(DataInputStream in) throws IOException {
		settings = in.readByte();
	}

	/**
	 * Reads the sounds: for each, a short length and that many bytes of MIDI, 0 for none.
	 */
	public static final void readResources(DataInputStream in) throws IOException {
		for (int i = 0; i < sounds.length; i++) {
			int length = in.readShort();
			if (length > 0) {
				byte[] data = new byte[length];
				in.readFully(data);
				sounds[i] = data;
			}
		}
	}

	/**
	 * Reads a short length and that many bytes of PNG, 0 for none, and keeps the image in slot when slot is
	 * not negative.
	 */
	public static final Image loadImage(DataInputStream in, int slot) throws IOException {
		Image image = null;
		int length = in.readShort();
		if (length > 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			image = Image.createImage(data, 0, length);
		}
		if (slot >= 0) {
			images[slot] = image;
		}
		return image;
	}

	/**
	 * Reads face, style, size and colour of each font.
	 */
	public static final void loadFont(DataInputStream in) throws IOException {
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
			fontColors[i] = in.readInt();
		}
		in.close();
	}

	/**
	 * Reads a short count, then that many UTF strings.
	 */
	public static final String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}

	public static final void drawImage(Image image, int x, int y, int anchor) {
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	public static final void drawIcon(int slot, int x, int y, int anchor) {
		drawImage(images[slot], x, y, anchor);
	}

	public static final int imageWidth(int slot) {
		return images[slot] == null ? 0 : images[slot].getWidth();
	}

	public static final int imageHeight(int slot) {
		return images[slot] == null ? 0 : images[slot].getHeight();
	}

	/**
	 * Draws value right-aligned at x with digits from the strip of ten in slot, zero-padded to digits when
	 * pad, and returns the left x of the number.
	 */
	public static final int drawNumber(int slot, int value, int digits, int x, int y, int gap, boolean pad) {
		Image strip = images[slot];
		int w = strip.getWidth() / 10, n = 0;
		do {
			x -= w + (n++ > 0 ? gap : 0);
			graphics.drawRegion(strip, value % 10 * w, 0, w, strip.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
			value /= 10;
		} while (value > 0 || pad && n < digits);
		return x;
	}

	public static final void drawString(int font, String s, int x, int y, int anchor) {
		graphics.setFont(fonts[font]);
		graphics.setColor(fontColors[font]);
		graphics.drawString(s, x, y, anchor);
	}

	public static final int stringWidth(int font, String s) {
		return fonts[font].stringWidth(s);
	}

	public static final int fontHeight(int font) {
		return fonts[font].getHeight();
	}

	/**
	 * Setting 3 is the sound volume 0..3, setting 4 vibration 0..1.
	 */
	public static final int getSetting(int id) {
		return id == 3 ? settings & 3 : settings >> 2 & 1;
	}

	public static final void setSetting(int id, int value) {
		if (id == 3) {
			settings = settings & ~3 | value;
			if (value == 0) {
				stopSound();
			}
		} else {
			settings = settings & ~4 | value << 2;
		}
	}

	/**
	 * Plays sound id at the volume setting; nothing when the sound is off or missing.
	 */
	public static final void playSound(int id) {
		int volume = getSetting(3);
		if (volume == 0 || sounds[id] == null) {
			return;
		}
		stopSound();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds[id]), "audio/midi");
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * 33);
			}
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public static final void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/**
	 * Frees what a track load can do without: the playing sound.
	 */
	public static final void prepareLoad() {
		stopSound();
		System.gc();
	}

	public static final void vibrate(int ms) {
		if (getSetting(4) != 0) {
			Display.getDisplay(Engine.midlet).vibrate(ms);
		}
	}
}
