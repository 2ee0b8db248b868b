import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    //----------------------------------------------------------------------------//
    // Screen and state.
    //----------------------------------------------------------------------------//
    final int screenHeight = getHeight();
    byte swipeCooldown;
    String message;
    static boolean pointerSupported;
    final int screenWidth = getWidth();
    short state;
    byte flash;
    boolean armed;
    byte screenFrame;
    static boolean effectsOn = true;
    boolean blocked;
    short[][] metrics;
    boolean interfaceOn;
    boolean closeClaimed;
    boolean ready;
    byte pageIndex;
    byte actionCount;
    byte[] handOrder;
    byte gapUnit;
    short itemHeight;
    //----------------------------------------------------------------------------//
    // Resources.
    //----------------------------------------------------------------------------//
    Image borderImage;
    Image background;
    Image spriteSheet;
    byte padding;
    static int[] scaleTable;
    TextRenderer font;
    Unit2[] players;
    byte viewedPlayer;
    byte pageCount;
    OptionsPanel renderer;
    boolean hasBlocks;
    short[][] itemStates;
    String[] lines;
    static String[] uiTexts;
    short sleepDelay;
    //----------------------------------------------------------------------------//
    // Controls activation flags.
    //----------------------------------------------------------------------------//
    byte downKeyPulse;
    byte leftKeyPulse;
    byte rightKeyPulse;
    byte rightSoftKeyPulse;
    byte upKeyPulse;
    byte leftSoftKeyPulse;
    final int dragThreshold = (screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : screenWidth < 360 ? 3 : 4) * 7;
    byte cooldown;
    short cardXSpan;
    //----------------------------------------------------------------------------//
    static int pointerX;
    static int pressX;
    static int pressY;
    //----------------------------------------------------------------------------//

    private final void paintPages(Graphics g) {
        // Find page size.
        short pageHeight = (short) (state == 10 ? screenHeight : screenHeight >> 1);
        // Lines that fit on one page: usable height (page minus three line heights for title and
        // paging rows) divided by line height, using the 16.16 fixed-point reciprocal in
        // scaleTable so no division is needed; the table must cover every line height the font can
        // report.
        byte linesPerPage = (byte) ((pageHeight - 3 * font.getLineHeight()) * scaleTable[font.getLineHeight()] >> 16);

        short panelHeight;
        byte pageTotal;
        int paging;
        //----------------------------------------------------------------------------//
        // Calculate page count.
        if ((panelHeight = (short) ((lines.length + 2) * font.getLineHeight())) > pageHeight) {
            paging = 1;
            panelHeight = pageHeight;
            pageTotal = 1;
            short remaining = (short) lines.length;
            // Repeated subtraction gives the ceiling of lines.length / linesPerPage, e.g. 25 lines
            // at 10 per page gives 3 pages; linesPerPage must be positive or this never ends.
            while (remaining > linesPerPage) {
                remaining -= linesPerPage;
                pageTotal++;
            }
        } else {
            pageTotal = 1;
            paging = 0;
            // Without paging there is no paging row, so its two lines go back to the text.
            linesPerPage += 2;
        }
        // In state 8 the area under the panel is darkened first, tinted when effects are on and solid
        // black otherwise.
        if (state == 8) {
            g.setClip(0, panelHeight, screenWidth, screenHeight - panelHeight);
            if (effectsOn) {
                fillTinted(g, 0, panelHeight, screenWidth, screenHeight - panelHeight, 0x000000, 20);
            } else {
                g.setColor(0x000000);
                g.fillRect(0, panelHeight, screenWidth, screenHeight - panelHeight);
            }
        }
        // pageCount carries the page count out of this method.
        pageCount = pageTotal;
        drawFrame((short) 0, (short) 0, (short) screenWidth, panelHeight, g);

        // Main page drawing.
        //----------------------------------------------------------------------------//
        g.setClip(0, 0, screenWidth, panelHeight);
        if (renderer.effectsEnabled) {
            fillTinted(g, 0, 0, screenWidth, panelHeight, 0xffff00, 0x41);
        }
        String pending = "";
        int symbolIndex = 0;
        // pageIndex is the 1-based current page; values below 1 are raised to 1 so the line index below
        // never goes negative.
        if (pageIndex < 1) {
            pageIndex = 1;
        }
        // Stops at the end of the page or at the last line, so the final page may hold fewer rows.
        for (byte row = 0; row < linesPerPage && (pageIndex - 1) * linesPerPage + row < lines.length; row++) {
            short currentX = (short) (cardXSpan >> 1);
            String line = lines[(pageIndex - 1) * linesPerPage + row];
            for (byte col = 0; col < line.length(); col++) {
                // '*', '~', '&' and '^' are not drawn as text; each flushes the pending text and
                // draws an icon from the sprite sheet in its place.
                if (line.charAt(col) != '*' && line.charAt(col) != '~' && line.charAt(col) != '&' && line.charAt(col) != '^') {
                    pending = pending + line.charAt(col);
                } else {
                    // Marker characters stand for inline icons.
                    if (line.charAt(col) == '*') {
                        symbolIndex = 52;
                    }
                    if (line.charAt(col) == '~') {
                        symbolIndex = 50;
                    }
                    if (line.charAt(col) == '&') {
                        symbolIndex = 51;
                    }
                    if (line.charAt(col) == '^') {
                        symbolIndex = 53;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Pending text is drawn before the icon so the icon lands right after it at
                    // currentX.
                    font.drawString(g, pending, currentX, (row + 1) * font.getLineHeight() + (font.lineSpacing >> 1), 20);
                    currentX += font.getStringWidth(pending);
                    pending = "";
                    drawImageUnclipped(currentX, (short) ((row + 1) * font.getLineHeight()), (byte) symbolIndex, spriteSheet, metrics, g);
                    // metrics[2] holds sprite widths, so the pen moves past the icon.
                    currentX += metrics[2][symbolIndex];
                }
            }
            // Reference comparison: it works only because pending is always reset to the ""
            // literal after each flush.
            if (pending != "") {
                g.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(g, pending, currentX, (row + 1) * font.getLineHeight() + (font.lineSpacing >> 1), 20);
                pending = "";
            }
        }
        //----------------------------------------------------------------------------//
        // Calculate paging area size and button helpers.
        int paginationAreaHeight = paging != 0 ? font.getLineHeight() * 2 : 0;
        // The paging touch zone is the two-line paging row widened by the touch margin so it is
        // easier to hit.
        int paginationButtonHeight = paging != 0 ? paginationAreaHeight + Hero.touchMargin : 0;
        // Top of the paging touch zone, centred on the paging row; without paging it is the panel
        // bottom, so the text tap area covers the whole panel.
        int paginationButtonOffset = paging != 0 ? panelHeight - (paginationAreaHeight >> 1) - (paginationButtonHeight >> 1) : panelHeight;
        //----------------------------------------------------------------------------//
        // Touch on the text area.
        if (pointerSupported
                && isTapped(0, 0, screenWidth, paginationButtonOffset)) {
            leftSoftKeyPulse = 1;
        }
        if (paging != 0) {
            // Horizontal swipe over the panel turns the page.
            if (pressY < panelHeight
                    && isPointerIn(0, 0, screenWidth, panelHeight)) {
                // After a page turn swipeCooldown blocks further swipes for 4 frames so one drag turns
                // one page.
                if (swipeCooldown <= 0) {
                    int dx;
                    // A drag of more than dragThreshold pixels pulses the right key one way and the
                    // left key the other; shorter drags are ignored.
                    if ((dx = pressX - pointerX) < -dragThreshold) {
                        rightKeyPulse = 1;
                        swipeCooldown = 4;
                    }
                    if (dx > dragThreshold) {
                        leftKeyPulse = 1;
                        swipeCooldown = 4;
                    }
                } else {
                    swipeCooldown--;
                }
            } else {
                swipeCooldown = 0;
            }
            if (isTapped(0, paginationButtonOffset, screenWidth, paginationButtonHeight)) {
                // A double tap on the paging row pulses the left key on the left half and the
                // right key on the right half.
                if (pointerX < screenWidth >> 1) {
                    leftKeyPulse = 1;
                }
                if (pointerX >= screenWidth >> 1) {
                    rightKeyPulse = 1;
                }
            }
            if (pointerSupported
                    && isPressStartIn(0, paginationButtonOffset + paginationButtonHeight, screenWidth, screenHeight - (paginationButtonOffset + paginationButtonHeight))) {
                leftSoftKeyPulse = 1;
            }
            // screenFrame cycles 0..2*padding+1 and drives the arrow wobble.
            if (screenFrame <= padding * 2) {
                screenFrame++;
            } else {
                screenFrame = 0;
            }
            // Offset rises then falls across the cycle so the arrows move back and forth around
            // padding.
            byte scrollOffset = (byte) (padding - (screenFrame >> 1) * (screenFrame < padding ? -1 : 1));
            g.setClip(0, panelHeight - paginationAreaHeight, screenWidth, paginationAreaHeight);
            if (renderer.effectsEnabled) {
                fillTinted(g, 0, panelHeight - paginationAreaHeight, screenWidth, paginationAreaHeight, 0xffa000, 0x41);
            }
            //----------------------------------------------------------------------------//
            // Draw the border line of the paging area.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffa000);
            g.drawLine(0, panelHeight - paginationAreaHeight, screenWidth, panelHeight - paginationAreaHeight);
            if (borderImage != null) {
                g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), panelHeight - paginationAreaHeight, 20);
            }

            // Pagination text offsets.
            short paginationTextX = (short) ((screenWidth >> 1) - (font.getStringWidth("" + pageIndex + "/" + pageTotal) >> 1));
            short paginationTextHeight = (short) (panelHeight - font.getLineHeight() - (font.getLineHeight() >> 1));

            //----------------------------------------------------------------------------//
            // Draw page number text.
            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, "" + pageIndex + "/" + pageTotal, paginationTextX, paginationTextHeight + (font.lineSpacing >> 1), 20);

            // Place the paging arrows relative to the text.
            paginationTextX -= (short) (padding + metrics[2][7]);
            paginationTextHeight += (short) ((font.getLineHeight() >> 1) - (metrics[3][7] >> 1));

            // Draw paging arrows; they stay still on the first and last page.
            drawImageUnclipped((short) (paginationTextX - (pageIndex == 1 ? 0 : scrollOffset)), paginationTextHeight, (byte) 7, spriteSheet, metrics, g);
            // The right arrow (sprite 8) sits after the text with the same padding on each side.
            drawImageUnclipped((short) ((short) (paginationTextX + (short) (padding * 2 + metrics[2][7] + font.getStringWidth("" + pageIndex + "/" + pageTotal))) + (pageTotal == pageIndex ? 0 : scrollOffset)), paginationTextHeight, (byte) 8, spriteSheet, metrics, g);
            //----------------------------------------------------------------------------//
        } else {
            if (pointerSupported
                    && isPressStartIn(0, panelHeight, screenWidth, screenHeight - panelHeight)) {
                leftSoftKeyPulse = 1;
            }
        }
    }

    private final void paintHandList(Graphics g) {
        // Divide screen on three parts - header, list and footer.
        // Header part has title string.
        // Once the items are confirmed, pause briefly and apply them.
        if ((itemStates == null && players[0].confirmed || itemStates != null && itemStates[4][0] == 1) && screenFrame == 12) {
            try {
                // The delay is twelve times sleepDelay.
                Thread.sleep(sleepDelay * 3 * 4);
            } catch (Exception ex) {
            }
            applyPendingData();
            actionCount = 0;
            settleRound();
            state = 3;
        }
        // screenFrame counts frames up to 12; frame 1 lays out, drawing starts at frame 2.
        if (screenFrame < 12) {
            screenFrame++;
        }
        if (screenFrame > 1) {
            drawPanel((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, (byte) 1, g);
        }

        // Fetch item properties.
        byte rowPadding = (byte) (padding * 2 - gapUnit);
        byte itemRowHeight = (byte) Math.max(metrics[3][19], itemHeight);
        // Header height is half the space left after the rows, so the list is centred with equal
        // header and footer bands.
        short headerHeight = (short) (screenHeight - players.length * (itemRowHeight + rowPadding) - rowPadding + (rowPadding >> 1) >> 1);

        // Draw title string and lines.
        if (screenFrame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (renderer.effectsEnabled) {
                fillTinted(g, 0, 0, screenWidth, headerHeight, 0, 0x41);
            }
            if (renderer.effectsEnabled) {
                fillTinted(g, 0, screenHeight - headerHeight, screenWidth, headerHeight, 0, 0x41);
            }
            String text = uiTexts[3];
            if (screenWidth > 170) {
                g.setColor(0xffa000);
                g.drawLine(0, headerHeight, screenWidth, headerHeight);
                g.drawLine(0, screenHeight - headerHeight, screenWidth, screenHeight - headerHeight);
                if (borderImage != null) {
                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), headerHeight, 20);
                    g.drawImage(borderImage, (screenWidth >> 1) - (borderImage.getWidth() >> 1), screenHeight - headerHeight, 20);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, text, (screenWidth >> 1) - (font.getStringWidth(text) >> 1), (headerHeight >> 1) - (font.getLineHeight() >> 1), 20);
        }

        // Calculate vertical offset of icons.
        byte faceOffset = (byte) (metrics[3][19] > itemHeight ? 0 : itemHeight - metrics[3][19] >> 1);

        // Draw icons column.
        byte items = 0;
        short listTop = (short) (headerHeight + gapUnit * 2);
        if (screenFrame > 1) {
            for (short j = (short) (listTop + rowPadding); items < players.length; items++, j = (short) (j + itemRowHeight + rowPadding)) {
                drawImageUnclipped(rowPadding, (short) (j + faceOffset), (byte) (19 + handOrder[items]), spriteSheet, metrics, g);
            }
        }
        //----------------------------------------------------------------------------//
        // Calculate text offsets.
        byte textSpan = (byte) (padding * 2 + font.getStringWidth("123"));

        // Lay out the items on the first frame.
        if (screenFrame == 1) {
            cooldown = 5;
            players[0].untouched = true;
            viewedPlayer = 0;
            if (itemStates != null) {
                itemStates = null;
            }
            // Five state rows with one extra column past the players; that column in row 0 records
            // whether blocks existed before this layout.
            itemStates = new short[5][players.length + 1];
            if (hasBlocks) {
                itemStates[0][players.length] = 1;
            } else {
                itemStates[0][players.length] = 0;
            }
            // Set after recording, so later layouts store 1.
            hasBlocks = true;

            // Calculate vertical icon offset.
            faceOffset = (byte) (itemHeight > metrics[3][19] ? 0 : metrics[3][19] - itemHeight >> 1);
            items = 0;
            short j = (short) (listTop + rowPadding);
            while (items < players.length) {
                players[items].layout(itemStates, (short) (metrics[2][19] + rowPadding * 3 + metrics[2][7]), (short) (j + faceOffset), (short) (screenWidth - textSpan - rowPadding * 2 - metrics[2][7]), (short) (j + faceOffset));
                items++;
                j = (short) (j + itemRowHeight + rowPadding);
            }
        }
        //----------------------------------------------------------------------------//
        // Draw the items and handle touches on them.
        byte labelOffset = 0;
        int labelTop = 0;
        if (screenFrame > 1) {
            for (items = 0; items < players.length; items++) {
                if (pointerSupported) {
                    int rowTop = players[items].rowY + (itemHeight >> 1) - (rowPadding >> 1) - (itemRowHeight >> 1);
                    int rowSpan = rowPadding + itemRowHeight;
                    // labelTop tracks the lowest row bottom so the area below the list can be
                    // found.
                    if (labelTop < rowTop + rowSpan) {
                        labelTop = rowTop + rowSpan;
                    }
                    if (isPointerIn(0, rowTop, screenWidth, itemRowHeight)) {
                        viewedPlayer = items;
                    }
                    // Tapping left of a unit's leftEdge pulses the left key, right of rightEdge the
                    // right key.
                    if (isPointerIn(0, rowTop, players[items].leftEdge, rowSpan)) {
                        leftKeyPulse = 1;
                    }
                    if (isPointerIn(players[items].rightEdge, rowTop, screenWidth - players[items].rightEdge, rowSpan)) {
                        rightKeyPulse = 1;
                    }
                }
                players[items].paint(g);
                // labelOffset is the largest value any unit painted; it is appended to the tip.
                labelOffset = (byte) Math.max(labelOffset, players[items].paintValue(g, (short) (screenWidth - textSpan), (short) (itemRowHeight >> 1)));
            }
        }
        //----------------------------------------------------------------------------//
        // Touch below the list.
        if (isTapped(0, labelTop, screenWidth, screenHeight - labelTop)) {
            // Double tap below the list: left half pulses the left soft key, right half up.
            if (pointerX < screenWidth >> 1) {
                leftSoftKeyPulse = 1;
            } else {
                upKeyPulse = 1;
            }
        }
        //----------------------------------------------------------------------------//
        // Tooltip offset.
        short tooltipTop = (short) (headerHeight - metrics[3][6] - font.getLineHeight() >> 1);

        // Prepare tip text to draw.
        if (!players[0].untouched) {
            String tip = uiTexts[6] + uiTexts[7] + uiTexts[8] + labelOffset;
            // If the full tip is too wide between the two corner sprites, the middle part
            // uiTexts[7] is dropped.
            if (font.getStringWidth(tip) > screenWidth - (metrics[2][5] + padding * 2) * 2) {
                tip = uiTexts[6] + uiTexts[8] + labelOffset;
            }

            //----------------------------------------------------------------------------//
            // Draw tip text.
            g.setClip(0, 0, screenWidth, screenHeight);
            // The tip is kept at least padding below the footer line.
            font.drawString(g, tip, (screenWidth >> 1) - (font.getStringWidth(tip) >> 1), screenHeight - headerHeight + (tooltipTop < padding ? padding : tooltipTop), 20);
        }
        //----------------------------------------------------------------------------//
    }

    private final void paintCompactHandList(Graphics g) {
        // Touch zones along the screen edges.
        if (pointerSupported) {
            // Edge strips of width touchMargin: the corners pulse the left soft key and up, the
            // top and bottom strips the right soft key and down, the side strips left and right.
            int edgeSize = Hero.touchMargin;
            if (isTapped(0, screenHeight - edgeSize, edgeSize, edgeSize)) {
                leftSoftKeyPulse = 1;
            }
            if (isTapped(screenWidth - edgeSize, screenHeight - edgeSize, edgeSize, edgeSize)) {
                upKeyPulse = 1;
            }
            if (isTapped(edgeSize, 0, screenWidth - edgeSize * 2, edgeSize)) {
                rightSoftKeyPulse = 1;
            }
            if (isTapped(edgeSize, screenHeight - edgeSize, screenWidth - edgeSize * 2, edgeSize)) {
                downKeyPulse = 1;
            }
            if (isTapped(0, edgeSize, edgeSize, screenHeight - edgeSize * 2)) {
                leftKeyPulse = 1;
            }
            if (isTapped(screenWidth - edgeSize, edgeSize, edgeSize, screenHeight - edgeSize * 2)) {
                rightKeyPulse = 1;
            }
        }

        // Once the items are confirmed, pause briefly and apply them.
        if ((itemStates == null && players[0].confirmed || itemStates != null && itemStates[4][0] == 1) && screenFrame == 12) {
            try {
                Thread.sleep(sleepDelay * 3 * 4);
            } catch (Exception ex) {
            }
            applyPendingData();
            actionCount = 0;
            settleRound();
            state = 3;
        }
        if (screenFrame < 12) {
            screenFrame++;
        }
        if (screenFrame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(background, 0, 0, 20);
            // Darkens the bottom band as tall as sprite 17 before drawing the corner sprites.
            fillTinted(g, 0, screenHeight - metrics[3][17], screenWidth, metrics[3][17], 0, 0x41);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffa000);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            drawImageUnclipped((short) 0, (short) (screenHeight - metrics[3][18]), (byte) 18, spriteSheet, metrics, g);
            drawImageUnclipped((short) (screenWidth - metrics[2][17]), (short) (screenHeight - metrics[3][17]), (byte) 17, spriteSheet, metrics, g);
        }

        byte itemRowHeight = (byte) Math.max(metrics[3][19], itemHeight);
        // Space above the list, never below 2 so the title check and list position stay valid.
        short listHeight = (short) Math.max(2, screenHeight - (itemRowHeight + 1) * players.length - metrics[3][17]);

        // Calculate icon offset vertical (to center icons if itemHeight is larger than the icon).
        byte faceOffset = (byte) (metrics[3][19] > itemHeight ? 0 : itemHeight - metrics[3][19] >> 1);
        byte items = 0;
        // Title above the list, if there is room for it.
        if (screenFrame > 1 && listHeight >= (font.getLineHeight() >> 1) * 3) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillTinted(g, 0, 0, screenWidth, listHeight, 0, 0x41);
            String text = uiTexts[3];
            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, text, (screenWidth >> 1) - (font.getStringWidth(text) >> 1), (listHeight >> 1) - (font.getLineHeight() >> 1), 20);
        }

        // Draw icons column.
        short listTop = (short) (listHeight + 1);
        if (screenFrame > 1) {
            for (short j = (short) (listTop + 1); items < players.length; items++, j = (short) (j + itemRowHeight + 1)) {
                drawImageUnclipped((short) 1, (short) (j + faceOffset), (byte) (19 + handOrder[items]), spriteSheet, metrics, g);
            }
        }

        // Calculate text offsets.
        byte textSpan = (byte) (padding * 2 + font.getStringWidth("123"));

        // Lay out the items on the first frame.
        if (screenFrame == 1) {
            players[0].untouched = true;
            viewedPlayer = 0;
            if (itemStates != null) {
                itemStates = null;
            }
            itemStates = new short[5][players.length + 1];
            if (hasBlocks) {
                itemStates[0][players.length] = 1;
            } else {
                itemStates[0][players.length] = 0;
            }
            hasBlocks = true;
            // Calculate vertical icon offset.
            byte slotOffset = (byte) (itemHeight > metrics[3][19] ? 0 : metrics[3][19] - itemHeight >> 1);
            byte slot = 0;
            short j = (short) (listTop + 1);
            while (slot < players.length) {
                // Same layout as paintHandList but with fixed one-pixel gaps instead of padding-based
                // ones.
                players[slot].layout(itemStates, (short) (metrics[2][19] + 5 + metrics[2][7]), (short) (j + slotOffset), (short) (screenWidth - textSpan - 2 - metrics[2][7]), (short) (j + slotOffset));
                slot++;
                j = (short) (j + itemRowHeight + 1);
            }
        }

        // Draw the items.
        byte labelOffset = 0;
        if (screenFrame > 1) {
            for (byte row = 0; row < players.length; row++) {
                players[row].paint(g);
                labelOffset = (byte) Math.max(labelOffset, players[row].paintValue(g, (short) (screenWidth - textSpan), (short) (itemRowHeight >> 1)));
            }
        }

        // Tip text at the bottom.
        if (!players[0].untouched) {
            String tip = uiTexts[6] + uiTexts[7] + uiTexts[8] + labelOffset;
            if (font.getStringWidth(tip) > screenWidth - (metrics[2][5] + padding * 2) * 2) {
                tip = uiTexts[6] + uiTexts[8] + labelOffset;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, tip, (screenWidth >> 1) - (font.getStringWidth(tip) >> 1), screenHeight - font.getLineHeight() - 1, 20);
        }
    }
}
