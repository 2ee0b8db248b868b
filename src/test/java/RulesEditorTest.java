import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The rules editor of the start menu's rules page (MenuView state 20), reached from just behind the
 * blank menu kind, and the custom rules it saves, read back by a second start of the program.
 */
public class RulesEditorTest {
	/**
	 * Cards are numbered 1 to 36, and both cardState and SecondStart.row index them by that
	 * number.
	 */
	private static final int KING_OF_SPADES = 35;

	@Test
	public void anEditedRuleChangesTheCardTableAndSurvivesARestart() throws Exception {
		File home = SecondStart.freshHome();
		try {
			GameScreen game = Phone.startToMenu("file");
			// Kept to show that row 2 changes neither with the kept edits nor with the dropped
			// item-7 edit.
			String standardSkips = SecondStart.row(game, 2);
			MenuView menu = Phone.openBlankMenu();
			Phone.press(Phone.KEY_5); // the sound question
			Phone.select(0); // New game
			Phone.press(Phone.KEY_5);
			Phone.select(1); // Card rules
			Phone.press(Phone.KEY_5);
			assertEquals(4, menu.state);

			// Edit rules: the help page hl1.png first, then the editor
			Phone.select(1);
			Phone.press(Phone.KEY_5);
			assertEquals(20, menu.state);
			assertEquals(10, game.state);
			assertTrue(game.messages != null);
			Phone.press(Phone.KEY_5);
			assertEquals(0, game.state);
			assertEquals(null, game.messages);
			// item 9 shows the standard rule, the queen of spades' 40 points, as on
			assertEquals(1, menu.itemState[9][0]);

			// 2 and 8 choose one of the ten items and stop at the ends
			for (int i = 0; i < 12; i++) {
				Phone.press(Phone.KEY_8);
			}
			// Twelve presses are more than the nine steps between the ends, so landing on 9 here,
			// and on 0 below, shows the cursor stops instead of wrapping.
			assertEquals(9, menu.selected);
			for (int i = 0; i < 12; i++) {
				Phone.press(Phone.KEY_2);
			}
			assertEquals(0, menu.selected);

			// item 5: the close-round rule (fourKingsRule off)
			Phone.select(5);
			Phone.press(Phone.KEY_6);
			// item 6: the king of spades makes the next player draw 5; 6 and 5 step it on, 4 back
			Phone.select(6);
			assertEquals(0, game.cardState[1][KING_OF_SPADES]);
			Phone.press(Phone.KEY_6);
			Phone.press(Phone.KEY_5);
			Phone.press(Phone.KEY_4);
			// Two steps on and one back leave item 6 one step from 0. Yes turns that step into 5
			// in row 1.
			assertEquals(1, menu.itemState[6][0]);
			assertEquals("the table changes only after yes", 0, game.cardState[1][KING_OF_SPADES]);

			// # asks whether to keep the changes; yes writes the table and the record
			Phone.press(Phone.POUND);
			assertEquals(7, menu.state);
			Phone.press(Phone.KEY_5);
			assertEquals(4, menu.state);
			assertEquals(5, game.cardState[1][KING_OF_SPADES]);
			assertFalse(game.fourKingsRule);
			assertEquals(31, Resources.data[260]);
			assertEquals(standardSkips, SecondStart.row(game, 2));
			// Sized 7 so rows 1 to 6 can use their own number as the index. Slot 0 stays empty.
			String[] edited = new String[7];
			for (int r = 1; r <= 6; r++) {
				edited[r] = SecondStart.row(game, r);
			}

			// another edit, dropped with no: item 7, the king of spades skips the next player
			Phone.select(1);
			Phone.press(Phone.KEY_5);
			Phone.press(Phone.KEY_5); // past the help page
			Phone.select(7);
			Phone.press(Phone.KEY_6);
			Phone.press(Phone.POUND);
			Phone.press(Phone.KEY_8); // No
			Phone.press(Phone.KEY_5);
			assertEquals(4, menu.state);
			// No throws the editor's item states away, so row 2 keeps 0 for the king.
			assertEquals(null, menu.itemState);
			assertEquals(0, game.cardState[2][KING_OF_SPADES]);

			// leave through the main page's Exit and yes: the program saves its record and ends
			Phone.press(Phone.POUND); // back to the new-game page
			Phone.press(Phone.POUND); // back to the main page
			assertEquals(1, menu.state);
			Phone.select(9);
			Phone.press(Phone.KEY_5);
			Phone.press(Phone.KEY_5); // yes
			SecondStart.waitForTheEnd();

			Properties read = SecondStart.restart(home);
			assertEquals("31", read.getProperty("record260"));
			// The printed row starts at card 1, so card 35 is field 34.
			assertEquals("5", read.getProperty("grid1").split(",")[KING_OF_SPADES - 1]);
			for (int r = 1; r <= 6; r++) {
				assertEquals("rule row " + r + " after the restart", edited[r], read.getProperty("grid" + r));
			}
			// The second start prints fourKingsRule under the key blink, so false here comes from
			// the item-5 edit.
			assertEquals("false", read.getProperty("blink"));
		} finally {
			SecondStart.delete(home);
		}
	}
}
