/*
 * Plays the main game loop of a new game: the opening story, training and rest, meeting a new
 * girl, phone calls, profiles, dates, the pause menu and a suspend. Each test except the first
 * starts from playing() and drives the canvas with key presses. Tests read the canvas's public
 * fields and sometimes set them to force a case, such as fatigue 0 or 100. date() plays a booked
 * date through both of its choices and returns the affection after the first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends GameTestBase
{
	@Test
	public void openingStoryThenFirstMeetingThenActions()
	{
		newGame();
		// storyIndex -1 marks the opening narration, before the first girl's story at index 0; the
		// background goes from 10 to 15 on the second line.
		assertEquals(-1, game.storyIndex);
		assertEquals(10, game.bgIndex);
		assertTrue(game.dialogLines[0].startsWith("旁白|"));
		press(FIRE);
		assertEquals(1, game.dialogLine);
		assertEquals(15, game.bgIndex);
		pressFireWhile(30, () -> game.storyIndex == -1);
		assertEquals(0, game.storyIndex);
		assertTrue(game.dialogLines[0].startsWith("宋茜雯|"));
		finishStory();
		assertEquals(0, game.bgIndex);
		assertEquals(1, game.currentDay);
	}

	@Test
	public void trainingAndRestMoveStatsFatigueAffectionAndTheDay()
	{
		playing();
		// Fatigue 0 makes every training roll succeed.
		int knowledge = game.statBars[0][0];
		int affection = game.affection[4];
		train(0);
		assertTrue(game.rollSucceeded);
		// A successful knowledge roll adds 4 to 8, raises girl 4's affection by one when it is 5
		// or more, and leaves fatigue at 6.
		assertTrue(game.rollDeltas[0] >= 4 && game.rollDeltas[0] <= 8);
		assertEquals(knowledge + game.rollDeltas[0], game.statBars[0][0]);
		assertEquals(6, game.statBars[5][0]);
		assertEquals(affection + (game.rollDeltas[0] >= 5 ? 1 : 0), game.affection[4]);
		// Every action takes one day, moving the day and the weekday on by one.
		assertEquals(2, game.currentDay);
		assertEquals(2, game.currentWeekday);

		int[] before = game.affection.clone();
		train(4);
		// Action 4 raises every girl's affection by one, but only when its roll reaches 10.
		int gain = game.rollDeltas[4] >= 10 ? 1 : 0;
		for (int i = 0; i < 5; i++)
		{
			assertEquals(before[i] + gain, game.affection[i]);
		}

		// Fatigue 100 makes every training roll fail, and fatigue stays capped.
		game.statBars[5][0] = 100;
		int art = game.statBars[1][0];
		train(1);
		assertFalse(game.rollSucceeded);
		// A failed roll still adds 1 or 2, and fatigue already at 100 stays there.
		assertTrue(game.rollDeltas[1] >= 1 && game.rollDeltas[1] <= 2);
		assertEquals(art + game.rollDeltas[1], game.statBars[1][0]);
		assertEquals(100, game.statBars[5][0]);
		train(5);
		// Rest brings fatigue down from 100 to between 70 and 85; four actions since the start put
		// the day at 5.
		assertTrue(game.statBars[5][0] >= 70 && game.statBars[5][0] <= 85);
		assertEquals(5, game.currentDay);
	}

	@Test
	public void aNewGirlIsMetWhenHerStatsPassTheThresholds()
	{
		playing();
		// Past girl 1's thresholds: miscellany above 100 and charm above 50.
		game.statBars[3][0] = 150;
		game.statBars[4][0] = 60;
		action(8);
		// Job 1 is still locked, so 5 shows the closed-job notice and not its rules; 5 then closes
		// the notice and the right soft key closes the menu.
		press(DOWN);
		press(FIRE);
		assertEquals("打工项目未开启", game.popupText);
		press(FIRE);
		press(SOFT_RIGHT);
		// She is met when the day passes, here on a rest, and her story opens with her affection
		// set to 20.
		train(5);
		waitFor("her story", () -> game.scene == 37);
		assertEquals(1, game.storyIndex);
		assertTrue(game.unlocked[1]);
		assertEquals(20, game.affection[1]);
		assertTrue(game.dialogLines[0].startsWith("苏玉琪|"));
		finishStory();
		action(8);
		press(DOWN);
		press(FIRE);
		assertTrue(game.workListOpen);
		assertEquals("【网游代练】", game.workLines[0]);
		// The first right soft key closes the rules list and the second closes the work menu.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertFalse(game.workMenuOpen);
	}

	@Test
	public void aPhoneCallBooksAndPaysAnAgreedDate()
	{
		playing();
		// At affection 0 she never agrees: nothing is booked or paid, but the day passes.
		game.affection[0] = 0;
		// Books weekday 7 at place 2; a refused call still uses up the day.
		call(7, 2);
		assertFalse(game.replyAccepted);
		assertFalse(game.dateSet);
		assertEquals(300, game.money);
		assertEquals(2, game.currentDay);

		// At affection 100 she always agrees.
		game.affection[0] = 100;
		call(7, 2);
		assertTrue(game.replyAccepted);
		assertTrue(game.dateSet);
		// The booking costs 200 here, leaving 100, and sets the meeting for 2/9/7 on the weekday
		// picked.
		assertEquals(100, game.money);
		assertEquals(0, game.talkGirl);
		assertEquals(2, game.meetYear);
		assertEquals(9, game.meetMonth);
		assertEquals(7, game.meetDay);
		assertEquals(7, game.meetWeekday);
		assertEquals(3, game.currentDay);
	}

	@Test
	public void profilesPageThroughTheGirls()
	{
		playing();
		action(7);
		assertEquals(31, game.scene);
		// Five girls give five pages; six RIGHT presses stop at the last page, girl 4, and do not
		// wrap.
		assertEquals(5, game.pageCount);
		for (int i = 0; i < 6; i++)
		{
			press(RIGHT);
		}
		assertEquals(4, game.girlIndex);
		assertEquals(5, game.page);
		press(LEFT);
		assertEquals(3, game.girlIndex);
		assertEquals(4, game.page);
		press(SOFT_RIGHT);
		assertEquals(30, game.scene);
	}

	/** Plays a booked date, answering the two choices; returns her affection after the first. */
	static int date(int firstAnswer, int secondAnswer)
	{
		action(9);
		assertEquals(33, game.scene);
		assertEquals(8, game.dialogLines.length);
		pressUntil(FIRE, "the first choice", () -> game.choiceOpen);
		pressUntil(DOWN, () -> game.choiceIndex, firstAnswer);
		press(FIRE);
		assertEquals(1 + firstAnswer, game.dialogLine);
		// Read right after the first answer, so the value shows that answer alone.
		int affection = game.affection[game.talkGirl];
		pressFireWhile(10, () -> !game.choiceOpen);
		assertEquals(5, game.dialogLine);
		pressUntil(DOWN, () -> game.choiceIndex, secondAnswer);
		press(FIRE);
		pressFireWhile(10, () -> game.scene == 33);
		assertEquals(30, game.scene);
		assertFalse(game.dateSet);
		return affection;
	}

	@Test
	public void aDateOnItsDayMovesHerAffection()
	{
		playing();
		bookDateToday(0, 1);
		// Answer 0 brings her to 43, and answer 2 then lowers her to 40.
		assertEquals(43, date(0, 2));
		assertEquals(40, game.affection[0]);
		assertEquals(2, game.currentDay);
		assertNotNull(game.uiImages[6]);

		// Affection never passes 100.
		game.affection[1] = 99;
		bookDateToday(1, 13);
		// From 99, the first answer is held at 100.
		assertEquals(100, date(0, 1));
		assertEquals(100, game.affection[1]);
	}

	@Test
	public void pauseMenuContinuesSavesTogglesMusicAndQuits()
	{
		playing();
		press(SOFT_RIGHT);
		assertTrue(game.menuOpen);
		press(FIRE);
		assertFalse(game.menuOpen);
		menu(1);
		assertEquals("保存完毕", game.popupText);
		// The saved record is 102 bytes long.
		assertEquals(102, RecordStoreUtil.loadRecord("save").length);
		boolean music = game.musicOn;
		menu(3);
		assertEquals(!music, game.musicOn);
		menu(3);
		assertEquals(music, game.musicOn);
		menu(4);
		waitFor("the title", () -> game.state == 101);
	}

	@Test
	public void suspendShowsThePauseScreenUntilFive()
	{
		playing();
		// Showing another screen hides the canvas, which pauses the game thread and raises the
		// pause screen.
		GameMIDlet.display.setCurrent(new Form("call"));
		waitFor("the pause screen", () -> game.showingPauseScreen && game.threadPaused);
		// The other screen stays up as long as a short phone call.
		sleep(3000);
		GameMIDlet.display.setCurrent(game);
		waitFor("the loop to resume", () -> !game.threadPaused);
		nextFrame();
		assertTrue(game.showingPauseScreen);
		int frame = game.frameCounter;
		// A held arrow key leaves the pause screen up; only 5 closes it, back on the action screen
		// with the cursor at 0.
		pressUntil(LEFT, "a frame with the key held", () -> game.frameCounter > frame + 1);
		assertTrue(game.showingPauseScreen);
		press(FIRE);
		assertFalse(game.showingPauseScreen);
		assertEquals(30, game.scene);
		assertEquals(0, game.actionCursor);
	}
}
