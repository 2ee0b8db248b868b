import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

import org.junit.Test;

public class RatingsTest {
	/**
	 * Sums row 5 of cardState over a player's cards: the points the hand adds to the total when
	 * the round ends.
	 */
	static int handPoints(GameScreen game, int player) {
		int points = 0;
		for (byte card : game.players[player].cards) {
			points += game.cardState[5][card];
		}
		return points;
	}

	@Test
	public void aMatchLostByAnOpponentGivesTheRatingToTheStaticCallsAndTheRecordKeepsIt() throws Exception {
		// The record store files land in this temporary user.home, which the finally block
		// removes.
		File home = SecondStart.freshHome();
		try {
			rateAndExit();
			// the next start reads the rating and its date back from the record
			Properties read = SecondStart.restart(home);
			// Compared as text, since the second start prints the rating by string concatenation.
			assertEquals(rating + "", read.getProperty("rating"));
			assertEquals(date, read.getProperty("ratingDate"));
		} finally {
			SecondStart.delete(home);
		}
	}

	static int rating;
	static String date;

	static void rateAndExit() {
		GameScreen game = Phone.startToMenu("file");
		Phone.startGameFromMenu();
		assertEquals("three players", 3, game.players.length);
		// Takes the opponent with more points in hand, or player 1 on a tie. A deal where neither
		// holds points skips the test rather than failing it.
		int rival = handPoints(game, 1) >= handPoints(game, 2) ? 1 : 2;
		org.junit.Assume.assumeTrue("the rival holds points", handPoints(game, rival) > 0);
		// totals from earlier rounds: the rival's hand takes him past 120 when the round ends
		game.scores[2][0] = 30;
		// The cast fits the short scores. A hand of 25 points sets 96 here, and 96 + 25 = 121 at
		// the end.
		game.scores[2][rival] = (short) (121 - handPoints(game, rival));
		// you close the round, as after four of a kind
		game.closingPlayer = 0;
		Phone.waitFor("the round-over box", 10000, () -> game.state == 20);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 10000, () -> game.state == 6);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the score table", 10000, () -> game.state == 3);
		assertTrue("the rival passed 120", game.scores[2][rival] > 120);
		// your rating for three players moves by 120 less your total
		assertEquals(120 - game.scores[2][0], GameScreen.FLIP_ITEMS(1));
		// Only the three-player entry moves.
		assertEquals(0, GameScreen.FLIP_ITEMS(0));
		assertEquals("Rating, 3 players", GameScreen.getString(1));
		assertEquals(4, GameScreen.four());
		// the date of the rating: MENU_DEPLOY(i) reads table i + 1 in every rendering
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%02d.%02d.%d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.YEAR)), GameScreen.MENU_DEPLOY(0).substring(0, 10));
		// Read before the exit, so the restart has something to compare against.
		rating = GameScreen.FLIP_ITEMS(1);
		date = GameScreen.MENU_DEPLOY(0);
		// the next round, then the in-game menu's Exit and yes, which saves the ratings
		Phone.press(Phone.KEY_5);
		Phone.waitForYourTurn();
		Phone.press(Phone.POUND);
		Phone.exitAndYes();
		SecondStart.waitForTheEnd();
	}
}
