/*
 * Checks the game's rules: how the calendar rolls over, where a booked date lands, when a date may
 * open and what missing it costs, when calls are refused, and which places a date can use by
 * season and money. Dates are set directly with setDate, and a rest moves them on by one day.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTestBase
{
	@Test
	public void calendarTurnsMonthsYearsAndWeeks()
	{
		playing();
		// Each row holds year, month, day and weekday before one rest, then the same four after
		// it. For example, 2/9/30 on weekday 7 becomes 2/10/1 on weekday 1, February of year 3
		// ends on the 28th, and December rolls over into year 3.
		int[][] days = {
			{2, 9, 30, 7, 2, 10, 1, 1},
			{2, 10, 31, 3, 2, 11, 1, 4},
			{3, 2, 28, 5, 3, 3, 1, 6},
			{2, 12, 31, 6, 3, 1, 1, 7},
		};
		for (int[] day : days)
		{
			setDate(day[0], day[1], day[2], day[3]);
			train(5);
			assertEquals(day[4], game.currentYear);
			assertEquals(day[5], game.currentMonth);
			assertEquals(day[6], game.currentDay);
			assertEquals(day[7], game.currentWeekday);
		}
	}

	@Test
	public void aMeetDateLandsInTheNextMonth()
	{
		playing();
		setDate(2, 9, 29, 3);
		game.affection[0] = 100;
		call(7, 2);
		assertTrue(game.dateSet);
		// From the 29th on weekday 3, weekday 7 lies four days later, on 10/3.
		assertEquals(10, game.meetMonth);
		assertEquals(3, game.meetDay);
		assertEquals(7, game.meetWeekday);
	}

	@Test
	public void aDateOpensOnlyOnItsDayAndAMissedOneCostsTen()
	{
		playing();
		bookDateToday(0, 1);
		game.meetDay = 2;
		game.meetWeekday = 2;
		action(9);
		assertEquals("没到约好的时间", game.popupText);
		assertEquals(30, game.scene);
		press(FIRE);
		train(5);
		assertTrue(game.dateSet);
		// The first rest reaches the meeting day, 2, with the date still booked; the second passes
		// it, cancels the date and takes 10 off her affection, leaving 30.
		train(5);
		assertFalse(game.dateSet);
		assertTrue(game.popupOpen);
		assertEquals("爽约！好感下降", game.popupText);
		assertEquals(30, game.affection[0]);
	}

	@Test
	public void callsAreRefusedAtTheWeekendAndWhenADateIsBooked()
	{
		playing();
		// Weekday 6 refuses any call; on weekday 2, a date already booked refuses it.
		setDate(2, 9, 6, 6);
		action(6);
		assertEquals("今天不能约人", game.popupText);
		assertEquals(30, game.scene);
		press(FIRE);
		setDate(2, 9, 2, 2);
		game.dateSet = true;
		action(6);
		assertEquals("这周已经有约了", game.popupText);
		assertEquals(30, game.scene);
		press(FIRE);
	}

	@Test
	public void seasonalPlacesAndTheCostLimitWhereADateCanGo()
	{
		playing();
		// October: the beach and the ski field are closed, and the fair costs more than 300.
		setDate(2, 10, 6, 2);
		// Place 13 lies past 7, so choosePlace first moves RIGHT to the second column.
		choosePlace(6, 13);
		int[] places = {13, 14, 12};
		String[] notices = {"地点未开放", "地点未开放", "资金不够"};
		for (int i = 0; i < 3; i++)
		{
			pressUntil(places[i] > game.placeIndex ? DOWN : UP, () -> game.placeIndex, places[i]);
			press(FIRE);
			assertEquals(notices[i], game.popupText);
			assertEquals(2, game.dateStage);
			press(FIRE);
		}
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(30, game.scene);

		// January, with the money: the ski field is open.
		setDate(3, 1, 6, 2);
		game.money = 1000;
		choosePlace(6, 14);
		press(FIRE);
		assertEquals(3, game.dateStage);
	}
}
