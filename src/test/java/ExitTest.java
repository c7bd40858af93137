/*
 * Selects title entry 5 and checks that the MIDlet clears its static instance.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameTestBase
{
	@Test
	public void exitFromTheTitleEndsTheMIDlet()
	{
		titleEntry(5);
		waitFor("the MIDlet to end", () -> GameMIDlet.instance == null);
		assertNull(GameMIDlet.instance);
	}
}
