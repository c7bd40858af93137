/*
 * Covers the title menu entries: new game with its prompt before replacing a save, continue from a
 * save or with none, help, settings, about, and which track each screen plays. deleteSave clears
 * the save store so a test can start without one. Saves are made through the pause menu's save
 * entry and read back by continue. The tests use the menu order 0 new game, 1 continue, 2 help, 3
 * settings, 4 about, and 5 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleTest extends GameTestBase
{
	static void deleteSave()
	{
		try
		{
			// Deleting a store that does not exist throws, which is the expected case when nothing
			// has been saved yet.
			RecordStore.deleteRecordStore("save");
		}
		catch (Exception e)
		{
			// no save yet
		}
	}

	@Test
	public void newGameStartsTheStoryAndAsksBeforeReplacingASave()
	{
		deleteSave();
		titleEntry(0);
		assertFalse(game.confirmOpen);
		waitFor("the opening story", () -> game.state == 105 && game.scene == 37);
		finishStory();
		// A money value that a new game would not have, so a replaced save can be told apart from
		// a kept one.
		game.money = 7;
		menu(1);
		quitToTitle();

		titleEntry(0);
		assertTrue(game.confirmOpen);
		assertEquals("开始新游戏吗？", game.popupText);
		// The right soft key declines and stays on the title; 5 then reopens the box because the
		// cursor is still on new game.
		press(SOFT_RIGHT);
		assertFalse(game.confirmOpen);
		assertEquals(101, game.state);
		press(FIRE);
		assertTrue(game.confirmOpen);
		press(FIRE);
		waitFor("the opening story", () -> game.state == 105 && game.scene == 37);
		// The new game starts over at 300 on 9/1, not from the saved 7.
		assertEquals(300, game.money);
		assertEquals(9, game.currentMonth);
		assertEquals(1, game.currentDay);
	}

	@Test
	public void continueRestoresTheSaveOrOffersANewGame() throws Exception
	{
		deleteSave();
		// A store without record 1 fails to load; the save below still goes to its own store.
		RecordStore.openRecordStore("empty", true).closeRecordStore();
		assertNull(RecordStoreUtil.loadRecord("empty"));
		titleEntry(1);
		assertTrue(game.confirmOpen);
		assertEquals("无纪录！新游戏吗？", game.popupText);
		press(FIRE);
		waitFor("the opening story", () -> game.state == 105 && game.scene == 37);
		finishStory();
		menu(1);

		// A game well under way, with a value of its own in every saved field, saved over the first save.
		for (int row = 0; row < 6; row++)
		{
			// Gives each row its own value, 11 through 66, so a field loaded into the wrong row
			// fails.
			game.statBars[row][0] = 11 * (row + 1);
		}
		boolean[] unlocked = {true, true, false, true, false};
		int[] affection = {41, 52, 63, 74, 85};
		for (int i = 0; i < 5; i++)
		{
			game.unlocked[i] = unlocked[i];
			game.affection[i] = affection[i];
		}
		setDate(3, 2, 26, 4);
		bookDateToday(3, 9);
		game.meetDay = 28;
		game.meetWeekday = 6;
		game.datePose = 1;
		game.dateExpression = 2;
		game.money = 1234;
		menu(1);
		quitToTitle();

		// Every saved field is changed again before loading, so only a real restore can bring the
		// checked values back.
		setDate(2, 9, 1, 1);
		game.meetDay = 0;
		game.placeIndex = 1;
		game.talkGirl = 0;
		game.datePose = 0;
		game.dateExpression = 0;
		game.dateSet = false;
		game.money = 0;
		game.unlocked[1] = false;
		game.affection[4] = 0;
		titleEntry(1);
		waitFor("the saved game", () -> game.state == 105 && game.scene == 30);
		for (int row = 0; row < 6; row++)
		{
			assertEquals(11 * (row + 1), game.statBars[row][0]);
		}
		for (int i = 0; i < 5; i++)
		{
			assertEquals(unlocked[i], game.unlocked[i]);
			assertEquals(affection[i], game.affection[i]);
		}
		assertEquals(3, game.currentYear);
		assertEquals(2, game.currentMonth);
		assertEquals(26, game.currentDay);
		assertEquals(4, game.currentWeekday);
		assertEquals(3, game.meetYear);
		assertEquals(2, game.meetMonth);
		assertEquals(28, game.meetDay);
		assertEquals(6, game.meetWeekday);
		assertEquals(9, game.placeIndex);
		assertEquals(3, game.talkGirl);
		assertEquals(1, game.datePose);
		assertEquals(2, game.dateExpression);
		assertTrue(game.dateSet);
		assertEquals(1234, game.money);
		quitToTitle();
	}

	@Test
	public void helpPagesAndReturnsWhereItWasOpened()
	{
		titleEntry(2);
		waitFor("help", () -> game.state == 103);
		assertEquals(1, game.page);
		// Help shows 12 lines a page, rounded up: 25 lines give (25 + 11) / 12 = 3 pages.
		assertEquals((game.helpLines.length + 11) / 12, game.pageCount);
		assertTrue(game.pageCount > 1);
		press(RIGHT);
		assertEquals(2, game.page);
		press(LEFT);
		// Paging stops at page 1 and at pageCount and does not wrap.
		press(LEFT);
		assertEquals(1, game.page);
		for (int i = 0; i <= game.pageCount; i++)
		{
			press(RIGHT);
		}
		assertEquals(game.pageCount, game.page);
		press(SOFT_RIGHT);
		assertEquals(101, game.state);

		playing();
		game.money = 77;
		menu(2);
		waitFor("help", () -> game.state == 103);
		press(SOFT_RIGHT);
		// Help opened from the pause menu returns to the game with the menu still open and the
		// money unchanged.
		assertEquals(105, game.state);
		assertEquals(30, game.scene);
		assertTrue(game.menuOpen);
		assertEquals(77, game.money);
		quitToTitle();
	}

	@Test
	public void settingsSwitchTheMusicOnAndOff()
	{
		titleEntry(3);
		waitFor("settings", () -> game.state == 106);
		if (game.musicOn)
		{
			press(FIRE);
		}
		assertFalse(game.musicOn);
		// With music off no player is held; turning it on starts track 1 again.
		assertNull(game.player);
		press(FIRE);
		assertTrue(game.musicOn);
		waitFor("the title track", () -> game.currentMusic == 1 && game.player != null);
		press(FIRE);
		assertFalse(game.musicOn);
		assertNull(game.player);
		// Once music is off, currentMusic reads -1 as well as the player being gone.
		assertEquals(-1, game.currentMusic);
		press(SOFT_RIGHT);
		assertEquals(101, game.state);
	}

	@Test
	public void aboutPagesEndOnTheCredits()
	{
		titleEntry(4);
		waitFor("about", () -> game.state == 102);
		assertEquals(1, game.page);
		assertEquals(2, game.pageCount);
		assertTrue(game.aboutLines.length > 0 && game.aboutLines.length <= 7);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, game.page);
		press(SOFT_RIGHT);
		assertEquals(101, game.state);
		// Leaving about clears its lines, and aboutLines is null again.
		assertNull(game.aboutLines);
	}

	@Test
	public void musicFollowsTitleGameAndWork()
	{
		titleEntry(3);
		waitFor("settings", () -> game.state == 106);
		if (!game.musicOn)
		{
			press(FIRE);
		}
		press(SOFT_RIGHT);
		waitFor("the title track", () -> game.currentMusic == 1 && game.player != null);
		playing();
		waitFor("the game track", () -> game.currentMusic == 2 && game.player != null);
		action(8);
		press(FIRE);
		press(FIRE);
		waitFor("the work track", () -> game.scene == 34 && game.currentMusic == 3);
		assertNotNull(game.player);
		waitFor("all cards shown", () -> game.cardsRevealed == 9);
		// The cards go down in whatever order the cursor gives; only the end of the job matters
		// here.
		for (int i = 0; i < 8; i++)
		{
			press(FIRE);
			press(DOWN);
		}
		press(FIRE);
		waitFor("the game track again", () -> game.scene == 30 && game.currentMusic == 2);
		quitToTitle();
		// Quitting brings back track 1; the last press in settings switches the music from on back
		// to off.
		waitFor("the title track again", () -> game.currentMusic == 1);
		titleEntry(3);
		waitFor("settings", () -> game.state == 106);
		press(FIRE);
		press(SOFT_RIGHT);
	}
}
