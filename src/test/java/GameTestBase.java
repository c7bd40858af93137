import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner, once per test class (Surefire
 * forks a JVM per class), and plays it through its keys as the runtime delivers them.
 */
public abstract class GameTestBase
{
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = '2';
	static final int LEFT = '4';
	static final int FIRE = '5';
	static final int RIGHT = '6';
	static final int DOWN = '8';

	static GameCanvas game;

	@BeforeClass
	public static void startMIDlet()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		waitFor("the MIDlet to start", () -> GameMIDlet.instance != null);
		game = GameMIDlet.instance.canvas;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			sleep(2);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Holds the key until the condition holds, then releases it. */
	static void pressUntil(int key, String what, BooleanSupplier condition)
	{
		game.keyPressed(key);
		waitFor(what, condition);
		game.keyReleased(key);
	}

	/** Presses the key, at most ten times, until the cursor value reaches the target. */
	static void pressUntil(int key, IntSupplier cursor, int target)
	{
		for (int i = 0; i < 10 && cursor.getAsInt() != target; i++)
		{
			press(key);
		}
		assertEquals(target, cursor.getAsInt());
	}

	/** Presses 5, at most the given number of times, while the condition holds. */
	static void pressFireWhile(int most, BooleanSupplier condition)
	{
		for (int i = 0; i < most && condition.getAsBoolean(); i++)
		{
			press(FIRE);
		}
	}

	/** Holds the key until the game has taken it. */
	static void press(int key)
	{
		pressUntil(key, "the game to take key " + key, () -> game.keyCode == 0);
	}

	/** From the start, the title or the running game: reaches the title menu, music off at the prompt. */
	static void title()
	{
		waitFor("the music prompt, the title or the game", () -> game.state == 99 || game.state == 101 || game.state == 105);
		for (int i = 0; i < 100 && game.state == 105 && (game.scene != 30 || game.popupOpen || game.workMenuOpen); i++)
		{
			press(game.popupOpen || game.scene == 37 || game.scene == 32 && game.dateStage == 3 ? FIRE : SOFT_RIGHT);
		}
		if (game.state == 105)
		{
			quitToTitle();
		}
		if (game.state == 99)
		{
			press(SOFT_RIGHT);
			waitFor("the title", () -> game.state == 101);
		}
		if (!game.titleReady)
		{
			press(FIRE);
		}
		waitFor("the title menu", () -> game.titleMenuShown);
	}

	/** Picks a title entry with the arrow keys and selects it. */
	static void titleEntry(int entry)
	{
		title();
		pressUntil(DOWN, () -> game.titleCursor, entry);
		press(FIRE);
	}

	/** New game from the title, confirming the box if a save exists; waits for the opening story. */
	static void newGame()
	{
		titleEntry(0);
		if (game.confirmOpen)
		{
			press(FIRE);
		}
		waitFor("the opening story", () -> game.state == 105 && game.scene == 37);
		nextFrame();
	}

	/** Pages through the story with 5 until the action screen. */
	static void finishStory()
	{
		pressFireWhile(100, () -> game.scene == 37);
		waitFor("the action screen", () -> game.scene == 30);
	}

	static void playing()
	{
		newGame();
		finishStory();
	}

	/** Opens the pause menu from the action screen and selects an entry. */
	static void menu(int entry)
	{
		if (game.popupOpen)
		{
			press(FIRE);
		}
		if (!game.menuOpen)
		{
			press(SOFT_RIGHT);
		}
		assertTrue("the pause menu is open", game.menuOpen);
		pressUntil(DOWN, () -> game.menuIndex, entry);
		press(FIRE);
	}

	static void quitToTitle()
	{
		menu(4);
		waitFor("the title", () -> game.state == 101);
	}

	/** Waits until the game has updated and painted at least one whole frame. */
	static void nextFrame()
	{
		int frame = game.frameCounter;
		waitFor("a frame", () -> game.frameCounter > frame + 1);
	}

	static void setDate(int year, int month, int day, int weekday)
	{
		game.currentYear = year;
		game.currentMonth = month;
		game.currentDay = day;
		game.currentWeekday = weekday;
	}

	/** Phones girl 0 from the action screen and picks the day (6 or 7) and the place, short of the last 5. */
	static void choosePlace(int weekday, int place)
	{
		action(6);
		assertEquals(32, game.scene);
		press(FIRE);
		assertEquals(1, game.dateStage);
		pressUntil(DOWN, () -> game.dayCursor, weekday);
		press(FIRE);
		assertEquals(2, game.dateStage);
		if (place > 7)
		{
			press(RIGHT);
		}
		pressUntil(DOWN, () -> game.placeIndex, place);
	}

	/** Makes the call and plays its script through to the action screen. */
	static void call(int weekday, int place)
	{
		choosePlace(weekday, place);
		press(FIRE);
		assertEquals(3, game.dateStage);
		assertEquals(7, game.dialogLines.length);
		pressFireWhile(30, () -> game.scene == 32);
		assertEquals(30, game.scene);
	}

	/** Books a date for today: a starting point that a phone call and days of play would reach. */
	static void bookDateToday(int girl, int place)
	{
		game.talkGirl = girl;
		game.placeIndex = place;
		game.meetYear = game.currentYear;
		game.meetMonth = game.currentMonth;
		game.meetDay = game.currentDay;
		game.meetWeekday = game.currentWeekday;
		game.dateSet = true;
	}

	/** Moves the action cursor with left and right and selects the action. */
	static void action(int index)
	{
		pressUntil(RIGHT, () -> game.actionCursor, index);
		press(FIRE);
	}

	/** A training or rest action, waiting until its roll is applied. */
	static void train(int index)
	{
		action(index);
		waitFor("the roll to finish", () -> !game.rolling || game.state != 105);
	}
}
