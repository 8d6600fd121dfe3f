/**
 * A skier on the race view: the player, or the ghost replaying a recorded run.
 */
public final class Racer extends Sprite {

	public int speed, lane, drift;

	// Racers stand at the bottom of the race view; their frames have the hotspot at the bottom centre.
	public Racer() {
		y = RaceTrack.viewHeight;
	}

	public Racer(int spriteIndex) {
		super(Sprite.sprites[spriteIndex]);
		y = RaceTrack.viewHeight;
	}

	/**
	 * Moves by (dx, dy); lane becomes the offset from the track's centre line.
	 */
	public final void steer(int dx, int dy) {
		x += dx;
		y += dy;
		drift = dx;
		lane = x - RaceTrack.centerX;
	}

	// left and right of the current frame relative to x
	public final int leftEdge() {
		return frames[frame * 6 + 4];
	}

	public final int rightEdge() {
		return frames[frame * 6 + 4] + (frames[frame * 6 + 2] & 0xFF);
	}

	/**
	 * The ghost places itself where the recording puts it in this frame, visible only while that
	 * spot lies on a row of the view. Other racers animate as sprites.
	 */
	public final void update() {
		if (this != RaceTrack.ghost) {
			super.update();
			return;
		}
		RaceTrack t = RaceTrack.current;
		int n = RaceTrack.recordCount, d;
		visible = false;
		if (n < RaceTrack.recordedScroll.length && (d = RaceTrack.recordedScroll[n] - t.scrollPos) >= 0
				&& d < RaceTrack.segmentTotal) {
			int r = RaceTrack.segmentOf[d];
			x = t.segmentOffsets[r] + t.applyDrag(RaceTrack.recordedPos[n], r);
			y = t.heights[r];
			visible = true;
		}
	}
}
