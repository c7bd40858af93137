/*
 * Drives a game to its last day and checks which ending it picks. lastDay rests from the day
 * before into the last day and waits for the ending state, 107. readEnding pages through that
 * ending with 5 and checks what each line shows. The test plays two new games in turn, with
 * different affection values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends GameTestBase
{
	/** Rests into the last day, 4/6/30, and waits for the ending. */
	static void lastDay()
	{
		setDate(4, 6, 29, 3);
		train(5);
		waitFor("the ending", () -> game.state == 107);
		nextFrame();
	}

	/** Pages through the ending to the title; each line's pages together show all its text. */
	static void readEnding()
	{
		for (int lines = 0; lines < 20 && game.state == 107; lines++)
		{
			int index = game.dialogLine;
			String line = game.dialogLines[index];
			StringBuilder shown = new StringBuilder();
			for (int pages = 0; pages < 10 && game.state == 107 && game.dialogLine == index; pages++)
			{
				nextFrame();
				// A frame shows at most two rows of endLineChars characters from textStart, so the
				// slice is cut at the line's end to keep the last page in range.
				shown.append(line, game.textStart, Math.min(game.textStart + 2 * game.endLineChars, line.length()));
				press(FIRE);
			}
			// The speaker and its '|' are never shown, so the pages together must equal the text
			// after the bar.
			assertEquals(line.substring(line.indexOf('|') + 1), shown.toString());
		}
		waitFor("the title", () -> game.state == 101);
	}

	@Test
	public void theLastDayEndsWithTheGirlAtExactlyOneHundredOrWithNobody()
	{
		playing();
		// Girl 0 at 99 falls short of 100; girls 1 and 3 are both at 100, and the expected ending
		// index is 1.
		game.affection[0] = 99;
		game.affection[1] = 100;
		game.affection[3] = 100;
		lastDay();
		assertEquals(1, game.endingIndex);
		assertTrue(game.dialogLines[1].startsWith("苏玉琪|"));
		assertEquals(1, game.musicTrack);
		readEnding();

		playing();
		lastDay();
		// The second new game keeps the affection it starts with, which gives ending -100, spoken
		// by the narrator.
		assertEquals(-100, game.endingIndex);
		assertTrue(game.dialogLines[0].startsWith("旁白|"));
		readEnding();
	}
}
