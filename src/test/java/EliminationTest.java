import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Issue 13: elimination mode, chosen with the players option from just behind the blank kind.
 * Cards: 4 and 13 = rank 4 of suits 1 and 2 (no points), 5 and 14 = tens (10), 6 and 15 = jacks
 * (10), 18 = an ace (15).
 */
public class EliminationTest {
	@Test
	public void theHighestTotalOver120LeavesAndTheUserLeavingEndsTheGame() {
		GameScreen game = Phone.startToMenu();
		// A start menu of kind "" in state 0 offers the start menu's own pages.
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
		// New game page, players option twice: 3 players -> 4 -> 4 in elimination mode; Start, Yes
		Phone.press(new int[] { Phone.KEY_5, Phone.KEY_5, Phone.KEY_8, Phone.KEY_8, Phone.KEY_5, Phone.KEY_5,
				Phone.KEY_2, Phone.KEY_2, Phone.KEY_5, Phone.KEY_5 });
		Play.toUsersTurn(game);
		assertEquals(4, game.players.length);
		assertEquals(1, game.eliminationMode);
		CardPile second = game.players[1];
		CardPile fourth = game.players[3];

		// two players pass 120 this round: only the higher one, player 2, leaves
		Play.lay(game, 4, new int[][] { { 13 }, { 5, 15 }, { 18 }, { 6 } });
		// With cards in hand worth 20, 15 and 10 these totals become 130, 131 and 60. Both 130 and
		// 131 pass 120, and only 131 leaves.
		game.scores[2][1] = 110;
		game.scores[2][2] = 116;
		game.scores[2][3] = 50;
		Play.play(game, 13);
		Play.toRoundOver(game);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		Phone.press(Phone.KEY_5);
		assertEquals(3, game.state);
		assertEquals(130, game.scores[2][1]);
		assertEquals(131, game.scores[2][2]);
		byte level = game.baseLevel;
		Phone.press(Phone.KEY_5);
		assertEquals(3, game.players.length);
		assertSame(second, game.players[1]);
		assertSame(fourth, game.players[2]);
		// handOrder keeps a remaining player's original seat, 3 for the former fourth player.
		assertEquals(3, game.handOrder[2]);
		// the totals start again and the ones who stayed count a round more
		for (int p = 0; p < 3; p++) {
			assertEquals(0, game.scores[2][p]);
			assertEquals(1, game.scores[3][p]);
		}
		assertEquals(Math.min(level + 3, 10), game.players[1].difficulty);

		// the next round the user holds the highest total past 120 and leaves
		Play.toUsersTurn(game);
		// # opens the in-game menu, which saves the game; # again goes back to it
		Phone.press(Phone.POUND);
		Phone.press(Phone.POUND);
		// 0x1F at byte 16 marks a saved game. It is cleared to 0 once the user leaves.
		assertEquals(0x1F, Resources.data[16]);
		Play.lay(game, 4, new int[][] { { 13, 5, 15 }, { 14 }, { 18 } });
		// 115 plus 20 for the held 5 and 15 gives 135, the highest total past 120.
		game.scores[2][0] = 115;
		Play.play(game, 13);
		// State 7 shows hints; each press of 5 closes one.
		while (game.state == 7) {
			Phone.press(Phone.KEY_5);
		}
		// 2 ends the turn; player 1 goes out with its last card
		Phone.press(Phone.KEY_2);
		Play.toRoundOver(game);
		Phone.press(Phone.KEY_5);
		Phone.waitFor("the hands", 5000, () -> game.state == 6);
		Phone.press(Phone.KEY_5);
		assertArrayEquals(new short[] { 135, 0, 15 },
				new short[] { game.scores[2][0], game.scores[2][1], game.scores[2][2] });
		Phone.press(Phone.KEY_5);
		// State 8 is the end of the game, showing texts[10].
		assertEquals(8, game.state);
		assertEquals(game.texts[10], String.join(" ", game.messages));
		assertEquals(0, Resources.data[16]);
		Phone.press(Phone.KEY_5);
		assertEquals(0, game.state);
		assertEquals("st1", game.menu.menuKind);
	}
}
