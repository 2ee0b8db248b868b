import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

    Settings settings;
    TextRenderer font;

    short[][] cellSizes;

    byte margin;
    byte borderWidth;

    short cellHeight, cellWidth;

    final int screenWidth = getWidth();
    final int screenHeight;

    Image cursorImage;
    Image backImage;
    Image cardFront;

    short state;
    byte frame;

    short sleepMillis;

    byte cooldown;
    static boolean musicOn = true;
    byte pressFlag;
    byte moveFlag;
    byte dragFlag;
    byte bonusState;
    byte fadeTimer;
    static boolean touchEnabled;
    static boolean paused;

    static String[] labels3;

    CardPile[] players;
    boolean blink;
    boolean autoRepeat;
    boolean hasGrid;
    byte selectedIndex2;
    short[][] pendingData;
    byte alertLevel;
    static int dragStartX;
    static int dragX;
    static int dragY;
    String[] messages;
    String currentText2;
    byte delay;
    byte cardChoice;
    byte bottomIndex;
    byte[] handOrder;
    byte redrawFlag;

    final int listWidth;
    static int[] scaleTable;

    /**
     * Draws a paged block of text lines, with inline icons and a page bar, and turns touch input
     * into the page and close flags. bottomIndex ends up holding the page count, and cardChoice is
     * the 1-based page being shown. State 10 uses the whole screen height; every other state uses
     * the top half.
     */
    private final void drawTextPage(Graphics g) {
        short viewH = (short) (state == 10 ? screenHeight : screenHeight >> 1);

        byte LINESINBIGTEXT;
        short MSG_HEIGHT;
        byte MAXSEC = 1;
        boolean MULSEC = false;

        // number of lines that fit on one page
        LINESINBIGTEXT = (byte) (((viewH - font.getHeight() * 3) * scaleTable[font.getHeight()]) >> 16);
        if ((MSG_HEIGHT = (short) ((messages.length + 2) * font.getHeight())) > viewH) {
            // text does not fit: split it into pages
            MSG_HEIGHT = viewH;

            MAXSEC = 1;
            // Counts pages by ceiling division. With 25 messages and 10 lines per page this gives
            // 3 pages.
            for (short remaining = (short) messages.length; remaining > LINESINBIGTEXT; remaining -= LINESINBIGTEXT) {
                MAXSEC++;
            }
            MULSEC = true;
        } else {
            MAXSEC = 1;
            MULSEC = false;
            MSG_HEIGHT = (short) ((messages.length + 2) * font.getHeight());

            // Without a page bar, the two line heights it would take are handed back to the text
            // as extra lines.
            LINESINBIGTEXT += 2;
        }

        // Only state 8 darkens the area below the text box. It uses a fade when musicOn is set and
        // a plain black fill otherwise.
        if (state == 8) {
            // area below the text
            g.setClip(0, MSG_HEIGHT, screenWidth, screenHeight -
                    MSG_HEIGHT);
            if (musicOn) {
                drawFadeRect(g, 0, MSG_HEIGHT, screenWidth, screenHeight -
                        MSG_HEIGHT, 0, 20);
            } else {
                g.setColor(0);
                g.fillRect(0, MSG_HEIGHT, screenWidth, screenHeight -
                        MSG_HEIGHT);
            }
        }

        bottomIndex = MAXSEC;

        drawPanel((short) 0, (short) 0,
                (short) screenWidth, MSG_HEIGHT, g);
        g.setClip(0, 0,
                screenWidth, MSG_HEIGHT);
        if (settings.effects) {
            drawFadeRect(g, 0, 0,
                    screenWidth, MSG_HEIGHT, 0xffff00, 65);
        }
        String SMSG = "";

        short CRPLACE;
        byte icon = 0;

        // Clamps the page to at least 1, because the message index below is computed as
        // (cardChoice - 1) * lines per page. There is no upper clamp here.
        if (cardChoice < 1) {
            cardChoice = 1;
        }

        // Stops at the end of the page or at the last message, whichever comes first, so the final
        // page can be short.
        for (byte row = 0; row < LINESINBIGTEXT && (cardChoice - 1) * LINESINBIGTEXT + row < messages.length; row++) {
            // Every line starts half a cell in from the left edge.
            CRPLACE = (short) (cellWidth >> 1);

            String lineText = messages[(cardChoice - 1) * LINESINBIGTEXT + row];

            for (byte col = 0; col < lineText.length(); col++) {
                // markup characters stand for inline icons
                if (lineText.charAt(col) == '*' || lineText.charAt(col) == '~' || lineText.charAt(col) == '&' || lineText.charAt(col) == '^') {
                    if (lineText.charAt(col) == '*') {
                        icon = 52;
                    }
                    if (lineText.charAt(col) == '~') {
                        icon = 50;
                    }
                    if (lineText.charAt(col) == '&') {
                        icon = 51;
                    }
                    if (lineText.charAt(col) == '^') {
                        icon = 53;
                    }

                    // flush the text collected so far, then draw the icon after it
                    g.setClip(0, 0, screenWidth, screenHeight);
                    font.drawString(g, SMSG, CRPLACE, (row + 1) * font.getHeight() + (font.leading >> 1), 20);
                    CRPLACE += font.stringWidth(SMSG);
                    SMSG = "";

                    drawSpriteNoClip(CRPLACE, (short) ((row + 1) * font.getHeight()), icon, cardFront, cellSizes, g);

                    // The x position moves on by the icon's width, taken from row 2 of cellSizes,
                    // so the text after it does not overlap.
                    CRPLACE += cellSizes[2][icon];
                } else {
                    SMSG = SMSG + lineText.charAt(col);
                }
            }

            // This is a reference comparison. It works because SMSG is set back to the same ""
            // literal after each flush, so it is only true when characters were added after the
            // last icon.
            if (SMSG != "") {
                g.setClip(0, 0, screenWidth, screenHeight);
                font.drawString(g, SMSG, CRPLACE, (row + 1) * font.getHeight() + (font.leading >> 1), 20);
                SMSG = "";
            }
        }

        // page indicator bar at the bottom of the text
        int BOTTOM = MULSEC ? font.getHeight() * 2 : 0,
                FORMHEIGHT = MULSEC ? BOTTOM + SoftKeys.itemSpan : 0;

        // With several pages, the tappable text area ends half a bar height above the page bar, so
        // a tap on the bar is not also read as a tap on the text.
        int WINDOWBOT = (MULSEC) ? (MSG_HEIGHT - (BOTTOM >> 1) - (FORMHEIGHT >> 1)) : (int) (MSG_HEIGHT);
        if (touchEnabled && isTapIn(0, 0, screenWidth,
                WINDOWBOT)) {
            redrawFlag = 1;
        }

        if (MULSEC) {
            // a horizontal swipe over the text turns the page
            if (dragY < MSG_HEIGHT && isPointerIn(0, 0, screenWidth, MSG_HEIGHT)) {
                if (cooldown <= 0) {
                    int XDIS;
                    if ((XDIS = dragX - dragStartX) < -listWidth) {
                        moveFlag = (byte) 1;
                        cooldown = (byte) 4;
                    }
                    if (XDIS > listWidth) {
                        dragFlag = (byte) 1;
                        cooldown = (byte) 4;
                    }
                } else {
                    cooldown--;
                }
            } else {
                cooldown = 0;
            }

            // tapping the left or right half of the bar turns the page
            if (isTapIn(0, WINDOWBOT,
                    screenWidth, FORMHEIGHT)) {
                // Here a tap on the left half sets dragFlag and a tap on the right half sets
                // moveFlag. This is the reverse of the swipe directions, so each tap acts like a
                // swipe toward that side.
                if (dragStartX < screenWidth >> 1) {
                    dragFlag = (byte) 1;
                }
                if (dragStartX >= screenWidth >> 1) {
                    moveFlag = (byte) 1;
                }
            }

            if (touchEnabled && isReleaseIn(0, WINDOWBOT + FORMHEIGHT, screenWidth,
                    screenHeight - (WINDOWBOT + FORMHEIGHT)
                    )) {
                redrawFlag = 1;
            }
        } else {
            if (touchEnabled && isReleaseIn(0, MSG_HEIGHT,
                    screenWidth, screenHeight - MSG_HEIGHT)) {
                redrawFlag = 1;
            }
        }
        if (MULSEC) {
            // frame loops from 0 to 2*margin+1 and then wraps to 0.
            if (frame > margin * 2) {
                frame = 0;
            } else {
                frame++;
            }

            // arrow offset, swinging back and forth with the frame counter
            byte LST;
            // For frames below margin the offset is margin + frame/2; after that it is margin -
            // frame/2. With margin 4, the frames 0..9 give 4,4,5,5,5,5,2,1,1,0.
            LST = (byte) (margin - (frame >> 1) * ((frame < margin) ? -1 : 1));

            g.setClip(0, MSG_HEIGHT - BOTTOM, screenWidth, BOTTOM);
            if (settings.effects) {
                drawFadeRect(g, 0, MSG_HEIGHT - BOTTOM, screenWidth, BOTTOM, 0xff9e00, 65);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff9e00);
            g.drawLine(0, MSG_HEIGHT - BOTTOM, screenWidth, MSG_HEIGHT - BOTTOM);
            if (cursorImage != null) {
                g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1),
                        MSG_HEIGHT - BOTTOM, 20);
            }

            short drawx, drawy;

            drawx = (short) ((screenWidth >> 1) - (font.stringWidth(cardChoice + "/" + MAXSEC) >> 1));
            drawy = (short) (MSG_HEIGHT - font.getHeight() - (font.getHeight() >> 1));

            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, cardChoice + "/" + MAXSEC, drawx, drawy + (font.leading >> 1), 20);

            drawx -= (short) (margin + cellSizes[2][7]);

            drawy += (font.getHeight() >> 1) - (cellSizes[3][7] >> 1);

            // The left arrow (sprite 7) only moves on pages after the first, and the right arrow
            // (sprite 8) only moves before the last page. On the end pages each arrow stays still.
            drawSpriteNoClip((short) (drawx - (cardChoice == 1 ? (byte) 0 : LST)), drawy, (byte) 7, cardFront, cellSizes, g);

            // Moves from the left arrow's x position past the page label, the arrow and both
            // margins, to where the right arrow goes.
            drawx += font.stringWidth(cardChoice + "/" + MAXSEC) + (short) (margin * 2 + cellSizes[2][7]);

            drawSpriteNoClip((short) (drawx + (MAXSEC == cardChoice ? (byte) 0 : LST)), drawy, (byte) 8, cardFront, cellSizes, g);
        }
    }

    /**
     * Draws the per-player rows with icons and scores. On frame 1 it sets up each CardPile against
     * a new shared pendingData array. Once frame reaches 12 and the first pile is active, or the
     * round flag in pendingData[4][0] is 1, it pauses, resets, and goes to state 3.
     */
    private final void drawItemMenu(Graphics g) {
        if ((((pendingData == null && players[0].active)
                || (pendingData != null && pendingData[4][0] == 1))
                && frame == 12)) {
            try {
                // A blocking pause of 12 × sleepMillis on the drawing thread, so the last frame
                // stays on screen before the reset. Interruption is ignored.
                Thread.sleep(sleepMillis * 3 * 4);
            } catch (Exception e) {
            }

            resetBoard();

            delay = 0;
            resetRound();

            state = 3;
        }
        // frame stops at 12, so the frame 1 setup runs only once until frame is reset somewhere
        // else.
        if (frame < 12) {
            frame++;
        }

        if (frame > 1) {
            drawBackdrop((short) 0, (short) 0, (short) screenWidth, (short) screenHeight, (byte) 1, g);
        }

        byte FRONTW, FRONTH;

        FRONTW = (byte) (margin * 2 - borderWidth);
        // row height
        FRONTH = (byte) Math.max(cellSizes[3][19], cellHeight);

        // height of the header and footer bands
        short yes = (short) (screenHeight - players.length * (FRONTH + FRONTW) - FRONTW + (FRONTW >> 1) >> 1);

        if (frame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);

            if (settings.effects) {
                drawFadeRect(g, 0, 0, screenWidth, yes,
                        0, 65);
            }
            if (settings.effects) {
                drawFadeRect(g, 0, screenHeight - yes, screenWidth, yes,
                        0, 65);
            }

            String yourturnwhat = labels3[3];

            if (screenWidth > 170) {
                g.setColor(0xff9e00);
                g.drawLine(0, yes, screenWidth, yes);
                g.drawLine(0, screenHeight - yes,
                        screenWidth, screenHeight - yes);
                if (cursorImage != null) {
                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1),
                            yes, 20);
                    g.drawImage(cursorImage, (screenWidth >> 1) - (cursorImage.getWidth() >> 1),
                            screenHeight - yes, 20);
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            font.drawString(g, yourturnwhat, (screenWidth >> 1) - (font.stringWidth(yourturnwhat) >> 1),
                    (yes >> 1) - (font.getHeight() >> 1), 20);
        }

        // Moves the icon down to center it when the cell is taller than the icon, and does not
        // move it otherwise. CMARGIN2 below handles the opposite case for the piles.
        byte CMARGIN = (byte) (cellSizes[3][19] > cellHeight ? 0 : cellHeight - cellSizes[3][19] >> 1);
        byte i = 0;
        short FSTART = (short) (yes + borderWidth * 2);
        if (frame > 1) {
            // row icons
            short rowY = (short) (FSTART + FRONTW);
            while (i < players.length) {
                drawSpriteNoClip((short) FRONTW, (short) (rowY + CMARGIN), (byte) (19 + handOrder[i]), cardFront, cellSizes, g);
                i++;
                rowY += FRONTH + FRONTW;
            }
        }

        byte scoreWidth = (byte) (margin * 2 + font.stringWidth("123"));
        if (frame == 1) {
            alertLevel = 5;
            players[0].finished = true;
            selectedIndex2 = 0;

            if (pendingData != null) {
                pendingData = null;
            }

            // The last column of row 0 holds whether a grid existed before this setup. hasGrid is
            // then set, so every later setup records 1.
            pendingData = new short[5][players.length + 1];

            if (hasGrid) {
                pendingData[0][players.length] = 1;
            } else {
                pendingData[0][players.length] = 0;
            }

            hasGrid = true;

            byte CMARGIN2;
            CMARGIN2 = (byte) (cellHeight > cellSizes[3][19] ? 0 : cellSizes[3][19] - cellHeight >> 1);
            byte k = 0;
            short rowY = (short) (FSTART + FRONTW);
            while (k < players.length) {
                players[k].setup(pendingData,
                        (short) (cellSizes[2][19] + FRONTW * 3 + cellSizes[2][7]),
                        (short) (rowY + CMARGIN2),
                        (short) (screenWidth - scoreWidth - FRONTW * 2 - cellSizes[2][7]),
                        (short) (rowY + CMARGIN2));
                k++;
                rowY += FRONTH + FRONTW;
            }
        }

        byte rc = 0;
        int WINDOWBOT = 0;

        if (frame > 1) {
            for (byte wie = 0; wie < players.length; wie++) {
                if (touchEnabled) {
                    // The touch row is rebuilt from each pile's startY, so the hit areas follow
                    // the positions given in setup and not rowY.
                    int rowTop = players[wie].startY + (cellHeight >> 1) - (FRONTW >> 1) - (FRONTH >> 1);
                    int rowHeight = FRONTW + FRONTH;

                    // bottom of the lowest row
                    if (WINDOWBOT < rowTop + rowHeight) {
                        WINDOWBOT = rowTop + rowHeight;
                    }

                    if (isPointerIn(0, rowTop, screenWidth, FRONTH)) {
                        selectedIndex2 = wie;
                    }

                    // left arrow area
                    if (isPointerIn(0, rowTop, players[wie].startX, rowHeight)) {
                        dragFlag = (byte) 1;
                    }

                    // right arrow area
                    if (isPointerIn(players[wie].endX, rowTop, screenWidth - players[wie].endX, rowHeight)) {
                        moveFlag = (byte) 1;
                    }
                }
                players[wie].draw(g);

                // rc is the largest value any row's drawScore returns. It is shown in the prompt
                // while the first pile is not finished.
                rc = (byte) Math.max(rc, players[wie].drawScore(g, (short) (screenWidth - scoreWidth), (short) (FRONTH >> 1)));
            }
        }

        // A tap below the lowest row sets redrawFlag on the left half and bonusState on the right.
        // WINDOWBOT stays 0 without touch, so then the whole screen counts.
        if (isTapIn(0, WINDOWBOT,
                screenWidth, screenHeight - WINDOWBOT)) {
            if (dragStartX < screenWidth >> 1) {
                redrawFlag = 1;
            } else {
                bonusState = 1;
            }
        }

        short promptGap = (short) (yes - cellSizes[3][6] - font.getHeight() >> 1);

        if (!players[0].finished) {
            String MSG = labels3[6] + labels3[7] + labels3[8] + rc;
            // Falls back to the shorter prompt without labels3[7] when the full one would not fit
            // between the two corner sprites and their margins.
            if (font.stringWidth(MSG) > screenWidth - (cellSizes[2][5] + margin * 2) * 2) {
                MSG = labels3[6] + labels3[8] + rc;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            font.drawString(g, MSG, (screenWidth >> 1) - (font.stringWidth(MSG) >> 1),
                    screenHeight - yes + (promptGap < margin ? (short) margin : promptGap), 20);
        }
    }

    /**
     * A variant of drawItemMenu laid out over backImage, with 1-pixel gaps between rows and corner
     * sprites 17 and 18. It also adds edge touch zones that are one soft key item wide.
     */
    private final void drawFramedMenu(Graphics g) {
        // touch zones along the screen edges
        if (touchEnabled) {
            int WIDTH, HEIGHT;

            WIDTH = HEIGHT = SoftKeys.itemSpan;

            // bottom left corner
            if (isTapIn(0, screenHeight - HEIGHT,
                    WIDTH, HEIGHT)) {
                redrawFlag = 1;
            }

            // bottom right corner
            if (isTapIn(screenWidth - WIDTH, screenHeight - HEIGHT,
                    WIDTH, HEIGHT)) {
                bonusState = 1;
            }

            // top edge
            if (isTapIn(WIDTH, 0,
                    screenWidth - (WIDTH * 2), HEIGHT)) {
                pressFlag = 1;
            }

            // bottom edge
            if (isTapIn(WIDTH, screenHeight - HEIGHT,
                    screenWidth - (WIDTH * 2), HEIGHT)) {
                fadeTimer = 1;
            }

            // left edge
            if (isTapIn(0, HEIGHT, WIDTH,
                    screenHeight - (HEIGHT * 2))) {
                dragFlag = 1;
            }

            // right edge
            if (isTapIn(screenWidth - WIDTH, HEIGHT, WIDTH,
                    screenHeight - (HEIGHT * 2))) {
                moveFlag = 1;
            }
        }

        if ((((pendingData == null && players[0].active)
                || (pendingData != null && pendingData[4][0] == 1))
                && frame == 12)) {
            try {
                Thread.sleep(sleepMillis * 3 * 4);
            } catch (Exception e) {
            }

            resetBoard();

            delay = 0;
            resetRound();

            state = 3;
        }

        if (frame < 12) {
            frame++;
        }

        if (frame > 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backImage, 0, 0, 20);
            drawFadeRect(g, 0, screenHeight - cellSizes[3][17],
                    screenWidth, cellSizes[3][17], 0, 65);

            // frame around the screen
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff9e00);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

            drawSpriteNoClip((short) 0,
                    (short) (screenHeight - cellSizes[3][18]), (byte) 18, cardFront, cellSizes, g);
            drawSpriteNoClip((short) (screenWidth - cellSizes[2][17]),
                    (short) (screenHeight - cellSizes[3][17]), (byte) 17, cardFront, cellSizes, g);
        }

        byte FRONTW;
        // row height
        FRONTW = (byte) Math.max(cellSizes[3][19], cellHeight);

        // height of the header above the rows
        short FR_Y2 = (short) Math.max(2, screenHeight - ((cellHeight + 1) * players.length) - cellSizes[3][17]);

        byte CMARGIN = (byte) (cellSizes[3][19] > cellHeight ? 0 : cellHeight - cellSizes[3][19] >> 1);
        byte i = 0;

        if (frame > 1 && FR_Y2 >= (font.getHeight() >> 1) * 3) {
            g.setClip(0, 0,
                    screenWidth, screenHeight);
            drawFadeRect(g, 0, 0,
                    screenWidth, FR_Y2, 0, 65);

            String yourturnwhat = labels3[3];
            g.setClip(0, 0,
                    screenWidth, screenHeight);
            font.drawString(g, yourturnwhat,
                    (screenWidth >> 1) - (font.stringWidth(yourturnwhat) >> 1), (FR_Y2 >> 1) - (font.getHeight() >> 1),
                    20);
        }

        short FSTART = (short) (FR_Y2 + 1);
        if (frame > 1) {
            // row icons
            short rowY = (short) (FSTART + 1);
            while (i < players.length) {
                drawSpriteNoClip((short) 1, (short) (rowY + CMARGIN), (byte) (19 + handOrder[i]), cardFront, cellSizes, g);
                i++;
                rowY += FRONTW + 1;
            }
        }

        byte scoreWidth = (byte) (margin * 2 + font.stringWidth("123"));
        if (frame == 1) {
            players[0].finished = true;
            selectedIndex2 = 0;

            if (pendingData != null) {
                pendingData = null;
            }

            pendingData = new short[5][players.length + 1];

            if (hasGrid) {
                pendingData[0][players.length] = 1;
            } else {
                pendingData[0][players.length] = 0;
            }

            hasGrid = true;

            byte CMARGIN2;
            CMARGIN2 = (byte) (cellHeight > cellSizes[3][19] ? 0 : cellSizes[3][19] - cellHeight >> 1);
            byte k = 0;
            short rowY = (short) (FSTART + 1);
            while (k < players.length) {
                players[k].setup(
                        pendingData,
                        (short) (cellSizes[2][19] + 5 + cellSizes[2][7]),
                        (short) (rowY + CMARGIN2),
                        (short) (screenWidth - scoreWidth - 2 - cellSizes[2][7]),
                        (short) (rowY + CMARGIN2));
                k++;
                rowY += FRONTW + 1;
            }
        }

        byte rc = 0;
        if (frame > 1) {
            for (byte row = 0; row < players.length; row++) {
                players[row].draw(g);

                rc = (byte) Math.max(rc, players[row].drawScore(g, (short) (screenWidth - scoreWidth), (short) (FRONTW >> 1)));
            }
        }

        String MSG;

        if (!players[0].finished) {
            MSG = labels3[6] + labels3[7] + labels3[8] + rc;
            if (font.stringWidth(MSG) > screenWidth - (cellSizes[2][5] + margin * 2) * 2) {
                MSG = labels3[6] + labels3[8] + rc;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            font.drawString(g, MSG, (screenWidth >> 1) - (font.stringWidth(MSG) >> 1),
                    screenHeight - font.getHeight() - 1, 20);
        }
    }
}
