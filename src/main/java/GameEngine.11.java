import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
    public boolean ready;

    public boolean forceLoad = false;

    public int avatarGender;
    public byte[] inBuffer = new byte[2048];
    public byte[] codeBuffer = new byte[2048];
    public byte[][] stringTable;
    public byte[][] names;
    public byte[] fontData;
    public int counter;
    public int backScreen;
    public int angle;
    public int state;
    public int stateTimer;
    public int choice;
    public int maxY;
    public int bounceCount;
    public int baseX;
    public int areaHeight;
    public int cameraX;
    public int baseValue;
    public int levelIndex;
    public int columnCount;
    public int frameCount3;
    public int cacheState;
    public boolean confirmMode;
    public boolean centered;
    public long clockTicks;
    public int[] cellOrder = new int[18];
    public int lastDirection;
    public int attempts;
    public int resultCode;
    private Image[] images = null;
    public int keyAction;
    private Command okCommand, cancelCommand, backCommand4, cancelCommand2, resumeCommand;
    private byte[] costs = new byte[18];
    private int frameIndex = 0;
    private boolean hasAltCommand = false;

    public Segment[] actors;
    public Animation[] animationSets;
    public int animationLimit;
    public int animCounter;
    public int spawnX;
    public int lineIndex;
    /**
     * Holds up to six line starts plus the -1 mark after the last line.
     */
    public int[] lineStarts = new int[8];
    public byte[] audioData = null;
    public int offsetX;
    public int offsetY;
    public int animTicks;
    public int clipY;
    public boolean finished2;
    public Hashtable resourceIndex = null;
    public byte[] resourceData = null;

    /**
     * Runs one tick of the cut-scene. State 1 slides the portraits in, 2 types one character per
     * tick, 3 holds the full page for 25 ticks, 4 reads the control byte that ended the page, 6
     * slides the portraits out and 100 ends the scene. The cases fall through so that a finished
     * step starts the next one in the same tick.
     */
    public void updateScene() {
        if (state == 100) {
            resetLevel();
            return;
        }
        switch (state) {
            case 1: {
                // stateTimer starts at 108, the portrait width, so the slide-in also lasts 54
                // ticks.
                stateTimer -= 2;
                if (stateTimer > 0) break;
                state = 2;
                stateTimer = 0;
            }
            case 2: {
                stateTimer++;
                // Only a tick that follows a reset of stateTimer types a character. The end byte,
                // '&', and a break on a page that already has six lines all return without that
                // reset. The next tick then reaches 2 and moves on to state 3.
                if (stateTimer < 2) {
                    lineStarts[0] = 0;
                    lineStarts[lineIndex + 1] = -1;
                    int s = lineStarts[lineIndex] + textLength(lineStarts[lineIndex]);
                    switch (fontData[animCounter]) {
                        case 32: {
                            // Wrap to the next line when the coming word would not fit
                            int startLength = 0;
                            if (audioData[lineStarts[lineIndex]] != 0) {
                                startLength += measureText(lineStarts[lineIndex]);
                            }
                            int k = 0;
                            // Copies the coming word up to a space, '^', '&' or the end byte. That
                            // stop byte's slot is then overwritten with the 0 terminator.
                            while (true) {
                                codeBuffer[k] = fontData[animCounter + k + 1];
                                if (fontData[animCounter + k + 1] == 32) break;
                                if (fontData[animCounter + k + 1] == 94) break;
                                if (fontData[animCounter + k + 1] == 38) break;
                                if (fontData[animCounter + k + 1] == 0) break;
                                k++;
                            }
                            codeBuffer[k] = 0;
                            int nextLength = 0;
                            if (codeBuffer[0] != 0) {
                                nextLength += measureText(codeBuffer, 0, 0);
                            }
                            // A line holds at most animTicks - 40 pixels, which is 136 with the
                            // width of 176 set in startChapter.
                            if (startLength + nextLength > animTicks - 40) {
                                // lineIndex stops at 5, so a page has six lines and
                                // lineStarts[lineIndex + 1] needs at most slot 6 for its -1 end
                                // mark.
                                if (lineIndex < 5) {
                                    stateTimer = 0;
                                    lineIndex++;
                                    // Lines sit one after another in audioData, each ended by a 0.
                                    // The space or '^' that broke the line is consumed and not
                                    // copied.
                                    audioData[s] = 0;
                                    lineStarts[lineIndex] = s + 1;
                                    animCounter++;
                                    state = 2;
                                    stateTimer = 0;
                                    audioData[lineStarts[lineIndex]] = 0;
                                    lineStarts[lineIndex + 1] = -1;
                                }
                                return;
                            }
                            break;
                        }
                        case 94: {
                            if (lineIndex < 5) {
                                stateTimer = 0;
                                lineIndex++;
                                audioData[s] = 0;
                                lineStarts[lineIndex] = s + 1;
                                animCounter++;
                                state = 2;
                                stateTimer = 0;
                                audioData[lineStarts[lineIndex]] = 0;
                                lineStarts[lineIndex + 1] = -1;
                            }
                            return;
                        }
                        case 0:
                        case 38: {
                            return;
                        }
                    }
                    audioData[s++] = fontData[animCounter];
                    audioData[s] = 0;
                    animCounter++;
                    stateTimer = 0;
                    break;
                }
                state = 3;
                stateTimer = 0;
            }
            case 3: {
                stateTimer++;
                if (stateTimer < 25) break;
                state = 4;
                stateTimer = 0;
            }
            case 4: {
                switch (fontData[animCounter]) {
                    case 0: {
                        state = 6;
                        stateTimer = 0;
                        lineIndex = 0;
                        break;
                    }
                    // Falls through, so '&' also starts a new page, now for the other speaker.
                    case 38: {
                        // '&' switches the speaking side
                        spawnX ^= 1;
                    }
                    case 32:
                    case 94: {
                        animCounter++;
                        audioData[0] = 0;
                        state = 2;
                        stateTimer = 0;
                        lineIndex = 0;
                        audioData[lineStarts[lineIndex]] = 0;
                        lineStarts[lineIndex + 1] = -1;
                        break;
                    }
                }
                // Any result other than a new page falls into the slide-out below.
                if (state == 2) break;
            }
            case 6: {
                stateTimer += 2;
                // Slides out 2 pixels per tick until the 108-pixel portraits are gone, which takes
                // 54 ticks.
                if (stateTimer < 108) break;
                state = 100;
                stateTimer = 0;
                break;
            }
        }
    }

    public void paintCharacters(Graphics g) {
        drawClipped(g, 0, 0, 176, 182, 0, 0, 10);
        drawClipped(g, 0, 64, 176, 182, 0, 0, 11);
        drawClipped(g, 0, 128, 176, 182, 0, 0, 12);
        switch (state) {
            case 1: {
                drawClipped(g, -stateTimer, clipY - 96, 108, 96, 0, 0, 7);
                drawClipped(g, animTicks - 108 + stateTimer, clipY - 96, 108, 96, 0, 0, 8);
                break;
            }
            case 2:
            case 3:
            case 4: {
                drawClipped(g, 0, clipY - 96, 108, 96, 0, 0, 7);
                drawClipped(g, animTicks - 108, clipY - 96, 108, 96, 0, 0, 8);
                break;
            }
            case 6: {
                drawClipped(g, -stateTimer, clipY - 96, 108, 96, 0, 0, 7);
                drawClipped(g, animTicks - 108 + stateTimer, clipY - 96, 108, 96, 0, 0, 8);
            }
        }
        // The bubble shows only while text is typed or held, beside the portrait of the side
        // chosen by spawnX.
        if (state > 1 && state < 4 && spawnX == 0) {
            drawMenu(g, 20, clipY - 84);
        }
        if (state > 1 && state < 4 && spawnX == 1) {
            drawMenu(g, animTicks - 20, clipY - 84);
        }
    }

    public void startChapter() {
        setScreenState(28, 27);
        releaseImages();
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[9] = null;
        images[7] = null;
        images[8] = null;
        collectGarbage();
        // && binds before ||, so forceLoad alone is enough to load the scene.
        if (cacheState == 1 && bounceCount == 1 || forceLoad) {
            try {
                images[10] = loadImage("c" + baseValue + "cbg1.png");
                images[11] = loadImage("c" + baseValue + "cbg2.png");
                images[12] = loadImage("c" + baseValue + "cbg3.png");
                releaseResourceData();
                offsetY = 0;
                offsetX = 0;
                animTicks = 176;
                clipY = 182;
                images[9] = Image.createImage("/speechbubble.png");
                images[7] = Image.createImage("/bob_happy.png");
                images[8] = Image.createImage("/connie_happy.png");
                byte[] data = null;
                DataInputStream in = null;
                // Pick a random line, either from the shared cut file or the chapter's own file
                int demoBase = 3;
                int total = demoBase + frameIndex;
                int target = randomNonNegative() % total;
                int k = 0;
                int id;
                if (target < demoBase) {
                    in = new DataInputStream(getClass().getResourceAsStream("/cut.txt"));
                    id = 0;
                } else {
                    target -= demoBase;
                    data = loadResource("c" + baseValue + ".txt");
                    in = new DataInputStream(new ByteArrayInputStream(data));
                    id = 3 + baseValue * 3;
                }
                fontData = null;
                id = target;
                k = 0;
                while (true) {
                    byte b;
                    int i;
                    // A byte below 32 ends a line. Empty lines, such as those from a CR LF pair,
                    // are skipped and not counted in k. A line must fit the 2048 bytes of
                    // inBuffer.
                    for (i = 0; (b = in.readByte()) >= 32; ++i) {
                        inBuffer[i] = b;
                    }
                    if (i == 0) continue;
                    inBuffer[i++] = 0;
                    if (k == id) {
                        fontData = new byte[i];
                        for (int j = 0; j < i; ++j) {
                            fontData[j] = inBuffer[j];
                        }
                        in.close();
                        in = null;
                        break;
                    }
                    ++k;
                }
            } catch (IOException iOException) {
                // empty catch block
            }
            System.gc();
            audioData = new byte[1024];
            animCounter = 0;
            audioData[0] = 0;
            spawnX = 0;
            // A leading '&' makes the right-hand speaker talk first.
            if (fontData[animCounter] == 38) {
                ++animCounter;
                spawnX = 1;
            }
            lineIndex = 0;
            lineStarts[0] = -1;
            lineStarts[1] = -1;
            lineStarts[2] = -1;
            lineStarts[3] = -1;
            lineStarts[4] = -1;
            lineStarts[5] = -1;
            lineStarts[6] = -1;
            lineStarts[7] = -1;
            state = 1;
            // 108 puts both portraits fully off screen before they slide in.
            stateTimer = 108;
            clockTicks = 0L;
            playMusic(1);
            setCommands(resumeCommand, null);
            setScreenState(27, 27);
        } else {
            updateTick();
        }
    }

    /**
     * The skip command finishes the current step. In state 2 it types the rest of the page, and
     * the increment below then moves it to the hold of state 3. State 1 goes straight to typing,
     * and 6 or 100 go through 99 to 100, which ends the scene. Any other command ends the scene at
     * once.
     */
    public void handleCommand(Command c) {
        if (c == cancelCommand2) {
            switch (state) {
                case 2: {
                    // Reveal the rest of the current page at once
                    while (stateTimer < 2) {
                        ++stateTimer;
                        lineStarts[0] = 0;
                        lineStarts[lineIndex + 1] = -1;
                        int s = lineStarts[lineIndex] + textLength(lineStarts[lineIndex]);
                        switch (fontData[animCounter]) {
                            case 94: {
                                if (lineIndex < 5) {
                                    stateTimer = 0;
                                    ++lineIndex;
                                    audioData[s] = 0;
                                    lineStarts[lineIndex] = s + 1;
                                    ++animCounter;
                                    state = 2;
                                    stateTimer = 0;
                                    audioData[lineStarts[lineIndex]] = 0;
                                    lineStarts[lineIndex + 1] = -1;
                                }
                                break;
                            }
                            case 32: {
                                int startLength = 0;
                                if (audioData[lineStarts[lineIndex]] != 0) {
                                    startLength += measureText(lineStarts[lineIndex]);
                                }
                                int k = 0;
                                while (true) {
                                    codeBuffer[k] = fontData[animCounter + k + 1];
                                    if (fontData[animCounter + k + 1] == 32) break;
                                    if (fontData[animCounter + k + 1] == 94) break;
                                    if (fontData[animCounter + k + 1] == 38) break;
                                    if (fontData[animCounter + k + 1] == 0) break;
                                    ++k;
                                }
                                codeBuffer[k] = 0;
                                int nextLength = 0;
                                if (codeBuffer[0] != 0) {
                                    nextLength += measureText(codeBuffer, 0, 0);
                                }
                                if (startLength + nextLength > animTicks - 40) {
                                    if (lineIndex < 5) {
                                        stateTimer = 0;
                                        ++lineIndex;
                                        audioData[s] = 0;
                                        lineStarts[lineIndex] = s + 1;
                                        ++animCounter;
                                        state = 2;
                                        stateTimer = 0;
                                        audioData[lineStarts[lineIndex]] = 0;
                                        lineStarts[lineIndex + 1] = -1;
                                    }
                                    break;
                                }
                                // the word fits: the space is appended below
                            }
                            default: {
                                audioData[s++] = fontData[animCounter];
                                audioData[s] = 0;
                                ++animCounter;
                                stateTimer = 0;
                            }
                            case 0: 
                            case 38: 
                        }
                        if (state != 4) continue;
                        switch (fontData[animCounter]) {
                            case 0: {
                                state = 6;
                                stateTimer = 0;
                                lineIndex = 0;
                                break;
                            }
                            case 38: {
                                spawnX ^= 1;
                            }
                            case 32:
                            case 94: {
                                ++animCounter;
                                audioData[0] = 0;
                                state = 2;
                                stateTimer = 0;
                                lineIndex = 0;
                                audioData[lineStarts[lineIndex]] = 0;
                                lineStarts[lineIndex + 1] = -1;
                            }
                        }
                    }
                    break;
                }
                case 100: 
                case 6: {
                    state = 99;
                }
            }

            ++state;
            stateTimer = 0;
        } else {
            state = 100;
        }
    }

    /**
     * Clips a w by h tile at (x, y) to the animTicks by clipY area and shifts the source origin by
     * the amount cut. For x = -30 and w = 108, 78 columns are drawn from source column 30 at
     * screen x offsetX.
     */
    public void drawClipped(Graphics g, int x, int y, int w, int h, int dx, int dy, int idx) {
        if (x + w < 0 || y + h < 0 || x >= animTicks || y >= clipY) {
            return;
        }
        if (x < 0 || y < 0 || x + w > animTicks || y + h > clipY) {
            int dleft = x < 0 ? -x : 0;
            int dtop = y < 0 ? -y : 0;
            int dright = x + w > animTicks ? x + w - animTicks : 0;
            int dbottom = y + h > clipY ? y + h - clipY : 0;
            drawTile(g, x + offsetX + dleft, y + offsetY + dtop, w - dleft - dright, h - dbottom - dtop, idx, dx + dleft, dy + dtop);
            return;
        }
        drawTile(g, x + offsetX, y + offsetY, w, h, idx, dx, dy);
    }

    public void resetGame() {
        setCommands(null, null);
        try {
            if (images[4] == null) {
                images[4] = null;
                collectGarbage();
                images[4] = Image.createImage("/bg.png");
            }
        } catch (Exception exception) {
            // empty catch block
        }
        setScreenState(112, 112);
        columnCount = 0;
        loadChapterData();
        loadPostcard();
        finished2 = false;
        repaint();
    }

    public void paintDialogueBox(Graphics g) {
        // Builds the heading from text 158, the level number counted from 1, text 159 and the cost
        // of the level.
        int i = copyString(stringTable[158], codeBuffer, 0);
        int idx = levelIndex + 1;
        i = writeInt(idx, codeBuffer, i);
        i = copyString(stringTable[159], codeBuffer, i);
        i = writeInt(costs[levelIndex], codeBuffer, i);
        if (images[4] != null) {
            g.drawImage(images[4], 0, 0, 20);
        } else {
            g.setClip(0, 0, 176, 182);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 182);
        }
        // 0x58 is 88, the middle of the 176-pixel width.
        drawTextAligned(g, codeBuffer, 0x58, 0x38, 33);
        // the name is shown in quotes
        codeBuffer[0] = 34;
        i = copyString(names[levelIndex], codeBuffer, 1);
        codeBuffer[i] = 34;
        codeBuffer[i + 1] = 0;
        drawTextAligned(g, codeBuffer, 0x58, 0x47, 1);
        g.setClip(0, 0, 176, 182);
        g.drawImage(images[5], 41, 85, 20);
        drawTextAligned(g, finished2 ? stringTable[164] : stringTable[163], 0x58, 0xa5, 1);
        if (backScreen == 112) {
            setScreenState(114, 114);
        } else if (backScreen == 110) {
            setScreenState(111, 111);
        }
    }

    /**
     * Does nothing until finished2 is set. State 50 keeps its current commands.
     */
    public void onSelect(int idx) {
        if (!finished2) {
            return;
        }
        choice = 0;
        keyAction = 65535;
        // frameCount3 keeps the state to restore when the selection is not the first in cellOrder.
        if ((frameCount3 = state) != 50) {
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
        }
        if (cellOrder[0] == levelIndex) {
            state = 90;
            centered = true;
            update();
            setScreenState(28, 14);
            showTitleMenu();
        } else {
            confirmMode = false;
            centered = false;
            setScreenState(28, 24);
            state = frameCount3;
            exitHardMode(false);
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    private Image loadImage(String filePath) {
        Image image = null;
        try {
            image = Image.createImage("/" + filePath);
        } catch (IOException exception) {
            // empty catch block
        }
        return image;
    }

    private byte[] loadResource(String fileName) {
        byte[] data = null;
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream("/" + fileName);
        } catch (Exception exception) {
            // empty catch block
        }
        try {
            if (is == null) {
                // not a separate resource: take its slice of the packed resource data
                Size sz = (Size) resourceIndex.get(fileName);
                data = new byte[sz.height];
                ByteArrayInputStream bis = new ByteArrayInputStream(resourceData, sz.width, sz.height);
                bis.read(data, 0, sz.height);
                bis.close();
                bis = null;
                return data;
            }
            // skip() tells the length of the resource
            int size = (int) is.skip(1000000L);
            data = new byte[size];
            is.close();
            is = null;
            // An empty resource gives null.
            if (size >= 1) {
                is = this.getClass().getResourceAsStream("/" + fileName);
                is.read(data, 0, size);
                return data;
            }
            return null;
        } catch (Exception e) {
            return data;
        }
    }

    public void releaseResourceData() {
        resourceData = null;
    }

    public void loadChapterData() {
        byte[] data = loadResource("c" + baseValue + "data.txt");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        names = null;
        System.gc();
        int count = 0;
        frameIndex = 0;
        try {
            byte b;
            // leading number: how many extra lines the chapter text file holds
            do {
                for (b = in.readByte(); b >= 48; b = in.readByte()) {
                    frameIndex = frameIndex * 10 + (b - 48);
                    ++count;
                }
            } while (count == 0);
            // There are 19 names, each ended by a comma or a control byte. Only the first 18 are
            // followed by a cost, matching the 18 slots of costs and cellOrder.
            names = new byte[19][];
            for (int i = 0; i < 19; ++i) {
                int length = 0;
                do {
                    for (b = in.readByte(); b >= 32 && b != 44; b = in.readByte()) {
                        inBuffer[length++] = b;
                    }
                } while (length == 0);
                inBuffer[length++] = 0;
                names[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    names[i][j] = inBuffer[j];
                }
                if (i < 18) {
                    int digits = 0;
                    costs[i] = 0;
                    do {
                        for (b = in.readByte(); b >= 48; b = in.readByte()) {
                            // costs are bytes, so values above 127 wrap to negative.
                            costs[i] = (byte) (costs[i] * 10 + (b - 48));
                            ++digits;
                        }
                    } while (digits == 0);
                }
            }
        } catch (IOException exception) {
            // empty catch block
        }
        data = null;
    }

    /**
     * Runs two passes, each with 200 ms of sleep, so the caller blocks for about 400 ms.
     */
    public void collectGarbage() {
        gcAndFreeMemory();
        gcAndFreeMemory();
    }

    private static long gcAndFreeMemory() {
        long freeMem = 0L;
        try {
            System.gc();
            Thread.sleep(100L);
            freeMem = Runtime.getRuntime().freeMemory();

            Thread.sleep(100L);
        } catch (InterruptedException interruptedException) {
            // empty catch block
        }
        return freeMem;
    }

    /**
     * Returns the largest single block that can be allocated, as a percentage of reported free
     * memory. For example, 150000 of 200000 gives 75.
     */
    public int getFreeMemoryPercent() {
        byte[] test;
        collectGarbage();
        int freeMem = (int) Runtime.getRuntime().freeMemory();
        int min = 0;
        int max = freeMem;
        int mid = 0;
        // binary search for the largest block that can still be allocated
        while (max - min > 100) {
            try {
                mid = (max + min) / 2;
                test = new byte[mid];
                test = null;
                min = mid;
                continue;
            } catch (OutOfMemoryError oome) {
                max = mid;
            }
        }
        return mid * 100 / freeMem;
    }
}
