import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start menu's text pages (entries 7 and 8), reached from just behind the blank kind. Their
 * file name is blank and no file is made for it, so the page shows what the code appends: the
 * link text, which the test sets.
 */
public class TextPageTest {
	static final String TEXT = "The rules of the game are simple enough to learn in one round, and the round goes on until"
			+ " somebody has no cards left in the hand.\n-A line that starts with a dash loses the dash.\n<01<02\n"
			+ "After the cards comes more text, long enough to need several pages of scrolling on a small phone screen."
			+ " Every player gets five cards. Match the suit or the rank of the top card of the pile, or play a wild card."
			+ " A six makes the next player draw two cards and miss a turn; a seven makes the next player draw one card."
			+ " The first player to empty the hand wins the round, and the others count the points of their cards."
			+ " Whoever passes one hundred and twenty points loses the match. An eight must be covered by another card"
			+ " of the same player, and an ace makes the next player miss a turn. The queen is wild: who plays it"
			+ " chooses the suit that the next player must follow. Four of a kind may close the round at once."
			+ " When the deck is empty, the pile except its top card is shuffled into a new deck. Good luck!";

	@Test
	public void aTextPageWrapsItsTextAndScrollsToItsEndAndBack() {
		GameScreen game = Phone.startToMenu();
		game.linkText = TEXT;
		// The blank file name opens the blank menu kind.
		game.menu = new MenuView((short) game.screenWidth, (short) game.screenHeight, "", game);
		game.state = 0;
		MenuView menu = game.menu;
		Phone.press(Phone.KEY_5); // the sound question
		while (menu.selected != 7) {
			Phone.press(Phone.KEY_8);
		}
		Phone.press(Phone.KEY_5);
		// State 30 is the text page opened by entry 7.
		assertEquals(30, menu.state);
		// From here the page is painted as the named start menu paints it: with the blank kind,
		// MenuView.paint's centring of short pages (meant for a named kind) returns before drawing.
		menu.menuKind = "st1";

		String[] lines = menu.getWrappedText();
		short[][] box = menu.scroller;
		assertNotNull(box);
		// Each line must fit both this width and the box's own width, box[0][2].
		int wrapWidth = game.screenWidth - box[0][0] * 3;
		int tag = -1;
		for (int i = 0; i < lines.length; i++) {
			int width = game.font.stringWidth(lines[i]);
			assertTrue("line " + i + " is " + width + " px wide: " + lines[i], width <= wrapWidth && width <= box[0][2]);
			if (lines[i].startsWith("<01<02")) {
				tag = i;
			}
		}
		// The dash line is wrapped without its dash and ends just before the tag line.
		assertTrue(lines[tag - 1].startsWith("A line that starts"));
		// the tag line keeps room below it for the icons
		for (int i = 1; i <= menu.extraLineCount; i++) {
			assertEquals("", lines[tag + i]);
		}
		assertTrue(menu.extraLineCount > 0);
		assertTrue(lines[tag + menu.extraLineCount + 1].startsWith("After the cards"));
		// inside the last paragraph each line is as full as the width lets it be
		for (int i = tag + menu.extraLineCount + 1; i + 1 < lines.length; i++) {
			// The first word of the next line must not have fitted on this one.
			String next = lines[i + 1].split(" ")[0];
			assertTrue("line " + i + " could hold '" + next + "'", game.font.stringWidth(lines[i] + " " + next) > wrapWidth);
		}

		// the page is drawn: the box knows its text and how many lines it shows
		Phone.waitFor("the page drawn", 5000, () -> box[1][1] == lines.length);
		int shown = box[1][2];
		// end is the highest first line: scrolling stops where the last line is shown.
		int end = lines.length - shown;
		assertTrue("needs scrolling: " + lines.length + " lines, " + shown + " shown", end > 3);

		Phone.press(Phone.KEY_8);
		assertEquals(1, box[1][0]);
		// 6 scrolls three lines at a time and 4 three back; 8 and 2 move one line. All of them
		// stop at 0 and at end.
		Phone.press(Phone.KEY_6);
		assertEquals(4, box[1][0]);
		for (int i = 0; i < end; i++) {
			Phone.press(Phone.KEY_8);
		}
		assertEquals(end, box[1][0]);
		Phone.press(Phone.KEY_6);
		assertEquals(end, box[1][0]);
		Phone.press(Phone.KEY_4);
		assertEquals(end - 3, box[1][0]);
		for (int i = 0; i < end; i++) {
			Phone.press(Phone.KEY_2);
		}
		assertEquals(0, box[1][0]);
		Phone.press(Phone.KEY_4);
		assertEquals(0, box[1][0]);

		// 5 goes back to the main page
		menu.menuKind = "";
		Phone.press(Phone.KEY_5);
		assertEquals(1, menu.state);
		// Leaving the page drops the wrapped text.
		assertEquals(null, menu.getWrappedText());
	}
}
