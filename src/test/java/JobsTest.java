/*
 * Plays each of the three side jobs through to its pay: the memory job with one pair swapped, the
 * pairs job until its three lives are gone, and the timing job over three rounds. startJob opens a
 * job's rules and starts it. moveTo and pick walk the grid cursor one cell at a time. stopBarAt
 * and round time the power bar. Each test checks money against the 300 a new game starts with, the
 * fatigue bar statBars[5][0] and the day.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class JobsTest extends GameTestBase
{
	/** From the action screen: opens job n's rules, checks them, and starts the job. */
	static void startJob(int job, String rulesTitle, int scene)
	{
		// Action 8 opens the work menu; workCursor picks the job, the first 5 shows its rules and
		// the second starts its scene.
		action(8);
		assertTrue(game.workMenuOpen);
		pressUntil(DOWN, () -> game.workCursor, job);
		press(FIRE);
		assertTrue(game.workListOpen);
		assertEquals(rulesTitle, game.workLines[0]);
		press(FIRE);
		assertEquals(scene, game.scene);
	}

	@Test
	public void memoryJobPaysFiftyPerCardInTheRightPlace()
	{
		playing();
		startJob(0, "【餐厅服务】", 34);
		// The reveal counter reads 9 once all eight cards have been shown.
		waitFor("all eight cards", () -> game.cardsRevealed == 9);
		int[] order = new int[8];
		for (int i = 0; i < 8; i++)
		{
			// Column 2 of each card holds the button that belongs in slot i, so this order places
			// all eight cards.
			order[i] = game.memoryCards[i][2];
		}
		// The last two are swapped: six cards in their place.
		int last = order[7];
		order[7] = order[6];
		order[6] = last;
		for (int i = 0; i < 8; i++)
		{
			int button = order[i];
			// Goes down or up depending on which side of the cursor the button lies.
			pressUntil(game.choiceCursor < button ? DOWN : UP, () -> game.choiceCursor, button);
			press(FIRE);
		}
		assertTrue(game.confirmingOrder);
		press(FIRE);
		assertEquals(6, game.matchCount);
		// 5 again while the result shows scores nothing more.
		game.keyPressed(FIRE);
		sleep(300);
		game.keyReleased(FIRE);
		assertEquals(6, game.matchCount);
		waitFor("the action screen", () -> game.scene == 30);
		// Pay is 50 per card in place, 300 + 6 * 50 = 600. Fatigue is 2 per misplaced card plus
		// 10: (8 - 6) * 2 + 10 = 14.
		assertEquals(300 + 6 * 50, game.money);
		assertEquals((8 - 6) * 2 + 10, game.statBars[5][0]);
		assertEquals(2, game.currentDay);
	}

	static void moveTo(int row, int col)
	{
		while (game.gridCursorRow != row)
		{
			// Moves one row at a time and releases the key as soon as that row is reached, so a
			// held key cannot carry the cursor past the target.
			int next = game.gridCursorRow + (game.gridCursorRow < row ? 1 : -1);
			pressUntil(next > game.gridCursorRow ? DOWN : UP, "the cursor on row " + next, () -> game.gridCursorRow == next);
		}
		while (game.gridCursorCol != col)
		{
			int next = game.gridCursorCol + (game.gridCursorCol < col ? 1 : -1);
			pressUntil(next > game.gridCursorCol ? RIGHT : LEFT, "the cursor on column " + next, () -> game.gridCursorCol == next);
		}
	}

	static void pick(int[] cell)
	{
		// Waits until the grid accepts a pick, so every key press lands in a state that takes it.
		waitFor("the grid to take a pick", () -> game.activeSelection);
		moveTo(cell[0], cell[1]);
		press(FIRE);
	}

	static int id(int[] cell)
	{
		// Index 3 of a grid cell is the face id that pairs are compared on.
		return game.matchGrid[cell[0]][cell[1]][3];
	}

	@Test
	public void pairsJobEndsAndPaysOnceItsThreeLivesAreGone()
	{
		playing();
		game.unlocked[1] = true;
		startJob(1, "【网游代练】", 35);
		waitFor("the faces to turn down", () -> game.activeSelection);
		// The player saw every face in the opening: one pair, and two neighbours that differ.
		int[] first = {0, 0};
		int[] partner = null;
		for (int cell = 1; partner == null; cell++)
		{
			// Cells are counted row by row over 8 columns: cell 9 is row 1, column 1.
			int[] other = {cell / 8, cell % 8};
			partner = id(other) == id(first) ? other : null;
		}
		int[] x = null;
		int[] y = null;
		// Two neighbours on row 4 with different faces, neither of them the partner, always make a
		// mismatch and cost a life.
		for (int col = 1; x == null; col++)
		{
			int[] left = {4, col - 1};
			int[] right = {4, col};
			if (id(left) != id(right) && !Arrays.equals(left, partner) && !Arrays.equals(right, partner))
			{
				x = left;
				y = right;
			}
		}
		pick(first);
		pick(partner);
		waitFor("the pair to be removed", () -> game.matchCount == 1);
		for (int life = 2; life >= 0; life--)
		{
			int column = life;
			pick(x);
			pick(y);
			// Lives are spent from column 2 down to 0; lives[column][2] turns nonzero when that
			// life is lost, and currentColumn then moves to the next column down.
			waitFor("life " + life + " to be lost", () -> game.lives[column][2] != 0);
			if (life > 0)
			{
				waitFor("the next life", () -> game.currentColumn == column - 1);
			}
		}
		// Two more cards picked while the last life blinks.
		pick(x);
		pick(y);
		waitFor("the action screen", () -> game.scene == 30);
		assertEquals(-1, game.currentColumn);
		// Only the one pair pays, 30. The picks made during the blink add nothing. Fatigue is 2
		// per unmatched pair plus 10: (20 - 1) * 2 + 10 = 48.
		assertEquals(300 + 30, game.money);
		assertEquals((20 - 1) * 2 + 10, game.statBars[5][0]);
		assertEquals(2, game.currentDay);
	}

	/** Presses 5 when the power bar shows the level. */
	static void stopBarAt(int level)
	{
		// Waits for the level while the bar is still running, and checks that one press stops it.
		waitFor("the bar at " + level, () -> !game.pressed && game.barLevel == level);
		press(FIRE);
		assertTrue(game.pressed);
	}

	/** Stops the bar so that the marker ends on the target, or far from it. */
	static void round(boolean hit)
	{
		// Maps the target to a bar level: round((target + 5 - 27) / 7), held to 0..27; a target of
		// 97 gives round(75 / 7) = 11. A miss stops at 27 for targets left of 120 and at 1
		// otherwise, far from the marker.
		int onTarget = Math.max(0, Math.min(27, Math.round((game.timingTarget + 5 - 27) / 7f)));
		stopBarAt(hit ? onTarget : game.timingTarget < 120 ? 27 : 1);
	}

	@Test
	public void timingJobPaysPerHitOverThreeRounds()
	{
		playing();
		game.unlocked[3] = true;
		startJob(2, "【酒吧吧员】", 36);
		round(true);
		// currentColumn counts the rounds: 2 in round two and 3 in round three.
		waitFor("round 2", () -> game.currentColumn == 2);
		assertEquals(1, game.matchCount);
		round(false);
		waitFor("round 3", () -> game.currentColumn == 3);
		assertEquals(1, game.matchCount);
		round(true);
		waitFor("the action screen", () -> game.scene == 30);
		assertEquals(2, game.matchCount);
		assertEquals(300 + 2 * 100, game.money);
		// Two hits pay 100 each. Fatigue is 10 per miss plus 20: (3 - 2) * 10 + 20 = 30.
		assertEquals((3 - 2) * 10 + 20, game.statBars[5][0]);
	}
}
