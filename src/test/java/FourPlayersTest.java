import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 22: a 4-player game goes on after a computer's queen when many cards have been laid on
 * the pile since the human's last card (more than the pile's row of ten can show). The computers'
 * level in a 4-player game stays within its bounds.
 */
public class FourPlayersTest {
	static GameScreen game;

	@BeforeClass
	public static void start() {
		// One 4-player game is shared by the tests below.
		game = Table.startGame(4);
	}

	@Test
	public void aComputersQueenIsFollowedByTheNextComputerAfterALongRunOfCards() {
		Table.pause();
		// on the nine of suit 1: player 1 lays 3, 12, 13, 22, 31 (eights covered, then nines),
		// player 2 lays 30, 21, 23, 32, player 3 the ace 36, which skips the human, player 1 the
		// king 35, and player 2 the queen 34, announcing suit 2, which player 3 follows with 15 or 17
		Table.set(new int[][] { { 1, 10 }, { 3, 12, 13, 19, 22, 31, 35 }, { 18, 21, 23, 30, 32, 34 }, { 15, 17, 36 } },
				new int[] { 4 }, new int[] { 28, 29 }, 1);
		Table.resume();
		// The long run needs up to 30 seconds. 16, the queen of suit 2, lying second from the top
		// means player 3 has laid its card on it.
		Phone.waitFor("player 3's card on the queen", 30000, () -> game.historyAt((byte) 1) == 16 && !Play.flying(game));
		// cardState[8] holds each card's suit.
		assertEquals("player 3 follows suit 2", 2, game.cardState[8][Table.top()]);
		assertEquals(1, Table.hand(3).length);
		assertEquals(4, game.players.length);
	}

	@Test
	public void theComputersLevelAtItsTopRisesNoFurtherWhenTheHumanPassesTheLimit() {
		// the computers' level at its top (aiBonus 14, level 10): the human passes the limit with 20
		// points in hand when player 1 lays its last card, and the three computers that stay under it
		// each take one step down from the top
		Table.pause();
		Table.set(new int[][] { { 16 }, { 4 }, { 1, 2 }, { 19, 20 } }, new int[] { 13 }, null, 1);
		// aiBonus 14 with level 10 is the top. Three computers stepping down once each leave
		// aiBonus 11, with the level unchanged.
		game.aiBonus = 14;
		game.baseLevel = 10;
		// 115 plus the 20 points in hand gives 135, past 120.
		game.scores[2][0] = 115;
		Table.resume();
		Phone.waitFor("the end of the round", 8000, () -> game.state == 20);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the scores", 5000, () -> game.state == 3);
		assertEquals(135, game.scores[2][0]);
		assertEquals(11, game.aiBonus);
		assertEquals(10, game.baseLevel);
	}
}
