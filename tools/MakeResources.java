import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Makes the game's data files in src/main/resources, in the layouts their readers define: Engine.run
 * (/l, /lm, /br, /font, /spr, /lang, /text__*.txt), RaceTrack.load (/ob, /s, /bg*, /wi, the tracks in /l),
 * Sprite.load and GMIDlet. Pictures are plain one-colour placeholders and sounds one-note MIDI files.
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {

	static final File OUT = new File("src/main/resources");

	/** Track length in scroll offsets from the start to the finish line, per track. */
	static final int[] FINISH = {1520, 1640, 1760, 1880, 2000, 2120, 2240, 2400};

	/** Each shape type is one curve row and one hill row of SHAPE offsets. */
	static final int SHAPE = 40;

	public static void main(String[] args) throws Exception {
		OUT.mkdirs();
		write("lm", image(100, 60, 0x2668C4), image(16, 16, 0x4084E4));
		write("br", image(120, 60, 0x2668C4));
		write("l", main());
		write("font", fonts());
		write("spr", sprites());
		write("lang", strings(new String[]{"en", "de"}));
		for (String lang : new String[]{"en", "de"}) {
			write("text__" + lang + ".txt", texts(new File("tools/text_" + lang + ".txt")));
		}
		int[] pictures = {0x6080A0, 0x507090, 0x405F80, 0x304860};
		for (int n = 0; n < pictures.length; n++) {
			write("bgs" + n, image(100, 30, pictures[n]));
			write("bg" + n, image(20, 30, pictures[n] - 0x101010));
		}
		write("bg", image(16, 48, 0xF4F8FF));
		write("wi", image(40, 40, 0xE0B020));
		write("ob", objects());
		write("s", scripts());
	}

	static void write(String name, byte[]... parts) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		body.write(out);
		out.flush();
		return bytes.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A short length and the PNG, as GMIDlet.loadImage reads it; a zero size makes an empty slot. */
	static byte[] image(int w, int h, int rgb) throws IOException {
		byte[] png = w == 0 ? new byte[0] : png(w, h, rgb);
		return bytes(out -> {
			out.writeShort(png.length);
			out.write(png);
		});
	}

	static byte[] strings(String[] strings) throws IOException {
		return bytes(out -> {
			out.writeShort(strings.length);
			for (String s : strings) {
				out.writeUTF(s);
			}
		});
	}

	/** The six sections of a text file: lines, with sections split by "---" lines. */
	static byte[] texts(File source) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<String> section = new ArrayList<>();
		List<String> lines = new ArrayList<>(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8));
		lines.add("---");
		for (String line : lines) {
			if (line.equals("---")) {
				all.write(strings(section.toArray(new String[0])));
				section.clear();
			} else {
				section.add(line);
			}
		}
		return all.toByteArray();
	}

	/** /l, in the order Engine.run reads it. */
	static byte[] main() throws IOException {
		return bytes(out -> {
			out.writeShort(1);
			// keyCodes: [1] the pause key (the right soft key), [3] fire, [4] '5', [7] up, [8] down,
			// [9] left, [10] right, [11] right soft key, [12] left soft key
			out.write(new byte[]{0, -7, 0, -5, '5', 0, 0, -1, -2, -3, -4, -7, -6});
			int[][] slots = {{}, {48, 48, 0x2668C4}, {30, 120, 0x2668C4}, {}, {60, 8, 0x203040}, {}, {},
				{70, 10, 0x203040}, {18, 8, 0x203040}, {12, 12, 0xE02020}, {16, 10, 0x203040}, {}, {}, {}, {},
				{126, 120, 0xDCE6F4}, {8, 10, 0x203040}, {3, 10, 0x203040}};
			out.writeByte(slots.length);
			out.writeByte(19);
			out.writeByte(2);
			// default settings: medium volume, vibration on
			out.writeByte(2 | 4);
			// the loading bar: 18 frames growing from the left
			int[][] frames = new int[18][];
			for (int k = 0; k < 18; k++) {
				frames[k] = new int[]{0, 0, 8 * (k + 1), 8, -72, 0};
			}
			out.write(sprite(160, 8, 0x2668C4, frames, new int[][]{{0, 18, 1, 0, 2}}));
			for (int[] slot : slots) {
				out.write(slot.length == 0 ? image(0, 0, 0) : image(slot[0], slot[1], slot[2]));
			}
			out.writeByte(FINISH.length);
			// sprite indexes in /spr: arrow, hud, ghost
			out.writeByte(1);
			out.writeByte(2);
			out.writeByte(3);
			out.writeShort(0);
			out.writeShort(FINISH.length);
			for (int t = 0; t < FINISH.length; t++) {
				byte[] data = track(t);
				out.writeShort(data.length);
				out.write(data);
			}
			out.writeShort(0);
			byte[][] shapes = shapes();
			out.writeShort(shapes.length);
			for (byte[] row : shapes) {
				out.writeShort(row.length);
				out.write(row);
			}
			// the picture index of each track, then four groups of two tracks
			out.writeShort(FINISH.length);
			out.write(new byte[]{0, 0, 1, 1, 2, 2, 3, 3});
			for (int g = 0; g < 4; g++) {
				out.writeShort(2);
				out.write(new byte[]{(byte) (2 * g), (byte) (2 * g + 1)});
			}
			out.writeShort(0);
			for (int id = 0; id < 19; id++) {
				byte[] midi = midi(id == 0 ? 60 : 64 + id, id == 0 ? 48 : 8);
				out.writeShort(midi.length);
				out.write(midi);
			}
		});
	}

	static byte[] fonts() throws IOException {
		return bytes(out -> {
			// face system, style plain / bold, size small, colour
			out.write(new byte[]{0, 0, 8});
			out.writeInt(0x102030);
			out.write(new byte[]{0, 1, 8});
			out.writeInt(0x000000);
		});
	}

	/**
	 * One sprite in Sprite.load's layout: the sheet, frames {sx, sy, w, h, ox, oy}, animations
	 * {first frame, count, flags, class, min delay, max delay}.
	 */
	static byte[] sprite(int w, int h, int rgb, int[][] frames, int[][] animations) throws IOException {
		byte[] sheet = png(w, h, rgb);
		return bytes(out -> {
			out.writeShort(sheet.length);
			out.write(sheet);
			out.writeByte(frames.length);
			for (int[] f : frames) {
				for (int v : f) {
					out.writeByte(v);
				}
			}
			out.writeByte(animations.length);
			for (int[] a : animations) {
				short[] values = new short[12];
				values[0] = (short) a[0];
				values[1] = (short) a[1];
				values[5] = (short) a[2];
				values[6] = (short) a[3];
				values[10] = (short) a[4];
				values[11] = (short) (a.length > 5 ? a[5] : a[4]);
				out.writeByte(values.length);
				for (short v : values) {
					out.writeShort(v);
				}
			}
		});
	}

	/** /spr: 0 the skier, 1 the menu arrow, 2 the countdown, 3 the ghost. */
	static byte[] sprites() throws IOException {
		int[][] skier = {{0, 0, 12, 20, -6, -20}, {0, 0, 12, 19, -6, -19}, {0, 0, 14, 14, -7, -14},
			{0, 0, 14, 13, -7, -13}, {0, 0, 12, 20, -8, -20}, {0, 0, 12, 19, -8, -19}, {0, 0, 12, 20, -4, -20},
			{0, 0, 12, 19, -4, -19}, {0, 0, 12, 20, -6, -26}, {0, 0, 12, 20, -6, -32}, {0, 0, 12, 20, -6, -26},
			{0, 0, 12, 16, -6, -16}, {0, 0, 12, 20, -6, -20}, {0, 0, 22, 8, -11, -8}, {0, 0, 22, 8, -11, -8},
			{0, 0, 12, 16, -6, -16}, {0, 0, 12, 24, -6, -24}, {0, 0, 12, 20, -6, -20}, {0, 0, 12, 24, -6, -24},
			{0, 0, 12, 12, -6, -12}, {0, 0, 12, 16, -6, -16}};
		// classes: 1 idle, 2 idle variants, 3 tuck, 4 turns, 5 turn variants, 6 tucked turns, 7 not to be cut
		int[][] moves = {{0, 2, 0, 1, 1}, {0, 2, 0, 2, 1}, {0, 2, 0, 2, 1}, {0, 2, 0, 2, 1}, {2, 2, 0, 3, 3},
			{4, 4, 0, 4, 4}, {4, 4, 0, 4, 4}, {4, 4, 0, 4, 4}, {4, 4, 0, 5, 4}, {4, 4, 0, 5, 4}, {4, 4, 0, 5, 4},
			{8, 3, 0, 7, 7}, {11, 2, 0, 7, 7}, {8, 3, 0, 7, 7}, {13, 3, 0, 7, 7}, {2, 2, 0, 6, 6},
			{16, 3, 0, 7, 7}, {19, 2, 0, 7, 7}};
		int[][] countdown = {{0, 0, 36, 36, -18, -18}, {0, 0, 36, 36, -18, -18}, {0, 0, 36, 36, -18, -18},
			{0, 0, 36, 36, -18, -18}, {0, 0, 30, 30, -15, -15}, {0, 0, 22, 22, -11, -11}, {0, 0, 14, 14, -7, -7}};
		return bytes(out -> {
			out.writeShort(4);
			out.write(sprite(24, 24, 0xD02020, skier, moves));
			out.write(sprite(8, 8, 0x203060, new int[][]{{0, 0, 6, 8, 0, -4}, {0, 0, 5, 8, 1, -4}},
					new int[][]{{0, 2, 1, 0, 4}}));
			out.write(sprite(40, 40, 0xF0C000, countdown, new int[][]{{0, 7, 8, 0, 10}}));
			out.write(sprite(24, 24, 0x8090B0, new int[][]{skier[0], skier[1]}, new int[][]{{0, 2, 1, 1, 2}}));
		});
	}

	/** Shape types: rows 2t (curve) and 2t+1 (hill), each SHAPE offsets long. */
	static byte[][] shapes() {
		// {curve step, curve every n-th offset, hill}: straight, gentle right/left, right/left, bump, dip,
		// right with a bump
		int[][] types = {{0, 1, 0}, {1, 2, 0}, {-1, 2, 0}, {1, 1, 0}, {-1, 1, 0}, {0, 1, 2}, {0, 1, -2},
			{1, 2, 2}};
		byte[][] rows = new byte[types.length * 2][SHAPE];
		for (int t = 0; t < types.length; t++) {
			for (int i = 0; i < SHAPE; i++) {
				rows[2 * t][i] = (byte) (i % types[t][1] == 0 && i < SHAPE - 8 ? types[t][0] : 0);
				rows[2 * t + 1][i] = (byte) (i < SHAPE / 2 ? types[t][2] : -types[t][2]);
			}
		}
		return rows;
	}

	/** A track in RaceTrack.load's layout. */
	static byte[] track(int t) throws IOException {
		int group = t / 2;
		int finish = FINISH[t];
		// the shape sequence runs on at least 300 offsets past the finish
		int count = (finish + 300) / SHAPE + 1;
		byte[] types = new byte[count];
		int[] pattern = {0, 0, 1, 5, 2, 0, 3, 6, 0, 4, 7, 0, 2, 1, 5};
		for (int i = 0; i < count; i++) {
			types[i] = (byte) (i < 4 ? 0 : pattern[(i + t) % pattern.length]);
		}
		// {position, kind, offset / 4}: gates (poles 10, 11), flags (8 passed right, 9 passed left),
		// rocks (5), a jump (ramp 6, then trigger 12 or 13) and the finish (7)
		List<int[]> items = new ArrayList<>();
		int[] order = {0, 1, 2, 0, 3, 4, 0, 2, 5};
		int k = t;
		for (int pos = 240; pos < finish - 80; pos += 110 - 4 * group) {
			int shift = (k % 3 - 1) * 2;
			switch (order[k++ % order.length]) {
				case 0:
					items.add(new int[]{pos, 10 + k % 2, shift - 12});
					items.add(new int[]{pos + 1, 10 + k % 2, shift + 12});
					break;
				case 1:
					items.add(new int[]{pos, 8, -6});
					break;
				case 2:
					items.add(new int[]{pos, 5, k % 2 == 0 ? 10 : -10});
					break;
				case 3:
					items.add(new int[]{pos, 9, 6});
					break;
				case 4:
					items.add(new int[]{pos, 6, 0});
					items.add(new int[]{pos + 3, 12 + t % 2, 0});
					break;
				default:
					items.add(new int[]{pos, 8, -6});
					items.add(new int[]{pos + 30, 9, 6});
			}
		}
		items.add(new int[]{finish, 7, 0});
		int[][] colours = {{0x80B0E8, 0xE8F0F8, 0xF0F4FA}, {0x7098D0, 0xE0EAF4, 0xECF0F8},
			{0x6080B8, 0xDCE4F0, 0xE8ECF4}, {0x506898, 0xD4DCE8, 0xE0E6F0}};
		return bytes(out -> {
			for (int c : colours[group]) {
				out.writeInt(c);
			}
			out.writeByte(0);
			// rivalFrames: the frames of a good run, tucked all the way (speed up to 1800 in 150 frames, then
			// 7 offsets a frame), and 4 percent more, so such a run can win
			out.writeShort((150 + (finish - 525) / 7) * 104 / 100);
			out.writeShort(200);
			out.writeShort(types.length);
			out.write(types);
			out.writeShort(0);
			out.writeShort(items.size());
			for (int[] item : items) {
				out.writeShort(item[0]);
				out.writeByte(item[1]);
				out.writeByte(item[2]);
			}
			out.writeByte(10 + 2 * group);
			// records: normal speed and tuck speed, both divided by 12
			out.writeShort(2);
			out.writeByte(0);
			out.writeShort(107);
			out.writeByte(2);
			out.writeShort(150);
		});
	}

	/** /ob in RaceTrack.loadImages' layout: kind types, frame tables (near to far), then the sheets. */
	static byte[] objects() throws IOException {
		// {type, colour, near width, near height}; filler kinds 0..4 are trees beside the track
		int[][] kinds = {{1, 0x2E6B3A, 24, 40}, {1, 0x245C30, 20, 44}, {1, 0x3A7A44, 26, 36}, {1, 0x1F5028, 18, 48},
			{1, 0x6A6A6A, 30, 18}, {1, 0x707880, 16, 10}, {2, 0xA0C8F0, 40, 8}, {3, 0xE02020, 120, 12},
			{4, 0x2040E0, 6, 14}, {5, 0xE02020, 6, 14}, {6, 0xE02020, 8, 30}, {7, 0x2040E0, 8, 30}, {-8}, {-9}};
		return bytes(out -> {
			out.writeShort(kinds.length);
			for (int[] kind : kinds) {
				out.writeByte(kind[0]);
				if (kind[0] >= 0) {
					out.writeShort(8);
					out.writeByte(0);
					for (int f = 0; f < 8; f++) {
						out.write(new byte[]{0, 0, (byte) Math.max(1, kind[2] * (8 - f) / 8),
							(byte) Math.max(1, kind[3] * (8 - f) / 8)});
					}
				}
			}
			for (int[] kind : kinds) {
				if (kind[0] >= 0) {
					out.write(image(kind[2], kind[3], kind[1]));
				}
			}
		});
	}

	/** /s: script 0 starts a race: countdown (35), wait for it (36), go (37); run once. */
	static byte[] scripts() throws IOException {
		short[] start = {1, 35, 0, 36, 1, 37, 0};
		return bytes(out -> {
			out.writeShort(1);
			out.writeShort(start.length * 2);
			for (short v : start) {
				out.writeShort(v);
			}
		});
	}

	/** A one-note MIDI file. */
	static byte[] midi(int note, int ticks) throws IOException {
		try {
			Sequence sequence = new Sequence(Sequence.PPQ, 24);
			Track track = sequence.createTrack();
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), 0));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), ticks));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MidiSystem.write(sequence, 0, out);
			return out.toByteArray();
		} catch (javax.sound.midi.InvalidMidiDataException e) {
			throw new IOException(e);
		}
	}
}
