import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Issue 13: the end of a round in a normal three-player game, its score table and the next
 * round. Cards: 4 = rank 4 of suit 1 and 13 = rank 4 of suit 2 (no points), 5 = a ten (10),
 * 14 = a ten (10), 15 = a jack (10), 18 = an ace (15).
 */
public class RoundEndTest {
	/**
	 * The score rows are longer than the three player columns (SaveContinueTest writes four), so
	 * only those three are compared.
	 */
	static short[] row(GameScreen game, int r) {
		return new short[] { game.scores[r][0], game.scores[r][1], game.scores[r][2] };
	}

	@Test
	public void roundEndsScoreTheHandsResetAt120LoseTheMatchPastItAndDealTheNextRound() {
		GameScreen game = Phone.startToMenu();
		Phone.press(new int[] { Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5,
				Phone.KEY_2, Phone.KEY_5 });
		Play.toUsersTurn(game);
		CardPile[] players = game.players;
		// The ratings can still be null before any rating is kept, so the baseline is then 0.
		short ratingBefore = GameScreen.ratings == null ? 0 : GameScreen.ratings[1];

		// the user goes out with the last card; player 1 is 20 points from 120, player 2 is 5 away
		Play.lay(game, 4, new int[][] { { 13 }, { 5, 15 }, { 18 } });
		// Player 1 holds 5 and 15, which make 10 + 10 = 20 points. Player 2 holds 18, which makes
		// 15.
		game.scores[2][1] = 100;
		game.scores[2][2] = 115;
		Play.play(game, 13);
		Play.toRoundOver(game);
		// the box blinks until 5; then all hands are shown, 8 and 2 step through the hands
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		// Which hand shows first is not fixed, but at most three presses reach hand 1.
		for (int i = 0; i < 3 && game.shownHand != 1; i++) {
			Phone.press(Phone.KEY_8);
		}
		assertEquals(1, game.shownHand);
		Phone.press(Phone.KEY_8);
		assertEquals(2, game.shownHand);
		// the user's empty hand is passed over
		Phone.press(Phone.KEY_8);
		// Since hand 0 is skipped, 8 wraps from 2 back to 1.
		assertEquals(1, game.shownHand);
		Phone.press(Phone.KEY_2);
		assertEquals(2, game.shownHand);
		Phone.press(Phone.KEY_5);
		assertEquals(3, game.state);

		// previous totals, this round's points of the cards left, new totals, games counts
		assertArrayEquals(new short[] { 0, 100, 115 }, row(game, 0));
		assertArrayEquals(new short[] { 0, 20, 15 }, row(game, 1));
		// 100 + 20 = 120 goes back to 0; 115 + 15 = 130 loses the match
		assertArrayEquals(new short[] { 0, 0, 130 }, row(game, 2));
		// everyone who stayed under 120 counts one more game won
		assertArrayEquals(new short[] { 1, 1, 0 }, row(game, 3));
		// the user's rating for 3 players moves by 120 - 0, and the beaten right-hand opponent's
		// picture moves on
		assertEquals(ratingBefore + 120, GameScreen.ratings[1]);
		assertEquals(1, game.rightPicture);
		assertEquals(0, game.leftPicture);

		// 5 deals the next round to the same players
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the next deal", 20000,
				() -> (game.state == 7 || game.state == 2) && !Play.flying(game) && game.dealer > -1);
		// The same piles carry over to the next round rather than being made anew.
		assertSame(players, game.players);
		for (int p = 0; p < 3; p++) {
			assertEquals(5, Play.held(game.players[p]));
		}

		// after a lost match the totals start again from 0; # on the hands skips the table. The
		// table is laid at once, before the computers can end the new round by themselves.
		Table.game = game;
		Table.pause();
		// Player 1 holds 14, worth 10 points, and player 2 holds 5 and 15, worth 20. The user goes
		// out by playing 13 on 4.
		Table.set(new int[][] { { 13 }, { 14 }, { 5, 15 } }, new int[] { 4 }, null, 0);
		Table.resume();
		Play.play(game, 13);
		Play.toRoundOver(game);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		Phone.press(Phone.POUND);
		assertEquals(1, game.state);
		// Player 1 was reset at 120 and player 2 lost at 130, so both previous totals start at 0.
		assertArrayEquals(new short[] { 0, 0, 0 }, row(game, 0));
		assertArrayEquals(new short[] { 0, 10, 20 }, row(game, 1));
		assertArrayEquals(new short[] { 0, 10, 20 }, row(game, 2));
		assertArrayEquals(new short[] { 1, 1, 0 }, row(game, 3));
	}
}
