/*
 * Checks rules that need no running game: time formatting, scramble and unscramble as inverses,
 * and saved state written by writeState read back by readHeader and readState. The state test sets
 * static Engine fields directly, and they stay set for the rest of the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Rules the jobs rest on that need no running game: times, the save scrambling and the saved state.
 */
public class RulesTest {

	@Test
	public void formatTimePadsMinutesSecondsAndMilliseconds() {
		RaceTrack track = new RaceTrack(null);
		// 65432 ms is 1 minute, 5 seconds and 432 ms. 6000050 gives 100 minutes, so minutes are
		// padded to two digits but not cut.
		assertEquals("01:05:432", track.formatTime(65432));
		assertEquals("00:00:007", track.formatTime(7));
		assertEquals("100:00:050", track.formatTime(6000050));
	}

	@Test
	public void unscrambleUndoesScrambleForEveryKeyRotationAndByte() {
		// keys wrap as bytes while a save is written and read, so negative keys occur too
		for (int key = -128; key < 256; key++) {
			for (int rotation = 0; rotation < 8; rotation++) {
				for (int value = -128; value < 128; value++) {
					byte saved = (byte) Engine.scramble(key, rotation, value);
					assertEquals((byte) value, (byte) Engine.unscramble(key, rotation, saved));
				}
			}
		}
	}

	@Test
	public void savedStateReadsBackThroughHeaderAndState() throws Exception {
		// The header must show trackNames[6] and "Points: " with the last levelScores entry, 123;
		// levelScores[5] is checked only through the full read.
		Engine.texts = new String[60];
		Engine.texts[32] = "Points";
		Engine.trackNames = new String[16];
		Engine.trackNames[6] = "Place three";
		Engine.trackId = 3;
		Engine.startTime = 42;
		Engine.levelScores[5] = 80;
		Engine.levelScores[RaceTrack.entryCount - 1] = 123;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RaceTrack.writeState(new DataOutputStream(bytes));

		String[] info = new String[2];
		assertEquals(Engine.compatibleVersion, RaceTrack.readHeader(stream(bytes), info));
		assertArrayEquals(new String[]{"Place three", "Points: 123"}, info);

		// The fields are zeroed before readState, so the checks prove the values came from the
		// stream. Each stream call reads the same bytes from the start.
		int[] saved = Engine.levelScores.clone();
		Engine.trackId = 0;
		Engine.startTime = 0;
		java.util.Arrays.fill(Engine.levelScores, 0);
		RaceTrack.readState(stream(bytes));
		assertEquals(3, Engine.trackId);
		assertEquals(42, Engine.startTime);
		assertArrayEquals(saved, Engine.levelScores);
	}

	private static DataInputStream stream(ByteArrayOutputStream bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
