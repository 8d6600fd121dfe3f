/*
 * Runs one level of a race along a scrolling track drawn as rows of screen lines. load reads the
 * level resource and the shared images into per-step track arrays and item lists, then calls reset
 * and resume. Each update call handles message pages, the scripted start, steering and speed, and
 * recording or ghost replay. It then scrolls on and triggers every item whose step passes under
 * the player, while render draws rows, items and the HUD from the arrays updateTrack fills. At the
 * finish rivals get generated times, everyone is ranked, and buildResults turns ranking and
 * championship points into result menus. Much state is static and outlives a level, and load needs
 * setView to have run first because it sizes the background strip from viewWidth.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack
{
  // number of rows shown around the player in the result lists
  private static int window = 5;
  /**
   * The last entry, index entryCount-1, is the player: ranking checks compare against this index
   * and its name is the last playerNames entry. playerNames has 61 entries and spreadTable 60, one
   * per rival, so this count must move with them.
   */
  public static int entryCount = 61;

  /**
   * Championship points by finishing place: place 1 gets 100 and place 30 gets 1. Places from 31
   * on get none, since buildResults only looks up indices below this table's length.
   */
  private static final byte[] pointTable = {100, 80, 60, 50, 45, 40, 36, 32, 29, 26, 24, 22, 20, 18, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

  /**
   * Indexed by entry number, not by place. The final name belongs to the player and is shown for
   * the player's row in a non-duel replay result.
   */
  private static final String[] playerNames = {"E. Ekdahls", "I. Kotenockinova", "F. Huey", "H. M\u00fcller", "T. Manzini",
      "J. Ivanovic", "K. Vesela", "A. Helle", "A. Sudstroem", "A. Podolski",
      "B. Lejon", "L. Hwang", "M. Atjeh", "M. Dupont", "W. Szybka",
      "P. R\u00f6hm", "K. Broider", "J. Anderson", "K. Luna", "S. White",
      "E. Krasnaja", "I. Tadzic", "F. Gessle", "T. Nilsson", "Z. Behalova",
      "C. Jardin", "G. Bardem", "A. Young", "E. Weiser", "B. Elk",
      "A. Palmer", "V. Vincenzi", "J. Tursunova", "J. Schneider", "S. Polankami",
      "D. Heijer", "O. Justchenko", "B. Harris", "S. Coulter", "W. Garcia",
      "D. Hanzel", "R. Wolff", "X. Milne", "N. Segev", "G. Lamm",
      "T. Tyler", "M. Sai", "F. Scott", "O. Wright", "G. Andrejeva",
      "J. Green", "I. Raab", "G. Krug", "V. Kinsky", "B. Schwarz",
      "H. Smith", "X. Thorgau", "Y. Garbo", "E. Fabius", "P. Schmidt", "Maria Riesch"};
  /**
   * One bound per rival, indexed by rival number 0..59. At the finish a rival's extra time is a
   * random multiple below this bound of 500, 800 or 1600 ms, plus 0..99 ms. Rival 0 therefore gets
   * 0 or 500 plus up to 99, while rival 59 can lose up to 9 times 1600.
   */
  private static final byte[] spreadTable = {2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

  /**
   * Pixels by which items of image type 3 are raised, indexed by the frame drawTile picks, so
   * those images can use at most these eight frames.
   */
  private static final byte[] offsetTable = {65, 53, 38, 30, 20, 13, 10, 5};

  /**
   * ranking[place] holds an entry number, while finishTimes is indexed by entry number. After the
   * finish ranking orders entries by finish time; in campaign mode buildResults reuses it for the
   * standings by points.
   */
  public static byte[] ranking = new byte[entryCount];
  public static long[] finishTimes = new long[entryCount];

  /**
   * Track-step distance from the player to the far edge of each of the 21 screen rows, strictly
   * increasing. Row 0 covers one step and row 20 spans steps 103 to 164, so near rows show fine
   * detail and far rows compress many steps. reset inverts this into segmentOf.
   */
  public static final short[] segmentEnds = {1, 2, 3, 5, 6, 8, 10, 12, 14, 16, 18, 21, 24, 28, 33, 39, 46, 57, 74, 103, 165};
  /**
   * Per-row divisor for a row's summed curve and hill steps after they are scaled by 128. Row 0
   * therefore takes them almost at full size and row 20 at about 128/285 of it.
   */
  private static final short[] rowDivisors = {128, 128, 129, 129, 130, 131, 131, 132, 133, 134, 135, 136, 138, 140, 142, 145, 149, 155, 166, 190, 285};
  /**
   * Marker shade pattern read at row plus lanePhase in render; indices past its 31 entries fall
   * back to 1.
   */
  private static final byte[] flagTable = {
    0, 0, 0, 0, 1, 1, 1, 1,
    0, 0, 0, 0, 1, 1, 1, 0,
    0, 0, 1, 1, 1, 0, 0, 1,
    1, 0, 1, 0, 1, 0, 0
  };
  /**
   * Steering amount per speed band, indexed by speed >> 8 and clamped to the last entry. Level
   * record 3 replaces it.
   */
  private static byte[] steerTable = {4, 5, 6, 7, 9, 11};
  /**
   * Frames of automatic steering after a drift starts. load sets it to -1, level record 1 may set
   * it, and 5 is used when the record is missing.
   */
  private static int pressDelay = 5;

  /**
   * Row index for every distance ahead 0..164, built once in reset from segmentEnds and shared by
   * all instances; segmentTotal is its length.
   */
  public static byte[] segmentOf = null;
  public static int segmentTotal;
  private static int cameraShift;
  private Engine engine;
  private boolean paused, inputBlocked;
  public static int frame,
                    viewX,
                    viewY,
                    viewWidth,
                    viewHeight;
  /**
   * Sets the drawable size below viewY and places hud centred 80 pixels above the bottom. hud must
   * already exist when this runs.
   */
  public static final void setView(int width, int height, int extra)
  {
    viewWidth = width;
    viewHeight = (height - viewY);

    hud.x = (viewWidth >> 1);
    hud.y = viewHeight - 80;
  }
  /**
   * Frame count from the level file, used as the rivals' race length when their times are computed
   * at the finish.
   */
  private int rivalFrames;

  public int skyColor, groundColor, hillColor;
  public int tileSpan;
  public int stripeHeight;
  public Image bgTile;
  public int tileWidth;
  public int tileMargin;
  /**
   * step is the pixel height of one row and also the clamp for a row's hill offset. damping and
   * dragDivisor set how fast lateral offsets shrink with distance in applyDrag. load replaces
   * trackWidth with three quarters of the level value.
   */
  public int step = 2,
             damping = 4,
             trackWidth = 206;
  public int dragDivisor;
  /**
   * segments is the number of rows drawn, set in load to maxSegments / step. lastSegment is the
   * index of the farthest row and is used to pick item frames by distance.
   */
  public static int segments,
                    lastSegment;
  /**
   * Item images shared across levels, loaded once from the object resource. frameTables holds four
   * bytes per frame: source x, source y, width and height. imageTypes picks how an item kind
   * behaves; negative types have no frames or image.
   */
  public static Image[] images;
  public static byte[][] frameTables;
  public static byte[] imageTypes;
  public int trackLength;
  /**
   * One entry per track step after the level's shape types are expanded. curveSteps moves the
   * track centre sideways as the player scrolls, and hillSteps raises or lowers rows.
   */
  public byte[] curveSteps, hillSteps;
  /**
   * Parallel item arrays in ascending position order. render scans them backwards from the far
   * edge and handleEvents steps eventIndex forward through them; both rely on that order.
   * itemOffsets is the lateral offset from the track centre.
   */
  public byte[] itemKinds;
  public short[] itemOffsets;
  public short[] itemPositions;
  public int itemCount;
  /**
   * centerX is the world x of the track centre under the player, advanced by curveSteps as each
   * step is scrolled past. itemCapacity is the length of the item arrays, which can exceed
   * itemCount.
   */
  public static int centerX,
                    itemCapacity;
  public static Racer player;
  /**
   * Distances from player.x to the sprite's left and right edges, set once the player is prepared.
   * The collision and off-track tests add them to the player's position.
   */
  public static int leftExtent, rightExtent;
  /**
   * scrollPos is the track step under the bottom row. scrollAccum holds the scroll position with
   * four fraction bits, so it grows by speed >> 4 per frame and scrollPos is scrollAccum >> 4.
   * lastScroll is scrollPos before the latest advance.
   */
  public int scratch,
             scrollPos,
             scrollAccum,
             lastScroll;
  public static int maxSegments = 42;
  /**
   * Set by load to the instance being loaded and cleared by unload.
   */
  public static RaceTrack current;
  /**
   * First message line shown. Paging moves it by six lines and keeps it within messages, and while
   * messages is non-null update shows the pages instead of running the race.
   */
  private int messageLine;
  public String[] messages;
  private int lastInput = -1;
  public static int elapsed = 0;
  /**
   * Index of the first item at or past scrollPos, only ever advanced forward by updateTrack.
   */
  private int scanIndex;
  /**
   * Next item to trigger in handleEvents. buildResults makes it negative, which ends the per-step
   * event loop in update.
   */
  public int eventIndex;
  /**
   * pressTimer counts down the automatic steering after a drift and turnDir is its sign. A turnDir
   * of 0 means a steering key has been used since the last automatic turn.
   */
  private int pressTimer;
  public int turnDir;

  /**
   * Speeds are in units of 1/12 of the value shown on the HUD: 1280 shows as 106 and 14 << 7 =
   * 1792 as 149. Level records 0 and 2 set normalSpeed and boostSpeed from file values times 12.
   * accel, boostAccel and decel are per-frame changes.
   */
  public static int normalSpeed = 1280,
                    boostSpeed = 14 << 7,
                    accel = 1 << 3,
                    boostAccel = 1 << 2,
                    decel = 1 << 2;
  /**
   * True while input bit 1 is held and boostSpeed differs from normalSpeed. Releasing the key or
   * hitting a one-sided flag clears it.
   */
  public static boolean boosting;
  public int targetSpeed = normalSpeed;
  /**
   * Frames during which steering keys are ignored after an item of type 2. It is set to 15 and
   * decremented each racing frame, and steering resumes once it is negative.
   */
  public int jumpCooldown;

  /**
   * penaltyTime is the ms added to the player's reported time. penaltyTimer is the frame count of
   * the penalty blink, which render runs down.
   */
  private int penaltyTime;
  private int penaltyTimer;
  /**
   * Per-row screen y (heights) and x of the track centre before the camera shift (segmentOffsets),
   * both recomputed by updateTrack each frame. itemShifts holds the in-row interpolation of the
   * far item last drawn in each row.
   */
  public short[] heights;
  public short[] segmentOffsets;
  private short[] itemShifts;

  /**
   * Sprite for the start sequence. Its position anchors the duel label, and script step 36 waits
   * while its animation runs.
   */
  public static Sprite hud;
  /**
   * racing is set by script step 37 and cleared by step 35. finished is set when the finish item
   * triggers, and it stops recording and timing.
   */
  private boolean racing,
                  finished;

  /**
   * raceTime accumulates wall-clock ms between update calls while racing; lastTick is the time of
   * the previous such call.
   */
  private long raceTime,
               lastTick;
  private boolean showHud;
  /**
   * Bits from keyToAction for the keys currently held; pause and resume clear it.
   */
  private int inputMask;
  /**
   * Count of script starts not yet ended; runSoundScript is only driven while it is above zero.
   */
  private static int activeEffects = 0;
  /**
   * rng is reseeded with the track number in load, so a track gets the same generated items on
   * every load. variantRng picks idle animation variants.
   */
  private Random rng,
                 variantRng = new Random();
  private int variantTimer = -1;
  /**
   * Frames of the current race, and for each frame the player's lane and scrollPos. When not
   * replaying, update writes one pair per frame and grows both arrays by 200 when full. When
   * replaying the count still rises and scales the best time for the clock.
   */
  public static int recordCount;
  public static short[] recordedPos = new short[100 * 13],
                        recordedScroll = new short[100 * 13];
  /**
   * Track of the last recorded run, or -1 when none is kept; reset clears it unless replaying.
   */
  public static int savedLevel = -1;
  public static boolean replaying;
  /**
   * Racer that replays the recorded run. bestTime, bestRecords and bestPenalty are that run's race
   * time, frame count and penalty, stored by buildResults.
   */
  public static Racer ghost;
  public static long bestTime;
  public static int bestRecords;
  public static int bestPenalty;
  /**
   * In duel mode the recorded run is player 1 and the replay run is player 2, and the results
   * compare their times.
   */
  public static boolean duelMode;
  /**
   * Frames until the next random horn sound; reset starts it at 250.
   */
  public static int hornTimer;
  public boolean started;
  /**
   * Countdown for the start sounds, set on the first started frame.
   */
  public int alertTimer;
  /**
   * Largest allowed distance from centerX to either edge of the player before the off-track
   * slowdown applies, computed in load.
   */
  public int margin;
  private boolean raceOver = false;

  /**
   * One program per script, in the layout described at runSoundScript. soundStates keeps the
   * object passed to setSoundState for each script.
   */
  public static short[][] soundScripts;
  public static Object[] soundStates;

  private boolean stopping = false;
  /**
   * pendingTask is the script launched on the first started frame of update. sfxA and sfxB are
   * scripts whose completion calls buildResults; both become -1 once that happens.
   */
  private int pendingTask = 0;
  private int sfxA = 1, sfxB = 2;


  public RaceTrack(Engine eng)
  {
    engine = eng;
  }

  /**
   * Returns the race to its pre-start state: every script is stopped by zeroing its read position
   * and counters, and per-race values go back to their start. The view stays paused until resume.
   * In replay mode the ghost restarts at the bottom of the view; otherwise savedLevel is cleared.
   */
  public final void reset()
  {
    for (int i = 0; i < soundScripts.length; i++)
    {
      short[] script = soundScripts[i];
      script[0] = 0;
      script[1] = 0;
      script[2] = 0;
    }

    paused = true;

    // segmentOf depends only on the constant segmentEnds, so it is built once. seg advances at
    // most one per i, which works because segmentEnds rises by at least one each row. For example,
    // i = 4 stays in row 3 and i = 5 moves to row 4, since segmentEnds[3] is 5.
    if (segmentOf == null)
    {
      int seg = 0;
      segmentTotal = segmentEnds[segmentEnds.length-1];
      segmentOf = new byte[segmentTotal];
      for (int i=0; i<segmentTotal; i++)
      {
        if (i >= segmentEnds[seg])
          seg++;
        segmentOf[i] = (byte)seg;
      }
    }
    // Index of the farthest row, 20 with the current segmentEnds.
    lastSegment = segmentOf[segmentTotal-1];

    showHud = true;
    boosting = false;

    finished = false;
    penaltyTime = 0;
    jumpCooldown = -1;
    scanIndex = 0;
    eventIndex = 0;
    targetSpeed = normalSpeed;
    hornTimer = 250;

    if (replaying)
    {
      ghost.restart();
      ghost.prepare();
      ghost.visible = true;
      ghost.x = 0;
      ghost.y = viewHeight;
    }
    else
    {
      savedLevel = -1;
    }
  }


  /**
   * Builds the result screens and hands them to the engine. A replay compares the recorded run
   * with the run just ended. A non-replay run is stored as the new recording, and then either the
   * duel's first result or the race placings are shown. In campaign mode the placings also add
   * championship points, and a second menu with the standings follows.
   */
  public final void buildResults()
  {
    // A negative eventIndex stops update from triggering further items.
    eventIndex = -100;
    // update() returns raceOver, so from here on it reports true.
    raceOver = true;
    Menu results = null;
    int wdt = engine.getWidth() - 4;

    Menu pla = new Menu(wdt, engine.getHeight(), -1, -1);
    pla.flags = 2305;
    pla.rowHeight = 20;
    pla.spacing = 2;
    pla.border = 4;

    if (replaying)
    {
      // Clock value of this run: the best time scaled by the frames taken. 550 frames against a
      // best of 60000 ms over 600 frames gives 55000.
      int vtime = (int)(recordCount * bestTime / bestRecords);
      int playerTime = vtime + penaltyTime;

      Item it0;
      it0 = new Item(1, 58, null);
      it0.style = 1;
      it0.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[58])) >> 1;
      pla.add(it0);

      Item b;
      b = new Item(1, 47, null);
      b.style = 1;
      b.y = GMIDlet.fontHeight(1) >> 1;
      b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[47])) >> 1;
      pla.add(b);

      String s;
      Item it1;

      // Row for the recorded run: player 1 in a duel, otherwise a fixed label. Both include the
      // stored penalty.
      s = Engine.texts[duelMode ? 9 : 59] + (duelMode ? " 1" : "");

      it1 = new Item(7, s, formatTime(bestTime + bestPenalty), wdt-2-3-1);
      it1.style = 0;
      pla.add(it1);

      Item it2;
      // Row for this run: player 2 in a duel, otherwise the player's own name from the last
      // playerNames entry, highlighted.
      it2 = new Item(7, (duelMode ? (Engine.texts[9] + " 2") :
                                    RaceTrack.playerNames[RaceTrack.playerNames.length-1]),
                                    formatTime(playerTime), wdt-2-3-1);

      if (duelMode)
      {
        it2.style = 0;
      }
      else
      {
        it2.style = 1;
      }
      pla.add(it2);

      if (duelMode)
      {
        StringBuffer str;
        str = new StringBuffer(Engine.texts[9]);
        str.append(" ");
        // Winner number: player 2 only if player 1's total is strictly greater, so a tie names
        // player 1.
        str.append(bestTime + bestPenalty > playerTime ? 2 : 1);
        str.append("  ");
        str.append(Engine.texts[55]);

        Item it3;
        it3 = new Item(1, -1, str.toString());
        it3.style = 1;
        it3.y = GMIDlet.fontHeight(1) >> 1;
        pla.add(it3);
      }

      engine.showResults(pla, null, -1);
    }
    else
    {
      // This run becomes the recording that the next replay compares against.
      savedLevel = Engine.trackId;
      bestPenalty = penaltyTime;
      bestTime   = raceTime;
      bestRecords = recordCount;

      // First duel run: only player 1's time is shown, and no placings or points are computed.
      if (duelMode)
      {
        Item it0;
        it0 = new Item(1, 58, null);
        it0.style = 1;
        it0.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[58])) >> 1;
        pla.add(it0);

        Item b;
        b = new Item(1, 47, null);
        b.style = 1;
        b.y = GMIDlet.fontHeight(1) >> 1;
        b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[47])) >> 1;
        pla.add(b);

        Item it1;
        it1 = new Item(7, Engine.texts[9] + " 1", formatTime(raceTime + penaltyTime), wdt-2-3-1);
        it1.style = 0;
        pla.add(it1);

        engine.showResults(pla, null, -1);

        return;
      }

      int points = 0;
      // Rows shown are the places from first up to, but not including, last around the player.
      short r = findRankWindow(ranking);
      byte  last = (byte)r, first = (byte)(r >> 8);

      Item b;
      b = new Item(1, 42, null);
      b.style = 1;
      b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[42])) >> 1;
      pla.add(b);

      b = new Item(1, 47, null);
      b.style = 1;
      b.y = GMIDlet.fontHeight(1) >> 1;
      b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[47])) >> 1;
      pla.add(b);

      Item it;
      for (int i=0; i < RaceTrack.entryCount; i++)
      {
        // championship points for the top places
        if (Engine.campaign && i < RaceTrack.pointTable.length)
        {
          Engine.levelScores[RaceTrack.ranking[i]] += RaceTrack.pointTable[i];
          if (RaceTrack.ranking[i] == RaceTrack.entryCount-1)
          {
            points = RaceTrack.pointTable[i];
          }
        }

        // Points are added for all places, but only the window rows are listed.
        if (i < first || i >= last)
        {
          continue;
        }

        it = new Item(7, Integer.toString(i+1) + "." + RaceTrack.playerNames[RaceTrack.ranking[i]], formatTime(RaceTrack.finishTimes[RaceTrack.ranking[i]]), wdt-2-3-1);
        // The player's row is highlighted.
        it.style = (RaceTrack.ranking[i] == (RaceTrack.entryCount-1)) ? 1 : 0;
        pla.add(it);
      }

      pla.pack();
      pla.listener = engine;
      int curr = -1;

      // Reuses ranking for the championship standings: it is refilled with entry numbers, then
      // reordered by levelScores with the highest first, comparing every pair of places.
      if (Engine.campaign)
      {
        for (int i=0; i < RaceTrack.entryCount; i++)
        {
          RaceTrack.ranking[i] = (byte)i;
        }

        for (int i=0; i < RaceTrack.entryCount; i++)
        {
          for (int j=0; j < RaceTrack.entryCount; j++)
          {
            if (Engine.levelScores[RaceTrack.ranking[i]] > Engine.levelScores[RaceTrack.ranking[j]] ||
                i == (RaceTrack.entryCount-1) && Engine.levelScores[RaceTrack.ranking[i]] == Engine.levelScores[RaceTrack.ranking[j]] &&
                RaceTrack.ranking[i] > RaceTrack.ranking[j])
            {
              byte swap = ranking[i];
              ranking[i] = ranking[j];
              ranking[j] = swap;
            }
          }
        }

        short rf = findRankWindow(ranking);
        byte  lastf = (byte)rf, firstf = (byte)(rf >> 8);

        results = new Menu(wdt, engine.getHeight(), -1, -1);
        results.flags = 2305;
        results.spacing = 2;
        results.border = 4;
        results.rowHeight = 20;

        b = new Item(1, 42, null);
        b.style = 1;
        b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[42])) >> 1;
        results.add(b);

        b = new Item(1, -1, Engine.texts[39] + "  " + points);
        b.style = 1;
        b.y = GMIDlet.fontHeight(1) >> 1;
        b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[39] + "  " + points)) >> 1;
        results.add(b);

        b = new Item(1, 40, null);
        b.style = 1;
        b.y = GMIDlet.fontHeight(1) >> 1;
        b.x = (wdt - GMIDlet.stringWidth(1, Engine.texts[40])) >> 1;
        results.add(b);

        for (int i=firstf; i < lastf; i++)
        {
          b = new Item(7, Integer.toString(i+1) + "." + RaceTrack.playerNames[RaceTrack.ranking[i]], Integer.toString(Engine.levelScores[RaceTrack.ranking[i]]), wdt-2-3-1);
          b.style = (RaceTrack.ranking[i] == (RaceTrack.entryCount-1)) ? 1 : 0;
          results.add(b);
        }

        results.pack();
        results.listener = engine;
        // The placings menu links on to the standings menu.
        pla.nextItem = new Item(3, 0, results);

        // On the last campaign track curr carries the player's standing index to showResults;
        // otherwise it stays -1.
        if (Engine.trackId == Engine.trackNumbers - 1)
        {
          for (int i=0; i < RaceTrack.entryCount; i++)
          {
            if (RaceTrack.ranking[i] == (RaceTrack.entryCount-1))
            {
              curr = i;
              break;
            }
          }
        }
      }
      engine.showResults(pla, results, curr);
    }
  }


  /**
   * Clears held input and lets rendering, key handling and the frame logic of update run again.
   */
  public final void resume()
  {
    inputMask = 0;
    paused = false;
  }


  /**
   * Clears held input and stops rendering, key handling and the frame logic; update still paces
   * frames and returns raceOver.
   */
  public final void pause()
  {
    inputMask = 0;
    paused = true;
  }


  public final void pressKey(int key)
  {
    // Input is taken only while unpaused. During a race it is accepted only once the start script
    // has cleared inputBlocked; message screens always take keys.
    if (!paused && (!inputBlocked || messages != null))
    {
      inputMask |= keyToAction(key);
    }
  }


  /**
   * Releasing the key for bit 1 also ends boosting.
   */
  public final void releaseKey(int key)
  {
    if (!paused && (!inputBlocked || messages != null))
    {
      int action = keyToAction(key);
      inputMask &= ~action;
      if (1 == action)
        boosting = false;
    }
  }


  /**
   * Draws one frame from the state the last update left. The order is sky, ground and scrolling
   * background, then the hill strip at the horizon, slope markers and items from far rows to near,
   * then the ghost, the player and the HUD. cameraX is added to every world x so the player stays
   * centred horizontally. Nothing is drawn while paused.
   */
  public final void render()
  {
    if (paused)
      return;

    int i, x, y;

    int cameraMidX = viewWidth >> 1;
    int cameraX = cameraMidX - player.x;

    cameraShift = cameraX;
    Graphics g = GMIDlet.graphics;
    // Moves the origin to (viewX, viewY) whatever translation was left over; it is undone before
    // the bottom icon.
    g.translate(viewX - g.getTranslateX(),
                viewY - g.getTranslateY());

    // heights[segments-1] is the horizon row. The sky ends stripeHeight above it, leaving that
    // band for the background tiles and gap icons, and the ground fill starts at the horizon row.
    int starty = heights[segments-1];
    int sky    = starty - stripeHeight;

    g.setColor(skyColor);
    g.fillRect(0, 0, viewWidth, sky);
    g.setColor(groundColor);
    g.fillRect(0, sky+stripeHeight,
               viewWidth, viewHeight-sky-stripeHeight);

    // The background moves at half the player's sideways movement, in the opposite direction.
    // Tiles of tileWidth alternate with icon 5, and tileSpan is one tile plus one icon.
    int bgX = -player.x >> 1;

    if (bgX <= 0)
    {
      if (bgX < -tileSpan)
      {
        // Brings bgX to no less than -tileSpan using truncating division: with tileSpan 100, -250
        // becomes -50.
        bgX -= (bgX / tileSpan) * tileSpan;
      }

      int right = bgX+tileWidth;

      if (right > 0)
      {
        GMIDlet.drawImage(bgTile, bgX, sky, Graphics.TOP | Graphics.LEFT);
      }

      GMIDlet.drawIcon(5, right, sky, Graphics.TOP | Graphics.LEFT);

      int left;
      if ((left = bgX + tileSpan) < viewWidth)
      {
        GMIDlet.drawImage(bgTile, left, sky, Graphics.TOP | Graphics.LEFT);
        if (left+tileWidth < viewWidth)
        {
          GMIDlet.drawIcon(5, left+tileWidth, sky, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    else if (bgX > 0)
    {
      if (bgX > tileSpan)
      {
        // Brings bgX to at most tileSpan: with tileSpan 100, 250 becomes 50, and a tile is also
        // drawn one span to the left.
        bgX -= (bgX / tileSpan) * tileSpan;
      }

      int right = bgX-tileMargin;

      if (right > 0)
      {
        GMIDlet.drawImage(bgTile, bgX-tileSpan, sky, Graphics.TOP | Graphics.LEFT);
      }

      GMIDlet.drawIcon(5, right, sky, Graphics.TOP | Graphics.LEFT);

      int left;
      if ((left = bgX) < viewWidth)
      {
        GMIDlet.drawImage(bgTile, bgX, sky, Graphics.TOP | Graphics.LEFT);
        if ((right = (bgX + tileWidth)) < viewWidth)
        {
          GMIDlet.drawIcon(5, right, sky, Graphics.TOP | Graphics.LEFT);
        }
      }
    }


    int hX = 0;
    int bound  = viewHeight - starty;

    // Fills from the horizon row to the bottom with hillColor. It then draws the strip built in
    // load at the horizon, cut off at the bottom of the view.
    if (bound > 0)
    {
      g.setColor(hillColor);
      g.fillRect(0, starty, viewWidth, bound);
    }

    Image imH = GMIDlet.images[6];
    int imW = imH.getWidth();
    int imH2 = imH.getHeight();

    scratch = 0;

    if (imH2 + starty > viewHeight)
    {
      imH2 -= ((imH2 + starty) - viewHeight);
    }
    g.drawRegion(imH, 0, scratch*imH2, imW, imH2,
                 0, hX, starty, Graphics.TOP | Graphics.LEFT);

    // Marker spacing starts at trackWidth minus 6 per row at the horizon. It grows by partSize
    // each row towards the viewer.
    int hillSpaceY = trackWidth - segments * 6;
    int hillSpaceX = 0;
    int partSize = 6;

    boolean wide = false;

    // Shifts the marker pattern by scrollPos modulo 4, so the markers appear to move towards the
    // viewer as the track scrolls.
    int lanePhase = (scrollPos & 3);

    final int reducedFactor = 8;

    g.setClip(0, 0, viewWidth, viewHeight);

    // wide is true when the bottom row lies more than 18 pixels below the horizon row. On a flat
    // track the difference is 40, and hill offsets reduce it. While wide, the marker spacing also
    // grows every third row.
    wide = (10-(heights[0]-heights[segments-1])
            < -reducedFactor) ? true : false;

    // side markers of the slope, drawn from the horizon towards the viewer
    for (i=segments-1; i >= 0; --i)
    {
      x = segmentOffsets[i]+cameraX;
      y = heights[i];
      int yOffset = 0;

      if (i+lanePhase < flagTable.length)
      {
        scratch = flagTable[i+lanePhase];
      }
      else
      {
        scratch = 1;
      }

      // Row 0 has no row in front, so step is used as its height.
      int dY = step;
      if (i > 0)
        dY = heights[i-1] - heights[i];

      if (dY > 0)
      {
        g.setColor(((scratch == 1) ? 16711680 : 8388608));

        g.fillRect(x - (hillSpaceY >> 1),
                   y + yOffset,
                   hillSpaceX, 1);
        g.fillRect(x + (hillSpaceY >> 1),
                   y + yOffset,
                   hillSpaceX, 1);

        // Every third drawn row the marker length grows by one pixel and, when wide, the spacing
        // growth rises too.
        if (i % 3 == 0)
        {
          hillSpaceX++;
          if (wide)
          {
            partSize++;
          }
        }
      }

      hillSpaceY += partSize;
    }

    // Items between scrollPos and the far edge are drawn back to front. The first loop finds the
    // last item before the far edge; if there is none, i ends at -1 and nothing is drawn.
    if (itemPositions != null)
    {
      final int scrollEnd = scrollPos + segmentEnds[segments-1];

      final int scrollStart = scrollPos;

      for (i=itemCount-1; i >= 0; i--)
      {
        if (itemPositions[i] < scrollEnd)
        {
          break;
        }
      }

      while (i >= 0 && itemPositions[i] >= scrollStart)
      {
        final int frame = RaceTrack.imageTypes[itemKinds[i]];

        // Distance ahead of the player. It is below 165 because the item lies before scrollEnd, so
        // segmentOf can map it to its row.
        final int noUpdate = itemPositions[i] - scrollPos;

        final int segmentIdx = segmentOf[noUpdate];

        if (frame > 0)
        {
          // Rows past 12 span several steps, so an item's x is interpolated between the previous
          // row and its own. In row 18 (steps 57 to 73), an item at 57 sits at the previous row's
          // x and one at 73 is 1/17 of the gap away from its own row.
          if (segmentIdx > 12)
          {
            int dx1 = (segmentOffsets[segmentIdx-1]-segmentOffsets[segmentIdx]);
            int dx2 = (segmentEnds[segmentIdx]-segmentEnds[segmentIdx-1]);

            int offset =
              dx1 - (((noUpdate-segmentEnds[segmentIdx-1])*dx1) / dx2);

            itemShifts[segmentIdx] = (short) offset;
          }

          byte kind = itemKinds[i];

          switch (frame)
          {
            case -11:
            case -10:
            case -9:
            case -8:
              break;

            default:
            {
              int iy = heights[segmentIdx];
              int ix = segmentOffsets[segmentIdx] + cameraX + itemShifts[segmentIdx];

              // applyDrag shrinks the item's lateral offset with distance: offset 200 becomes 114
              // in row 10 and 28 in row 20.
              drawTile(g, kind, segmentIdx,
                       ix + applyDrag(itemOffsets[i], segmentIdx), iy, frame);
              break;
            }
          }
        }
        i--;
      }
    }

    // drawTile leaves its own clip set, so the clip is reset before the racers are drawn.
    g.setClip(0, viewY, viewWidth, viewHeight);

    // The ghost is drawn only while recorded frames remain.
    if (replaying && recordCount < recordedScroll.length)
    {
      ghost.paint(cameraX, 0);
    }

    player.paint(cameraX, 10-((heights[0]-heights[segments-1]) >> 1));

    // The start sprite is shown until the race begins.
    if (!racing)
      hud.paint(0, 0);

    if (showHud)
    {
      lastInput = -1;

      if (racing)
      {
        // The time sits below the speed icon and is drawn right to left. Each value drawNumber
        // returns, less the separator width, places the separator and the end of the next number.
        // For example, 83456 ms shows minutes 1, seconds 23 and 456 ms.
        int fH = 4 + GMIDlet.imageWidth(8) + 3, track;

        int playerTime;
        if (replaying)
        {
          // In replays the clock shows the stored best time scaled by frames elapsed. After 300 of
          // 600 frames of a 60000 ms run it shows 30000 plus penaltyTime.
          playerTime = (int)(recordCount*bestTime/bestRecords) + penaltyTime;
        }
        else
        {
          playerTime = (int)(raceTime + penaltyTime);
        }

        int ps = playerTime % 1000;
        int secs = playerTime / 1000;
        int pm = secs / 60;
        secs = secs % 60;
        track = GMIDlet.drawNumber(7, ps, 3, viewWidth - 2, fH, 0, true);
        int sepW = GMIDlet.imageWidth(17);
        track -= sepW;
        GMIDlet.drawIcon(17, track, fH, Graphics.TOP | Graphics.LEFT);
        track = GMIDlet.drawNumber(7, secs, 2, track, fH, 0, true) - sepW;
        GMIDlet.drawIcon(17, track, fH, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawIcon(16, GMIDlet.drawNumber(7, pm, 2, track, fH, 0, false), fH, Graphics.TOP | Graphics.RIGHT);
      }
      else if (duelMode)
      {
        GMIDlet.drawString(0, Engine.texts[9] + " " + (replaying ? 2 : 1),
                        viewWidth >> 1, hud.y - (GMIDlet.fontHeight(0) << 1), Graphics.BOTTOM | Graphics.HCENTER);
      }
      g.setClip(0, 0, viewWidth, viewHeight);

      GMIDlet.drawIcon(8, viewWidth - 2, 4, Graphics.TOP | Graphics.RIGHT);

      // The speed shown is player.speed / 12, the unit that level records use.
      GMIDlet.drawNumber(4, player.speed / 12, 3, viewWidth-2-GMIDlet.imageWidth(8), 4, 0, false);

      // Blinks icon 9 on odd frames while the penalty countdown runs.
      if (penaltyTimer > 0)
      {
        if ((frame & 1) != 0)
        {
          GMIDlet.drawIcon(9, 2, 4, Graphics.TOP | Graphics.LEFT);
        }

        // The 5000 ms is added once, on the first frame drawn after penaltyTimer is set to 10, and
        // the sprite blinks on odd frames until the timer runs out. Because this happens here, it
        // only counts while showHud is true.
        if (penaltyTimer == 10)
        {
          penaltyTime += 5000;
        }

        --penaltyTimer;
      }
    }

    g.translate(-g.getTranslateX(),
                -g.getTranslateY());

    int x0 = 0;
    // Icon 10 goes to the bottom left when keyCodes 1 and 12 are the same key, otherwise to the
    // bottom right.
    if (GMIDlet.keyCodes[1] != GMIDlet.keyCodes[12])
    {
      x0 = viewWidth - GMIDlet.imageWidth(10);
    }

    GMIDlet.drawIcon(10, x0, viewHeight - GMIDlet.imageHeight(10), Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Recomputes each row's centre x and screen y for the current scrollPos by summing curveSteps
   * and hillSteps over the steps the row covers. The curve sum, scaled by 128 over the row
   * divisor, moves the centre sideways from row to row, and the hill sum shifts the row's y. It
   * reads curveSteps up to scrollPos + 164, so the track must run at least that far past any
   * scroll position reached.
   */
  private void updateTrack()
  {
    int curScroll = scrollPos,
        curDistance = centerX, i, j, x;
    int yL = viewHeight;

    // The player's distance from the centre, clamped to ±60, leans the far rows: row i moves by
    // i/21 of it, so at 60 row 10 shifts 28 pixels.
    int diff = player.x - centerX;

    if (diff < -60)
    {
      diff = -60;
    }
    else if (diff > 60)
    {
      diff = 60;
    }

    for (i=0; i < segments; i++)
    {
      int oldD = curDistance;
      int xDiff = (i * diff) / segments;
      int oldScroll = curScroll;
      curScroll = scrollPos + segmentEnds[i];
      int tmpA = 0;
      int tmpC = 0;

      for (j=oldScroll; j < curScroll; j++)
      {
        tmpA += curveSteps[j];
        tmpC += hillSteps[j];
      }

      short dA = rowDivisors[i];
      // Farther rows divide by larger rowDivisors entries, so the same curve bends them less.
      curDistance += (tmpA << 7) / dA;

      x = (tmpC << 7) / (dA - (8*2));
      // Each new centre is averaged with the previous frame's value, so offsets move halfway
      // towards their target per frame instead of jumping.
      segmentOffsets[i] += (short)(oldD + xDiff);

      segmentOffsets[i] >>= 1;
      // Rows climb step pixels each from the bottom of the view, then the hill offset moves them.
      // An offset beyond ±step becomes ±(step-1), so with step 2 an offset of -5 becomes -1. Row 0
      // gets no offset and always sits at viewHeight - step.
      yL -= step;

      if (x < -step)
      {
        x = -step + 1;
      }
      else if (x > step)
      {
        x = step - 1;
      }

      if (i == 0)
      {
        x = 0;
      }

      yL += x;
      heights[i] = (short)yL;
    }

    if (itemPositions != null)
    {
      for(i = scanIndex; i < itemCapacity; i++)
      {
        if (itemPositions[i] >= scrollPos)
        {
          scanIndex = i;
          break;
        }
      }
    }
  }


  /**
   * Shrinks value by 2*damping*factor/dragDivisor of itself, with factor the row index, so far
   * rows pull offsets towards the centre. With damping 4 and dragDivisor 186, value 200 at factor
   * 10 gives 114. A factor of 0 or below returns value unchanged.
   */
  public final int applyDrag(int value, int factor)
  {
    if (factor > 0)
    {
      value -= (2 * damping * factor * value) / dragDivisor;
    }
    return value;
  }


  /**
   * Draws a frame of item image no anchored at its bottom centre (x, y), picking the frame by row
   * as (segment * frames - 1) / lastSegment. With 4 frames, row 0 uses frame 0, row 10 frame 1 and
   * row 20 frame 3. Only the frame's rectangle shows, because the method clips to it and draws the
   * whole image shifted by the frame's source x and y. The clip is left set on return.
   */
  private final void drawTile(Graphics g, int no, int segment, int x,
      int y, int type)
  {
    if (no < images.length && images[no] != null)
    {
      byte[] table = frameTables[no];
      int frame = (segment * (table.length >> 2) - 1) / lastSegment;

      if (frame >= (table.length >> 2))
      {
        frame = (table.length >> 2) - 1;
      }

      if (type == 3)
      {
        y -= offsetTable[frame];
      }

      frame <<= 2;

      // Width and source coordinates pass through Sprite.unsigned; the height byte is used as a
      // signed value.
      int ox = Sprite.unsigned(table[frame++]),
          oy = Sprite.unsigned(table[frame++]),
          w =  Sprite.unsigned(table[frame++]),
          h =  table[frame];

      int dx = x - (w >> 1);
      int dy = y - h;

      g.setClip(dx, dy, w, h);

      g.drawImage(images[no], dx - ox, dy - oy,
                  Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Loads and prepares the level for Engine.trackId while moving the splash progress frame from 0
   * to 15, then resets and resumes the race with input blocked until a script step clears it. Item
   * images and scripts are read only on the first load. An exception in the loading stage is
   * printed, and loading still goes on to reset. The splash stays up for at least three seconds
   * from the start.
   */
  public final void load()
  {
    try
    {
      long loadStart = System.currentTimeMillis();

      GMIDlet.prepareLoad();
      current = this;
      engine.paint();
      // Six progress steps, plus ten while the item images are still to be loaded; each step moves
      // the splash by 15 / numSteps frames.
      int numSteps = 6;

      if (images == null)
      {
        numSteps += 10;
      }

      int progress = 0;

      try
      {
        Engine.splash.hide();
        Engine.splash.setFrame(0, 0);
        engine.paint();
        Engine.splash.restart();
        DataInputStream dis = new DataInputStream(
                              getClass().getResourceAsStream("/bg"
                              +(Engine.trackBackgrounds[Engine.trackId])));

        GMIDlet.loadImage(dis, 5);
        dis.close();
        Thread.yield();
        progress++;
        Engine.splash.setFrame(0, 15 / numSteps);

        engine.paint();

        // The extra image in slot 11 exists only on the last campaign track; otherwise the slot is
        // emptied.
        if (Engine.campaign && Engine.trackId == Engine.trackNumbers - 1)
        {
          dis = new DataInputStream(getClass().getResourceAsStream("/wi"));
          GMIDlet.loadImage(dis, 11);
          dis.close();
          Thread.yield();
        }
        else
        {
          GMIDlet.images[11] = null;
        }

        if (images == null)
        {
          dis = new DataInputStream(
                getClass().getResourceAsStream("/ob"));
          loadImages(dis, 1);
          dis.close();
          progress = 10;
        }

        dis = Engine.openLevel(Engine.trackId);

        // Level layout: three colour ints, one skipped byte, rivalFrames, the track width, the
        // count and list of shape types, a skipped short, the item count and items, typeC, then
        // the tagged records.
        skyColor    = dis.readInt();
        groundColor = dis.readInt();
        hillColor   = dis.readInt();
        dis.readByte();
        rivalFrames   = dis.readShort();
        trackWidth  = dis.readShort();
        // Kept at three quarters: a stored 200 gives 150.
        trackWidth = (trackWidth * 3) >> 2;
        trackLength = dis.readShort();
        byte[] types = new byte[trackLength];
        dis.readFully(types, 0, trackLength);

        int l = 0;
        for (int i=0; i < types.length; i++)
        {
          int type = types[i];
          // Each type expands to its curve samples. Its curve row (trackShapes 2t) and hill row (2t+1)
          // must be equally long, since both are copied using the curve row's length.
          l += Engine.trackShapes[type << 1].length;
        }

        // trackLength now counts track steps rather than shape types.
        trackLength = l;
        progress++;
        Engine.splash.setFrame(0, progress * 15 / numSteps);
        engine.paint();

        curveSteps = new byte[l];
        hillSteps = new byte[l];
        int t = 0;
        for (int i=0; i < types.length; i++)
        {
          byte type = types[i];
          int l2 = Engine.trackShapes[type << 1].length;
          System.arraycopy(Engine.trackShapes[type << 1], 0, curveSteps, t, l2);
          System.arraycopy(Engine.trackShapes[(type << 1) + 1], 0, hillSteps, t, l2);
          t += l2;
        }

        dis.readShort();
        int items = dis.readShort();

        // Stored items are merged with generated fillers so that by each stored item about one
        // filler falls every seven steps. The arrays get room for trackLength / 7 fillers on top
        // of the stored items.
        if (items > 0)
        {
          itemCapacity = items;

          rng   = new Random(Engine.trackId);

          // room for the extra items generated between the stored ones
          int l3 = trackLength / 7;

          itemCapacity += l3;
          itemPositions = new short[itemCapacity];
          itemKinds = new byte[itemCapacity];
          itemOffsets = new short[itemCapacity];

          int idx = 0,
              largePrev = 0;

          while(items > 0)
          {
            short pos = dis.readShort();
            // Fillers still due before this stored item: pos / 7 minus the fillers made so far.
            // With no fillers yet and pos 70, up to 10 are placed before position 70;
            // generateItems may stop early and reports how many it placed.
            int diff = pos / 7 - largePrev;
            if (diff+largePrev > l3)
            {
              diff = largePrev - diff;
            }
            if (diff > 0)
            {
              int fill = generateItems(idx, diff, pos);
              idx += fill;
              largePrev += fill;
            }
            // The stored item takes the next slot, overwriting any position generateItems wrote
            // past its limit. Its offset byte is multiplied by 4.
            itemPositions[idx] = pos;
            itemKinds[idx]     = dis.readByte();
            itemOffsets[idx]   = (short)(dis.readByte() << 2);
            items--;
            idx++;
          }

          itemCount = idx;
          Thread.yield();
        }

        // Subtracted from the half track width when margin is computed.
        byte typeC = dis.readByte();

        pressDelay = -1;

        int infoStruct = dis.readShort();

        // Each record is a tag byte and its payload. Tags outside 0..4 read no payload, so the
        // bytes after them would be taken as the next tag. normalSpeed, boostSpeed and steerTable
        // are static and keep the previous level's values when their record is absent.
        while (--infoStruct >= 0)
        {
          byte s = dis.readByte();

          switch (s)
          {
            case 0:
              normalSpeed = dis.readShort() * 12;
              break;

            case 1:
              pressDelay = dis.readByte();
              break;

            case 2:
              boostSpeed = dis.readShort() * 12;
              break;

            case 3:
              steerTable = new byte[dis.readShort()];
              dis.readFully(steerTable);
              break;

            case 4:
              dis.readByte();
              break;
          }
        }

        if (pressDelay < 0)
        {
          pressDelay = 5;
        }

        progress++;
        Engine.splash.setFrame(0, progress * 15 / numSteps);

        engine.paint();

        // Builds a fresh player racer from sprite sheet 0 and sets per-animation frame delays: 1
        // for animations 0 to 3, 3 for 4, 4 for 5 to 7, 6 for 15 and 7 for the rest.
        player = new Racer();
        player.setSheet(Sprite.sprites[0]);
        player.kind = 1;
        player.homeX = (short)(player.x);
        player.homeY = (short)(player.y);
        player.visible = true;
        player.restart();

        player.animations[16][5] = 8;
        player.animations[17][5] = 8;

        for (int i=0; i < player.animations.length; i++)
        {
          switch (i)
          {
            case 0:
            case 1:
            case 2:
            case 3:
              player.setDelay(i, (short)1, (short)1);
              break;
            case 4:
              player.setDelay(i, (short)3, (short)3);
              break;
            case 5:
            case 6:
            case 7:
              player.setDelay(i, (short)4, (short)4);
              break;
            case 15:
              player.setDelay(i, (short)6, (short)6);
              break;
            default:
              player.setDelay(i, (short)7, (short)7);
              break;
          }
        }

        player.variant = -1;
        player.prepare();
        rightExtent = player.rightEdge();
        leftExtent  = -player.leftEdge();

        dis.close();

        // The shared strip is replaced by one view-width image with the piece repeated across it,
        // so render draws it with a single call.
        dis = new DataInputStream(
              getClass().getResourceAsStream("/bg"));

        GMIDlet.loadImage(dis, 6); dis.close();

        Thread.yield();
        progress++;
        Engine.splash.setFrame(0, progress * 15 / numSteps);

        engine.paint();

        Image img = Image.createImage(viewWidth,
                      GMIDlet.imageHeight(6));
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }

        Image piece = GMIDlet.images[6];
        int pieceW = GMIDlet.imageWidth(6);
        Graphics ig = img.getGraphics();

        // repeat the piece across the full view width
        for (int x=0; x < viewWidth; x += pieceW)
        {
          ig.drawImage(
              piece, x, 0,
              Graphics.TOP | Graphics.LEFT);
        }

        GMIDlet.images[6] = img;

        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }

        // The background tile in slot 12 and the gap icon in slot 5 make one tileSpan of the
        // scrolling background, and the icon's height is the band between sky and ground.
        bgTile = GMIDlet.images[12];
        tileWidth = bgTile.getWidth();
        tileMargin = GMIDlet.imageWidth(5);
        tileSpan = tileWidth + tileMargin;
        stripeHeight = GMIDlet.imageHeight(5);

        progress++;
        Engine.splash.setFrame(0, progress * 15 / numSteps);
        engine.paint();

        // itemShifts is sized for maxSegments rows, more than the segments rows in use.
        itemShifts = new short[RaceTrack.maxSegments];

        dragDivisor = 186;
        // 42 / 2 gives 21 rows, which must not exceed the 21 entries of segmentEnds and
        // rowDivisors.
        segments = RaceTrack.maxSegments / step;
        segmentOffsets = new short[segments];
        heights = new short[segments];

        // This is half the track width, reduced by applyDrag at factor 1 (8/186 of it). trackWidth
        // 150 and typeC 10 give 65 - 2 = 63.
        margin = applyDrag((trackWidth >> 1) - typeC, 1);

        // Scripts are read once: a count, then for each script a byte length and that many bytes
        // of shorts, stored from slot 3 after the three run-state slots.
        if (soundScripts == null)
        {
          dis = new DataInputStream(getClass().getResourceAsStream("/s"));

          int s = dis.readShort();

          soundScripts = new short[s][];

          soundStates = new Object[soundScripts.length];

          for (int i=0; i < soundScripts.length; i++)
          {
            // slots 0..2 hold the script's run state
            short[] script = new short[dis.readShort()/2 + 3];
            for (int k=3; k < script.length; k++)
            {
              script[k] = dis.readShort();
            }
            soundScripts[i] = script;
          }

          dis.close();
        }

        progress++;
        Engine.splash.setFrame(0, progress * 15 / numSteps);

        engine.paint();

        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }

        Engine.splash.setFrame(0, 15);

        engine.paint();

        // keep the loading screen up for at least three seconds
        long waitTime = loadStart + 3000L - System.currentTimeMillis();

        if (waitTime > 0)
        {
          synchronized(this)
          {
             wait(waitTime);
          }
        }
        Engine.splash.hide();
      }
      catch (Exception e)
      {
        System.err.println("ERROR: can't load file level:" + Engine.trackId);
        e.printStackTrace();
      }

      // Runs even when the loading stage failed. inputBlocked stays true until a script step
      // clears it, so race keys are ignored during the start.
      reset();
      resume();

      engine.paint();

      frame = 0;
      recordCount = 0;
      started = false;
      inputBlocked = true;
      centerX = 0;
      alertTimer = -1;
      return;
    }
    catch (Exception e) {
      System.out.println("ERROR: Game.run exception");
      e.printStackTrace();
    }
  }


  /**
   * Drops the level's images and arrays; the item images, scripts and static state stay loaded for
   * the next level.
   */
  public final void unload()
  {
    GMIDlet.images[5] = null;
    GMIDlet.images[6] = null;
    curveSteps = null;
    hillSteps = null;
    itemKinds = null;
    itemOffsets = null;
    itemPositions = null;
    player   = null;
    Thread.yield();
    current = null;
  }


  /**
   * Advances the game by one frame, paced to about 90 ms, and returns true once results have been
   * built. When message pages are present they take over the frame and false is returned.
   * Otherwise scripts run, the rows are rebuilt, and the start countdown or the race logic runs.
   * The screen is then painted and scrolling moves on by the player's speed, triggering every item
   * passed.
   */
  public final boolean update()
  {
    // On the first frame after frame 1, script pendingTask is launched when non-negative and the
    // start countdown is set: 140 frames when sound 10 exists, otherwise 32.
    if (!started && frame > 1)
    {
      started = true;
      engine.setMenu(null);
      player.update();
      engine.paint();

      if (pendingTask >= 0)
      {
        setSoundState(pendingTask, null);
      }

      if (GMIDlet.sounds[10] != null)
      {
        alertTimer = 10 * 14;
      }
      else
      {
        alertTimer = 32;

        hud.animations[0][11] = 3;
      }
    }

    long time = System.currentTimeMillis();
    frame++;

    if (!paused && messages != null && !stopping)
    {
      boolean done = false;

      // In message mode bit 2 pages back and bit 1 forward by six lines, and bit 4 closes; the
      // input is used up each time it is read. The pages also close once elapsed passes 240 per
      // message line.
      if (inputMask != 0 && elapsed >= (lastInput<<1))
      {
        if ((inputMask & 2) != 0)
        {
          if ((messageLine -= 6) < 0)
          {
            messageLine = 0;
          }
        }
        else if ((inputMask & 1) != 0)
        {
          if (messageLine+6 < messages.length)
          {
            messageLine += 6;
          }
        }
        else if ((inputMask & 4) != 0)
        {
          done = true;
        }
        inputMask = 0;
      }

      if (elapsed > 240*messages.length)
      {
        done = true;
      }

      if (done)
      {
        messages = null;
        messageLine = 0;
      }

      engine.paint();

      synchronized(this)
      {
         try
         {
           wait(70);
         }
         catch (InterruptedException e)
         {
         }
      }

      return (false);
    }

    // Holding bit 1 turns boosting on, unless the level gives both speeds the same value.
    if (inputMask != 0)
    {
      if ((inputMask & 1) != 0 && boostSpeed != normalSpeed)
      {
        boosting = true;
      }
    }

    if (!paused)
    {
      // Scripts advance only while no message page is up.
      if ((messages == null || stopping) && RaceTrack.activeEffects > 0)
      {
        for (int i=0; i < soundScripts.length; i++)
        {
          runSoundScript(i);
        }
      }

      // With either of the two low settings bits set, a horn sounds every 171 to 229 frames until
      // the finish, using sound 16 or 17.
      if ((GMIDlet.settings & 3) != 0)
      {
        if (--hornTimer <= 0)
        {
          if (!finished)
          {
            hornTimer = 200 + (Sprite.random.nextInt() % 30);
            GMIDlet.playSound(16 + Math.abs(Sprite.random.nextInt() % 2));
          }
        }
      }

      updateTrack();

      if (!racing)
      {
        hud.update();

        // Unless the first test matches, alertTimer drops by two per frame. From 140, sound 10
        // plays on the first frame, then sounds 14, 13 and 12 play when it reaches 29, 19 and 9,
        // five frames apart.
        if (--alertTimer == 139)
        {
          GMIDlet.playSound(10);
        }
        else if (--alertTimer == 29)
        {
          GMIDlet.playSound(14);
        }
        else if (alertTimer == 19)
        {
          GMIDlet.playSound(13);
        }
        else if (alertTimer == 9)
        {
          GMIDlet.playSound(12);
        }
      }
      else
      {
        if (!finished)
        {
          if (!replaying)
          {
            // Recording grows both arrays by 200 when full and copies the earlier frames across.
            if (recordCount >= recordedScroll.length)
            {
              int len = recordedScroll.length;
              short[] tmp = recordedPos;
              short[] tmp2 = recordedScroll;
              recordedPos = new short[len+200];
              recordedScroll    = new short[len+200];
              System.arraycopy(tmp, 0, recordedPos, 0, len);
              System.arraycopy(tmp2, 0, recordedScroll, 0, len);
            }

            recordedPos[recordCount] = (short)player.lane;
            recordedScroll[recordCount] = (short)scrollPos;
          }
          else
          {
            ghost.update();
          }
          // Counted in replays too, where it scales bestTime for the clock.
          recordCount++;
        }

        // effects is the animation requested this frame and timer the mode it is compared with;
        // steering and the idle variants below can change both.
        int effects = boosting ? 4 : 0,
            timer = boosting ? 3 : 1;

        jumpCooldown--;
        pressTimer--;

        // Automatic steering after a drift starts. With no steering key held and no automatic turn
        // since the last key, it steers in the drift's direction for pressDelay frames, with force
        // falling by one per frame: 5, 4, 3, 2, 1 for pressDelay 5.
        if (player.speed>>4 != 0 && (inputMask & 6) == 0 &&
            (player.drift != 0) &&
            (turnDir == 0))
        {
          if (player.drift < 0)
          {
            pressTimer = pressDelay;
            turnDir = -1;
          }
          else
          {
            pressTimer  = pressDelay;
            turnDir = 1;
          }
        }

        // Steering keys act while moving and once the jump lockout has ended. The amount comes
        // from steerTable by speed band, halved while boosting and quartered during animations 11
        // and 13. At speed 1280 the default table gives 11, or 5 when boosting; bit 4 steers
        // negative and bit 2 positive.
        if (player.speed>>4 != 0 && (inputMask & 6) != 0 &&
            jumpCooldown < 0)
        {
          int gap;

          if ((gap = (player.speed>>8)) >= steerTable.length)
          {
            gap = steerTable.length - 1;
          }

          gap = steerTable[gap];
          if (boosting)
          {
            gap >>= 1;
          }

          if (player.animation == 11 ||
              player.animation == 13)
          {
            gap >>= 2;
          }

          turnDir = 0;

          if ((inputMask & 4) != 0)
          {
            player.steer(-gap, 0);
            if (boosting)
            {
              effects = 15;
              timer   = 6;
            }
            else
            {
              effects = 5 + Math.abs(Sprite.random.nextInt() % 3);
              timer   = 4;
            }
          }
          else if ((inputMask & 2) != 0)
          {
            player.steer(gap, 0);
            if (boosting)
            {
              effects = 15;
              timer = 6;
            }
            else
            {
              effects = 5 + Math.abs(Sprite.random.nextInt() % 3);
              timer = 4;
            }
          }
        }
        else if (pressTimer > 0)
        {
          player.steer((pressTimer)*turnDir, 0);
        }
        else
        {
          player.steer(0, 0);
        }

        // Target speed: coasting aims at the boost or normal speed. While steering with two
        // different speeds, the target is the current speed plus 12 when boosting or 60 otherwise,
        // kept between 120 and the cap. With equal speeds, steering aims 180 below the current
        // speed.
        if ((inputMask & 6) == 0 ||
            (player.animation == 11 ||
            player.animation == 13))
        {
          targetSpeed = boosting ? boostSpeed : normalSpeed;
        }
        else if (boostSpeed != normalSpeed)
        {
          targetSpeed = player.speed + (boosting ? 12 : 60);
          if (targetSpeed < 120)
          {
            targetSpeed = 120;
          }
          else if (boosting)
          {
            if (targetSpeed > boostSpeed)
            {
              targetSpeed = boostSpeed;
            }
          }
          else if (targetSpeed > normalSpeed)
          {
            targetSpeed = normalSpeed;
          }
        }
        else
        {
          targetSpeed = player.speed - 180;
        }

        // Acceleration per frame is accel, plus boostAccel when boosting or when both speeds are
        // equal, plus an eighth of the slope, never past the target. Above the target only decel
        // is removed each frame, and below 32 the racer stops and straightens.
        int change;
        if ((change = (targetSpeed - player.speed)) > 0)
        {
          player.speed += accel;

          if (boosting)
          {
            player.speed += boostAccel;
          }

          if (boostSpeed == normalSpeed)
          {
            player.speed += boostAccel;
          }

          // a steeper visible slope accelerates faster
          int slope = (step * segments) - heights[0] + heights[segments-1];
          // slope equals 2 plus the hill offsets of rows 1 to 20, because the rows drop step
          // pixels each; a flat track adds 2 >> 3 = 0.
          player.speed += (slope >> 3);

          if (player.speed > targetSpeed)
          {
            player.speed = targetSpeed;
          }
        }
        else if (change < 0)
        {
          if (player.speed>>4 > 1)
          {
            player.speed -= decel;
          }
          else
          {
            player.speed = 0;
            player.steer(0, 0);
          }
        }

        // Every 1 to 59 frames an idle variant replaces the plain choice: mode 1 becomes animation
        // 1 to 3 with mode 2, and mode 4 becomes animation 8 to 10 with mode 5.
        if (--variantTimer < 0)
        {
          variantTimer = 30 + variantRng.nextInt() % 30;
          switch (timer)
          {
            case 1:
              effects = 1 + Math.abs(variantRng.nextInt() % 3);
              timer = 2;
              break;
            case 4:
              effects = 8 + Math.abs(variantRng.nextInt() % 3);
              timer = 5;
              break;
            default:
              break;
          }
        }

        // After the finish the racer brakes by 64 per frame to a stop. Otherwise a stopped racer
        // shows the standing frame, and a moving one restarts its animation when it has ended or
        // its mode differs, with mode 7 kept.
        if (finished)
        {
          if (player.speed > 0)
          {
            targetSpeed =
              player.speed -= (decel<<4);
            if (targetSpeed < 0)
            {
              targetSpeed = 0;
              player.speed = 0;
            }
          }
          else
          {
            player.speed = 0;
          }
        }
        else if (player.speed>>4 == 0)
        {
          player.setAnimation(-1, false);
          player.setFrame(0, 0);
          player.mode = 1;
        }
        else if (!player.isRunning() ||
                 (player.mode != 7 && player.mode != timer))
        {
          player.setAnimation(effects, false);
        }

        player.update();

        // leaving the track slows the racer down
        if (player.speed > 0 &&
            ((player.x + rightExtent) > (centerX + margin) ||
             (player.x - leftExtent) < (centerX - margin)))
        {
          // Each frame off the track costs 48. When the speed runs out, the racer is put back on
          // the centre line unless finished, and Engine.fadeSize is set.
          player.speed -= 48;
          if (player.speed <= 0)
          {
            player.speed = 0;
            if (!finished)
            {
              player.x = centerX;
            }

            Engine.fadeSize = 10;
          }
        }
      }

      engine.paint();

      // scrollAccum keeps the fraction, so speed 1280 adds 80 per frame and moves 5 steps. Each
      // step passed goes to handleEvents in order and moves centerX by that step's curve, so no
      // item is skipped at high speed. scrollPos keeps its old value during the loop.
      if (racing && player.speed > 0)
      {
        lastScroll = scrollPos;
        scrollAccum += player.speed >> 4;
        int newScroll = scrollAccum >> 4;

        int diff = newScroll - lastScroll;

        for (int i=0; i < diff && eventIndex >= 0; i++)
        {
          handleEvents(i+1);
          centerX += curveSteps[scrollPos+i];
        }

        if (scrollPos >= curveSteps.length)
        {
          scrollPos = 0;
        }

        scrollPos = newScroll;
      }
    }

    // Waits out the rest of a 90 ms frame measured from the start of this call.
    long totalWait = 90;

    long wait = time + totalWait - System.currentTimeMillis();

    if (wait > 0)
    {
      synchronized(this)
      {
         try
         {
           wait(wait);
         }
         catch (InterruptedException e)
         {
         }
      }
    }
    else
      Thread.yield();

    // raceTime takes the real time between racing frames. A gap of a second or more, such as on
    // the first racing frame or after a pause, adds nothing.
    if (racing && !paused && !finished)
    {
      long elapsed  = time - lastTick;
      if (elapsed < 1000)
      {
        raceTime += elapsed;
      }

      lastTick = time;
    }

    return raceOver;
  }

  /**
   * Places up to l filler items from slot offset onwards, between the previous item's position and
   * max, and returns how many it placed. The mean spacing is (max - prevPos) / l, and each step is
   * random from 2 up to twice half of it: from 0 to 70 with l 10, steps are 2 to 6. It stops as
   * soon as a position reaches max, leaving that position in the slot without counting it. Kinds
   * are 0 to 4.
   */
  private int generateItems(int offset, int l, int max)
  {
    final int canvasHeight = trackWidth;

    int prevPos = offset > 0 ? itemPositions[offset-1] : 0,
    step = (max-prevPos) / l,
    gap  = step / 2;

    if (gap <= 0)
    {
      gap = 1;
    }

    int idx = offset;
    int largeGap = canvasHeight + (canvasHeight >> 3);
    int largeVal = 0;

    while(l > 0)
    {
      step = 1 + gap + (rng.nextInt() % gap);

      itemPositions[idx] = (short)(prevPos += step);
      if (prevPos >= max)
      {
        break;
      }

      itemKinds[idx]  = (byte)(Math.abs(rng.nextInt() % 5));
      // largeVal is -149..149. Positive values go right of largeGap and the rest go left, so no
      // filler lands within largeGap of the centre. For example, trackWidth 150 gives largeGap 168
      // and offsets of 169..317 or -317..-168.
      if ((largeVal = rng.nextInt() % 150) > 0)
      {
        itemOffsets[idx] = (short)(largeGap + largeVal);
      }
      else
      {
        itemOffsets[idx] = (short)(-largeGap + largeVal);
      }

      l--;
      idx++;
    }
    return (idx - offset);
  }


  /**
   * Triggers the item at eventIndex when step scrollPos + inc is its position, then moves to the
   * next item; otherwise nothing changes. The item's image type picks the effect: -9 and -8 start
   * animations 13 and 11 above speed 512, 1 slows the player on overlap, and 2 locks steering.
   * Type 3 ends the race, 4 and 5 are one-sided flags, and 6 and 7 are paired poles.
   */
  private void handleEvents(int inc)
  {
    if (eventIndex > itemPositions.length-1)
    {
      return;
    }

    final short pos = itemPositions[eventIndex];

    if ((scrollPos + inc) == pos)
    {
      final byte kind = itemKinds[eventIndex];
      final byte type = RaceTrack.imageTypes[kind];
      int tmp = 0;
      switch (type)
      {
        case -9:
        if (player.speed > 512)
        {
          player.setAnimation(13, false);
        }
        break;

        case -8:
        if (player.speed > 512)
        {
          player.setAnimation(11, false);
        }

        GMIDlet.playSound(18);
        break;

        // An overlap costs 128 speed and straightens the racer, unless animation 11 or 13 is
        // running.
        case 1:
        if (player.animation != 11 &&
            player.animation != 13 &&
            overlaps(eventIndex, kind, inc))
        {
          player.speed -= 1 << 7;
          if (player.speed < 0)
            player.speed = 0;
          player.steer(0, 0);
          GMIDlet.playSound(7);
          GMIDlet.vibrate(100);
        }
        break;

        // Overlapping at over 512 speed locks steering for 15 frames.
        case 2:
        if (player.animation != 11 &&
            player.animation != 13 &&
            overlaps(eventIndex, kind, inc) &&
            player.speed > 512)
        {
          jumpCooldown = 15;
          GMIDlet.playSound(9);
        }
        break;

        case 3:
        {
          // finish line: compute the other racers' times and rank everyone
          player.update();
          finished = true;
          // Computer times scale the player's average frame time by rivalFrames from the level file.
          // For example, raceTime 60000 over 600 frames with rivalFrames 650 gives 65000.
          long time = (int)(rivalFrames*raceTime / recordCount);

          finishTimes[RaceTrack.entryCount-1] = raceTime + penaltyTime;
          ranking[RaceTrack.entryCount-1] = (byte)(RaceTrack.entryCount-1);

          for (int i=0; i < RaceTrack.entryCount-1; i++)
          {
            int sp;
            // Rival spread scale: 500 ms for rivals 0 to 4, 1600 for rivals 47 to 59 (above 61 -
            // 15 = 46), and 800 otherwise.
            if (i < 5)
            {
              sp = 500;
            }
            else if (i > RaceTrack.entryCount-(RaceTrack.entryCount >> 2))
            {
              sp = 1600;
            }
            else
            {
              sp = 800;
            }

            int spread = sp * Math.abs(Sprite.random.nextInt() % RaceTrack.spreadTable[i])
                         + Math.abs(Sprite.random.nextInt() % 100);

            finishTimes[i] = time + spread;

            ranking[i] = (byte)i;
          }

          // Sorts ranking by finishTimes, fastest first.
          for (int i=0; i < RaceTrack.entryCount; i++)
          {
            for (int j=0; j < RaceTrack.entryCount; j++)
            {
              if (ranking[i] != ranking[j] &&
                  finishTimes[ranking[i]] <= finishTimes[ranking[j]])
              {
                byte swap = ranking[i];
                ranking[i] = ranking[j];
                ranking[j] = swap;
              }
            }
          }

          // tmp becomes the player's place, 0 for first.
          for (int i=0; i < RaceTrack.entryCount; i++)
          {
            if (ranking[i] == (RaceTrack.entryCount-1))
            {
              tmp = i;
              break;
            }
          }

          boolean success;

          // In replays success means beating the recorded run's total. An exact tie takes one
          // frame off recordCount and compares the time recomputed from frames alone.
          if (replaying)
          {
            int vtime = (int)(recordCount*bestTime/bestRecords);
            int playerTime = vtime + penaltyTime;

            if (bestTime + bestPenalty == playerTime)
            {
              recordCount--;
              playerTime = (int)(recordCount*bestTime/bestRecords);
            }

            success = playerTime < bestTime + bestPenalty;
          }
          else
          {
            // Outside replays, a place in the top six counts as success.
            success = tmp <= 5;
          }

          // When animation 16 or 17 ends, onSpriteEvent builds the results.
          GMIDlet.playSound(success ? 2 : 3);
          player.setAnimation(success ? 16 : 17, false);
          break;
        }

        // A single flag at offset dX: overlapping it costs 384 speed and ends boosting. Passing
        // wholly to its right brings a penalty for type 5, and passing wholly to its left brings
        // one for type 4.
        case 4:
        case 5:
        {
          short dX = itemOffsets[eventIndex];
          if ((player.lane+rightExtent > dX) && (player.lane-leftExtent <= dX))
          {
            // 3 * 1 << 7 is 384, as * binds tighter than <<.
            player.speed -= 3 * 1 << 7;
            if (player.speed < 0)
              player.speed = 0;
            boosting = false;
            player.setAnimation(14, false);
            GMIDlet.playSound(8);
            GMIDlet.vibrate(100);
          }
          else if (type == 5 && (player.lane+rightExtent > dX))
          {
            // penaltyTimer makes render add 5000 ms to penaltyTime, which is part of every reported
            // time.
            penaltyTimer = 10;
          }
          else if (type == 4 &&
                   (player.lane-leftExtent < dX))
          {
            penaltyTimer = 10;
          }
          break;
        }

        // Poles come in pairs of the same type: the partner is the next item, or the previous one
        // when the next has a different type. h is half the frame width and q a quarter. Touching
        // the band between q and h from the pole costs 384 speed and may add a penalty, and
        // overlapping the middle band within q cuts speed to a fifth. Missing the pole brings a
        // penalty when the player passes on the side away from its partner.
        case 6: case 7:
        {
          int h  = frameTables[kind][2] >> 1,
              q  = (h >> 1);
          short dX = itemOffsets[eventIndex];
          byte nextType = 0, nextKind = 0;
          int nextIndex = 0;
          if (eventIndex+1 < itemKinds.length)
          {
            nextKind = itemKinds[eventIndex+1];
            nextType = RaceTrack.imageTypes[nextKind];
            nextIndex = eventIndex+1;
          }

          // use the previous item when the next one is not part of the same gate
          if (type != nextType && eventIndex-1 >= 0)
          {
            nextKind = itemKinds[eventIndex-1];
            nextType = RaceTrack.imageTypes[nextKind];
            nextIndex = eventIndex-1;
          }

          if (((player.lane+rightExtent) >= (dX-h) && (player.lane+rightExtent) < (dX-q))
              ||
              ((player.lane-leftExtent) <= (dX+h) && (player.lane-leftExtent) > (dX+q)))
          {
            if (type == nextType)
            {
              if (dX > itemOffsets[nextIndex] && (player.lane+rightExtent) > (dX-q))
              {
                penaltyTimer = 10;
              }
              else if (dX < itemOffsets[nextIndex]
                       && (player.lane-leftExtent) < (dX+q))
              {
                penaltyTimer = 10;
              }
            }

            player.speed -= 3 * 1 << 7;
            if (player.speed < 0)
              player.speed = 0;
            player.setAnimation(14, false);
            GMIDlet.playSound(15);
          }
          else if ((player.lane+rightExtent) > (dX-q) && (player.lane-leftExtent)
                   < (dX+q))
          {
            // Speed becomes two tenths: 1000 drops to 200.
            player.speed = (player.speed << 1) / 10;
            if (player.speed < 0)
              player.speed = 1;

            player.setAnimation(12, false);
            GMIDlet.playSound(8);
            GMIDlet.vibrate(100);
          }
          else if (type == nextType)
          {
            if (dX > itemOffsets[nextIndex] &&
                (player.lane+rightExtent) > (dX-q))
            {
              penaltyTimer = 10;
            }
            else if (dX < itemOffsets[nextIndex] &&
                     (player.lane-leftExtent) < (dX+q))
            {
              penaltyTimer = 10;
            }
          }
          break;
        }

        default:
          break;
      }

      eventIndex++;
    }
  }


  /**
   * True when the player's span, from lane minus leftExtent to lane plus rightExtent, overlaps the
   * item's span of half its first frame's width on either side of its offset.
   */
  private boolean overlaps(int p, int eventKind, int inc)
  {
    int frameW = frameTables[eventKind][2] >> 1;
    int dX = itemOffsets[p];
    if ((player.lane+rightExtent > dX-frameW) &&
        (player.lane-leftExtent < dX+frameW))
    {
      return true;
    }
    return false;
  }


  /**
   * Reads the shared item images: a count, then for each image a type byte and, for non-negative
   * types, a frame count, a skipped byte and four bytes per frame. It then reads, for each
   * non-negative type, a byte size and the encoded image. The splash frame is checked only for
   * non-negative types and advances about every tenth of the count: with 40 images at images 0, 4,
   * 8 and so on.
   */
  private static void loadImages(DataInputStream is, int key) throws IOException
  {
    images = new Image[is.readShort()];
    imageTypes = new byte[images.length];
    frameTables = new byte[images.length][];

    int count = images.length;
    int durationSeg = count * 10;

    durationSeg /= 10;
    int total = 0, frame = 0, size;
    byte[] buffer;

    for (int l=0; l < count; l++)
    {
      imageTypes[l] = is.readByte();

      if (imageTypes[l] < 0)
      {
        continue;
      }

      frameTables[l] = new byte[is.readShort() * 4];

      is.readByte();

      is.readFully(frameTables[l]);
    }

    for (int l=0; l < count; l++)
    {
      if (imageTypes[l] < 0)
      {
        continue;
      }

      if ((size = is.readShort()) > 0)
      {
        buffer = new byte[size];
        is.readFully(buffer);
        images[l] = Image.createImage(buffer, 0, size);
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }
      }

      Thread.yield();
      if (l*10 >= total)
      {
        frame++;
        total += durationSeg;
        Engine.splash.setFrame(0, frame);
        Engine.instance.paint();
      }
    }
  }


  // maps a key code to the input bits: 1 boost or scroll down, 2 right or scroll up, 4 left or confirm
  public final int keyToAction(int key)
  {
    // While message pages show, keys page and confirm instead of steering.
    if (messages != null && !stopping)
    {
      if (key == GMIDlet.keyCodes[7] || key == '2')
        return 2;
      else if (key == GMIDlet.keyCodes[8] || key == '8')
        return 1;
      else if (key == GMIDlet.keyCodes[12] || key == GMIDlet.keyCodes[3] ||
               key == GMIDlet.keyCodes[4] || key == '5')
        return 4;
      return 0;
    }

    if (key == GMIDlet.keyCodes[9])
    {
      return 4;
    }

    if (key == GMIDlet.keyCodes[10])
    {
      return 2;
    }
    if (key == GMIDlet.keyCodes[7])
    {
      return 1;
    }

    if ((key == '1') || (key == '4'))
    {
      return 4;
    }
    if (key == '2')
    {
      return 1;
    }
    if ((key == '3') || (key == '6'))
    {
      return 2;
    }

    return 0;
  }


  public static final int readHeader(DataInputStream dis, String[] out) throws IOException
  {
    // Reads the layout writeState writes: the first short (Engine.compatibleVersion), the level, the start
    // time, one int per entry, then the level name. Only the last int, the player's points, is
    // kept.
    int version = dis.readShort();
    dis.readByte();
    dis.readLong();
    int points = 0;

    for (int i=0; i < entryCount; i++)
    {
      points = dis.readInt();
    }

    // out needs two slots: the level name, and a points line built from texts[32].
    out[0] = dis.readUTF();
    out[1] = Engine.texts[32]
      +": " + points;

    return version;
  }


  /**
   * Starts a new championship when dis is null, setting startTime to now and every score to 0.
   * Otherwise reads, in writeState's order, the version, track, start time and scores.
   */
  public static final void readState(DataInputStream dis) throws IOException
  {
    if (dis == null)
    {
      Engine.startTime = System.currentTimeMillis();
      for (int i = 0; i < RaceTrack.entryCount; i++)
      {
        Engine.levelScores[i] = 0;
      }
    }
    else
    {
      Engine.compatibleVersion = dis.readShort();
      Engine.trackId = dis.readByte();
      Engine.startTime = dis.readLong();

      for (int i = 0; i < RaceTrack.entryCount; i++)
      {
        Engine.levelScores[i] = dis.readInt();
      }
    }
  }


  /**
   * Writes the championship state. readState and readHeader read this layout, so the field order
   * must stay the same. The level name written is trackNames at twice the track number.
   */
  public static final void writeState(DataOutputStream dos) throws IOException
  {
    dos.writeShort(Engine.compatibleVersion);
    dos.writeByte(Engine.trackId);
    dos.writeLong(Engine.startTime);

    for (int i = 0; i < RaceTrack.entryCount; i++)
    {
      dos.writeInt(Engine.levelScores[i]);
    }
    dos.writeUTF(Engine.trackNames[Engine.trackId<<1]);
  }

  /**
   * When the start sprite is passed in, its animation is set to -1, which lets script step 36 move
   * on, and sound 1 plays if the player has scrolled under ten steps. When the player is passed in
   * with finish animation 16 or 17, the results are built.
   */
  public final void onSpriteEvent(Sprite eventSprite)
  {
    if (eventSprite == hud)
    {
      hud.animation = -1;

      if (scrollPos < 10)
      {
        GMIDlet.playSound(1);
        return;
      }
    }
    else if (eventSprite == player &&
        (eventSprite.animation == 16 ||
        eventSprite.animation == 17))
    {
      buildResults();
    }
  }


  /**
   * Starts script eventId from its first opcode at slot 4 unless it is already running, storing
   * evt in soundStates. activeEffects rises on every call with a non-negative id, running or not;
   * negative ids do nothing.
   */
  public static final void setSoundState(int eventId, Object evt)
  {
    if (eventId >= 0)
    {
      if (!isActive(soundScripts[eventId]))
      {
        soundStates[eventId] = evt;
        soundScripts[eventId][0] = 4;
        soundScripts[eventId][2] = 0;
        soundScripts[eventId][1] = 0;
      }
      activeEffects++;
    }
  }


  /**
   * A script counts as running while its read position is above zero.
   */
  public static final boolean isActive(short[] program)
  {
    if (program != null && program[0] > 0)
    {
      return true;
    }
    return false;
  }

  // script layout: [0] read position, [1] wait counter, [2] loop count, [3] loop limit, then opcode/delay pairs
  public final void runSoundScript(int programId)
  {
    final short[] program;
    if ((program = soundScripts[programId]) == null || program[0] <= 0)
    {
      return;
    }

    while (--program[1] == -1)
    {
      if (stopping)
      {
        messages = null;
        stopping = false;
      }

      if (program[0] == program.length)
      {
        if (++program[2] >= program[3] && program[3] > 0)
        {
          RaceTrack.activeEffects--;
          program[0] = 0;
          // Ending script sfxA or sfxB builds the results only once, because both ids then become
          // -1.
          if (programId == sfxA || programId == sfxB)
          {
            sfxA = sfxB = -1;

            buildResults();
          }
          return;
        }
        program[0] = 4;
        program[1] = 0;
      }

      int code = program[program[0]++];
      program[1] = program[program[0]++];

      switch (code)
      {
        // Step 35 stops the race; within the first 50 frames it starts the start sprite's
        // animation, and later it calls onSpriteEvent for hud directly.
        case 35:
        {
          racing = false;

          if (RaceTrack.frame < 50)
          {
            hud.restart();

            hud.visible = true;
            hud.setAnimation(0, false);
          }
          else
          {
            onSpriteEvent(hud);
          }
        }
        break;

        case 36:
        {
          // hold on this step while the hud animation is still running
          if (hud.animation >= 0)
          {
            // Stepping back two slots reruns this step after its delay.
            program[0]-=2;
          }
        }
        break;

        case 37:
        {
          showHud = true;
          // Clearing inputBlocked lets pressKey and releaseKey take race input; inputBlocked stays
          // true from the end of load until this step.
          inputBlocked = false;
          racing = true;

          GMIDlet.playSound(11);
        }
        break;

        // Steps 2 and 3 block and unblock race input; any other code only waits its delay.
        case 2:
        {
          inputBlocked = true;
        }
        break;

        case 3:
        {
          inputBlocked = false;
        }
        break;
      }
    }
    return;
  }


  /**
   * Formats ms as mm:ss:mmm with zero padding: 83456 gives 01:23:456 and 0 gives 00:00:000.
   * Minutes above 99 print in full.
   */
  public final String formatTime(long time)
  {
    long ms = time % 1000;
    time /= 1000;
    long m = time / 60;
    long s = time % 60;

    StringBuffer b = new StringBuffer();

    if (m < 10)
      b.append("0");
    b.append(m);
    b.append(":");
    if (s < 10)
      b.append("0");
    b.append(s);
    b.append(":");

    if (ms < 100)
    {
      b.append("0");
      if (ms < 10)
        b.append("0");
    }

    b.append(ms);
    return b.toString();
  }


  // returns the visible rank range around the player, first in the high byte, end in the low byte
  private final short findRankWindow(byte[] ranking)
  {
    // With window 5 the range runs from the player's place minus 2 to plus 3, moved to stay within
    // 0 and entryCount. Place 0 gives 0 to 5, place 30 gives 28 to 33 and place 60 gives 56 to 61.
    int segment = 0;
    byte last, first;

    for (int i=0; i < RaceTrack.entryCount; i++)
    {
      if (ranking[i] == RaceTrack.entryCount-1)
      {
        segment = i;
        break;
      }
    }

    first = (byte)(segment - (RaceTrack.window >> 1));
    last  = (byte)(segment + (RaceTrack.window >> 1) + 1);

    if (first < 0)
    {
      first = 0;
      if ((last = (byte)(RaceTrack.window)) > RaceTrack.entryCount)
      {
        last = (byte)(RaceTrack.entryCount);
      }
    }
    else if (last > RaceTrack.entryCount)
    {
      first -= (last - RaceTrack.entryCount);
      last  = (byte)(RaceTrack.entryCount);
      if (first < 0)
      {
        first = 0;
      }
    }

    return ((short) ((first << 8) | last));
  }
}
