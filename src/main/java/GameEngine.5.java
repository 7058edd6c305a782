import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the menus, wrapped text pages and the scorecard. All layout is fixed to a 176
 * by 182 pixel area, which every setClip call restores.
 */
public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {

    public long lastFrameTime;
    public int animFrame = 0;
    public boolean musicOn;
    public boolean replayMode;
    public boolean flyMode;
    public boolean fourthOptionOn;
    public int difficulty;
    private byte[] charWidths = new byte[64];
    public int[] wordPositions = new int[256];
    public int[][] tableData;
    public byte[] cellTextBuf = new byte[2048];
    public byte[] lineBuf = new byte[2048];
    public byte[] tableTextBuf = new byte[8];
    public byte[][] strings;
    public byte[][] rowEntries;
    public int menuCount;
    public int selectedIndex;
    public int itemCount;
    public int visibleRows;
    public int titleIndex;
    public int rowsPerPage;
    public int frameCountdown;
    public int counter;
    public int menuId;
    public int panelX;
    public int savedPanelX;
    public int panelY;
    public int savedPanelY;
    public int panelW;
    public int savedPanelW;
    public int panelH;
    public int savedPanelH;
    public int currentHole;
    public boolean showPutts;
    public boolean hasBack;
    public boolean centeredPage;
    public int[] holeOrder = new int[18];
    public int[] shotsPerHole = new int[18];
    public int[] puttsPerHole = new int[18];
    public int extraValue;
    private Image[] menuImages = null;
    private Command backCmd;
    private byte[] holePar = new byte[18];

    /** Draws the scorecard box: hole, par and score columns plus a totals row. */
    public void paintPanel(Graphics graphics) {
        int bodyRows = visibleRows;
        int[] colXs = new int[4];
        int puttTotal = 0;
        int shotTotal = 0;
        int playedPar = 0;
        // Sums shots and putts over holeOrder until the -1 sentinel or 18 entries. Par is added
        // only for holes with a shot or putt, so the bracketed totals compare against holes
        // actually played.
        int j = -1;
        do {
            j++;
            int hole = holeOrder[j];
            if (hole == -1)
                break;
            shotTotal += shotsPerHole[hole];
            puttTotal += puttsPerHole[hole];
            if (shotsPerHole[hole] != 0 || puttsPerHole[hole] != 0)
                playedPar += holePar[hole];
        } while (holeOrder[j] != -1 && j < 17);
        int totalPar = 0;
        j = 0;
        // holeOrder[0] is read before any sentinel check, so the list must hold at least one hole.
        do {
            totalPar += holePar[holeOrder[j]];
        } while (++j != 18 && holeOrder[j] != -1 && j < 18);
        int scoreX = 0;
        int scorePos = 0;
        // The saved rectangle is restored before update and paintScene so the scene behind the box
        // uses it. The box geometry is assigned only afterwards.
        panelX = savedPanelX;
        panelY = savedPanelY;
        panelW = savedPanelW;
        panelH = savedPanelH;
        update();
        paintScene(graphics);
        int boxX = 5;
        int boxW = 166;
        // Example: 9 body rows give (9 + 2) * 9 + 20 = 119. Add 6 for the scroll markers to get
        // 125, and boxY = (182 - 125) / 2 = 28.
        int boxH = (bodyRows + 2) * 9 + 12 + 8;
        if (itemCount > rowsPerPage)
            boxH += 6;
        int boxY = (182 - boxH) / 2;
        panelX = boxX;
        panelY = boxY;
        panelW = boxW;
        panelH = boxH;
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(48, 103, 34);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(boxX, boxY, boxW, boxH);
        int tableX = panelX + panelW / 2;
        int curY = panelY + 2;
        if (titleIndex > 0) {
            drawTextAligned(graphics, strings[titleIndex], tableX, curY, 33);
            curY += 12;
            short titleWidth = measureText(strings[titleIndex], 0, 33);
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(tableX - titleWidth / 2, curY, tableX - titleWidth / 2 + titleWidth, curY);
            curY += 2;
        }
        int cellW = 38;
        int cumW = cellW * 4;
        int tableDrawX = panelX + (panelW - cumW) / 2;
        int headerY = curY;
        int s3 = 10;
        // colXs are column right edges. With boxX 5 and boxW 166, tableDrawX is 5 + (166 - 152) /
        // 2 = 12, so the edges fall at 50, 88, 126 and 164. The constant 12 matches only that box.
        colXs[0] = 12 + cellW;
        colXs[1] = colXs[0] + cellW;
        colXs[2] = colXs[1] + cellW;
        colXs[3] = colXs[2] + cellW;
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(130, 181, 130);
        graphics.fillRect(tableDrawX, headerY, cumW, s3);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(tableDrawX, headerY, cumW, s3);
        int headerYBase = curY;
        drawTextAligned(graphics, strings[57], colXs[0] - cellW / 2, curY + 1, 1);
        tableX += 33;
        drawTextAligned(graphics, strings[58], colXs[1] - cellW / 2, curY + 1, 1);
        tableX += 33;
        if (showPutts) {
            drawTextAligned(graphics, strings[60], colXs[2] - cellW / 2, curY + 1, 1);
            drawTextAligned(graphics, strings[61], colXs[3] - cellW / 2, curY + 1, 1);
        } else {
            // Without putt columns, the score heading is centred on colXs[2] = 126, the middle of
            // the last two columns together.
            drawTextAligned(graphics, strings[59], colXs[2], curY + 1, 1);
        }
        curY += 9;
        // Clamp the top first, then the floor, so a list shorter than the window starts at row 0.
        // Every row in the window must still map to a real hole index.
        if (selectedIndex + bodyRows > itemCount)
            selectedIndex = itemCount - bodyRows;
        if (selectedIndex < 0)
            selectedIndex = 0;
        for (int row = selectedIndex; row < selectedIndex + bodyRows; row++) {
            int holeIdx = holeOrder[row];
            int bgR;
            int bgG;
            int bgB;
            if ((row & 1) != 0) {
                bgR = 82;
                bgG = 134;
                bgB = 66;
            } else {
                bgR = 80;
                bgG = 122;
                bgB = 80;
            }
            // The current hole's highlight overrides the alternating row shade.
            if (currentHole == holeIdx) {
                bgR = 154;
                bgG = 214;
                bgB = 154;
            }
            int startY = curY;
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(bgR, bgG, bgB);
            graphics.fillRect(tableDrawX, startY, cumW, s3);
            graphics.setColor(31, 64, 31);
            graphics.drawRect(tableDrawX, startY, cumW, s3);
            byte parVal = holePar[holeIdx];
            lineBuf[0] = 0;
            // Holes are shown 1-based.
            formatInt(lineBuf, holeIdx + 1, 0);
            drawTextAligned(graphics, lineBuf, colXs[0] - cellW / 2, curY + 1, 1);
            lineBuf[0] = 0;
            formatInt(lineBuf, parVal, 0);
            drawTextAligned(graphics, lineBuf, colXs[1] - cellW / 2, curY + 1, 1);
            if (shotsPerHole[holeIdx] != 0) {
                formatInt(lineBuf, shotsPerHole[holeIdx], 0);
                scoreX += shotsPerHole[holeIdx] - parVal;
            } else {
                // An unplayed hole shows '-' (45).
                lineBuf[0] = 45;
                lineBuf[1] = 0;
            }
            if (!showPutts) {
                drawTextAligned(graphics, lineBuf, colXs[2], curY + 1, 1);
            } else {
                drawTextAligned(graphics, lineBuf, colXs[2] - cellW / 2, curY + 1, 1);
                if (puttsPerHole[holeIdx] != 0) {
                    formatInt(lineBuf, puttsPerHole[holeIdx], 0);
                    scorePos += puttsPerHole[holeIdx] - parVal;
                } else {
                    lineBuf[0] = 45;
                    lineBuf[1] = 0;
                }
                drawTextAligned(graphics, lineBuf, colXs[3] - cellW / 2, curY + 1, 1);
            }
            curY += 9;
        }
        int totalY = curY;
        curY++;
        drawTextAligned(graphics, strings[62], colXs[0], curY + 1, 4);
        // The totals block skips the first column, whose cell holds the totals label right-aligned
        // to colXs[0].
        int blockX = colXs[0];
        int blockY = curY;
        int blockW = cumW - cellW;
        graphics.setColor(130, 181, 130);
        graphics.setClip(0, 0, 176, 182);
        graphics.fillRect(blockX, blockY, blockW, s3);
        graphics.setColor(31, 64, 31);
        graphics.drawRect(blockX, blockY, blockW, s3);
        formatInt(lineBuf, totalPar, 0);
        drawTextAligned(graphics, lineBuf, colXs[1] - cellW / 2, curY + 1, 1);
        // totals are written as "total (total - par of played holes)"
        if (showPutts) {
            // formatInt returns the next write index. Example: 40 shots over a played par of 36
            // gives "40 (4)".
            int l2 = formatInt(cellTextBuf, shotTotal, 0);
            cellTextBuf[l2++] = 32;
            cellTextBuf[l2++] = 40;
            l2 = formatInt(cellTextBuf, shotTotal - playedPar, l2);
            cellTextBuf[l2++] = 41;
            cellTextBuf[l2] = 0;
            drawTextAligned(graphics, cellTextBuf, colXs[2] - cellW / 2, curY + 1, 1);
            l2 = formatInt(cellTextBuf, puttTotal, 0);
            cellTextBuf[l2++] = 32;
            cellTextBuf[l2++] = 40;
            l2 = formatInt(cellTextBuf, puttTotal - playedPar, l2);
            cellTextBuf[l2++] = 41;
            cellTextBuf[l2] = 0;
            drawTextAligned(graphics, cellTextBuf, colXs[3] - cellW / 2, curY + 1, 1);
        } else {
            int k2 = formatInt(cellTextBuf, shotTotal, 0);
            cellTextBuf[k2++] = 32;
            cellTextBuf[k2++] = 40;
            k2 = formatInt(cellTextBuf, shotTotal - playedPar, k2);
            cellTextBuf[k2++] = 41;
            cellTextBuf[k2] = 0;
            drawTextAligned(graphics, cellTextBuf, colXs[2], curY + 1, 1);
        }
        graphics.setClip(0, 0, 176, 182);
        // Dividers at colXs[0] and colXs[1]. The first stops at the totals row, where the label
        // cell has no box. The second runs 10 pixels further through it.
        for (int l3 = 0; l3 < 2; l3++) {
            int c1 = colXs[l3];
            int c2 = c1;
            int c3 = headerYBase;
            int c4 = totalY;
            if (l3 != 0)
                c4 += 10;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(c1, c3, c2, c4);
        }
        // The third divider is needed only when the putt columns split the score area.
        if (showPutts) {
            int c1 = colXs[2];
            int c2 = c1;
            int c3 = headerYBase;
            int c4 = totalY + 9 + 1;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(c1, c3, c2, c4);
        }
        curY += 9;
        // '[' and ']' mark more rows above or below the window.
        if (selectedIndex > 0) {
            cellTextBuf[0] = 91;
            cellTextBuf[1] = 0;
            drawTextAligned(graphics, cellTextBuf, blockX + blockW - 12, curY, 4);
        }
        if (selectedIndex + bodyRows < itemCount) {
            cellTextBuf[0] = 93;
            cellTextBuf[1] = 0;
            drawTextAligned(graphics, cellTextBuf, blockX + blockW - 9, curY, 2);
        }
        // Counts down once per painted frame and never goes below 0.
        if (frameCountdown > 0)
            frameCountdown--;
    }

    private void resetCounter() {
        counter = 0;
    }

    /** Draws the wrapped text lines of cellTextBuf, starting at line selectedIndex. */
    public void paintList(Graphics graphics) {
        // Row count comes from panelH as it is on entry, before the boxed branch below overwrites
        // the panel rectangle. x and y are fixed here too, so they also use the entry rectangle.
        int j = panelH / 9;
        int x = centeredPage ? (panelX + panelW / 2) : panelX;
        int y = panelY;
        if (!hasBack && !centeredPage) {
            graphics.drawImage(menuImages[4], 0, 0, 20);
            if (titleIndex > 0) {
                drawTextAligned(graphics, strings[titleIndex], 88, 56, 33);
                short width = measureText(strings[titleIndex], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 68, 88 - width / 2 + width, 68);
            }
        } else {
            panelX = savedPanelX;
            panelY = savedPanelY;
            panelW = savedPanelW;
            panelH = savedPanelH;
            update();
            paintScene(graphics);
            panelX = 3;
            panelY = 55;
            panelW = 170;
            panelH = 86;
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(0, 39, 176, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 39, 175, 39);
            graphics.drawLine(0, 39, 0, 143);
            graphics.drawLine(175, 39, 175, 143);
            graphics.drawLine(0, 143, 176, 143);
            if (titleIndex > 0) {
                drawTextAligned(graphics, strings[titleIndex], 88, 41, 33);
                short width = measureText(strings[titleIndex], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 53, 88 - width / 2 + width, 53);
            }
        }
        int k = j;
        if (k > itemCount)
            k = itemCount;
        for (int l = selectedIndex; l < selectedIndex + k; l++) {
            // Line l spans wordPositions[l] up to wordPositions[l + 1], so wrapText must have run
            // on the same cellTextBuf. selectedIndex + k must not pass its returned count.
            int i1 = wordPositions[l];
            int j1 = wordPositions[l + 1] - i1;
            lineBuf[0] = 0;
            for (int j2 = 0; j2 < j1; j2++)
                lineBuf[j2] = cellTextBuf[j2 + i1];

            lineBuf[j1] = 0;
            drawTextAligned(graphics, lineBuf, x, y, centeredPage ? 1 : 2);
            y += 9;
        }

        if (!hasBack && !centeredPage) {
            if (selectedIndex > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 166, 2);
            }
            if (selectedIndex + k < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 166, 2);
            }
        } else {
            if (selectedIndex > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 134, 2);
            }
            if (selectedIndex + k < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 134, 2);
            }
        }
        if (frameCountdown > 0)
            frameCountdown--;
    }

    /**
     * Splits the zero-terminated text in cellTextBuf into lines that fit panelW,
     * storing the line start offsets in wordPositions. Returns the line count.
     */
    public int wrapText() {
        for (int i = 0; i < wordPositions.length; i++)
            wordPositions[i] = 0;

        int l;
        // Length up to the zero terminator, which must lie within the 2048-byte buffer.
        for (l = 0; cellTextBuf[l] != 0; l++);
        int lineStart = 0;
        int j = 0;
        int k = 0;
        int i1;
        for (i1 = 0; i1 < l; i1++) {
            byte c = cellTextBuf[i1];
            if (c == 96) {
                // '`' forces a new line
                wordPositions[j] = lineStart;
                j++;
                lineStart = i1 + 1;
                k = 0;
            } else if (c == 116) {
                // 't' advances to the next multiple of 16
                k += 16 - k % 16;
            } else if (c != 108 && c != 114 && c != 99) {
                // 'l', 'r' and 'c' take no width
                int charWidth = charWidths[c - 32] & 7;
                // On overflow, back up to the last space or '`' and start the next line just after
                // it. The loop increment then resumes there. Any overflowing line must contain
                // such a break byte.
                if (k + charWidth >= panelW) {
                    wordPositions[j] = lineStart;
                    j++;
                    i1--;
                    for (byte prev = cellTextBuf[i1]; prev != 32 && prev != 96; prev = cellTextBuf[i1])
                        i1--;

                    lineStart = i1 + 1;
                    k = 0;
                } else {
                    k += charWidth;
                }
            }
        }

        // Stores the last line start and then an end mark one past the terminator, so paintList
        // can take the difference for every line. Example: 10 bytes with no breaks give
        // wordPositions {0, 11} and a return of 1. Empty text returns 0.
        if (i1 != 0) {
            wordPositions[j] = lineStart;
            j++;
            wordPositions[j] = i1 + 1;
        }
        return j;
    }

    /** Draws the menu rows of tableData with the animated cursor on the selected row. */
    public void paintMenu(Graphics graphics) {
        long l1 = System.currentTimeMillis();
        // The cursor advances one of 4 frames every 150 ms. A negative difference, from the clock
        // going back, also advances and resyncs.
        if (l1 - lastFrameTime > 150L || l1 - lastFrameTime < 0L) {
            if (++animFrame >= 4)
                animFrame = 0;
            lastFrameTime = l1;
        }
        if (hasBack) {
            panelX = savedPanelX;
            panelY = savedPanelY;
            panelW = savedPanelW;
            panelH = savedPanelH;
            update();
            paintScene(graphics);
            panelX = 3;
            panelY = 55;
            panelW = 170;
            panelH = 86;
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(0, 39, 176, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, 39, 175, 104);
            if (titleIndex > 0) {
                drawTextAligned(graphics, strings[titleIndex], 88, 41, 33);
                short width = measureText(strings[titleIndex], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 53, 88 - width / 2 + width, 53);
            }
        } else {
            graphics.drawImage(menuImages[4], 0, 0, 20);
            if (titleIndex > 0) {
                drawTextAligned(graphics, strings[titleIndex], 88, 56, 33);
                short width = measureText(strings[titleIndex], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 68, 88 - width / 2 + width, 68);
            }
        }
        int y = hasBack ? 56 : 80;
        // Draws rows menuCount to menuCount + visibleRows - 1, so tableData needs at least that
        // many rows.
        for (int row = menuCount; row < menuCount + visibleRows; row++) {
            int Width;
            if (menuId == 11) {
                // numbered entry: two-character index, ". " and the entry name
                int num = tableData[row][0] + 1;
                cellTextBuf[0] = (byte) (num > 9 ? 49 : 32);
                cellTextBuf[1] = (byte) (48 + (num > 9 ? num - 10 : num));
                cellTextBuf[2] = 46;
                cellTextBuf[3] = 32;
                copyString(rowEntries[tableData[row][0]], cellTextBuf, 4);
                Width = measureText(cellTextBuf, 0, (byte) tableData[row][4]);
            } else {
                Width = measureText(strings[tableData[row][0]], 0, (byte) tableData[row][4]);
            }
            if (row == selectedIndex) {
                // x becomes the left edge of the highlight. Anchor bit 1 centres on the table x,
                // and bit 4 ends the text there.
                int x = tableData[row][2];
                if ((tableData[row][4] & 1) == 1)
                    x -= Width >> 1;
                else if ((tableData[row][4] & 4) == 4)
                    x -= Width;
                // On menu 4 the highlight is widened to cover the value drawn after the label, 22
                // or 33 pixels by state. The difficulty value is drawn only without the back
                // layout, and only then widened.
                if (menuId == 4) {
                    if (selectedIndex == 0) {
                        if (musicOn)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (selectedIndex == 1) {
                        if (replayMode)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (selectedIndex == 2) {
                        if (flyMode)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (selectedIndex == 3) {
                        if (fourthOptionOn)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (selectedIndex == 4 && !hasBack) {
                        if (difficulty == 0)
                            Width += 66;
                        else if (difficulty == 1)
                            Width += 44;
                        else
                            Width += 66;
                    }
                }
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(157, 48, 48);
                graphics.fillRect(x - 2, y - 1, Width + 4, 13);
                // The cursor image holds 4 frames of 12 pixels side by side. Clipping to one 12 by
                // 12 cell and shifting by animFrame * 12 shows a single frame.
                graphics.setClip(x - 16, y, 12, 12);
                graphics.drawImage(menuImages[3], x - 16 - animFrame * 12, y, 20);
            } else {
                int x = tableData[row][2];
                if ((tableData[row][4] & 1) == 1)
                    x -= Width >> 1;
                else if ((tableData[row][4] & 4) == 4)
                    x -= Width;
            }
            if (menuId == 11)
                drawTextAligned(graphics, cellTextBuf, tableData[row][2], y, tableData[row][4]);
            else
                drawTextAligned(graphics, strings[tableData[row][0]], tableData[row][2], y, tableData[row][4]);
            // Row step must match the 14-pixel step used for the option values below.
            if (hasBack)
                y += 14;
            else if (menuId == 11)
                y += 11;
            else
                y += 14;
        }

        switch (menuId) {
            case 4: {
                // option values shown after each visible option label
                int baseY = hasBack ? 56 : 80;
                int ys = hasBack ? 14 : 14;
                if (0 >= menuCount && 0 < menuCount + visibleRows) {
                    int ly = baseY + ys * (0 - menuCount);
                    // Widths come from OPTIONS_MENU while x comes from tableData, so both must
                    // describe the same rows.
                    short wd = measureText(strings[CourseTables.OPTIONS_MENU[0][0]], 0, (byte) CourseTables.OPTIONS_MENU[0][4]);
                    if (musicOn)
                        drawTextAligned(graphics, strings[36], tableData[0][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, strings[37], tableData[0][2] + wd, ly, 34);
                }
                if (1 >= menuCount && 1 < menuCount + visibleRows) {
                    int ly = baseY + ys * (1 - menuCount);
                    short wd = measureText(strings[CourseTables.OPTIONS_MENU[1][0]], 0, (byte) CourseTables.OPTIONS_MENU[1][4]);
                    if (replayMode)
                        drawTextAligned(graphics, strings[36], tableData[1][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, strings[37], tableData[1][2] + wd, ly, 34);
                }
                if (2 >= menuCount && 2 < menuCount + visibleRows) {
                    int ly = baseY + ys * (2 - menuCount);
                    short wd = measureText(strings[CourseTables.OPTIONS_MENU[2][0]], 0, (byte) CourseTables.OPTIONS_MENU[2][4]);
                    if (flyMode)
                        drawTextAligned(graphics, strings[36], tableData[2][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, strings[37], tableData[2][2] + wd, ly, 34);
                }
                if (3 >= menuCount && 3 < menuCount + visibleRows) {
                    int ly = baseY + ys * (3 - menuCount);
                    short wd = measureText(strings[CourseTables.OPTIONS_MENU[3][0]], 0, (byte) CourseTables.OPTIONS_MENU[3][4]);
                    if (fourthOptionOn)
                        drawTextAligned(graphics, strings[36], tableData[3][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, strings[37], tableData[3][2] + wd, ly, 34);
                }
                if (4 >= menuCount && 4 < menuCount + visibleRows) {
                    int ly = baseY + ys * (4 - menuCount);
                    short wd = measureText(strings[CourseTables.OPTIONS_MENU[4][0]], 0, (byte) CourseTables.OPTIONS_MENU[4][4]);
                    if (!hasBack) {
                        if (difficulty == 0)
                            drawTextAligned(graphics, strings[89], tableData[4][2] + wd, ly, 34);
                        else if (difficulty == 1)
                            drawTextAligned(graphics, strings[90], tableData[4][2] + wd, ly, 34);
                        else
                            drawTextAligned(graphics, strings[91], tableData[4][2] + wd, ly, 34);
                    }
                }
                break;
            }
            default:
                break;
        }

        // Marker y is 166 on the full-screen image layout and 134 inside the boxed panel.
        if (!hasBack && !centeredPage) {
            if (menuCount > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 166, 2);
            }
            if (menuCount + visibleRows < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 166, 2);
            }
        } else {
            if (menuCount > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 134, 2);
            }
            if (menuCount + visibleRows < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 134, 2);
            }
        }
        if (frameCountdown > 0)
            frameCountdown--;
    }
}
