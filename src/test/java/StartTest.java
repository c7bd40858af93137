/*
 * Follows a fresh start-up: the second logo page, then the music prompt answered with the left
 * soft key to turn music on, then the title. After 5, the title menu slides in until every entry
 * sits at x 120, with track 1 playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase
{
	@Test
	public void splashThenMusicPromptThenTitleMenuSlidesIn()
	{
		waitFor("the second logo", () -> game.state == 100 && game.page == 1);
		waitFor("the music prompt", () -> game.state == 99);
		press(SOFT_LEFT);
		waitFor("the title", () -> game.state == 101);
		assertTrue(game.musicOn);
		assertFalse(game.titleReady);
		press(FIRE);
		waitFor("the title menu", () -> game.titleMenuShown);
		for (int[] entry : game.titleMenuPos)
		{
			assertEquals(120, entry[0]);
		}
		assertEquals(1, game.currentMusic);
	}
}
