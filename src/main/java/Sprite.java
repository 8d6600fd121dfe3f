import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * An animated sprite: frames cut from one sheet image and animations that step through them.
 * The loaded data (sheet, frames, animations) is shared by every copy of a loaded sprite.
 */
public class Sprite {

	public static Sprite[] sprites;

	public static final Random random = new Random();

	public int x, y;

	public boolean visible, looping;

	public int mode, index, orientation, kind, variant, homeX, homeY;

	/**
	 * The current animation, -1 for none. It keeps its value when a non-looping animation ends.
	 */
	public int animation = -1;

	/**
	 * Per animation: [0] first frame, [1] frame count, [5] flags (1 loops, 8 signals its end),
	 * [6] class written to mode, [10] min and [11] max delay in updates.
	 */
	public short[][] animations;

	/**
	 * The loaded sprite whose sheet this one draws (itself once loaded).
	 */
	private Sprite data;

	private byte[] png;

	private Image sheet;

	/**
	 * Six bytes per frame: sx, sy, w, h (unsigned) and ox, oy (signed) of its top-left corner.
	 */
	byte[] frames;

	/**
	 * Index of the shown frame in frames.
	 */
	int frame;

	private int step, wait;

	private boolean running, cycling;

	public Sprite() {
	}

	public Sprite(Sprite other) {
		setSheet(other);
	}

	public static final void allocate(int n) {
		sprites = new Sprite[n];
	}

	public static final int unsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * Shares the loaded sheet, frames and animations of other.
	 */
	public final void setSheet(Sprite other) {
		data = other.data;
		frames = other.frames;
		animations = other.animations;
	}

	public final void load(DataInputStream in) throws IOException {
		data = this;
		int n = in.readUnsignedShort();
		if (n > 0) {
			in.readFully(png = new byte[n]);
		}
		in.readFully(frames = new byte[in.readUnsignedByte() * 6]);
		animations = new short[in.readUnsignedByte()][];
		for (int a = 0; a < animations.length; a++) {
			short[] anim = animations[a] = new short[in.readUnsignedByte()];
			for (int i = 0; i < anim.length; i++) {
				anim[i] = in.readShort();
			}
		}
	}

	/**
	 * Decodes the shared sheet image the first time any of its sprites is prepared.
	 */
	public final void prepare() {
		if (data.sheet == null && data.png != null) {
			data.sheet = Image.createImage(data.png, 0, data.png.length);
			data.png = null;
		}
	}

	/**
	 * Stops any animation and shows the first frame.
	 */
	public final void restart() {
		animation = -1;
		running = false;
		frame = 0;
	}

	public final void reset() {
		restart();
		visible = true;
	}

	public final void hide() {
		visible = false;
	}

	/**
	 * Shows frame f of animation a without running it.
	 */
	public final void setFrame(int a, int f) {
		short[] anim = animations[animation = a];
		running = false;
		frame = anim[0] + (f < anim[1] ? f : anim[1] - 1);
	}

	/**
	 * Runs animation a from its first frame; -1 stops.
	 */
	public final void setAnimation(int a, boolean loop) {
		if ((animation = a) < 0) {
			running = false;
			return;
		}
		short[] anim = animations[a];
		mode = anim[6];
		cycling = loop || looping || (anim[5] & 1) != 0;
		step = 0;
		frame = anim[0];
		wait = delay(anim);
		running = true;
	}

	public final void setDelay(int a, short min, short max) {
		animations[a][10] = min;
		animations[a][11] = max;
	}

	public final boolean isRunning() {
		return running;
	}

	// updates a frame of anim stays: min + random(0..max-min) when max > min, else max
	private static int delay(short[] anim) {
		int min = anim[10], max = anim[11];
		return max > min ? min + random.nextInt(max - min + 1) : max;
	}

	/**
	 * Steps the running animation. A non-looping one stops on its last frame and, when flagged 8,
	 * signals the race once.
	 */
	public void update() {
		if (!running || --wait > 0) {
			return;
		}
		short[] anim = animations[animation];
		if (++step >= anim[1]) {
			if (!cycling) {
				running = false;
				if ((anim[5] & 8) != 0) {
					RaceTrack.current.onSpriteEvent(this);
				}
				return;
			}
			step = 0;
		}
		frame = anim[0] + step;
		wait = delay(anim);
	}

	/**
	 * Draws the current frame with its hotspot at (x, y); orientation 3 mirrors it about x.
	 */
	public final void draw(int x, int y) {
		Image img = data.sheet;
		if (img == null) {
			return;
		}
		int o = frame * 6, w = frames[o + 2] & 0xFF;
		if (orientation == 3) {
			x -= frames[o + 4] + w;
		} else {
			x += frames[o + 4];
		}
		GMIDlet.graphics.drawRegion(img, frames[o] & 0xFF, frames[o + 1] & 0xFF, w, frames[o + 3] & 0xFF,
				orientation == 3 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				x, y + frames[o + 5], 20);
	}

	public final void paint(int dx, int dy) {
		if (visible) {
			draw(x + dx, y + dy);
		}
	}

	// top and bottom of the current frame relative to y
	public final int getMinY() {
		return frames[frame * 6 + 5];
	}

	public final int getMaxY() {
		return frames[frame * 6 + 5] + (frames[frame * 6 + 3] & 0xFF);
	}
}
