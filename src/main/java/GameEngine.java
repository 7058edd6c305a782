import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas. Key presses, soft commands and the frame loop are all dispatched on
 * screenState, and a resource-load failure during initGame makes the first run() tick shut the
 * MIDlet down.
 */
public class GameEngine extends Canvas
        implements Runnable, CommandListener, CourseTables {

    public Display        display;
    public Thread         thread;
    public int            tickCount     = 0;
    public int            idleTicks     = 0;

    private static final int[] stepOffsets = new int[] {-3, -1, 1, 3,
                                              2, -1, -2, -4};
    public boolean        paused        = false;
    public boolean        exitRequested = false;
    private int           fontSize      = 17;
    public long           sessionStart;
    public int            loadCounter   = 0;
    private final Random  random        = new Random();
    public static boolean resourcesLoaded;
    private byte[]        charOffsets   = new byte[64];
    public boolean[]      holeUnlocked  = new boolean[18];
    public int[]          colorTable    = new int[256];
    public int[][]        tileMap;
    public int[][]        menuGrid      = new int[9][5];
    public int            soundRequest  = 0;
    public byte[]         textBuffer    = new byte[2048];
    public byte[]         messageBuffer = new byte[2048];
    public byte[]         digitBuffer   = new byte[4];
    public byte[]         numberBuffer  = new byte[8];
    public byte[][]       names;
    public long           levelStartTime;
    public int            levelWidth;
    public int            levelHeight;
    public int            maxProbeWidth;
    public int            cameraTargetX;
    public int            cameraTargetY;
    public int            strokeCount;
    public int            previousScreen = 28;
    public int            aimDirection;
    public int            power;
    public int            powerDirection;
    public int            powerTimer;
    public int            ballZ;
    public int            markerY;
    public int            markerX;
    public int            holeX;
    public int            holeY         = 0;
    public int            holeRadius    = 0;
    public int            teeX;
    public int            teeY;
    public int            parValue;
    public int            courseNumber;
    public int[]          objectX       = new int[16];
    public int[]          objectY       = new int[16];
    public int            objectCount;
    public int            activeObject;
    public int            scrollOffset  = 0;
    public int            viewX;
    public int            viewY;
    public int            viewWidth;
    public int            viewHeight;
    public int            frameStep;
    public int            animFrame;
    public int            menuSelection;
    public int            menuTop;
    public int            menuScroll;
    public int            dialogType;
    public int            dialogTimer;
    public int            textX;
    public int            textY;
    public int            textWidth;
    public int            textLines;
    public int            textScroll;
    public int            promptTimer;
    public int            shakeTimer;
    public int            shakeOffset;
    public int            particleCount;
    public int            particleTimer;
    public int            windStrength;
    public int            windDirection;
    public int            slopeX;
    public int            slopeY;
    public int            friction;
    public int            tunnelTimer;
    public int            warpTimer;
    public int            sinkTimer;
    public int            dropTimer;
    public int            resultTimer;
    public int            resultScore;
    public int            totalPar;
    public int            roundScore;
    public int            player1Score;
    public int            player2Score;
    public int            scoreboardPage;
    public int            scoreboardRow;
    public int            loadingStep;
    public int            loadingTotal;
    public boolean        demoMode;
    public boolean        replayMode;
    public boolean        practiceMode;
    public int            firstTurn;
    public int            frameDelta;
    public int            lastDelta;
    public int[]          player1Strokes = new int[18];
    public int[]          player2Strokes = new int[18];
    public int[]          holePars      = new int[18];
    public int            player1X;
    public int            player2X;
    public int            player1Y;
    public int            player2Y;
    public int            player1Angle;
    public int            player2Angle;
    public int            historyIndex;
    public int            historyCount;
    private int           loadStage     = 0;
    private int           loadProgress  = 0;
    private MG            host;

    /**
     * Shifting left then logically right clears the sign bit, so the result is always 0..2^31-1.
     * For example -1 (0xFFFFFFFF) becomes 0x7FFFFFFF. This differs from abs(), which would leave
     * Integer.MIN_VALUE negative.
     */
    private int randomNonNegative() {
        return random.nextInt() << 1 >>> 1;
    }

    private Command leftCommand  = null;
    private Command rightCommand = null;

    /**
     * Drops both soft commands and forgets them, so a later setCommands with the same pair re-adds
     * them instead of returning early.
     */
    public void clearCommands() {
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }

        if (rightCommand != null) {
            removeCommand(rightCommand);
        }

        leftCommand  = null;
        rightCommand = null;
    }

    public void setCommands(Command left, Command right) {
        // Re-adding the same pair is skipped so the soft-key labels do not flicker every time a
        // screen re-applies its commands.
        if ((left == leftCommand) && (right == rightCommand)) {
            return;
        }

        // Old commands are removed before the new ones are added, so a command shared between the
        // old and new pair ends up attached once. A null slot leaves that soft key empty.
        if (leftCommand != null) {
            removeCommand(leftCommand);
        }

        if (rightCommand != null) {
            removeCommand(rightCommand);
        }

        leftCommand  = left;
        rightCommand = right;

        if (leftCommand != null) {
            addCommand(leftCommand);
        }

        if (rightCommand != null) {
            addCommand(rightCommand);
        }
    }

    /**
     * Every screen change restarts counter at 0, so timed screens count from the moment they
     * are entered.
     */
    public void setScreenState(int nextState, int arg) {
        screenState = nextState;

        counter = 0;
        fadeTarget   = arg;
    }

    public GameEngine() throws Exception {
        setScreenState(28, 28);
    }

    /**
     * Order matters here. Strings must be loaded before any Command is built, because the labels
     * come from stringTable. The thread starts last, so run() only sees fully initialised state.
     */
    public void initGame(MG host) throws Exception {
        setScreenState(28, 28);
        this.host      = host;
        display        = Display.getDisplay(host);

        display.setCurrent(this);

        thread           = new Thread(this);
        images           = new Image[16];

        loadLogo();
        loadStrings();

        actionFlags = new byte[4];

        historyX = new int[64];
        historyY = new int[64];

        // Any exception in this block, including a missing resource, leaves resourcesLoaded false.
        // run() then stops sound and destroys the app on its first pass.
        try {
            InputStream is = getClass()
                .getResourceAsStream("/data.bin");

            // The first 64 bytes of data.bin fill packedCharWidths. The 256 sine entries follow directly
            // after them.
            new DataInputStream(is).readFully(packedCharWidths, 0, 64);

            for (int j = 0; j < 256; j++) {
                // Each entry is 16-bit little-endian and signed. The cast binds before << and |
                // and the left read runs first, so bytes 0x34,0x12 give 0x1234 and 0x00,0x80 give
                // -32768.
                short temp = (short) ((short) is.read()
                                      | (short) is.read() << 8);

                sineTable[j] = temp;
            }

            is.close();

            is = getClass().getResourceAsStream("/divtab16.bin");

            for (int j = 0; j < 512; j++) {
                int t1 = is.read();
                int t2 = is.read();

                // Also little-endian, but kept as int without a short cast, so the 512 entries
                // stay unsigned in 0..65535.
                divTable[j] = t1 | t2 << 8;
            }

            is.close();

            resourcesLoaded = true;
        } catch (Exception ex) {}

        // Each label drops the trailing terminator byte via getString, so every stringTable entry
        // must hold at least one byte.
        okCommand         = new Command(getString(70), 2, 1);
        cancelCommand     = new Command(getString(71), 1, 1);
        exitCommand       = new Command(getString(8), 7, 1);
        acceptCommand     = new Command(getString(9), 4, 1);
        backCommand3     = new Command(getString(10), 2, 1);
        confirmCommand    = new Command(getString(68), 3, 1);
        closeCommand      = new Command(getString(69), 4, 1);
        yesCommand   = new Command(getString(39), 4, 1);
        noCommand       = new Command(getString(38), 3, 1);
        doneCommand       = new Command(getString(35), 4, 1);
        pauseCommand      = new Command(getString(34), 1, 1);
        resumeCommand     = new Command(getString(34), 2, 1);

        // The listener and sounds are set up before reset() and the splash screen so the first
        // screen can already use them.
        setCommandListener(this);
        loadSounds();
        System.gc();
        reset(false);
        restartSplash();

        // run() executes once on this thread, then keeps itself going through
        // display.callSerially, so every later frame runs serially on the display thread.
        thread.start();
    }

    /** Set by MG.startApp before onStateChange when the host resumes the MIDlet. */
    public boolean resumeRequested;

    /**
     * Host pause: sound stops and play opens the pause menu as the Menu soft key does. Host
     * resume: the music for where the player is starts again.
     */
    public void onStateChange() {
        if (!resumeRequested) {
            stopAllSound();
            if (screenState == 24) {
                handlePlayCommand(okCommand);
            }
            return;
        }
        resumeRequested = false;
        playMusic(screenState == 24 || screenState == 27 || confirmMode ? 1 : 0);
        repaint();
    }

    private Player[] musicPlayers  = null;

    private void loadSounds() {
        musicPlayers = new Player[6];
        sfxPlayers   = new Player[9];

        // One try covers every player, so the first failure leaves all later slots null. Slots 2
        // to 5 of sfxPlayers are always null.
        try {
            musicPlayers[0] = Manager.createPlayer(
                getClass().getResourceAsStream("/ui_track.mid"),
                "audio/midi");

            musicPlayers[0].realize();

            musicPlayers[1] = Manager.createPlayer(
                getClass().getResourceAsStream("/c0.mid"),
                "audio/midi");

            musicPlayers[1].realize();
            musicPlayers[2] = Manager.createPlayer(
                getClass().getResourceAsStream("/h1.mid"),
                "audio/midi");

            musicPlayers[2].realize();
            musicPlayers[3] = Manager.createPlayer(
                getClass().getResourceAsStream("/up.mid"),
                "audio/midi");

            musicPlayers[3].realize();
            musicPlayers[4] = Manager.createPlayer(
                getClass().getResourceAsStream("/op.mid"),
                "audio/midi");

            musicPlayers[4].realize();
            musicPlayers[5] = Manager.createPlayer(
                getClass().getResourceAsStream("/p.mid"),
                "audio/midi");

            musicPlayers[5].realize();
            sfxPlayers[0] = Manager.createPlayer(
                getClass().getResourceAsStream("/balldrop.wav"),
                "audio/x-wav");

            sfxPlayers[0].realize();
            sfxPlayers[1] = Manager.createPlayer(
                getClass().getResourceAsStream("/ballhitwall.wav"),
                "audio/x-wav");

            sfxPlayers[1].realize();
            sfxPlayers[6] = Manager.createPlayer(
                getClass().getResourceAsStream("/ballwarp.wav"),
                "audio/x-wav");

            sfxPlayers[6].realize();
            sfxPlayers[7] = Manager.createPlayer(
                getClass().getResourceAsStream("/balltunnel.wav"),
                "audio/x-wav");

            sfxPlayers[7].realize();
            sfxPlayers[8] = Manager.createPlayer(
                getClass().getResourceAsStream("/ballhit.wav"),
                "audio/x-wav");

            sfxPlayers[8].realize();

            sfxPlayers[2] = null;
            sfxPlayers[3] = null;
            sfxPlayers[4] = null;
            sfxPlayers[5] = null;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private String   statusText = "";
    private byte[]   holeResults = new byte[18];
    private int      frameIndex = 0;
    private boolean  hasAltCommandUnused;
    private long     lastRepaint;
    public short     musicVolume;
    public short     sfxVolume;
    public boolean   musicPlaying = false;
    public int       currentMusic = -1;
    public int       obstacleCount;
    public int       tunnelCount;
    public int       portalCount;
    public int       slopeCount;
    public int       holeCount;
    public int       decorationCount;
    public int       triggerCount;
    public int[]     palette;
    public byte[]    tileData;
    public byte[]    courseData = null;
    public byte[]    saveData = null;
    public int[]     divTable = new int[512];
    public short     selectedCourse = -1;
    public boolean   firstLaunch = true;
    public boolean   dataChanged = false;
    public int       loadedCourse;
    public int       loadedHole;
    public int       loadState;
    public int[]     menuItems = new int[8];
    public byte[]    recordData = null;
    public int       splashTimer;
    public int       splashFrame;
    public int       titleFrame;
    public int       titleTimer;
    public int       creditsOffset;
    public int       creditsTimer;
    public boolean   creditsShown;
    public Hashtable imageCache = null;
    public int       cachedIndex = -1;
    public byte[]    cachedData = null;
    private Command  selectCommand = null;
    private Command  confirmCommand;
    private Command  closeCommand;
    private Command  noCommand;
    private Command  pauseCommand;
    private Command  resumeCommand;

    /**
     * The last byte of each entry is dropped as a terminator. Bytes decode with the platform
     * default encoding.
     */
    private String   getString(int index) {
        return new String(stringTable[index], 0,
                          stringTable[index].length - 1);
    }

    /**
     * Only the low byte of each char is stored. b needs s.length()+1 bytes from ofs. The returned
     * index points at the 0 terminator, so the next write overwrites it and chains strings, e.g.
     * "ab" at 5 returns 7.
     */
    public int      writeString(String s, byte[] b, int ofs) {
        for (int i = 0; i < s.length(); i++) {
            b[ofs + i] = (byte) s.charAt(i);
        }

        b[ofs + s.length()] = 0;

        return ofs + s.length();
    }

    /**
     * src must contain a 0 byte, otherwise the loop runs past its end. Like writeString, it
     * returns the index of the written terminator.
     */
    public int      copyString(byte[] src, byte[] dest, int dstOfs) {
        int i;

        for (i = 0; src[i] != 0; i++) {
            dest[dstOfs + i] = src[i];
        }

        dest[dstOfs + i] = 0;

        return dstOfs + i;
    }

    /**
     * Writes decimal ASCII plus a 0 terminator and returns the terminator's index. Digits come out
     * least-significant first, then get reversed in place. For example -42 is written as
     * '2','4','-', reversed to "-42", and the method returns ofs+3.
     */
    public int      writeInt(int value, byte[] b, int ofs) {
        int i = 0;

        int rest = value >= 0 ? value : -value;

        // A do-while is used so that 0 still produces the single digit "0".
        do {
            int dgt = rest % 10;

            rest /= 10;
            b[ofs + (i++)] = (byte) (dgt + 48);
        } while (rest != 0);

        if (value < 0) {
            b[ofs + i++] = 45;
        }

        // Two-pointer swap from both ends; for odd lengths the middle byte stays put.
        int j = ofs + i - 1;

        for (int k = ofs; k < j; k++) {
            byte b1 = b[j];

            b[j] = b[k];
            b[k] = b1;
            j--;
        }

        b[ofs + i] = 0;

        return ofs + i;
    }

    /**
     * Screens 24 and 27 handle their own repainting, so no repaint() is issued for them here.
     */
    public void commandAction(Command com, Displayable scn) {
        switch (screenState) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 22:
            case 10:
            case 9:
            case 13:
            case 7:
            case 25:
            case 23:
            case 11:
                onSoftKey(com);
                repaint();

                break;

            case 12:
                onConfirm(com);
                repaint();

                break;

            case 19:
            case 15:
            case 14:
            case 20:
            case 21:
            case 18:
            case 16:
                onAltKey(com);
                repaint();

                break;

            case 24:
                handlePlayCommand(com);

                break;

            case 26:
                onSelectKey(com);
                repaint();

                break;

            case 27:
                handleCommand(com);

                break;

            default:
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = super.getGameAction(keyCode);

        // Only UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) survive as game actions. Every other
        // key reaches the handlers as its raw key code, so handlers must accept both kinds of
        // value.
        switch (gameAction) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                break;

            default:
                gameAction = keyCode;
        }

        switch (screenState) {
            case 0:
                returnToTitle();
                repaint();

                break;

            case 2:
                loadAndStart();
                repaint();

                break;

            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 7:
            case 25:
            case 23:
            case 5:
            case 13:
            case 22:
            case 6:
                // Digit keys '1'..'9' (49..57) are passed raw so menus can read them as digits,
                // even on devices that also map them to directions.
                switch (keyCode) {
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        handleKey(keyCode);

                        break;

                    default:
                        handleKey(gameAction);
                }

                repaint();

                break;

            case 21:
            case 19:
            case 16:
            case 15:
            case 18:
            case 14:
                handleListKey(gameAction);
                repaint();

                break;

            case 24:
                // Key 53 ('5') is left out here, so in play it goes through the game-action
                // mapping instead of arriving as a raw digit. This state returns without
                // repainting.
                switch (keyCode) {
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        handlePlayKey(keyCode);

                        return;

                    default:
                        handlePlayKey(gameAction);

                        return;
                }

            case 26:
                handleSelect(gameAction);
                repaint();

                break;

            case 27:
                state = 100;

                break;

            case 111:
                onSelect(keyCode);
                repaint();

                break;

            default:
        }
    }

    public void keyReleased(int keyCode) {
        if (screenState == 24) {
            resetInput(mapKeyCode(keyCode));
        }
    }

    /**
     * Auto-repeat is handled exactly like a fresh press.
     */
    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Called on hide and show, so a key held while another screen had focus is not seen as still
     * down.
     */
    public void resetInput() {
        choice = 0;
        keyAction  = 65535;
    }

    public void hideNotify() {
        resetInput();
    }

    public void showNotify() {
        resetInput();
    }

    public void run() {
        long now;

        if (resourcesLoaded) {
            if (!isShown()) {
                resetInput();
            }

            now = System.currentTimeMillis();
            // On the first call clockTicks is 0, so the delta is huge. Like a backwards or
            // jumped clock, any delta that is <0 or >10000 ms is replaced by 30.
            frameDelta = (int) (now - clockTicks);

            if ((frameDelta < 0) || (frameDelta > 10000)) {
                frameDelta = 30;
            }

            if ((screenState == 114) && (loadLevel())) {
                releaseResources();
                resetGame();
            }

            // Logic advances at most once per pass and only once 30 ms have passed, with
            // frameDelta fixed at 30 and the real elapsed time kept in lastDelta. After a long
            // stall the game slows down rather than running several updates to catch up.
            if (frameDelta >= 30) {
                clockTicks = now;
                lastDelta     = frameDelta;
                frameDelta    = 30;

                if (screenState == 24) {
                    update();
                } else if (screenState == 27) {
                    updateScene();
                } else if (screenState == 2) {
                    advanceSplash();
                } else if (screenState == 0) {
                    checkSplashTimeout();
                }
            } else {
                Thread.yield();
            }

            // Re-queues this same Runnable. This is what keeps the loop alive, so any path that
            // skips this line stops the game.
            display.callSerially(this);
            repaint();
        } else {
            // Reached when resource loading failed. destroyApp errors are ignored, and
            // notifyDestroyed runs in every case.
            stopAllSound();

            try {
                host.destroyApp(true);
            } catch (Exception ec) {
            } finally {
                host.notifyDestroyed();
            }
        }
    }

    public void reset(boolean forceReset) {
        // A non-forced reset only restores defaults when loadRecords returns true. The records are
        // saved in both cases.
        if (!forceReset) {
            forceReset = loadRecords();
        }

        if (forceReset) {
            launched  = false;
            musicOn     = true;
            soundEnabled     = true;
            ready = true;
            previewOn     = true;
            bestRound      = 200;
            timeLimit        = 50;
            holesInOne       = 0;
            strokesOverPar        = 0;
            holesPlayed      = 0;
            perfectRounds         = 0;
            avatarSetting    = 0;
            bestStrokes    = 0;
            launched  = false;
            elapsedTicks      = 0;
            depth       = 0;
            checkpointLevel  = 0;
            bonus    = 0;
            checkpointX         = 0;
            checkpointY      = 0;

            for (int i = 0; i < 18; i++) {
                ballPositions[i] = 0;
            }
        }

        saveRecords();
    }

    /**
     * Flag 1 marks a pending hintString; -1 is used as a request too.
     */
    public void requestState(int action) {
        hintString = action;

        actionFlags[1] = 1;
    }

    public void playStateMusic() {

        switch (state) {
            case 50:
                requestState(79);
                resetLayout();
                break;

            case 1:

                if (ballLevel != 0) {
                    requestState(74);
                } else {
                    requestState(72);
                }

                resetLayout();

                break;

            case 2:

                if (ballLevel != 0) {
                    requestState(73);
                } else {
                    requestState(80);
                }

                resetLayout();

                break;

            case 3:
                requestState(73);
                resetLayout();
                break;

            case 4:
            case 20:
                requestState(-1);
                resetLayout();
                break;

            default:
                // States 101..199 request 75 without calling resetLayout, unlike the explicit
                // cases above.
                if ((state > 100) && (state < 200)) {
                    requestState(75);
                }
        }
    }

    // Moves the ball in more sub-steps the faster it goes.
    public int      moveBallSteps() {

        int dx1 = 0;
        // amt is the squared speed in whole units (velocity >> 8). The thresholds are powers of 4,
        // so each doubling of speed doubles the sub-steps: 1, 2, 4, 8, up to 16. For example velX
        // = 600<<8 and velY = 0 give amt = 360000, so sh = 1 and the ball moves in 2 steps.
        int amt = (velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8);
        int sh  = 0;

        if (amt >= 262144) {
            sh = 1;
        }

        if (amt >= 1048576) {
            sh = 2;
        }

        if (amt >= 4194304) {
            sh = 3;
        }

        if (amt >= 16777216) {
            sh = 4;
        }

        for (int i = 0; i < (1 << sh); i++) {
            dx1 |= moveBall(sh);
        }

        // Results are ORed, so however many sub-steps collide, the sound plays at most once per
        // call.
        if ((dx1 != 0) && (state != 60) && (state != 32)
                && (state != 30)) {
            playSound(1);
        }

        return dx1;
    }

    /**
     * Velocity is cleared whether or not the ball is stuck. It returns 1 only if moveBall(255)
     * left the position unchanged.
     */
    public int      isStuck() {
        int x = posX;
        int y = posY;

        velX = 0;
        velY = 0;

        moveBall(255);

        if ((x == posX) && (y == posY)) {
            velX = 0;
            velY = 0;

            return 1;
        }

        return 0;
    }

    public int      abs(int value) {
        if (value < 0) {
            return -value;
        }

        return value;
    }

    /**
     * Stores the active ball into the current player's slot. This must run before currentPlayer
     * changes, or the other player's saved ball gets overwritten.
     */
    public void saveState() {
        if (currentPlayer == 0) {
            player1X      = posX;
            player1Y      = posY;
            player1Angle  = angle;
            player1SavedStrokes = bounceCount;
        } else {
            player2X      = posX;
            player2Y      = posY;
            player2Angle  = angle;
            player2SavedStrokes = bounceCount;
        }
    }

    public void restoreState() {
        if (currentPlayer == 0) {
            posX        = player1X;
            posY        = player1Y;
            angle    = player1Angle;
            bounceCount = player1SavedStrokes;
        } else {
            posX        = player2X;
            posY        = player2Y;
            angle    = player2Angle;
            bounceCount = player2SavedStrokes;
        }

        // Flag 0 marks that the ball and aim were just swapped in from a saved slot.
        actionFlags[0] = 1;
    }

    /**
     * A player's first turn uses state 1 with firstTurn set, and marks that player started.
     * Every later turn uses state 2.
     */
    public void startTurn() {
        if (currentPlayer == 1) {
            if (player2Started != 0) {
                state = 2;
                firstTurn = 0;
            } else {
                state      = 1;
                firstTurn      = 1;
                player2Started = 1;
            }
        } else {
            if (player1Started != 0) {
                state = 2;
                firstTurn = 0;
            } else {
                state      = 1;
                firstTurn      = 1;
                player1Started = 1;
            }
        }

        setCommands(okCommand, hasAltCommand ? cancelCommand : null);

        if (musicOn) {
            playMusic(1);
        }
    }

    public void loadImages() {
        if (avatarSetting == 0) {
            // & 1 gives 0 or 1. Setting 0 picks at random, 2 forces 0 (female images) and any
            // other value forces 1 (male images).
            avatarGender  = randomNonNegative() & 1;

            if (avatarGender < 0) {
                avatarGender = 1;
            }
        } else if (avatarSetting == 2) {
            avatarGender = 0;
        } else {
            avatarGender = 1;
        }

        // With autoPlay set the player index overrides the setting, so player 0 always gets the
        // female set and player 1 the male set.
        if (autoPlay) {
            avatarGender = currentPlayer;
        }

        // Old images in slots 6..13 are released and collected before the new ones load, so both
        // sets never need memory at once.
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        images[12] = null;
        images[13] = null;

        collectGarbage();

        // The first image that fails to load stops the rest, leaving those slots null.
        try {
            if (avatarGender != 0) {
                images[6] = Image.createImage("/ingame_avatar_male.png");
                images[7] = Image.createImage("/ingame_avatar_male_outline.png");
            } else {
                images[6] = Image.createImage("/ingame_avatar_female.png");
                images[7] = Image.createImage("/ingame_avatar_female_outline.png");
            }

            images[8] = Image.createImage("/game_power.png");
            images[9] = Image.createImage("/game_arrows.png");
            images[10] = Image.createImage("/game_m.png");
            images[11] = Image.createImage("/p.png");
            images[12] = Image.createImage("/game_flag.png");
            images[13] = Image.createImage("/ball.png");
        } catch (Exception ex) {
            System.out.println(ex);
        }

    }

  public Thread gameThread;
  public int throwPower = 0;
  public int frameCount = 0;
  public boolean launched;
  public boolean musicOn;
  public boolean ready;
  public boolean previewOn;
  public int checkpointLevel = 0;
  public int bonus = 0;
  public int checkpointX = 0;
  public int checkpointY = 0;

  public int avatarGender;

  public byte[] cellTextBuf = new byte[2048];
  public byte[] codeBuffer = new byte[2048];

  public int angle;
  public int state;
  public int stateTimer;
  public int choice;
  public int accumulator;
  public int nextState;

  public int ballLevel;
  public int teeStartX = 0, teeStartY = 0;
  public int[] enemyXs = new int[16];
  public int[] enemyYs = new int[16];
  public int moveX;
  public int boostTimer;
  public int hazardCount = 0;
  public int hazardY;
  public int exitX, exitY;

  public int animSpeed;
  public int deathTimer;

  public int maxShotSpeed, maxShots;
  public boolean autoPlay;
  public boolean centered;

  public long clockTicks;

  // sine lookup table
  public short[] sineTable = new short[256];

  public int currentPlayer = 0;
  public int attempts;
  public int keyState;

  public byte[] actionFlags = null;

  // trail history
  public int[] historyX = null;
  public int[] historyY = null;
  private Image[] images = null;
  public int keyAction;

  // command objects
  private int menuIndex = 0;
  private Command backCommand = null;
  private Command okCommand;
  private Command cancelCommand;
  private Command backCommand3;
  private Command yesCommand;

  // par values
  private byte[] costs = new byte[18];
  private boolean hasAltCommand = false;

  public int animTicks;
  public int clipWidth;
  public boolean finished2;

  /**
   * Only acts while autoPlay is set. Any switch made in state 40 sets a flag that blocks switching
   * back; startRound clears the flag for the current side.
   */
  public void toggleAvatar() {
    if (cacheState == 1) {
      checkpointLevel = bounceCount;
      checkpointX = posX;
      checkpointY = posY;
      bonus = 1;
      launched = true;
      saveRecords();
    }
    if (!autoPlay) {
      return;
    }
    saveState();

    if (currentPlayer == 0) {
      if (player2Started == 2 || player2SavedStrokes >= 10) {
        return;
      }
      currentPlayer = 1;
      if (state == 40) {
        player1Started = 2;
        // Music by shot count against the par in costs: first shot, under par, at par, over par.
        if (bounceCount == 1) {
          playMusic(2);
        } else if (bounceCount < costs[levelIndex]) {
          playMusic(3);
        } else if (bounceCount == costs[levelIndex]) {
          playMusic(5);
        } else {
          playMusic(4);
        }
      }
      state = 9;
      restoreState();

      // The old images are released and collected before loading, so both sets are never held at
      // once. A load failure leaves the slot null.
      try {
        images[6] = null;
        images[7] = null;
        System.gc();
        if (avatarGender != 0) {
          images[6] = Image.createImage("/ingame_avatar_female.png");
        } else {
          images[6] = Image.createImage("/ingame_avatar_male.png");
        }
        if (avatarGender != 0) {
          images[7] = Image.createImage(
              "/ingame_avatar_female_outline.png");
        } else {
          images[7] = Image.createImage("/ingame_avatar_male_outline.png");
        }
      } catch (Exception e) {
      }
    } else {
      if (player1Started == 2 || player1SavedStrokes >= 10) {
        return;
      }
      currentPlayer = 0;
      if (state == 40) {
        player2Started = 2;
        if (bounceCount == 1) {
          playMusic(2);
        } else if (bounceCount < costs[levelIndex]) {
          playMusic(3);
        } else if (bounceCount == costs[levelIndex]) {
          playMusic(5);
        } else {
          playMusic(4);
        }
      }
      restoreState();

      try {
        images[6] = null;
        images[7] = null;
        System.gc();
        // For the same avatarGender this picks the opposite image set from the branch above.
        if (avatarGender == 1) {
          images[6] = Image.createImage("/ingame_avatar_male.png");
        } else {
          images[6] = Image.createImage("/ingame_avatar_female.png");
        }
        if (avatarGender == 1) {
          images[7] = Image.createImage(
              "/ingame_avatar_male_outline.png");
        } else {
          images[7] = Image.createImage("/ingame_avatar_female_outline.png");
        }
      } catch (Exception e) {
      }
      if (state != 50) {
        state = 9;
      }
    }
  }

  /**
   * Exact floor square root for 0 <= l < 2^32; the result fits 16 bits, e.g. integerSqrt(100)
   * returns 10.
   */
  public int integerSqrt(long l) { // bit-by-bit integer square root, 16-bit result
    int root = 0;
    if (l >= 0x40000000L) {
      l -= 0x40000000L;
      root = 0x8000;
    }
    for (byte bit = 14; bit > 0; bit--) {
      // (root + 2^(bit-1)) << (bit+1) equals (root + 2^bit)^2 - root^2, so the bit is set only if
      // the remainder still covers the square.
      int trial = (root + (1 << (bit - 1))) << (bit + 1);
      if (l >= trial) {
        l -= trial;
        root |= 1 << bit;
      }
    }
    // The last bit is set when the remainder is at least 2*root + 1, i.e. (root+1)^2 - root^2.
    if (l > (root << 1)) {
      root |= 1;
    }
    return root;
  }

  public void requestMove(int X, int target) {
    if (state == 30 && X == 40) {
      state = 32;
    } else {
      state = 60;
      nextState = X;
      accumulator = target;
    }
  }

  /**
   * 256 steps per full turn; the index wraps, so any int angle is valid. Output is twice the table
   * value.
   */
  public int sinScaled(int s) {
    return sineTable[s & 255] << 1;
  }

  /**
   * Cosine is the sine a quarter turn (64 steps) ahead.
   */
  public int cosScaled(int s) {
    return sineTable[(s + 64) & 255] << 1;
  }

  /**
   * Flag bits: 1/2 keep posX/posY, 4/8 keep velX/velY (0x200 keeps both), 0x10/0x20 negate them,
   * 0x100/0x200 scale instead of add.
   */
  public void applySegment(int flag) {
    // The pre-segment position is saved before the flags can clear it, so it can be restored
    // further down.
    hazardY = posX;
    exitX = posY;
    if ((actors[flag].flags & 1) == 0) {
      posX = 0;
    }
    if ((actors[flag].flags & 2) == 0) {
      posY = 0;
    }
    if (((actors[flag].flags & 4) == 0) && ((actors[flag].flags & 0x200) == 0)) {
      velX = 0;
    }
    if (((actors[flag].flags & 8) == 0) && ((actors[flag].flags & 0x200) == 0)) {
      velY = 0;
    }
    if ((actors[flag].flags & 0x10) != 0) {
      velX = -velX;
    }
    if ((actors[flag].flags & 0x20) != 0) {
      velY = -velY;
    }
    if ((actors[flag].flags & 0x100) != 0) {
      // paramA is a factor with 8 fractional bits, e.g. paramA = 128 halves velX.
      velX = (velX >> 8) * ((actors[flag]).paramA);
    } else {
      velX += ((actors[flag]).paramA);
    }
    if ((actors[flag].flags & 0x200) != 0) {
      velY = (velY >> 8) * ((actors[flag]).paramB);
    } else {
      velY += ((actors[flag]).paramB);
    }
    // Positions are 16.16 fixed point; offsets are whole units.
    posX += ((actors[flag]).x << 16);
    posY += ((actors[flag]).y << 16);
    if (state == 30) {
      resetTrail();
    } else {
      if ((actors[flag].flags & 0x80) != 0) {
        playSound(6);
      } else {
        // The computed position is stored in exitY/goalY and the old one restored, so nothing
        // moves until the requested state acts.
        exitY = posX;
        goalY = posY;
        posX = hazardY;
        posY = exitX;
        if ((actors[flag].flags & 0x040) != 0) {
          requestMove(22, 0);
          playSound(7);
        } else {
          requestMove(21, 0);
          playSound(7);
        }
      }
    }
  }

  /**
   * Draws only the part inside areaWidth x areaHeight and moves the source offset by what was cut
   * off.
   */
  public void drawClipped(Graphics g, int x, int y, int w, int h,
    int i, int j, int k) {
    if (((x + w) < 0) || ((y + h) < 0) || (x >= areaWidth) || (y >= areaHeight)) {
      return;
    }
    if ((x < 0) || (y < 0) || ((x + w) > areaWidth) || ((y + h) > areaHeight)) {
      int l, t, r, b;
      if (x < 0) {
        l = -x;
      } else {
        l = 0;
      }
      if (y < 0) {
        t = -y;
      } else {
        t = 0;
      }
      if ((x + w) > areaWidth) {
        r = (x + w) - areaWidth;
      } else {
        r = 0;
      }
      if ((y + h) > areaHeight) {
        b = (y + h) - areaHeight;
      } else {
        b = 0;
      }

      // Example: x = -5, w = 20 gives l = 5, so 15 pixels are drawn at x = 0 from source column i
      // + 5.
      drawTile(g, x + l,
          8 + y + t, w - l - r, h - b - t, k, i + l, j + t);

    } else {
      drawTile(g, x,
          8 + y, w, h, k, i, j);
    }
  }

  public void resetLayout() {
    areaWidth = 176;
    areaHeight = 166;
    boxLeft = 0;
    boxTop = 8;
    cameraX = 0;
  }

  /**
   * Arrow key codes map to the Canvas game actions UP, LEFT, RIGHT, DOWN. Both -5 and -7 become
   * FIRE; other codes pass through unchanged.
   */
  public int mapKeyCode(int n) {
    switch (n) {
      case -1: {
        return 1;
      }

      case -2: {
        return 6;
      }

      case -3: {
        return 2;
      }

      case -4: {
        return 5;
      }

      case -5: {
      }
      case -7: {
        return 8;
      }
    }
    return n;
  }

  public void resetInput(int n) {
    choice = 0;
    keyAction = 65535;
  }

  public void handlePlayKey(int key)
  {
    // State 102 ignores arrow keys before keyAction is recorded.
    if (state == 102) {
      switch (key) {
        case 1: // UP
        case 2: // L
        case 5: // R
        case 6: // DOWN
          return;
        default:
          break;
      }
    }
    switch (key) {
      case 1: // UP
      case 2: // L
      case 5: // R
      case 6: // DOWN
      case 49: // 1
      case 50: // 2
      case 51: // 3
      case 52: // 4
      case 54: // 6
      case 55: // 7
      case 56: // 8
      case 57: // 9
        keyAction = key;
        break;
      default:
        // 65535 marks "no tracked key".
        keyAction = 65535;
        break;
    }
    switch (key) {
      case 1: // UP
      case 6: // DOWN
        choice = 0;
        if ((state != 2) && (state != 102)) {
          break;
        }
        // Half a turn mirrors the aim direction.
        angle += 128;
        frameCount = 0;
        break;
      case 42: // *
        pausedState = state;
        state = 90;
        centered = true;
        update();
        setScreenState(28, 14);
        showTitleMenu();
        break;
      case 35: // #
        actionFlags[1] = 1;
        break;
      case 8: // FIRE
        switch (state) {
          case 1:
            frameCount = 0;
            state = 2;
            ballLevel = 0;
            playStateMusic();
            break;
          case 2:
            state = 3;
            playStateMusic();
            stateTimer = 0;
            // Restarts the meter at phase 0, so the first computePower reads the 512 minimum.
            accumulator = (int) clockTicks;
            break;
          case 3: {
            state = 4;
            clearCommands();
            int power = throwPower;
            stateTimer = 0;
            // Power and maxShotSpeed are pre-shifted so the products stay inside int range.
            int speed = ((power >> 8) * (maxShotSpeed)) >> 7;
            // velY is negated because screen y grows downward; angle 64 is a quarter turn,
            // straight up.
            velX = (cosScaled(angle) >> 4) * ((speed) >> 4) >> 8;
            velY = ((-sinScaled(angle)) >> 4) * ((speed) >> 4) >> 8;
            savedX = posX;
            frameCounter = posY;
            firstTurn = 0;
            playSound(8);
            playStateMusic();
            bounceCount++;
            if (cacheState == 1) {
              checkpointLevel = bounceCount;
              if (bounceCount == 1) {
                bonus = 0;
                checkpointX = teeStartX;
                checkpointY = teeStartY;
              }
              launched = true;
              saveRecords();
            }
            actionFlags[0] = 1;
            break;
          }
          case 10:
            startTurn();
            break;
          case 101:
          case 102:
          case 103:
          case 107:
          case 108:
            state -= 100;
            playStateMusic();
            break;
          case 6:
            state = 40;
            toggleAvatar();
            // Stays in state 39 unless toggleAvatar moved to another state.
            if (state == 40) {
              state = 39;
            }
            break;
          case 8:
            startRound(true);
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
            toggleAvatar();
            break;
          case 50:
            stateTimer = 0;
            state = 1;
            if (autoPlay) {
              state = 9;
            }
            ballLevel = 0;
            playStateMusic();
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
            break;
          default:
            break;
        }
        break;
      case 48: // 0
        switch (state) {
          case 2:
            // Backing out to state 1 is allowed only before the first shot of a round;
            // firstTurn is cleared on the shot.
            if (firstTurn == 1) {
              state = 1;
              ballLevel = 0;
              playStateMusic();
            }
            break;
          case 3:
            state = 2;
            ballLevel = 0;
            playStateMusic();
          default:
            break;
        }
        break;
      case 49: // 1
      case 50: // 2
      case 51: // 3
      case 52: // 4
      case 54: // 6
      case 55: // 7
      case 56: // 8
      case 57: // 9
        switch (state) {
          case 1:
          case 2:
          case 3:
            if (hasAltCommand) {
              state += 100;
              playStateMusic();
            }
            break;
          default:
            break;
        }
        break;
      case 53: // 5
        // States at 100 and above are an overlay of state - 100. This key toggles it, except in
        // states 20 and 4.
        if ((state < 100) && (state != 20)
            && (state != 4) && hasAltCommand) {
          state += 100;
        } else if (state >= 100) {
          state -= 100;
        }
        playStateMusic();
        break;
    }
    // State 20 is only passed through: the trail is reset and the state becomes 30.
    if (state == 20) {
      resetTrail();
      state = 30;
      playStateMusic();
    }
  }

  public void handlePlayCommand(Command c) {
    if (c == okCommand) {
      pausedState = state;
      state = 90;
      setScreenState(28,25);
      showPauseMenu();
    } else if (c == backCommand3) {
      handlePlayKey(48);
    } else {
      if ((state < 100) && (state != 20)
          && (state != 4)) {
        state += 100;
      } else if (state >= 100) {
        state -= 100;
      }
      playStateMusic();
    }
  }

  /**
   * Power meter: the phase repeats every 2048 ticks and the result is kept in 512..32767.
   */
  public int computePower() {
    // i is 0..127, half a turn of the 256-step table, so abs(cos) falls to 0 and back.
    int i = (((int) (clockTicks - accumulator)) & 2047) >> 4;
    int s = sinScaled(i + 64);
    int power = (65536 - abs(s)) >> 1;

    // Scaling by 270/256 lets the peak overshoot and clip: at i = 64, cos is 0, so 32768 becomes
    // 34560 and is clamped to 32767; at i = 0 it is 1 and is raised to 512.
    power = (270 * power) >> 8;
    if (power < 512) {
      power = 512;
    }
    if (power > 32767) {
      power = 32767;
    }

    throwPower = power;

    return power;
  }

  public void resetTrail() {
    historyCount = 0;
    historyIndex = 0;
    // Fills all 64 slots, so both history arrays need at least 64 entries.
    for (int i = 0; i < 64; i++) {
      historyX[i] = posX >> 16;
      historyY[i] = posY >> 16;
    }
  }

  public void startRound(boolean musicFlag) {
    posX = 0;
    posY = 0;
    posX = 0;
    posY = 0;

    int count = 0;
    // Start is the mean of both endpoints of every contact whose frontType or backType is 4; count is always even.
    // With no such contact the start stays at 0.
    for (int i = 0; i < contactCount; i++) {
      if ((contacts[i].frontType == 4) || (contacts[i].backType == 4)) {
        posX += points[(contacts[i]).firstPoint].x;
        posY += points[(contacts[i]).firstPoint].y;
        posX += points[(contacts[i]).secondPoint].x;
        posY += points[(contacts[i]).secondPoint].y;
        count += 2;
      }
    }
    if (count != 0) {
      // Shifting before dividing keeps the fraction: points at x 10 and 30 give 20 << 16.
      posX = (posX << 16) / count;
      posY = (posY << 16) / count;
    }
    teeStartX = posX;
    teeStartY = posY;

    velX = 0;
    velY = 0;

    // action flags

    for (int i = 0; i < 4; i++) {
      actionFlags[i] = 1;
    }

    state = 1;
    // Resuming a checkpoint skips state 1 and goes straight to aiming.
    if ((cacheState == 1) && (checkpointLevel != 0) && (bonus == 1)) {
      frameCount = 0;
      state = 2;
    } else {
      firstTurn = 1;
    }
    ballLevel = 0;
    stateTimer = 0;
    animSpeed = posX;
    cameraY2 = posY;
    if ((previewOn) && (waypointCount >= 2)) {
      if (bounceCount == 0) {
        state = 50;
        moveX = ((enemyXs[0]) << 16);
        boostTimer = ((enemyYs[0]) << 16);
        animSpeed = moveX;
        cameraY2 = boostTimer;
        hazardCount = 0;
      }
    }
    if (currentPlayer == 0) {
      player1Started = 0;
    } else {
      player2Started = 0;
    }
    angle = 64;
    frameCount = 0;
    playStateMusic();
    deathTimer = 1;
    resetLayout();
    if (musicFlag && musicOn) {
      playMusic(1);
    }
    // Ten or more shots override every state chosen above.
    if (bounceCount >= 10) {
      state = 6;
    }
  }

  private int lastKey = 17;
  public int menuCount;
  public int fixedLimitX;
  public int pointerY;
  public int velX;
  public int velY;
  public int posX;
  public int posY;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  public int waypointCount;
  public int arriveRadius;
  public int goalY;
  public int transitionLength;
  public int bounceCount;
  public int mapTilesWide;
  public int scrollPos;
  public int frameTick;
  public int cameraY2;
  public int areaWidth;
  public int areaHeight;
  public int cameraZoom;
  public int moveUpCode;
  public int moveDownCode;
  public int savedX;
  public int frameCounter;
  public int animFrames;
  public int player2Started;
  public int choice2;
  private Image[] altImages = null;
  public short scrollY;
  public boolean dirty = false;
  public Animation[] animationSets;
  public Emitter[] animations;
  public int entityCount;
  public int animationLimit;
  public byte[] collisionMap = null;
  
  /**
   * Advances the game by one tick. The first switch runs the state machine and sets a camera
   * target in animSpeed/cameraY2. The second switch may replace that target. The view then eases
   * towards it and is clamped.
   */
  public final void update()
  {
    // State 40 freezes everything, including the camera easing and the scrollX/scrollY clamp.
    if (this.state == 40) {
      return;
    }
    // State 90 keeps stateTimer and menuCount as they are and also skips the camera easing below.
    if (this.state != 90)
    {
      this.stateTimer += 1;
      this.menuCount = 0;
    }
    // positions are 16.16 fixed point; the collision map is indexed x | y << 8
    if ((this.state == 1) && (this.collisionMap[(this.posX >> 16 | this.posY >> 16 << 8)] != 4))
    {
      this.frameCount = 0;
      this.state = 2;
      this.ballLevel = 0;
      playStateMusic();
    }
    switch (this.state)
    {
    case 1: 
      switch (this.keyAction)
      {
      case 1: 
        // The probe reaches 4 pixels up or left but only 3 right or down, so a move happens only
        // if the edge tile in that direction is 4. 65536 is one pixel in 16.16.
        if (this.collisionMap[((this.posX >> 16) + 0 | (this.posY >> 16) - 4 << 8)] == 4)
        {
          this.posY -= 65536;
          this.ballLevel = 1;
          playStateMusic();
        }
        break;
      case 2: 
        if (this.collisionMap[((this.posX >> 16) - 4 | (this.posY >> 16) + 0 << 8)] == 4)
        {
          this.posX -= 65536;
          this.ballLevel = 1;
          playStateMusic();
        }
        break;
      case 5: 
        if (this.collisionMap[((this.posX >> 16) + 3 | (this.posY >> 16) + 0 << 8)] == 4)
        {
          this.posX += 65536;
          this.ballLevel = 1;
          playStateMusic();
        }
        break;
      case 6: 
        if (this.collisionMap[((this.posX >> 16) + 0 | (this.posY >> 16) + 3 << 8)] == 4)
        {
          this.posY += 65536;
          this.ballLevel = 1;
          playStateMusic();
        }
        break;
      }
      break;
    case 2: 
      switch (this.keyAction)
      {
      case 2: 
      {
        this.angle += 2;
        this.choice += 1;
        // turning speeds up while the key is held
        long steps = this.choice >> 4;
        if (steps > 4L) {
          steps = 4L;
        }
        for (long l = 0L; l < steps; l += 1L) {
          this.angle += 2;
        }
        this.ballLevel = 1;
        playStateMusic();
        break;
      }
      case 5: 
      {
        this.angle -= 2;
        this.choice += 1;
        long steps = this.choice >> 4;
        if (steps > 4L) {
          steps = 4L;
        }
        for (long l = 0L; l < steps; l += 1L) {
          this.angle -= 2;
        }
        this.ballLevel = 1;
        playStateMusic();
        break;
      }
      case 48: 
        this.state = 1;
      }
      break;
    case 3: 
      if (this.keyAction == 48) {
        this.state = 2;
      }
      break;
    // Timer 9 switches to 20 and stops there. From 10 on, the timer is reset and the code falls
    // through into 20 in the same tick.
    case 4: 
      if (this.stateTimer <= 8) {
        break;
      }
      this.state = 20;
      playStateMusic();
      if (this.stateTimer < 10) {
        break;
      }
      this.stateTimer = 0;
      this.state = 20;
    case 20: 
      moveBallSteps();
      // 2048 is 1/32 pixel per tick in 16.16. The ball has to stay below it on both axes for 11
      // ticks in a row before isStuck is asked.
      if ((abs(this.velX) > 2048) || (abs(this.velY) > 2048)) {
        this.stateTimer = 0;
      }
      if (this.stateTimer > 10) {
        if (isStuck() != 0)
        {
          this.frameCount = 0;
          this.state = 2;
          if (this.musicOn) {
            playMusic(1);
          }
          this.ballLevel = 0;
          playStateMusic();
          setCommands(this.okCommand, this.hasAltCommand ? this.cancelCommand : null);
        }
        else
        {
          this.stateTimer = 0;
        }
      }
      if ((this.state == 1) || (this.state == 2) || (this.state == 40))
      {
        // This reduces to autoPlay or state other than 40.
        if ((this.autoPlay) || ((!this.autoPlay) && (this.state != 40))) {
          toggleAvatar();
        }
        if (this.bounceCount >= 10) {
          this.state = 5;
        }
      }
      break;
    case 5: 
      vibrate(250, false);
      this.state = 6;
      break;
    case 6: 
      this.state = 6;
      break;
    case 7: 
      requestState(151);
      vibrate(250, false);
      this.savedX = this.posX;
      this.frameCounter = this.posY;
      this.state = 8;
      break;
    case 8: 
      this.savedX = this.posX;
      this.frameCounter = this.posY;
      this.state = 8;
      break;
    case 9: 
    case 10: 
      this.savedX = this.posX;
      this.frameCounter = this.posY;
      this.state = 10;
      break;
    case 21: 
    case 22: 
      this.state = 23;
      this.stateTimer = 0;
      // The differences go to 1/256 pixel before squaring, and the root is shifted by 10, which
      // gives one tick per 4 pixels. A 100-pixel gap gives 25600, then 25 ticks. The minimum is 8.
      this.transitionLength = integerSqrt((long) (this.exitY - this.hazardY >> 8) * (this.exitY - this.hazardY >> 8)
          + (long) (this.goalY - this.exitX >> 8) * (this.goalY - this.exitX >> 8)) >> 10;
      if (this.transitionLength < 8) {
        this.transitionLength = 8;
      }
    case 23: 
      this.actionFlags[1] = 1;
      if (this.stateTimer > this.transitionLength)
      {
        this.posX = this.exitY;
        this.posY = this.goalY;
        this.state = 20;
        this.stateTimer = 0;
        break;
      }
      // This moves in a straight line from (hazardY, exitX) to (exitY, goalY). At stateTimer ==
      // transitionLength it lands on the end point, and the branch above then snaps to it.
      this.posX = ((this.hazardY * (this.transitionLength - this.stateTimer) + this.exitY * this.stateTimer) / this.transitionLength);
      this.posY = ((this.exitX * (this.transitionLength - this.stateTimer) + this.goalY * this.stateTimer) / this.transitionLength);
      this.menuCount = 4;
      break;
    case 30: 
      // State 30 runs the whole simulation inside a single update until something changes the
      // state. Each pass adds one entry to the replay path.
      do
      {
        moveBallSteps();
        this.scrollPos += this.lastDelta;
        if (this.scrollPos >= this.mapTilesWide * this.lastKey) {
          this.scrollPos = 0;
        }
        for (int k = 0; k < this.entityCount; k++) {
          if (this.animations[k].animation < this.animationLimit)
          {
            if (this.scrollPos == 0) {
              this.animations[k].frame += 1;
            }
            if (this.animations[k].frame >= this.animationSets[this.animations[k].animation].frameCount) {
              this.animations[k].frame = 0;
            }
          }
        }
        // record the path in a 64-entry ring buffer for the replay
        this.historyX[this.historyIndex] = ((short)(this.posX >> 16));
        this.historyY[this.historyIndex] = ((short)(this.posY >> 16));
        // The ring is 64 entries. & 0x3F wraps the index to 0..63, and historyCount keeps counting
        // past 64.
        this.historyIndex = (this.historyIndex + 1 & 0x3F);
        this.historyCount += 1;
        this.stateTimer += 1;
        if ((abs(this.velX) > 2048) || (abs(this.velY) > 2048)) {
          this.stateTimer = 0;
        }
        if (this.stateTimer > 10)
        {
          this.frameCount = 0;
          this.state = 2;
          if (this.musicOn) {
            playMusic(1);
          }
          this.ballLevel = 0;
          playStateMusic();
          setCommands(this.okCommand, this.hasAltCommand ? this.cancelCommand : null);
          if (this.bounceCount >= 10) {
            this.state = 5;
          }
        }
      } while (this.state == 30);
      playStateMusic();
      if (((this.state == 1) || (this.state == 2) || (this.state == 40)) && ((this.autoPlay) || ((!this.autoPlay) && (this.state != 40)))) {
        toggleAvatar();
      }
      // The code falls into the replay only if a call above switched the state to 32.
      if (this.state != 32) {
        break;
      }
    case 32: 
      if (this.historyCount > 64) {
        this.historyCount = 64;
      }
      // The count is capped at 64 because older entries are overwritten. Subtracting count+1 and
      // adding 1 before each read starts at the oldest entry. For example, index 10 with count 5
      // replays 5..9. A negative result still wraps correctly through & 0x3F.
      this.historyIndex -= this.historyCount + 1;
      this.state = 33;
    case 33: 
      this.historyIndex = (this.historyIndex + 1 & 0x3F);
      this.posX = (this.historyX[this.historyIndex] << 16);
      this.posY = (this.historyY[this.historyIndex] << 16);
      this.historyCount -= 1;
      if (this.historyCount <= 0)
      {
        requestMove(40, 0);
        playSound(0);
      }
      break;
    case 39: 
      this.state = 40;
      break;
    case 50: 
      // State 50 flies the camera along the waypoints enemyXs/enemyYs. waypointCount is their count. When
      // they run out, play starts, in state 9 under autoPlay.
      if (this.hazardCount >= this.waypointCount)
      {
        this.stateTimer = 0;
        this.state = 1;
        if (this.autoPlay) {
          this.state = 9;
        }
        this.ballLevel = 0;
        playStateMusic();
        setCommands(this.okCommand, this.hasAltCommand ? this.cancelCommand : null);
      }
      else
      {
        int scrollX = this.animSpeed;
        int scrollY = this.cameraY2;
        if (scrollX < this.minX << 16) {
          scrollX = this.minX << 16;
        }
        if (scrollY < this.minY << 16) {
          scrollY = this.minY << 16;
        }
        if (scrollX > this.maxX - 176 << 16) {
          scrollX = this.maxX - 176 << 16;
        }
        if (scrollY > this.maxY - 166 << 16) {
          scrollY = this.maxY - 166 << 16;
        }
        int startIndex = this.hazardCount;
        // Distances here are in 1/256 pixel. The loop ends once the camera has shifted by reach,
        // or as soon as one waypoint is reached. So each tick advances at most one waypoint.
        int reach = this.arriveRadius * (this.frameDelta << 3) >> 8;
        int reachSq = reach * reach;
        int shiftX;
        int shiftY;
        // move along the waypoints until the camera has moved far enough or a waypoint is reached
        do
        {
          long distX = (this.enemyXs[this.hazardCount] << 8) - (this.moveX >> 8);
          long distY = (this.enemyYs[this.hazardCount] << 8) - (this.boostTimer >> 8);
          int dist = integerSqrt(distX * distX + distY * distY);
          // A zero distance becomes 1 so the division below cannot fail. A zero step becomes 1 so
          // the point always moves.
          if (dist == 0) {
            dist = 1;
          }
          int step = (this.frameDelta << 11) / dist;
          if (step == 0) {
            step = 1;
          }
          if (dist <= this.arriveRadius)
          {
            this.moveX = (this.enemyXs[this.hazardCount] << 16);
            this.boostTimer = (this.enemyYs[this.hazardCount] << 16);
            this.hazardCount += 1;
          }
          else
          {
            long stepX = distX * step >> 8;
            long stepY = distY * step >> 8;
            this.moveX = ((int)(this.moveX + stepX * this.arriveRadius));
            this.boostTimer = ((int)(this.boostTimer + stepY * this.arriveRadius));
          }
          // 5767168 is 88<<16 and 5439488 is 83<<16, half of the 176x166 view. This centres the
          // view on the moving point.
          this.animSpeed = (this.moveX - 5767168);
          this.cameraY2 = (this.boostTimer - 5439488);
          int camX = this.animSpeed;
          int camY = this.cameraY2;
          if (camX < this.minX << 16) {
            camX = this.minX << 16;
          }
          if (camY < this.minY << 16) {
            camY = this.minY << 16;
          }
          if (camX > this.maxX - 176 << 16) {
            camX = this.maxX - 176 << 16;
          }
          if (camY > this.maxY - 166 << 16) {
            camY = this.maxY - 166 << 16;
          }
          shiftX = scrollX - camX >> 8;
          shiftY = scrollY - camY >> 8;
        } while ((startIndex == this.hazardCount) && (shiftX * shiftX + shiftY * shiftY < reachSq));
      }
      break;
    case 60: 
      this.state = 61;
      this.stateTimer = 0;
    case 61: 
      this.menuCount = 1;
      this.state = 62;
      this.stateTimer = 0;
    case 62: 
      this.menuCount = 2;
      this.state = 63;
      this.stateTimer = 0;
      this.lastRepaint = this.clockTicks;
    case 63: 
      this.menuCount = 3;
      this.stateTimer += 1;
      if (this.clockTicks - this.lastRepaint < 1000L) {
        break;
      }
      this.state = this.nextState;
      this.stateTimer = this.accumulator;
      if ((this.state == 40) && (this.autoPlay)) {
        toggleAvatar();
      }
      break;
    // There is no break after this inner switch, so state 102 also takes the scroll keys below.
    // choice is capped at 32, which limits the turn to 5 per tick.
    case 102: 
      switch (this.keyAction)
      {
      case 2: 
        this.frameCount = 0;
        this.choice += 1;
        if (this.choice > 32) {
          this.choice = 32;
        }
        this.angle += (this.choice >> 3) + 1;
        this.ballLevel = 1;
        playStateMusic();
        break;
      case 5: 
        this.frameCount = 0;
        this.choice += 1;
        if (this.choice > 32) {
          this.choice = 32;
        }
        this.angle -= (this.choice >> 3) + 1;
        this.ballLevel = 1;
        playStateMusic();
        break;
      }
    case 101: 
    case 103: 
    case 107: 
    case 108: 
      // the number keys scroll the view
      switch (this.keyAction)
      {
      // These are the ASCII codes of keypad digits. Diagonals move 6 pixels per axis (393216) and
      // straight moves 8 pixels (524288).
      case 49: 
        this.animSpeed -= 393216;
        this.cameraY2 -= 393216;
        break;
      case 50: 
        this.cameraY2 -= 524288;
        break;
      case 51: 
        this.animSpeed += 393216;
        this.cameraY2 -= 393216;
        break;
      case 52: 
        this.animSpeed -= 524288;
        break;
      case 54: 
        this.animSpeed += 524288;
        break;
      case 55: 
        this.animSpeed -= 393216;
        this.cameraY2 += 393216;
        break;
      case 56: 
        this.cameraY2 += 524288;
        break;
      case 57: 
        this.animSpeed += 393216;
        this.cameraY2 += 393216;
      }
      if (this.cameraY2 < this.minY << 16) {
        this.cameraY2 = (this.minY << 16);
      }
      if (this.cameraY2 > this.maxY - this.areaHeight << 16) {
        this.cameraY2 = (this.maxY - this.areaHeight << 16);
      }
      if (this.animSpeed < this.minX << 16) {
        this.animSpeed = (this.minX << 16);
      }
      if (this.animSpeed > this.maxX - this.areaWidth << 16) {
        this.animSpeed = (this.maxX - this.areaWidth << 16);
      }
      break;
    default: 
      break;
    }
    switch (this.state)
    {
    case 1: 
    case 10: 
    case 20: 
    case 21: 
    case 22: 
    case 23: 
    case 24: 
    case 32: 
    case 33: 
    case 60: 
    case 61: 
    case 62: 
    case 63: 
      this.animSpeed = ((this.posX >> 16) - this.areaWidth / 2 << 16);
      this.cameraY2 = ((this.posY >> 16) - this.areaHeight / 2 << 16);
      break;
    case 2: 
    case 102: 
    {
      // (ndx, ndy) is perpendicular to the aim. Both sides of the line are probed at offset s,
      // which widens by cameraZoom per step up to maxProbeWidth. k stops at the first blocked point or
      // at 128.
      int dx = cosScaled(this.angle);
      int dy = -sinScaled(this.angle);
      int ndx = dy >> 6;
      int ndy = -dx >> 6;
      int s = 0;
      // trace the aiming line, widening it as it goes, until it hits something
      int k = this.moveUpCode;
      while (k < 128)
      {
        int x1 = this.posX + dx * k;
        int y1 = this.posY + dy * k;
        if ((isBlocked(x1 + (s * ndx >> 10) >> 16, y1 + (s * ndy >> 10) >> 16) != 0) || (isBlocked(x1 - (s * ndx >> 10) >> 16, y1 - (s * ndy >> 10) >> 16) != 0)) {
          break;
        }
        s += this.cameraZoom;
        if (s > this.maxProbeWidth) {
          s = this.maxProbeWidth;
        }
        k += this.moveDownCode;
      }
      // The camera targets the midpoint between pointerY (at least 15) and the hit point, kept
      // within 80 steps of pointerY. State 102 computes it but keeps its key-driven target.
      this.pointerY = (k * this.fixedLimitX >> 16);
      if (this.pointerY < 15) {
        this.pointerY = 15;
      }
      if (k - this.pointerY > 80) {
        k = this.pointerY + 80;
      }
      int midX = this.posX + dx * k + (this.posX + dx * this.pointerY) >> 1;
      int midY = this.posY + dy * k + (this.posY + dy * this.pointerY) >> 1;
      if (this.state == 2)
      {
        this.animSpeed = (midX >> 16) - this.areaWidth / 2 << 16;
        this.cameraY2 = (midY >> 16) - this.areaHeight / 2 << 16;
      }
      break;
    }
    case 3: 
      // The view leads 25 steps along the aim and sits 10 pixels lower (655360).
      this.animSpeed = ((this.posX >> 16) - this.areaWidth / 2 << 16) + cosScaled(this.angle) * 25;
      this.cameraY2 = (((this.posY >> 16) - this.areaHeight / 2 << 16) - sinScaled(this.angle) * 25 + 655360);
      break;
    default: 
      break;
    }
    if (this.posX < 0) {
      this.posX = 0;
    }
    if (this.posY < 0) {
      this.posY = 0;
    }
    // 16777216 is 256<<16 and 16711680 is 255<<16. Positions stay within 0..255 pixels, which
    // matches the 8-bit x and y of the collision map index.
    if (this.posX >= 16777216) {
      this.posX = 16711680;
    }
    if (this.posY >= 16777216) {
      this.posY = 16711680;
    }
    if (this.state != 90) {
      if (this.state < 50)
      {
        // ease the view towards its target
        this.frameTick = (this.frameTick * 3 + this.animSpeed >> 2);
        this.animFrame = (this.animFrame * 3 + this.cameraY2 >> 2);
        if ((abs(this.frameTick - this.animSpeed) < 131072) && (abs(this.animFrame - this.cameraY2) < 131072))
        {
          this.frameTick = this.animSpeed;
          this.animFrame = this.cameraY2;
        }
      }
      else
      {
        this.frameTick = this.animSpeed;
        this.animFrame = this.cameraY2;
      }
    }
    this.scrollX = ((short)(this.frameTick >> 16));
    this.scrollY = ((short)(this.animFrame >> 16));
    if (this.scrollX < this.minX) {
      this.scrollX = (short) this.minX;
    }
    if (this.scrollY < this.minY) {
      this.scrollY = (short) this.minY;
    }
    if (this.scrollX > this.maxX - this.areaWidth) {
      this.scrollX = (short)(this.maxX - this.areaWidth);
    }
    if (this.scrollY > this.maxY - this.areaHeight) {
      this.scrollY = (short)(this.maxY - this.areaHeight);
    }
    this.dirty = true;
  }
  
  public void drawTile(Graphics g, int x, int y, int w, int h, int tile, int stampX, int stampY)
  {
    g.setClip(x, y, w, h);
    // Bit 0x1000 selects altImages, with the low 12 bits as the index. Anchor 20 is TOP|LEFT. The
    // offset by stampX/stampY makes the clip show that part of the image.
    g.drawImage((tile & 0x1000) != 0 ? this.altImages[(tile & 0xFFF)] : this.images[tile], x - stampX, y - stampY, 20);
  }

	public boolean started;

	public int holesPlayed;

	public int holesInOne;

	public int strokesOverPar;

	public int perfectRounds;

	public int depth;

	public boolean[] ballActive = new boolean[18];

	public long startTime;

	public int cursorIndex;

	public int currentState;

	public int distance;

	public int levelOffset;

	public int boxLeft;

	public int boxTop;

	public int cameraX;

	public int flashTimer;

	public int flashColor;

	public int levelIndex;

	public int itemCount;

	public int buttonCount;

	public int cacheState;

	public int[] holeDone = new int[18];

	public int[] sizes = new int[18];

	public int selectedRow;

	public int selectedOption;

	public int selectedColumn;

	public int player1SavedStrokes;

	public int player2SavedStrokes;

	public int hintString;

	public boolean finished;

	/**
	 * Draws only when dirty is set, and clears it before drawing.
	 */
	public final void paintScene(Graphics g) {
		if (!this.dirty) {
			return;
		}
		this.dirty = false;

		// On screens 90, 3 and 103 scrollPos is kept off zero, so sprite frames and levelOffset
		// stop advancing; elsewhere they step once per wrap, e.g. mapTilesWide 4 and lastDelta 17
		// wrap every 4 paints.
		if (this.state == 90 || this.state == 3 || this.state == 103) {
			if (this.scrollPos == 0)
				this.scrollPos++;
		} else {
			this.scrollPos += this.lastDelta;
			if (this.scrollPos >= this.mapTilesWide * this.lastKey)
				this.scrollPos = 0;
		}

		drawTile(g, 0, 8, 176, 166, 15, this.scrollX, this.scrollY);

		// Entities with flag bit 0 set are drawn here, under the ball and player; the pass after
		// the player draws the rest on top.
		for (int i = 0; i < this.entityCount; i++) {

			if ((this.animations[i].flags & 0x1) != 0) {
				// Entities whose animation is at or past animationLimit are skipped; a frameCount
				// of 0 falls back to cell 0.
				if (!(this.animations[i].animation < this.animationLimit)) {

					continue;
				}
				if (this.scrollPos == 0)
					this.animations[i].frame++;
				if (this.animations[i].frame >= (this.animationSets[this.animations[i].animation]).frameCount) {
					this.animations[i].frame = 0;
				}
				int cx;
				if ((this.animationSets[this.animations[i].animation]).frameCount == 0) {
					cx = 0;
				} else {
					// The low 9 bits of a frame entry pick the cell; cells at or past frameCount2
					// are not drawn.
					cx = (this.animationSets[this.animations[i].animation]).frames[this.animations[i].frame] & 0x1FF;
				}
				if (cx < this.frameCount2) {
					drawClipped(g, this.animations[i].x - this.scrollX, this.animations[i].y - this.scrollY, (this.boxes[cx]).width, (this.boxes[cx]).height, 0, 0, cx | 0x1000);
				}
			}
		}

		if (this.state == 2 || this.state == 102 || this.state == 3 || this.state == 103) {
			g.setClip(this.boxLeft, this.boxTop, this.areaWidth, this.areaHeight);

			int ang = this.angle;
			int p0x = cosScaled(ang);
			// Negated because screen y grows downward.
			int p0y = -sinScaled(ang);
			int p1x = -p0x;
			int p1y = p0y;
			int trajLimit = this.pointerY;

			int sx = (this.posX >> 16) - this.scrollX;
			int sy = (this.posY >> 16) - this.scrollY;

			g.setColor(255, 255, 255);
			g.setClip(this.boxLeft, this.boxTop, this.areaWidth, this.areaHeight);
			// Dots are flashColor pixels apart, which must be positive; the stateTimer term shifts
			// them along the aim line each frame, and they stop at pointerY.
			for (int dStart = this.stateTimer >> 2, step = dStart % this.flashColor + this.flashTimer;
					step < trajLimit;
					step += this.flashColor) {

				// The >> 16 removes the fixed-point scale of the direction.
				int px = sx + ((p0x * step) >> 16);
				int py = sy + ((p0y * step) >> 16);

				g.fillRect(px + this.boxLeft, py + this.boxTop, 2, 2);
			}

		}

		if (this.state == 1) {
			// Steps every 4 ticks through 0, 1, 2, 1, swinging back and forth rather than jumping
			// 2 to 0.
			int i2 = this.stateTimer >> 2 & 0x3;
			if (i2 == 3)
				i2 = 1;
			drawClipped(g, (this.posX >> 16) - this.scrollX - 7, (this.posY >> 16) - this.scrollY - 6, 16, 15, 16 * i2, 0, 10);
		}

		// Adds squared speed, so a faster ball turns its rolling frame (distance >> 16 & 3)
		// sooner.
		if (this.state == 20)

			this.distance += (this.velX >> 8) * (this.velX >> 8) + (this.velY >> 8) * (this.velY >> 8);

		if (this.state != 21 && this.state != 22) {
			// menuCount 0 draws the rolling ball, 1 to 3 draw the frames at x 16, 20 and 24, and 4
			// or more draw nothing.
			if (this.menuCount == 0) {

				drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.distance >> 16 & 0x3) * 4, 0, 13);

			} else if (this.menuCount < 4) {

				drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.menuCount + 3) * 4, 0, 13);
			}
		}

		if (!(this.state == 1 ||

				this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7 || this.state == 8 || this.state == 40 || this.state == 50 || this.state == 101 || this.state == 102 || this.state == 103 || this.state >= 200)) {

			drawPlayer(g, this.savedX, this.frameCounter, this.scrollX, this.scrollY, this.angle, false);
		}

		for (int i = 0; i < this.entityCount; i++) {

			if ((this.animations[i].flags & 0x1) == 0) {
				if (!(this.animations[i].animation < this.animationLimit)) {

					continue;
				}
				if (this.scrollPos == 0)
					this.animations[i].frame++;
				if (this.animations[i].frame >= (this.animationSets[this.animations[i].animation]).frameCount) {
					this.animations[i].frame = 0;
				}
				int cx;
				if ((this.animationSets[this.animations[i].animation]).frameCount == 0) {
					cx = 0;
				} else {
					cx = (this.animationSets[this.animations[i].animation]).frames[this.animations[i].frame] & 0x1FF;
				}
				if (cx < this.frameCount2) {
					drawClipped(g, this.animations[i].x - this.scrollX, this.animations[i].y - this.scrollY, (this.boxes[cx]).width, (this.boxes[cx]).height, 0, 0, cx | 0x1000);
				}
			}
		}

		if (this.scrollPos == 0)
			this.levelOffset = ++this.levelOffset & 0xFF;

		if (this.state == 2 || this.state == 102 || this.state == 3 || this.state == 103 || this.state == 4) {

			drawPlayer(g, this.posX, this.posY, this.scrollX, this.scrollY, this.angle, (this.pointerY < 30));

			drawClipped(g, (this.posX >> 16) - this.scrollX - 1, (this.posY >> 16) - this.scrollY - 1, 4, 5, (this.distance >> 16 & 0x3) * 4, 0, 13);
		}

		int iii = abs(sinScaled(this.stateTimer << 3) >> 14);

		if (this.state > 100 &&
				this.state < 200) {

			// Shift binds looser than minus, so this compares against (maxX - areaWidth) << 16,
			// the right camera limit in 16.16 fixed point; an arrow shows only while the camera
			// can still move that way.
			if (this.animSpeed != this.maxX - this.areaWidth << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii, this.areaHeight / 2 - 6, 13, 13, 0, 0, 9);
			}
			if (this.animSpeed != this.maxX - this.areaWidth << 16 || this.cameraY2 > this.minY << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii - 3, -2 + iii + 3, 13, 13, 13, 0, 9);
			}
			if (this.cameraY2 > this.minY << 16) {
				drawClipped(g, this.areaWidth / 2 - 6, -2 + iii, 13, 13, 26, 0, 9);
			}
			if (this.animSpeed > this.minX << 16 || this.cameraY2 > this.minY << 16) {
				drawClipped(g, -2 + iii + 3, -2 + iii + 3, 13, 13, 39, 0, 9);
			}
			if (this.animSpeed > this.minX << 16) {
				drawClipped(g, -2 + iii, this.areaHeight / 2 - 6, 13, 13, 52, 0, 9);
			}
			if (this.animSpeed > this.minX << 16 || this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, -2 + iii + 3, this.areaHeight + 2 - 12 - iii - 3, 13, 13, 65, 0, 9);
			}
			if (this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, this.areaWidth / 2 - 6, this.areaHeight + 2 - 12 - iii, 13, 13, 78, 0, 9);
			}
			if (this.animSpeed != this.maxX - this.areaWidth << 16 || this.cameraY2 != this.maxY - this.areaHeight << 16) {
				drawClipped(g, this.areaWidth + 2 - 11 - iii - 3, this.areaHeight + 2 - 12 - iii - 3, 13, 13, 91, 0, 9);
			}
		}

		g.setClip(0, 0, 176, 182);

		if (this.cameraX != 1) {
			if (this.actionFlags[0] != 0) {
				// The shown hole number starts at 1.
				int lvl = this.levelIndex + 1;

				g.setClip(0, 0, 176, 182);

				int j = 0;
				// Six 30-pixel tiles cover x 0 to 179.
				for (; j <= 146; j += 30)
					drawTile(g, j, 0, 30, 9, 14, 0, 0);
				if (j != 176)
					drawTile(g, j, 0, 30, 9, 14, 0, 0);

				drawTile(g, 3, 0, 23, 8, 12, 0, 0);
				g.drawImage(this.images[12], 3, 0, 20);
				formatInt(this.tableTextBuf, lvl, 0);
				drawTextAligned(g, this.tableTextBuf, 12, 1, 17);
				drawTextAligned(g, this.stringTable[76], 30, 1, 18);

				formatInt(this.tableTextBuf, this.costs[this.levelIndex], 0);
				drawTextAligned(g, this.tableTextBuf, 54, 1, 17);
				formatInt(this.tableTextBuf, this.bounceCount, 0);
				drawTextAligned(g, this.stringTable[77], 65, 1, 18);
				drawTextAligned(g, this.tableTextBuf, 105, 1, 17);
			}

			drawTile(g, 3, 8, 3, 2, 12, 0, 8);
		}

		if (this.actionFlags[1] != 0) {
			int h = 8;

			g.setColor(0, 0, 255);
			g.setClip(0, 0, 176, 182);

			int i = 182 - h;
			int j = 0;
			for (; j <= 146; j += 30) {
				drawTile(g, j, i, 30, 9, 14, 0, 0);
			}

			if (j != 176)
				drawTile(g, j, i, 30, 9, 14, 0, 0);

			if (this.state == 23 || this.state == 24) {
				// The marker crosses the bar as stateTimer goes from 0 to transitionLength, which
				// must be nonzero; stateTimer 50 of 100 puts it at x 87.
				int sx = (this.stateTimer * 184) / this.transitionLength - 4 - 1;
				int sy = i + h - 5 - 1;
				drawTile(g, sx, sy, 4, 5, 13, 0, 0);
			}

			if (this.hintString > 0) {
				drawTextAligned(g, this.stringTable[this.hintString], 88, 175, 17);
			}
		}

		if (this.actionFlags[2] != 0) {

			if (this.state != 90) {
			}
		}

		if (this.state == 10) {
			int nn = (this.currentPlayer == 1) ? 97 : 96;

			short w1 = measureText(this.stringTable[nn], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			// Centres a box 10 pixels wider than the text on the 176-pixel screen; text 60 wide
			// starts at 53.
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			drawTextAligned(g, this.stringTable[nn], 88, 86, 1);
		}

		if (this.state == 8) {
			short w1 = measureText(this.stringTable[7], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 17);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 17);
			drawTextAligned(g, this.stringTable[7], 88, 86, 1);
		}

		if (this.state == 3) {
			int pw = 108;
			int ph = 20;
			// fw is the unfilled width: power 0 gives 88, leaving 20 pixels filled, and power
			// 32768 gives 0, a full bar.
			int fw = pw - (computePower() * 88 >> 15) - 20;
			drawClipped(g, (this.areaWidth - pw) / 2, this.areaHeight - ph - 2, pw - fw, ph, 0, 0, 8);
			drawClipped(g, (this.areaWidth - pw) / 2 + pw - fw, this.areaHeight - ph - 2, fw, ph, pw - fw, ph, 8);

			// Raised only for the marker and lowered right after; the two lines must stay paired.
			this.areaHeight += 5;
			drawClipped(g, (this.areaWidth - pw) / 2 + pw - fw - 8, this.areaHeight - ph - 7, 16, ph, 0, 0, 11);
			this.areaHeight -= 5;

			// Keeps the bottom bar on while power is shown.
			this.actionFlags[1] = 1;
		}

		if (this.state == 6) {
			short w1 = measureText(this.stringTable[174], 0, 1);

			g.setClip(0, 0, 176, 182);
			g.setColor(48, 103, 34);
			g.fillRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			g.setColor(255, 255, 255);
			g.drawRect(0 + (176 - w1 - 10 >> 1), 81, w1 + 10, 20);
			drawTextAligned(g, this.stringTable[174], 88, 86, 1);
		}

		// Runs once per finished hole because state becomes 90 at the end; stats count only
		// when cacheState is 1.
		if (this.state == 40) {
			if (this.cacheState == 1)
				this.holesPlayed++;

			if (!this.autoPlay) {
				if (this.cacheState == 1) {
					// Accumulates moves over or under the hole's cost, so it can drop below zero.
					this.strokesOverPar += this.bounceCount - this.costs[this.levelIndex];
				}
				if (this.bounceCount == 1) {
					if (this.cacheState == 1) {
						// A one-move finish on hole index 17 adds to perfectRounds only if holes 0 to
						// 16 were all done in one move.
						if (this.levelIndex == 17) {
							int ii;
							for (ii = 0; ii < 17 && this.holeDone[ii] == 1; ii++)
								;
							if (ii == 17) {
								this.perfectRounds++;
							}
						}
						this.holesInOne++;
					}
					playMusic(2);
				} else if (this.bounceCount < this.costs[this.levelIndex]) {
					playMusic(3);
				} else if (this.bounceCount == this.costs[this.levelIndex]) {
					playMusic(5);
				} else {
					playMusic(4);
				}
			} else if (this.bounceCount == 1) {
				playSound(2);
			} else if (this.bounceCount < this.costs[this.levelIndex]) {
				playSound(3);
			} else if (this.bounceCount == this.costs[this.levelIndex]) {
				playSound(5);
			} else {
				playSound(4);
			}

			if (this.autoPlay) {
				this.holeDone[this.levelIndex] = this.player1SavedStrokes;
				this.sizes[this.levelIndex] = this.player2SavedStrokes;
			} else {
				this.holeDone[this.levelIndex] = this.bounceCount;
			}

			if (this.cacheState == 1) {
				this.checkpointLevel = 0;
				this.bonus = 0;
				this.launched = true;
				this.ballPositions[this.depth] = this.bounceCount;
				// depth is raised only around saveRecords, which sees the next depth and launched
				// false once all 18 holes are stored.
				this.depth++;
				if (this.depth >= 18)
					this.launched = false;
				saveRecords();
				this.depth--;
			}
			this.ballActive[this.levelIndex] = true;
			this.state = 90;
			showHoleList();
		}

		g.setClip(0, 0, 176, 182);
	}

	private void drawTextAligned(Graphics g, byte[] string, int x, int y, int anchor) {
		drawTextAt(g, string, x, y, anchor, 0);
	}

	// Draws zero-terminated text; '`' starts a new line, 'r', 'l' and 'c' realign the line,
	// 't' advances to the next 16-pixel tab stop.
	private void drawTextAt(Graphics g, byte[] str, int x, int y, int anchor, int offset) {
		int x1 = x;
		if ((anchor & 0x1) != 0)
			x1 = x - measureText(str, offset, anchor) / 2;
		else if ((anchor & 0x4) != 0)
			x1 = x - measureText(str, offset, anchor);
		// Glyph bytes must lie in 32..95, the 64 entries of the width table; 0 ends the text.
		for (int src = offset; str[src] != 0; src++) {
			if (str[src] == 32) {
				if ((anchor & 0x20) != 0) {
					x1 += CourseTables.charWidths[0];
				} else if ((anchor & 0x10) != 0) {
					x1 += this.packedCharWidths[0] >> 3;
				} else {
					x1 += this.packedCharWidths[0] & 0x7;
				}
			} else if (str[src] == 96) {
				if ((anchor & 0x1) != 0) {
					x1 = alignedStart(str, src + 1, x, anchor);
				} else if ((anchor & 0x4) != 0) {
					x1 = x - measureText(str, src + 1, anchor);
				} else if ((anchor & 0x2) != 0) {
					x1 = x;
				}
				if ((anchor & 0x20) != 0) {
					// Line steps are 12, 6 and 9 pixels for the large, small and default fonts.
					y += 9 + 3;
				} else if ((anchor & 0x10) != 0) {
					y += 3 + 3;
				} else {
					y += 6 + 3;
				}
			} else if (str[src] == 114) {
				// 'r' aligns to the right edge at x + areaWidth, 'c' below centres on x +
				// areaWidth / 2.
				x1 = x + this.areaWidth - measureText(str, src + 1, anchor);
			} else if (str[src] == 108) {
				x1 = x;
			} else if (str[src] == 99) {
				x1 = alignedStart(str, src + 1, x + this.areaWidth / 2, anchor);
			} else if (str[src] == 116) {
				x1 += 16 - x1 % 16;
			} else {
				int w;
				if ((anchor & 0x20) != 0) {
					w = CourseTables.charWidths[str[src] - 32];
					g.setClip(x1, y, w + 1, 12);
					// Each font is one strip image starting at '!'; clipping to the glyph's cell
					// and shifting the strip by its pitch (12, 4 or 7) shows one glyph.
					g.drawImage(this.images[0], x1 - 12 * (str[src] - 33), y, 4 | 0x10);
				} else if ((anchor & 0x10) != 0) {
					w = this.packedCharWidths[str[src] - 32] >> 3;
					g.setClip(x1, y, w - 1, 6);
					g.drawImage(this.images[2], x1 - 4 * (str[src] - 33), y, 4 | 0x10);
				} else {
					w = this.packedCharWidths[str[src] - 32] & 0x7;
					g.setClip(x1, y, w + 1, 9);
					g.drawImage(this.images[1], x1 - 7 * (str[src] - 33), y, 4 | 0x10);
				}
				x1 += w;
			}
		}
	}

	/**
	 * Stops at the terminator or any control byte, so it measures only the current segment.
	 */
	private short measureText(byte[] str, int src, int anchor) {
		byte c;
		short w = 0;
		while ((c = str[src++]) != 0 && c != 96 && c != 114 && c != 108 && c != 99 && c != 116) {
			if ((anchor & 0x20) != 0) {
				w = (short) (w + CourseTables.charWidths[c - 32]);
			} else if ((anchor & 0x10) != 0) {
				w = (short) (w + (this.packedCharWidths[c - 32] >> 3));
			} else {
				w = (short) (w + (this.packedCharWidths[c - 32] & 0x7));
			}
		}
		return w;
	}

	private int alignedStart(byte[] str, int src, int x, int anchor) {
		return x - (measureText(str, src, anchor) >> 1);
	}

	// Writes value as zero-terminated decimal text into out at idx; returns the end index.
	private int formatInt(byte[] out, int value, int idx) {
		// Digits are written lowest first, the sign last, then reversed: -42 is built as "24-" and
		// turned into "-42".
		int val2 = (value < 0) ? -value : value;
		int j = 0;
		do {
			out[idx + j] = (byte) (val2 % 10 + 48);
			j++;
			val2 /= 10;
		} while (val2 > 0);

		if (value < 0)
			out[idx + j++] = 45;

		out[idx + j] = 0;

		int k = idx + j - 1, l = idx;
		while (l < k) {
			byte by = out[l];
			out[l++] = out[k];
			out[k--] = by;
		}

		// Returns the index of the terminator, so more text can be appended there; tableTextBuf fits 7
		// characters.
		return idx + j;
	}

	// Reads the strings of /str.txt, separated by control characters, into stringTable[1..175].
	private void loadStrings() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/str.txt"));
		this.stringTable = new byte[176][];
		try {
			int i = 1;
			// Entry 0 stays null; the end of the resource throws EOFException, which ends the
			// loop.
			while (i < 176) {
				int idx;
				byte b;
				// Any byte below 32 ends a string; runs of separators such as CR LF yield empty
				// strings, which are skipped without using an index.
				for (idx = 0; (b = dis.readByte()) >= 32;)
					this.cellTextBuf[idx++] = b;
				if (idx != 0) {
					this.cellTextBuf[idx++] = 0;
					this.stringTable[i] = new byte[idx];
					for (int j = 0; j < idx; j++) {
						this.stringTable[i][j] = this.cellTextBuf[j];
					}
					i++;
				}
			}
			dis.close();
		} catch (IOException iOException) {
			try {
				dis.close();
			} catch (IOException closeException) {
			}
		}
		System.gc();
	}

	private int copyText(byte[] text, int offset) {
		int j = 0;
		// Stops at a terminator or the end of text, then terminates the copy and returns that
		// index for chaining.
		for (; j < text.length && text[j] != 0; j++)
			this.cellTextBuf[offset + j] = text[j];
		this.cellTextBuf[offset + j] = 0;
		return offset + j;
	}

	public void dispatchCommand(Command cmd) {
		// No click in state 1, nor in state 2 while cursorIndex is 2 or less.
		if (this.currentState != 1 && (this.currentState != 2 || this.cursorIndex > 2)) {
			playSound(1);
		}
		switch (this.currentState) {
		case 1:
			handleGameCommand(cmd);
			break;
		case 3:
			handleStartCommand(cmd);
			break;
		case 2:
			handleOptionCommand(cmd);
			break;
		case 5:
			handleCellCommand(cmd);
			break;
		case 6:
			handleHelpCommand(cmd);
			break;
		// States 15 and 16 share one handler.
		case 15:
			handleDigitCommand(cmd);
			break;
		case 16:
			handleDigitCommand(cmd);
			break;
		case 7:
			handleAddDigit(cmd);
			break;
		case 8:
			handleBackCommand(cmd);
			break;
		case 9:
			handleMenuCommand(cmd);
			break;
		case 10:
			handleCancelCommand(cmd);
			break;
		case 11:
			handleInfoCommand(cmd);
			break;
		case 12:
			handleLeftCommand(cmd);
			break;
		case 13:
			handleSoftAltCommand(cmd);
			break;
		case 14:
			handleMenuOk(cmd);
			break;
		case 18:
			handleConfirmCommand(cmd);
			break;
		}
	}

	public byte[] tableTextBuf = new byte[8];

	public byte[][] stringTable;

	public int[] ballPositions = new int[18];

	private byte[] packedCharWidths = new byte[64];

	public short scrollX;

	public Box[] boxes;

	public int frameCount2;

    public long lastFrameTime;
    public int animFrame2 = 0;
    public boolean soundEnabled;
    public int avatarSetting;
    public int[] wordPositions = new int[256];
    public int[][] tableData;
    public int firstRow;
    public int visibleRows;
    public int headerY;
    public int cellSize;
    public int pageIndex;
    public int counter;
    public int screenState;
    public int baseX;
    public int baseY;
    public int baseW;
    public int baseH;
    public boolean confirmMode;
    public int[] cellOrder = new int[18];
    public int extraValue;
    private Command backCmd;

    /** Draws the scorecard box: hole, par and score columns plus a totals row. */
    public void paintPanel(Graphics graphics) {
        int bodyRows = visibleRows;
        int[] colXs = new int[4];
        int puttTotal = 0;
        int shotTotal = 0;
        int playedPar = 0;
        // Sums shots and putts over cellOrder until the -1 sentinel or 18 entries. Par is added
        // only for holes with a shot or putt, so the bracketed totals compare against holes
        // actually played.
        int j = -1;
        do {
            j++;
            int hole = cellOrder[j];
            if (hole == -1)
                break;
            shotTotal += holeDone[hole];
            puttTotal += sizes[hole];
            if (holeDone[hole] != 0 || sizes[hole] != 0)
                playedPar += costs[hole];
        } while (cellOrder[j] != -1 && j < 17);
        int totalPar = 0;
        j = 0;
        // cellOrder[0] is read before any sentinel check, so the list must hold at least one hole.
        do {
            totalPar += costs[cellOrder[j]];
        } while (++j != 18 && cellOrder[j] != -1 && j < 18);
        int scoreX = 0;
        int scorePos = 0;
        // The saved rectangle is restored before update and paintScene so the scene behind the box
        // uses it. The box geometry is assigned only afterwards.
        boxLeft = baseX;
        boxTop = baseY;
        areaWidth = baseW;
        areaHeight = baseH;
        update();
        paintScene(graphics);
        int boxX = 5;
        int boxW = 166;
        // Example: 9 body rows give (9 + 2) * 9 + 20 = 119. Add 6 for the scroll markers to get
        // 125, and boxY = (182 - 125) / 2 = 28.
        int boxH = (bodyRows + 2) * 9 + 12 + 8;
        if (itemCount > cellSize)
            boxH += 6;
        int boxY = (182 - boxH) / 2;
        boxLeft = boxX;
        boxTop = boxY;
        areaWidth = boxW;
        areaHeight = boxH;
        graphics.setClip(0, 0, 176, 182);
        graphics.setColor(48, 103, 34);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(boxX, boxY, boxW, boxH);
        int tableX = boxLeft + areaWidth / 2;
        int curY = boxTop + 2;
        if (headerY > 0) {
            drawTextAligned(graphics, stringTable[headerY], tableX, curY, 33);
            curY += 12;
            short titleWidth = measureText(stringTable[headerY], 0, 33);
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(tableX - titleWidth / 2, curY, tableX - titleWidth / 2 + titleWidth, curY);
            curY += 2;
        }
        int cellW = 38;
        int cumW = cellW * 4;
        int tableDrawX = boxLeft + (areaWidth - cumW) / 2;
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
        drawTextAligned(graphics, stringTable[57], colXs[0] - cellW / 2, curY + 1, 1);
        tableX += 33;
        drawTextAligned(graphics, stringTable[58], colXs[1] - cellW / 2, curY + 1, 1);
        tableX += 33;
        if (autoPlay) {
            drawTextAligned(graphics, stringTable[60], colXs[2] - cellW / 2, curY + 1, 1);
            drawTextAligned(graphics, stringTable[61], colXs[3] - cellW / 2, curY + 1, 1);
        } else {
            // Without putt columns, the score heading is centred on colXs[2] = 126, the middle of
            // the last two columns together.
            drawTextAligned(graphics, stringTable[59], colXs[2], curY + 1, 1);
        }
        curY += 9;
        // Clamp the top first, then the floor, so a list shorter than the window starts at row 0.
        // Every row in the window must still map to a real hole index.
        if (cursorIndex + bodyRows > itemCount)
            cursorIndex = itemCount - bodyRows;
        if (cursorIndex < 0)
            cursorIndex = 0;
        for (int row = cursorIndex; row < cursorIndex + bodyRows; row++) {
            int holeIdx = cellOrder[row];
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
            if (levelIndex == holeIdx) {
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
            byte parVal = costs[holeIdx];
            codeBuffer[0] = 0;
            // Holes are shown 1-based.
            formatInt(codeBuffer, holeIdx + 1, 0);
            drawTextAligned(graphics, codeBuffer, colXs[0] - cellW / 2, curY + 1, 1);
            codeBuffer[0] = 0;
            formatInt(codeBuffer, parVal, 0);
            drawTextAligned(graphics, codeBuffer, colXs[1] - cellW / 2, curY + 1, 1);
            if (holeDone[holeIdx] != 0) {
                formatInt(codeBuffer, holeDone[holeIdx], 0);
                scoreX += holeDone[holeIdx] - parVal;
            } else {
                // An unplayed hole shows '-' (45).
                codeBuffer[0] = 45;
                codeBuffer[1] = 0;
            }
            if (!autoPlay) {
                drawTextAligned(graphics, codeBuffer, colXs[2], curY + 1, 1);
            } else {
                drawTextAligned(graphics, codeBuffer, colXs[2] - cellW / 2, curY + 1, 1);
                if (sizes[holeIdx] != 0) {
                    formatInt(codeBuffer, sizes[holeIdx], 0);
                    scorePos += sizes[holeIdx] - parVal;
                } else {
                    codeBuffer[0] = 45;
                    codeBuffer[1] = 0;
                }
                drawTextAligned(graphics, codeBuffer, colXs[3] - cellW / 2, curY + 1, 1);
            }
            curY += 9;
        }
        int totalY = curY;
        curY++;
        drawTextAligned(graphics, stringTable[62], colXs[0], curY + 1, 4);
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
        formatInt(codeBuffer, totalPar, 0);
        drawTextAligned(graphics, codeBuffer, colXs[1] - cellW / 2, curY + 1, 1);
        // totals are written as "total (total - par of played holes)"
        if (autoPlay) {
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
        if (autoPlay) {
            int c1 = colXs[2];
            int c2 = c1;
            int c3 = headerYBase;
            int c4 = totalY + 9 + 1;
            graphics.setColor(31, 64, 31);
            graphics.drawLine(c1, c3, c2, c4);
        }
        curY += 9;
        // '[' and ']' mark more rows above or below the window.
        if (cursorIndex > 0) {
            cellTextBuf[0] = 91;
            cellTextBuf[1] = 0;
            drawTextAligned(graphics, cellTextBuf, blockX + blockW - 12, curY, 4);
        }
        if (cursorIndex + bodyRows < itemCount) {
            cellTextBuf[0] = 93;
            cellTextBuf[1] = 0;
            drawTextAligned(graphics, cellTextBuf, blockX + blockW - 9, curY, 2);
        }
        // Counts down once per painted frame and never goes below 0.
        if (pageIndex > 0)
            pageIndex--;
    }

    private void resetCounter() {
        counter = 0;
    }

    /** Draws the wrapped text lines of cellTextBuf, starting at line cursorIndex. */
    public void paintList(Graphics graphics) {
        // Row count comes from areaHeight as it is on entry, before the boxed branch below overwrites
        // the panel rectangle. x and y are fixed here too, so they also use the entry rectangle.
        int j = areaHeight / 9;
        int x = centered ? (boxLeft + areaWidth / 2) : boxLeft;
        int y = boxTop;
        if (!confirmMode && !centered) {
            graphics.drawImage(images[4], 0, 0, 20);
            if (headerY > 0) {
                drawTextAligned(graphics, stringTable[headerY], 88, 56, 33);
                short width = measureText(stringTable[headerY], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 68, 88 - width / 2 + width, 68);
            }
        } else {
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            update();
            paintScene(graphics);
            boxLeft = 3;
            boxTop = 55;
            areaWidth = 170;
            areaHeight = 86;
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(0, 39, 176, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 39, 175, 39);
            graphics.drawLine(0, 39, 0, 143);
            graphics.drawLine(175, 39, 175, 143);
            graphics.drawLine(0, 143, 176, 143);
            if (headerY > 0) {
                drawTextAligned(graphics, stringTable[headerY], 88, 41, 33);
                short width = measureText(stringTable[headerY], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 53, 88 - width / 2 + width, 53);
            }
        }
        int k = j;
        if (k > itemCount)
            k = itemCount;
        for (int l = cursorIndex; l < cursorIndex + k; l++) {
            // Line l spans wordPositions[l] up to wordPositions[l + 1], so wrapText must have run
            // on the same cellTextBuf. cursorIndex + k must not pass its returned count.
            int i1 = wordPositions[l];
            int j1 = wordPositions[l + 1] - i1;
            codeBuffer[0] = 0;
            for (int j2 = 0; j2 < j1; j2++)
                codeBuffer[j2] = cellTextBuf[j2 + i1];

            codeBuffer[j1] = 0;
            drawTextAligned(graphics, codeBuffer, x, y, centered ? 1 : 2);
            y += 9;
        }

        if (!confirmMode && !centered) {
            if (cursorIndex > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 166, 2);
            }
            if (cursorIndex + k < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 166, 2);
            }
        } else {
            if (cursorIndex > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 134, 2);
            }
            if (cursorIndex + k < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 134, 2);
            }
        }
        if (pageIndex > 0)
            pageIndex--;
    }

    /**
     * Splits the zero-terminated text in cellTextBuf into lines that fit areaWidth,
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
                int charWidth = packedCharWidths[c - 32] & 7;
                // On overflow, back up to the last space or '`' and start the next line just after
                // it. The loop increment then resumes there. Any overflowing line must contain
                // such a break byte.
                if (k + charWidth >= areaWidth) {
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
            if (++animFrame2 >= 4)
                animFrame2 = 0;
            lastFrameTime = l1;
        }
        if (confirmMode) {
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            update();
            paintScene(graphics);
            boxLeft = 3;
            boxTop = 55;
            areaWidth = 170;
            areaHeight = 86;
            graphics.setClip(0, 0, 176, 182);
            graphics.setColor(48, 103, 34);
            graphics.fillRect(0, 39, 176, 104);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, 39, 175, 104);
            if (headerY > 0) {
                drawTextAligned(graphics, stringTable[headerY], 88, 41, 33);
                short width = measureText(stringTable[headerY], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 53, 88 - width / 2 + width, 53);
            }
        } else {
            graphics.drawImage(images[4], 0, 0, 20);
            if (headerY > 0) {
                drawTextAligned(graphics, stringTable[headerY], 88, 56, 33);
                short width = measureText(stringTable[headerY], 0, 33);
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(255, 255, 255);
                graphics.drawLine(88 - width / 2, 68, 88 - width / 2 + width, 68);
            }
        }
        int y = confirmMode ? 56 : 80;
        // Draws rows firstRow to firstRow + visibleRows - 1, so tableData needs at least that
        // many rows.
        for (int row = firstRow; row < firstRow + visibleRows; row++) {
            int Width;
            if (screenState == 11) {
                // numbered entry: two-character index, ". " and the entry name
                int num = tableData[row][0] + 1;
                cellTextBuf[0] = (byte) (num > 9 ? 49 : 32);
                cellTextBuf[1] = (byte) (48 + (num > 9 ? num - 10 : num));
                cellTextBuf[2] = 46;
                cellTextBuf[3] = 32;
                copyString(names[tableData[row][0]], cellTextBuf, 4);
                Width = measureText(cellTextBuf, 0, (byte) tableData[row][4]);
            } else {
                Width = measureText(stringTable[tableData[row][0]], 0, (byte) tableData[row][4]);
            }
            if (row == cursorIndex) {
                // x becomes the left edge of the highlight. Anchor bit 1 centres on the table x,
                // and bit 4 ends the text there.
                int x = tableData[row][2];
                if ((tableData[row][4] & 1) == 1)
                    x -= Width >> 1;
                else if ((tableData[row][4] & 4) == 4)
                    x -= Width;
                // On menu 4 the highlight is widened to cover the value drawn after the label, 22
                // or 33 pixels by state. The avatarSetting value is drawn only without the back
                // layout, and only then widened.
                if (screenState == 4) {
                    if (cursorIndex == 0) {
                        if (musicOn)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (cursorIndex == 1) {
                        if (soundEnabled)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (cursorIndex == 2) {
                        if (ready)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (cursorIndex == 3) {
                        if (previewOn)
                            Width += 22;
                        else
                            Width += 33;
                    } else if (cursorIndex == 4 && !confirmMode) {
                        if (avatarSetting == 0)
                            Width += 66;
                        else if (avatarSetting == 1)
                            Width += 44;
                        else
                            Width += 66;
                    }
                }
                graphics.setClip(0, 0, 176, 182);
                graphics.setColor(157, 48, 48);
                graphics.fillRect(x - 2, y - 1, Width + 4, 13);
                // The cursor image holds 4 frames of 12 pixels side by side. Clipping to one 12 by
                // 12 cell and shifting by animFrame2 * 12 shows a single frame.
                graphics.setClip(x - 16, y, 12, 12);
                graphics.drawImage(images[3], x - 16 - animFrame2 * 12, y, 20);
            } else {
                int x = tableData[row][2];
                if ((tableData[row][4] & 1) == 1)
                    x -= Width >> 1;
                else if ((tableData[row][4] & 4) == 4)
                    x -= Width;
            }
            if (screenState == 11)
                drawTextAligned(graphics, cellTextBuf, tableData[row][2], y, tableData[row][4]);
            else
                drawTextAligned(graphics, stringTable[tableData[row][0]], tableData[row][2], y, tableData[row][4]);
            // Row step must match the 14-pixel step used for the option values below.
            if (confirmMode)
                y += 14;
            else if (screenState == 11)
                y += 11;
            else
                y += 14;
        }

        switch (screenState) {
            case 4: {
                // option values shown after each visible option label
                int baseY = confirmMode ? 56 : 80;
                int ys = confirmMode ? 14 : 14;
                if (0 >= firstRow && 0 < firstRow + visibleRows) {
                    int ly = baseY + ys * (0 - firstRow);
                    // Widths come from OPTIONS_MENU while x comes from tableData, so both must
                    // describe the same rows.
                    short wd = measureText(stringTable[CourseTables.OPTIONS_MENU[0][0]], 0, (byte) CourseTables.OPTIONS_MENU[0][4]);
                    if (musicOn)
                        drawTextAligned(graphics, stringTable[36], tableData[0][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, stringTable[37], tableData[0][2] + wd, ly, 34);
                }
                if (1 >= firstRow && 1 < firstRow + visibleRows) {
                    int ly = baseY + ys * (1 - firstRow);
                    short wd = measureText(stringTable[CourseTables.OPTIONS_MENU[1][0]], 0, (byte) CourseTables.OPTIONS_MENU[1][4]);
                    if (soundEnabled)
                        drawTextAligned(graphics, stringTable[36], tableData[1][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, stringTable[37], tableData[1][2] + wd, ly, 34);
                }
                if (2 >= firstRow && 2 < firstRow + visibleRows) {
                    int ly = baseY + ys * (2 - firstRow);
                    short wd = measureText(stringTable[CourseTables.OPTIONS_MENU[2][0]], 0, (byte) CourseTables.OPTIONS_MENU[2][4]);
                    if (ready)
                        drawTextAligned(graphics, stringTable[36], tableData[2][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, stringTable[37], tableData[2][2] + wd, ly, 34);
                }
                if (3 >= firstRow && 3 < firstRow + visibleRows) {
                    int ly = baseY + ys * (3 - firstRow);
                    short wd = measureText(stringTable[CourseTables.OPTIONS_MENU[3][0]], 0, (byte) CourseTables.OPTIONS_MENU[3][4]);
                    if (previewOn)
                        drawTextAligned(graphics, stringTable[36], tableData[3][2] + wd, ly, 34);
                    else
                        drawTextAligned(graphics, stringTable[37], tableData[3][2] + wd, ly, 34);
                }
                if (4 >= firstRow && 4 < firstRow + visibleRows) {
                    int ly = baseY + ys * (4 - firstRow);
                    short wd = measureText(stringTable[CourseTables.OPTIONS_MENU[4][0]], 0, (byte) CourseTables.OPTIONS_MENU[4][4]);
                    if (!confirmMode) {
                        if (avatarSetting == 0)
                            drawTextAligned(graphics, stringTable[89], tableData[4][2] + wd, ly, 34);
                        else if (avatarSetting == 1)
                            drawTextAligned(graphics, stringTable[90], tableData[4][2] + wd, ly, 34);
                        else
                            drawTextAligned(graphics, stringTable[91], tableData[4][2] + wd, ly, 34);
                    }
                }
                break;
            }
            default:
                break;
        }

        // Marker y is 166 on the full-screen image layout and 134 inside the boxed panel.
        if (!confirmMode && !centered) {
            if (firstRow > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 166, 2);
            }
            if (firstRow + visibleRows < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 166, 2);
            }
        } else {
            if (firstRow > 0) {
                tableTextBuf[0] = 91;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 159, 134, 2);
            }
            if (firstRow + visibleRows < itemCount) {
                tableTextBuf[0] = 93;
                tableTextBuf[1] = 0;
                drawTextAligned(graphics, tableTextBuf, 166, 134, 2);
            }
        }
        if (pageIndex > 0)
            pageIndex--;
    }

    /** Set when music was stopped to vibrate, so it can be resumed on leaving the options */
    public boolean musicEnabled = false;

    public int bestStrokes;

    public int timeLimit;

    /** Best result relative to par */
    public int bestRound;

    public int elapsedTicks;

    /**
     * Raised only by an under-par 18-hole round, to one more than elapsedTicks.
     */
    public int unlockedCourses;

    /** Layout table of the hole picker */
    public int[][] numberGrid = new int[9][5];

    public long lastTime;

    public int columnCount;

    public int fadeTarget;

    public int cursorX;

    public int baseValue;

    /** How the next hole is chosen */
    public int gridWidth;

    public int pausedState;

    public boolean exitPending;

    public int holeNumber;

    private Command fireCommand = null;

    private Command exitCommand, acceptCommand;

    private Player[] sfxPlayers = null;

    public Segment[] actors;

    /**
     * Handle a command on the single hole start screen.
     *
     * @param command the pressed command
     */
    public void handleDigitCommand(Command command) {
        if (command == acceptCommand) {
            switch (cursorIndex) {
                case 0:
                    releaseImages();
                    levelIndex = levelIndex;
                    // Replays only this hole: a one-entry order ended by -1, started at position
                    // 0.
                    cellOrder[0] = levelIndex;
                    cellOrder[1] = -1;
                    cacheState = 4;
                    maxShots = 0;
                    restartLevel();
                    break;
                case 1:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the pause menu.
     *
     * @param command the pressed command
     */
    public void handleMenuOk(Command command) {
        // The back command and row 0 both resume the game with identical steps; keep the two in
        // step when changing either.
        if (command == backCommand3) {
            confirmMode = false;
            // The box is restored from the base values, which showResultScreen overwrites while
            // paused, before the game screen returns.
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            setScreenState(28, 24);
            state = pausedState;
            exitHardMode(false);
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
        } else {
            switch (cursorIndex) {
                case 0:
                    /* resume the game */
                    confirmMode = false;
                    boxLeft = baseX;
                    boxTop = baseY;
                    areaWidth = baseW;
                    areaHeight = baseH;
                    setScreenState(28, 24);
                    state = pausedState;
                    exitHardMode(false);
                    setCommands(okCommand, hasAltCommand ? cancelCommand : null);
                    break;
                case 1:
                    setScreenState(28, 26);
                    showHoleList();
                    break;
                case 2:
                    setScreenState(28, 18);
                    showLevelInfo(2);
                    break;
                case 3:
                    setScreenState(28, 18);
                    showLevelInfo(4);
                    break;
                case 4:
                    setScreenState(28, 13);
                    showHelpScreen();
                    break;
                case 5:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the cancel command.
     * Routes back to whichever screen is active.
     *
     * @param command the pressed command
     */
    public void handleSoftAltCommand(Command command) {
        // A pending exit is checked first and wins over the pause state.
        if (exitPending) {
            setScreenState(28, 12);
            showResultScreen();
        } else if (confirmMode) {
            confirmMode = false;
            setScreenState(28, 3);
            releaseImages();
            showMainMenu();
        } else {
            setScreenState(28, 4);
            showOptionsMenu();
        }
    }

    /**
     * Handle the answer to a dialog, chosen by the current dialog ID.
     *
     * @param command the pressed command
     */
    public void handleLeftCommand(Command command) {
        if (command == yesCommand) {
            switch (columnCount) {
                case 1:
                    startNewGame();
                    break;
                case 2:
                    confirmMode = false;
                    exitHardMode(false);
                    bonus = 0;
                    startRound(true);
                    setCommands(okCommand, hasAltCommand ? cancelCommand : null);
                    break;
                case 3:
                    confirmMode = false;
                    break;
                case 4:
                    confirmMode = false;
                    setScreenState(28, 3);
                    releaseImages();
                    showMainMenu();
                    break;
                case 5:
                    /* clear the statistics */
                    bestRound = 200;
                    timeLimit = 50;
                    holesInOne = 0;
                    strokesOverPar = 0;
                    holesPlayed = 0;
                    perfectRounds = 0;
                    saveRecords();
                    setScreenState(28, 19);
                    showToggle(true);
                    break;
                case 6:
                    reset(true);
                    launched = false;
                    // launched is cleared before saving, so the saved state has no game to resume.
                    saveRecords();
                    setScreenState(28, 19);
                    showToggle(false);
                    break;
                case 12:
                    setScreenState(28, 5);
                    showLevelMenu();
                    break;
                case 13:
                    setScreenState(28, 28);
                    resourcesLoaded = false;
                    break;
                case 14:
                    // Clears both totals before the hole is replayed.
                    for (int i = 0; i < 18; i++) {
                        holeDone[i] = sizes[i] = 0;
                    }
                    restartLevel();
                    break;
                default:
                    break;
            }
        } else {
            switch (columnCount) {
                case 1:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 2:
                case 3:
                case 4:
                    setScreenState(28, 25);
                    showPauseMenu();
                    break;
                case 5:
                    setScreenState(28, 12);
                    showResultScreen();
                    break;
                case 6:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                case 12:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 13:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                case 14:
                    setScreenState(28, 3);
                    showMainMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the back command.
     *
     * @param command the pressed command
     */
    public void handleBackCommand(Command command) {
        setScreenState(28, 3);
        showMainMenu();
    }

    /**
     * Handle the info command.
     *
     * @param command the pressed command
     */
    public void handleInfoCommand(Command command) {
        if (cacheState == 4) {
            setScreenState(28, 23);
            showCourseSelect();
        } else {
            setScreenState(28, 5);
            showMainMenu();
        }
    }

    /**
     * Handle the cancel command.
     *
     * @param command the pressed command
     */
    public void handleCancelCommand(Command command) {
        // Outside a game with no centered box this is a plain return to the main menu. Otherwise
        // it resumes the game the way the pause menu does.
        if (!centered && !confirmMode) {
            setScreenState(28, 3);
            showMainMenu();
        } else {
            confirmMode = false;
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            centered = false;
            setScreenState(28, 24);
            state = pausedState;
            exitHardMode(false);
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
        }
    }

    /**
     * Handle the confirm command.
     *
     * @param command the pressed command
     */
    public void handleConfirmCommand(Command command) {
        if (centered) {
            confirmMode = false;
            boxLeft = baseX;
            boxTop = baseY;
            areaWidth = baseW;
            areaHeight = baseH;
            centered = false;
            setScreenState(28, 24);
            state = pausedState;
            // The commands saved in fireCommand and backCommand are put back before the fields are
            // cleared; clearing first would pass null to setCommands.
            setCommands(fireCommand, backCommand);
            fireCommand = null;
            backCommand = null;
            exitHardMode(false);
        } else {
            setScreenState(28, 13);
            showHelpScreen();
        }
    }

    /**
     * Handle a command in the help menu.
     *
     * @param command the pressed command
     */
    public void handleMenuCommand(Command command) {
        if (command == backCommand3) {
            if (confirmMode) {
                setScreenState(28, 25);
                showPauseMenu();
            } else {
                setScreenState(28, 3);
                showMainMenu();
            }
        } else {
            switch (cursorIndex) {
                case 0:
                    setScreenState(28, 14);
                    showTitleMenu();
                    break;
                case 1:
                    setScreenState(28, 15);
                    showIntro();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the play mode menu.
     *
     * @param command the pressed command
     */
    public void handleStartCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 3);
            showMainMenu();
        } else {
            switch (cursorIndex) {
                case 0:
                    cacheState = 2;
                    autoPlay = false;
                    bestStrokes = 0;
                    // Both totals start at zero before a format is chosen, so checkGameEnd
                    // compares only this game.
                    for (int i2 = 0; i2 < 18; i2++) {
                        sizes[i2] = holeDone[i2] = 0;
                    }
                    setScreenState(28, 9);
                    showSpeedMenu();
                    break;
                case 1:
                    cacheState = 2;
                    autoPlay = true;
                    bestStrokes = 1;
                    for (int i2 = 0; i2 < 18; i2++) {
                        sizes[i2] = holeDone[i2] = 0;
                    }
                    setScreenState(28, 9);
                    showSpeedMenu();
                    break;
                case 2:
                    cacheState = 4;
                    autoPlay = false;
                    for (int i2 = 0; i2 < 18; i2++) {
                        holeDone[i2] = 0;
                        // Filling cellOrder with -1 lets the hole picker store its first pick at
                        // slot 0.
                        cellOrder[i2] = -1;
                    }
                    setScreenState(28, 10);
                    showNumberMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the options menu.
     *
     * @param command the pressed command
     */
    public void handleOptionCommand(Command command) {
        if (command == backCommand3) {
            if (confirmMode) {
                // Music is resumed only while paused in a game; the main menu starts its own track
                // in showMainMenu.
                if (musicEnabled) {
                    playMusic(1);
                }
                setScreenState(28, 25);
                showPauseMenu();
            } else {
                setScreenState(28, 3);
                showMainMenu();
            }
            // Cleared on both paths, so a later visit to the options starts with no pending
            // resume.
            musicEnabled = false;
        } else {
            switch (cursorIndex) {
                case 0:
                    /* toggle music */
                    if (musicOn) {
                        musicOn = false;
                    } else {
                        musicOn = true;
                    }
                    if (musicOn) {
                    }
                    if (musicOn) {
                        // Track 1 plays while paused in a game and track 0 in the menus, matching
                        // playMusic(0) in showMainMenu.
                        if (confirmMode) {
                            playMusic(1);
                        } else {
                            playMusic(0);
                        }
                    } else {
                        stopAllSound();
                    }
                    saveRecords();
                    repaint();
                    break;
                case 1:
                    /* toggle sound */
                    if (soundEnabled) {
                        soundEnabled = false;
                    } else {
                        // Turning sound on stops anything still playing and plays sound 0 at once
                        // as a sample.
                        soundEnabled = true;
                        stopAllSound();
                        playSound(0);
                    }
                    saveRecords();
                    repaint();
                    break;
                case 2:
                    /* toggle vibration */
                    if (ready) {
                        ready = false;
                    } else {
                        ready = true;
                    }
                    if (ready) {
                        // Music is stopped for the vibration. musicEnabled records this, so
                        // leaving the options while paused restarts track 1.
                        musicEnabled = true;
                        stopAllSound();
                        vibrate(250, true);
                    }
                    saveRecords();
                    repaint();
                    break;
                case 3:
                    /* toggle hints */
                    if (previewOn) {
                        previewOn = false;
                    } else {
                        previewOn = true;
                    }
                    saveRecords();
                    repaint();
                    break;
                case 4:
                    /* cycle avatarSetting 0-2 */
                    if (confirmMode) {
                        setScreenState(28, 18);
                        showLevelInfo(6);
                        break;
                    }
                    avatarSetting++;
                    // Cycles 0, 1, 2, then back to 0.
                    avatarSetting %= 3;
                    saveRecords();
                    repaint();
                    break;
                case 5:
                    setScreenState(28, 18);
                    showLevelInfo(6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Start a new game over all 18 holes.
     */
    public void startNewGame() {
        autoPlay = false;
        launched = true;
        elapsedTicks = 0;
        depth = 0;
        checkpointLevel = 0;
        bonus = 0;
        checkpointX = 0;
        checkpointY = 0;
        for (int i2 = 0; i2 < 18; i2++) {
            ballPositions[i2] = 0;
        }
        for (int i = 0; i < 18; i++) {
            // No -1 terminator is written: mode 1 moves through the holes by depth in
            // recordTimeSample, not by cellOrder.
            cellOrder[i] = i;
        }
        for (int i = 0; i < 18; i++) {
            holeDone[i] = 0;
        }
        bestStrokes = 1;
        baseValue = 0;
        levelIndex = 0;
        // Saved with depth and launched already set, so the stored state points at hole 0.
        saveRecords();
        cacheState = 1;
        resetCounter();
        restartLevel();
    }

    /**
     * Handle a command in the main menu.
     *
     * @param command the pressed command
     */
    public void handleGameCommand(Command command) {
        if (command == exitCommand) {
            showLevelInfo(13);
        } else {
            /* the menu with the Resume option maps its rows to the shared item IDs */
            if (launched) {
                cursorIndex = tableData[cursorIndex][1];
            }
            // After the mapping above, cursorIndex holds an item ID rather than a row, so cases 16
            // and 17 are only reached through menuLayoutB.
            switch (cursorIndex) {
                case 0:
                    startNewGame();
                    break;
                case 1:
                    showLevelInfo(12);
                    break;
                case 2:
                    setScreenState(28, 12);
                    showResultScreen();
                    break;
                case 3:
                    setScreenState(28, 4);
                    showOptionsMenu();
                    break;
                case 4:
                    setScreenState(28, 13);
                    showHelpScreen();
                    break;
                case 5:
                    setScreenState(28, 16);
                    showVersion();
                    break;
                case 16:
                    /* resume the game in progress */
                    autoPlay = false;
                    if (launched) {
                        for (int i2 = 0; i2 < 18; i2++) {
                            // Copy the recorded strokes, then clear every entry from depth on,
                            // since those holes are not yet played in the resumed game.
                            holeDone[i2] = ballPositions[i2];
                        }
                        for (int j = depth; j < 18; j++) {
                            holeDone[j] = 0;
                        }
                        for (int i2 = 0; i2 < 18; i2++) {
                            cellOrder[i2] = i2;
                        }
                        bestStrokes = 1;
                        // These are the same restart values recordTimeSample uses between holes,
                        // so a resumed game continues at the next unplayed hole.
                        baseValue = elapsedTicks;
                        levelIndex = depth;
                        cacheState = 1;
                        resetCounter();
                        restartLevel();
                    }
                    break;
                case 17:
                    showLevelInfo(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the hole selection menu.
     *
     * @param command the pressed command
     */
    public void handleCellCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 5);
            showLevelMenu();
        } else {
            for (int i = 0; i < 18; i++) {
                // Per-hole totals are cleared for every format before the first hole starts.
                holeDone[i] = sizes[i] = 0;
            }
            switch (cursorIndex) {
                case 0: {
                    // 3 consecutive holes from a random start
                    int random = randomNonNegative();
                    if (random < 0) {
                        // Maps a negative value to a non-negative one without overflow: -1 becomes
                        // 0 and Integer.MIN_VALUE becomes Integer.MAX_VALUE, which plain negation
                        // could not do.
                        random = -1 - random;
                    }
                    // Start is 0-14, so the third hole is at most 16 and stays inside the 18
                    // holes. A draw of 44 gives start 14 and holes 14, 15, 16.
                    int start = random % 15;
                    levelIndex = start;
                    cellOrder[0] = start;
                    cellOrder[1] = start + 1;
                    cellOrder[2] = start + 2;
                    cellOrder[3] = -1;
                    gridWidth = 0;
                    maxShots = 0;
                    restartLevel();
                    break;
                }
                case 1: {
                    // 6 consecutive holes from a random start
                    int random = randomNonNegative();
                    if (random < 0) {
                        random = -1 - random;
                    }
                    // Start is 0-11, so the sixth hole is at most 16. A draw of 30 gives start 6
                    // and holes 6 to 11.
                    int start = random % 12;
                    levelIndex = start;
                    cellOrder[0] = start;
                    cellOrder[1] = start + 1;
                    cellOrder[2] = start + 2;
                    cellOrder[3] = start + 3;
                    cellOrder[4] = start + 4;
                    cellOrder[5] = start + 5;
                    cellOrder[6] = -1;
                    gridWidth = 1;
                    maxShots = 0;
                    restartLevel();
                    break;
                }
                case 2: {
                    // holes 0-8
                    levelIndex = 0;
                    gridWidth = 2;
                    maxShots = 0;
                    int i;
                    for (i = 0; i < 9; i++) {
                        cellOrder[i] = i;
                    }
                    // The loop leaves i at 9, so this writes the terminator right after the ninth
                    // hole.
                    cellOrder[i] = -1;
                    restartLevel();
                    break;
                }
                case 3: {
                    // holes 9-17
                    levelIndex = 9;
                    // levelIndex starts at 9 and advanceCursor stops at 18, so this plays holes 9
                    // to 17.
                    gridWidth = 3;
                    maxShots = 0;
                    int i;
                    for (i = 0; i < 9; i++) {
                        cellOrder[i] = i + 9;
                    }
                    // The terminator again lands at index 9, after holes 9 to 17.
                    cellOrder[i] = -1;
                    restartLevel();
                    break;
                }
                case 4:
                    // all 18 holes
                    levelIndex = 0;
                    gridWidth = 4;
                    maxShots = 0;
                    // No -1 terminator is written here; this format ends when levelIndex reaches
                    // 18 in advanceCursor, not through cellOrder.
                    for (int i2 = 0; i2 < 18; i2++) {
                        cellOrder[i2] = i2;
                    }
                    restartLevel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle a command in the hole group menu.
     *
     * @param command the pressed command
     */
    public void handleHelpCommand(Command command) {
        if (command == backCommand3) {
            setScreenState(28, 5);
            showLevelMenu();
        } else {
            setScreenState(28, 11);
            showDigitPicker(cursorIndex);
        }
    }

    /**
     * Handle a command in the hole picker.
     *
     * @param command the pressed command
     */
    public void handleAddDigit(Command command) {
        if (command != backCommand3) {
            // Put the picked hole into the next empty slot
            levelIndex = tableData[cursorIndex][1];
            for (int i = 0; i < 18; i++) {
                // Stops at the first free slot or at a slot already holding this hole, so picking
                // the same hole twice never adds a second entry. If all 18 slots hold other holes,
                // nothing is stored and the hole still restarts.
                if (cellOrder[i] == -1 || cellOrder[i] == levelIndex) {
                    cellOrder[i] = levelIndex;
                    break;
                }
            }
            restartLevel();
            return;
        }
        setScreenState(28, 10);
        showNumberMenu();
    }

    /**
     * Record the strokes of the finished hole; after the 18th hole the game is scored.
     */
    public void recordTimeSample() {
        // The finished hole is stored at the current depth before depth advances, so depth always
        // names the next hole to play.
        ballPositions[depth] = bounceCount;
        launched = true;
        depth++;
        launched = true;
        // After the 18th hole depth wraps to 0 and launched is cleared, so the main menu drops the
        // Resume row.
        if (depth >= 18) {
            depth = 0;
            int par = 0;
            int strokes = 0;
            for (int i = 0; i < 18; i++) {
                par += costs[i];
                strokes += ballPositions[i];
            }
            // Positive means over par: 75 strokes on a par of 72 gives 3. Lower is better, so only
            // a smaller value replaces bestRound.
            int overPar = strokes - par;
            if (overPar < bestRound) {
                bestRound = overPar;
            }
            launched = false;
            if (strokes < par) {
                // under par
                if (elapsedTicks >= unlockedCourses) {
                    unlockedCourses = elapsedTicks + 1;
                }
                saveRecords();
                showPage(113);
            } else if (strokes > par) {
                // over par
                saveRecords();
                showPage(112);
            } else {
                saveRecords();
                showPage(160);
            }
        } else {
            // Holes are played in order here, so the next hole index equals depth.
            baseValue = elapsedTicks;
            levelIndex = depth;
            saveRecords();
            restartLevel();
        }
    }

    /**
     * End of the chosen holes: compares both totals in two-player mode,
     * otherwise returns to the play mode menu.
     */
    public void checkGameEnd() {
        if (autoPlay) {
            int sizesTotal = 0;
            int doneTotal = 0;
            for (int i = 0; i < 18; i++) {
                doneTotal += holeDone[i];
                sizesTotal += sizes[i];
            }
            // A lower holeDone total gives message 169, a lower sizes total gives 170, and equal
            // totals give 171.
            if (doneTotal < sizesTotal) {
                showPage(169);
            } else if (sizesTotal < doneTotal) {
                showPage(170);
            } else {
                showPage(171);
            }
        } else {
            setScreenState(28, 9);
            showSpeedMenu();
        }
    }

    /**
     * Advance to the next hole, or end when all chosen holes are played.
     */
    public void advanceCursor() {
        switch (gridWidth) {
            case 0:
            case 1:
                maxShots++;
                // maxShots is incremented before the read, so cellOrder must hold a -1 after the
                // last chosen hole. Without it the walk runs past the chosen holes, or past index
                // 17.
                if (cellOrder[maxShots] == -1) {
                    checkGameEnd();
                    break;
                }
                levelIndex = cellOrder[maxShots];
                restartLevel();
                break;
            case 2:
                // Formats 2-4 count levelIndex directly and ignore cellOrder, so they end at a
                // fixed bound of 9 or 18.
                levelIndex++;
                if (levelIndex >= 9) {
                    checkGameEnd();
                    break;
                }
                restartLevel();
                break;
            case 3:
            case 4:
                levelIndex++;
                if (levelIndex >= 18) {
                    checkGameEnd();
                    break;
                }
                restartLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Continue after a hole is finished, depending on the game mode.
     */
    public void updateTick() {
        // Images are released and reloaded before the next hole or screen is set up.
        releaseImages();
        reloadImages();
        switch (cacheState) {
            case 0:
            case 2:
            case 3:
                advanceCursor();
                break;
            case 1:
                recordTimeSample();
                break;
            case 4:
                // Single hole practice asks through dialog 14 whether to replay the hole;
                // confirming clears the totals and restarts it.
                showLevelInfo(14);
                break;
            default:
                break;
        }
    }

    /**
     * Show the main menu.
     */
    public void showMainMenu() {
        reloadImages();
        currentState = 1;
        if (launched) {
            // With a game in progress the seven-row layout adds Resume. handleGameCommand maps its
            // rows to item IDs.
            tableData = menuLayoutB;
            itemCount = 7;
            visibleRows = 7;
        } else {
            tableData = menuLayoutA;
            itemCount = 6;
            visibleRows = 6;
        }
        headerY = 1;
        firstRow = 0;
        cursorIndex = 0;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(exitCommand, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        setScreenState(3, 3);
        repaint();
        playMusic(0);
    }

    /**
     * Show the options menu.
     */
    public void showOptionsMenu() {
        currentState = 2;
        musicEnabled = false;
        headerY = 5;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 6;
        visibleRows = 6;
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        if (confirmMode) {
            tableData = menuLayoutD;
            // The paused list drops to five rows, overriding the six set above.
            itemCount = 5;
            visibleRows = 5;
        } else {
            tableData = OPTIONS_MENU;
        }
        if (itemCount > 7) {
            visibleRows = 7;
        }
        screenState = 4;
        fadeTarget = 4;
        counter = 0;
        repaint();
    }

    /**
     * Show the play mode menu.
     */
    public void showLevelMenu() {
        currentState = 3;
        headerY = 16;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 3;
        visibleRows = 3;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        tableData = listLayoutA;
        screenState = 5;
        fadeTarget = 5;
        counter = 0;
        repaint();
    }

    /**
     * Show the game format menu.
     */
    public void showSpeedMenu() {
        currentState = 5;
        headerY = 104;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 5;
        visibleRows = 5;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        tableData = dialogLayoutB;
        screenState = 9;
        fadeTarget = 9;
        counter = 0;
        repaint();
    }

    /**
     * Show the hole group menu.
     */
    public void showNumberMenu() {
        currentState = 6;
        headerY = 105;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 2;
        visibleRows = 2;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        tableData = dialogLayoutA;
        screenState = 10;
        fadeTarget = 10;
        counter = 0;
        repaint();
    }

    /**
     * Show the nine holes of a group.
     *
     * @param group group index
     */
    public void showDigitPicker(int group) {
        currentState = 7;
        headerY = 105;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 9;
        visibleRows = 9;
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        loadChapterData();
        for (int i1 = 0; i1 < 9; i1++) {
            // Columns 0 and 1 both hold the hole number; group 1, row 0 gives hole 9.
            // handleAddDigit reads column 1.
            numberGrid[i1][0] = i1 + group * 9;
            numberGrid[i1][1] = i1 + group * 9;
            numberGrid[i1][2] = 40;
            // Column 3 steps by 11 per row: 14, 25 and so on up to 102 for row 8.
            numberGrid[i1][3] = 14 + 11 * i1;
            numberGrid[i1][4] = 130;
        }
        tableData = numberGrid;
        screenState = 11;
        fadeTarget = 11;
        counter = 0;
        repaint();
    }

    /**
     * Show the statistics screen.
     */
    public void showResultScreen() {
        currentState = 8;
        cellTextBuf[0] = 0;
        // Entries are separated by two bytes of 96
        int pos = copyText(stringTable[63], 0);
        pos = formatInt(cellTextBuf, holesPlayed, pos);
        cellTextBuf[pos++] = 96;
        cellTextBuf[pos++] = 96;
        pos = copyText(stringTable[64], pos);
        pos = formatInt(cellTextBuf, holesInOne, pos);
        cellTextBuf[pos++] = 96;
        cellTextBuf[pos++] = 96;
        pos = copyText(stringTable[65], pos);
        // Values above 180 include the 200 written when the statistics are cleared.
        if (bestRound > 180) {
            pos = copyText(stringTable[66], pos);
        } else {
            pos = formatInt(cellTextBuf, bestRound, pos);
        }
        cellTextBuf[pos++] = 96;
        cellTextBuf[pos++] = 96;
        pos = copyText(stringTable[67], pos);
        // The returned position is dropped because no separator follows the last entry.
        formatInt(cellTextBuf, strokesOverPar, pos);
        // The statistics box is smaller while paused in a game: 170 by 86 with cell size 9,
        // against 174 by 90 with cell size 10.
        if (confirmMode) {
            boxLeft = 3;
            boxTop = 55;
            areaWidth = 170;
            areaHeight = 86;
            cellSize = 9;
        } else {
            boxLeft = 1;
            boxTop = 80;
            areaWidth = 174;
            areaHeight = 90;
            cellSize = 10;
        }
        headerY = 4;
        firstRow = 0;
        cursorIndex = 0;
        // Both counts come from wrapText, called twice. More than seven wrapped lines are shown
        // seven at a time.
        itemCount = wrapText();
        visibleRows = wrapText();
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(confirmCommand, closeCommand);
        pageIndex = 0;
        columnCount = 0;
        screenState = 12;
        fadeTarget = 12;
        counter = 0;
        repaint();
    }

    /**
     * Show the help menu.
     */
    public void showHelpScreen() {
        currentState = 9;
        headerY = 6;
        firstRow = 0;
        cursorIndex = 0;
        itemCount = 2;
        visibleRows = 2;
        if (itemCount > 7) {
            visibleRows = 7;
        }
        setCommands(backCommand3, acceptCommand);
        pageIndex = 0;
        columnCount = 0;
        tableData = dialogLayoutC;
        screenState = 13;
        fadeTarget = 13;
        counter = 0;
        repaint();
    }

	private int inputMode = 17;

	public long lastTick;

	public int shotPower;
	public int player1Started;
	private Command doneCommand;
	public byte[] saveBuffer;

	public void showTitleMenu() {
		// When centered, the current box is saved into the base fields before it is overwritten.
		if (centered) {
			fireCommand = leftCommand;
			backCommand = rightCommand;
			copyText(stringTable[161], 0);
		} else {
			copyText(stringTable[83], 0);
		}
		currentState = 18;
		if (confirmMode || centered) {
			if (centered) {
				baseX = boxLeft;
				baseY = boxTop;
				baseW = areaWidth;
				baseH = areaHeight;
			}
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 82;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		// At most 7 rows are shown at once. Longer text scrolls with the cursor.
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		screenState = 14;
		fadeTarget = 14;
		counter = 0;
		repaint();
	}

	public void showIntro() {
		currentState = 18;
		copyText(stringTable[11], 0);
		if (confirmMode) {
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 3;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(15, 15);
		repaint();
	}

	public void showVersion() {
		currentState = 10;
		String appVersion = host.getAppProperty("MIDlet-Version");
		if (appVersion != null) {
			// The text is built in cellTextBuf from string 162, the version, a separator and
			// string 87. Without the property, only string 87 is shown.
			int offset = copyString(stringTable[162], this.cellTextBuf, 0);
			offset = writeString(appVersion, this.cellTextBuf, offset);
			offset = writeString("``", this.cellTextBuf, offset);
			copyString(stringTable[87], this.cellTextBuf, offset);
		} else {
			copyText(stringTable[87], 0);
		}
		if (confirmMode) {
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 86;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(16, 16);
		repaint();
	}

	public void showPage(int page) {
		currentState = 11;
		copyText(stringTable[page], 0);
		if (confirmMode) {
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 109;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(21, 21);
		repaint();
	}

	public void showLevelInfo(int level) {
		currentState = 12;
		// Levels not listed here, including 0 and anything above 14, fall back to string 45, the
		// same as level 1.
		int i1 = 45;
		switch (level) {
		case 1:
			i1 = 45;
			break;
		case 2:
			i1 = 46;
			break;
		case 3:
			i1 = 47;
			break;
		case 4:
			i1 = 48;
			break;
		case 5:
			i1 = 49;
			break;
		case 6:
			i1 = 93;
			break;
		case 8:
			i1 = 85;
			break;
		case 7:
		case 9:
			i1 = 84;
			break;
		case 10:
			i1 = 148;
			break;
		case 11:
			i1 = 157;
			break;
		case 12:
			i1 = 173;
			break;
		case 13:
			i1 = 175;
			break;
		case 14:
			i1 = 114;
		}
		copyText(stringTable[i1], 0);
		if (confirmMode) {
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(yesCommand, noCommand);
		columnCount = 0;
		pageIndex = 0;
		// columnCount is cleared and then set to the level, so the level is still known when this
		// screen is acted on.
		columnCount = level;
		setScreenState(18, 18);
		repaint();
	}

	public void showToggle(boolean t) {
		exitPending = t;
		currentState = 13;
		if (exitPending) {
			copyText(stringTable[50], 0);
		} else {
			copyText(stringTable[94], 0);
		}
		if (confirmMode) {
			boxLeft = 3;
			boxTop = 55;
			areaWidth = 170;
			areaHeight = 86;
			cellSize = 9;
		} else {
			boxLeft = 1;
			boxTop = 80;
			areaWidth = 174;
			areaHeight = 90;
			cellSize = 10;
		}
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = wrapText();
		visibleRows = wrapText();
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, doneCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(19, 19);
		repaint();
	}

	public void handleKey(int key) {
		switch (key) {
		// Key 1 moves up, 6 moves down and 8 fires. Each press bumps pageIndex, and the cursor
		// moves only while pageIndex is at most 3; the show methods reset it to 0.
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				// On screen 11 the top row stays fixed. Elsewhere firstRow follows the cursor to
				// keep it inside a 7-row window.
				if (screenState != 11) {
					if (cursorIndex < firstRow)
						firstRow = cursorIndex;
				}
				repaint();
			}
			break;
		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				if (cursorIndex == itemCount)
					cursorIndex = itemCount - 1;
				if (screenState != 11) {
					if (cursorIndex >= (firstRow + 7))
						firstRow++;
				}
				repaint();
			}
			break;

		case 8:
			if (rightCommand == acceptCommand) {
				onSoftKey(rightCommand);
			}
			break;
		}
	}

	public void onSoftKey(Command c) {
		dispatchCommand(c);
	}

	public void handleListKey(int key) {
		switch (key) {
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				repaint();
			}
			break;

		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				// Here cursorIndex is the top visible row, clamped so that a full page of cellSize
				// rows fits. For example, 10 items with cellSize 7 allow a top row of at most 3,
				// and fewer items than cellSize pin it at 0.
				if (cursorIndex + cellSize > itemCount) {
					cursorIndex = itemCount - cellSize;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
				repaint();
			}
			break;

		case 8:
			if (rightCommand != null) {
				dispatchCommand(rightCommand);
			}
			break;
		}
	}

	public void onAltKey(Command c) {
		dispatchCommand(c);
	}

	public void onConfirm(Command c) {
		if (c == confirmCommand) {
			setScreenState(28, 18);
			showLevelInfo(5);
		} else {
			playSound(1);
			setScreenState(28, 3);
			showMainMenu();
		}
	}

	public void showCourseSelect() {
		currentState = 15;
		tableData = softKeyLayoutB;
		headerY = 44;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = 2;
		visibleRows = 2;
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(null, acceptCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(23, 23);
		repaint();
	}

	public void showPauseMenu() {
		// The box is saved only on entry. A repeat call while confirmMode is already set would
		// otherwise overwrite the saved box with the hard-mode one.
		if (!confirmMode) {
			baseX = boxLeft;
			baseY = boxTop;
			baseW = areaWidth;
			baseH = areaHeight;
		}
		currentState = 14;
		tableData = textLayoutA;
		confirmMode = true;
		headerY = 28;
		firstRow = 0;
		cursorIndex = 0;
		itemCount = 6;
		visibleRows = 6;
		if (itemCount > 7)
			visibleRows = 7;
		setCommands(backCommand3, acceptCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(25, 25);
		repaint();
	}

	public void showHoleList() {
		cellSize = 7;
		int i;
		// itemCount is the number of entries before the first -1 in cellOrder, at most 18.
		for (i = 0; i < 18; i++) {
			if (cellOrder[i] == -1)
				break;
		}
		headerY = 30;
		firstRow = 0;
		itemCount = i;
		visibleRows = i;
		if (itemCount > 7)
			visibleRows = 7;
		// start a few rows above the first hole not yet done
		for (i = 0; i < 18; i++) {
			// The range check keeps the holeDone lookup in bounds. An out-of-range entry also ends
			// the search.
			if (cellOrder[i] >= 0 && cellOrder[i] <= 17) {
				if (holeDone[cellOrder[i]] == 0)
					break;
			} else {
				break;
			}
		}
		// If the first unfinished hole is at position 5, the list opens with row 2 on top; the
		// value is clamped at 0 near the start.
		cursorIndex = i - 3;
		if (cursorIndex < 0)
			cursorIndex = 0;
		setCommands(null, closeCommand);
		columnCount = 0;
		pageIndex = 0;
		setScreenState(26, 26);
		repaint();
	}

	public void handleSelect(int key) {
		switch (key) {
		case 1:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
				repaint();
			}
			break;

		case 6:
			pageIndex++;
			if (pageIndex <= 3) {
				cursorIndex++;
				if (cursorIndex + cellSize > itemCount) {
					cursorIndex = itemCount - cellSize;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
				repaint();
			}
			break;

		case 8:
			playSound(1);
			// Outside confirmMode, fire starts the chapter. Inside it, fire reopens the
			// hard-course list.
			if (!confirmMode) {
				startChapter();
			} else {
				setScreenState(28, 25);
				showPauseMenu();
			}
			break;
		}
	}

	public void onSelectKey(Command c) {
		handleSelect(8);
	}

	/**
	 * Returns true only when the store opens but holds no records, which is the first-run case. It
	 * returns false after a read, and also when the store cannot be opened.
	 */
	public boolean loadRecords() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("Minigolf", true);
			if (recordStore.getNumRecords() != 0) {
				try {
					byte[] buffer = recordStore.getRecord(1);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
					DataInputStream dataInputStream = new DataInputStream(inputStream);
					// Fields are read in exactly the order saveRecords writes them. Any change to
					// one method must be mirrored in the other, or every later field is misread.
					launched = dataInputStream.readBoolean();
					musicOn = dataInputStream.readBoolean();
					soundEnabled = dataInputStream.readBoolean();
					ready = dataInputStream.readBoolean();
					previewOn = dataInputStream.readBoolean();
					avatarSetting = dataInputStream.readInt();
					bestStrokes = dataInputStream.readInt();
					holesPlayed = dataInputStream.readInt();
					holesInOne = dataInputStream.readInt();
					timeLimit = dataInputStream.readInt();
					bestRound = dataInputStream.readInt();
					strokesOverPar = dataInputStream.readInt();
					perfectRounds = dataInputStream.readInt();
					elapsedTicks = dataInputStream.readInt();
					depth = dataInputStream.readInt();
					for (int i = 0; i < 18; ++i) {
						ballPositions[i] = dataInputStream.readInt();
					}
					unlockedCourses = dataInputStream.readInt();
					checkpointLevel = dataInputStream.readInt();
					bonus = dataInputStream.readInt();
					checkpointX = dataInputStream.readInt();
					checkpointY = dataInputStream.readInt();
				} catch (IOException iOException) {
				}
			} else {
				recordStore.closeRecordStore();
				return true;
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException recordStoreException) {
		}
		return false;
	}

	public void saveRecords() {
		ByteArrayOutputStream byteArrayOutputStream;
		DataOutputStream dataOutputStream;
		byte[] arrby = null;
		RecordStore recordStore = null;
		byteArrayOutputStream = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		try {
			// Everything is kept in a single record with id 1, in the same field order that
			// loadRecords reads.
			recordStore = RecordStore.openRecordStore("Minigolf", true);
			try {
				dataOutputStream.writeBoolean(this.launched);
				dataOutputStream.writeBoolean(this.musicOn);
				dataOutputStream.writeBoolean(this.soundEnabled);
				dataOutputStream.writeBoolean(this.ready);
				dataOutputStream.writeBoolean(this.previewOn);
				dataOutputStream.writeInt(this.avatarSetting);
				dataOutputStream.writeInt(this.bestStrokes);
				dataOutputStream.writeInt(this.holesPlayed);
				dataOutputStream.writeInt(this.holesInOne);
				dataOutputStream.writeInt(this.timeLimit);
				dataOutputStream.writeInt(this.bestRound);
				dataOutputStream.writeInt(this.strokesOverPar);
				dataOutputStream.writeInt(this.perfectRounds);
				dataOutputStream.writeInt(this.elapsedTicks);
				dataOutputStream.writeInt(this.depth);
				for (int i = 0; i < 18; ++i) {
					dataOutputStream.writeInt(this.ballPositions[i]);
				}
				dataOutputStream.writeInt(this.unlockedCourses);
				dataOutputStream.writeInt(this.checkpointLevel);
				dataOutputStream.writeInt(this.bonus);
				dataOutputStream.writeInt(this.checkpointX);
				dataOutputStream.writeInt(this.checkpointY);
				arrby = byteArrayOutputStream.toByteArray();

				dataOutputStream.close();
			} catch (IOException iOException) {
			}
			// arrby stays null when serialisation throws, so a failed write leaves the stored
			// record untouched.
			if (arrby != null) {
				// On an empty store, addRecord creates the record that the later setRecord(1, ...)
				// calls and getRecord(1) rely on.
				if (recordStore.getNumRecords() <= 0) {
					recordStore.addRecord(arrby, 0, arrby.length);
				} else {
					recordStore.setRecord(1, arrby, 0, arrby.length);
				}
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException recordStoreException) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception) {
			}
		}
	}

	public void playMusic(int music) {
		// currentMusic is set below even when sound is off, so asking for the same track again is
		// a no-op until stopAllSound resets it to -1.
		if (this.currentMusic == music) {
			return;
		}
		int i = 0;
		boolean b = false;
		// Tracks 0 and 1 follow musicOn and loop forever. Every other track follows soundEnabled
		// and plays once.
		if (music < 2) {
			b = this.musicOn;
		} else
			b = soundEnabled;
		this.currentMusic = music;
		if (b) {
			try {
				int l;
				// Every music and sound player is stopped (state 400, STARTED) and then
				// deallocated (state 300, PREFETCHED) so that only the new track holds resources.
				// Any exception, such as an out-of-range index, is swallowed silently.
				for (l = 0; l < 6; l++) {
					if (this.musicPlayers[l] != null) {
						if (this.musicPlayers[l].getState() == 400) {
							this.musicPlayers[l].stop();
						}
						if (this.musicPlayers[l].getState() == 300) {
							this.musicPlayers[l].deallocate();
						}
					}
				}
				for (l = 0; l < 9; l++) {
					if (this.sfxPlayers[l] != null) {
						if (this.sfxPlayers[l].getState() == 400) {
							this.sfxPlayers[l].stop();
						}
						if (this.sfxPlayers[l].getState() == 300) {
							this.sfxPlayers[l].deallocate();
						}
					}
				}
				if (music < 2) {
					musicPlayers[music].setLoopCount(-1);
				} else
					musicPlayers[music].setLoopCount(1);
				musicPlayers[music].start();
			} catch (Exception exception) {
			}
		}
	}

	public void playSound(int sfx) {
		// Sound effects follow soundEnabled, not musicOn. Only other effects are stopped here; the
		// music keeps playing.
		if (soundEnabled) {
			try {
				int l;
				for (l = 0; l < 9; l++) {
					if (this.sfxPlayers[l] != null) {
						if (this.sfxPlayers[l].getState() == 400) {
							this.sfxPlayers[l].stop();
						}
						if (this.sfxPlayers[l].getState() == Player.PREFETCHED) {
							this.sfxPlayers[l].deallocate();
						}
					}
				}
				this.sfxPlayers[sfx].setLoopCount(1);
				this.sfxPlayers[sfx].start();
			} catch (Exception exception) {
			}
		}
	}

	public void stopAllSound() {
		this.currentMusic = -1;
		int l;
		try {
			for (l = 0; l < 6; l++) {
				if (this.musicPlayers[l] != null) {
					if (this.musicPlayers[l].getState() == 400) {
						this.musicPlayers[l].stop();
					}
					if (this.musicPlayers[l].getState() == Player.PREFETCHED) {
						this.musicPlayers[l].deallocate();
					}
				}
			}
			for (l = 0; l < 9; l++) {
				if (this.sfxPlayers[l] != null) {
					if (this.sfxPlayers[l].getState() == 400) {
						this.sfxPlayers[l].stop();
					}
					if (this.sfxPlayers[l].getState() == Player.PREFETCHED) {
						this.sfxPlayers[l].deallocate();
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	public void vibrate(int duration, boolean auto) {
		this.stopAllSound();
		// A duration of 0 always cancels vibration. Any other duration vibrates only when ready is
		// set or the caller forces it with auto.
		if (duration == 0) {
			this.display.vibrate(0);
		} else if (this.ready || auto) {
			this.display.vibrate(duration);
		}
	}

	public void reloadImages() {
		try {
			// The old images are dropped and memory is collected before the replacements are
			// loaded, so both copies are never held at once.
			this.images[4] = null;
			this.images[6] = null;
			this.collectGarbage();

			images[4] = Image.createImage("/bg.png");
			images[6] = Image.createImage("/larrow.png");
		} catch (Exception e) {
		}
	}

	public void exitHardMode(boolean b) {
		confirmMode = false;
		setScreenState(24, 24);
	}

	public void releaseImages() {
		try {
			this.images[15] = null;
			this.collisionMap = null;
			this.altImages = null;
			this.collectGarbage();
		} catch (Exception e) {
			System.out.println("ex");
		}
	}

	public void startSplash() {
		lastTick = System.currentTimeMillis();
		setScreenState(0, 0);
		repaint();
	}

	public void restartSplash() {
		shotPower = 0;
		lastTick = System.currentTimeMillis();
		setScreenState(2, 2);
		repaint();

		playMusic(0);
	}

	public void returnToTitle() {
		goToTitle();
	}

	public void loadAndStart() {
		loadImages2();
	}

	public void loadImages2() {
		setScreenState(28, 0);
		try {
			// The splash sheet is released before the fonts and title images are loaded, which
			// frees its memory first.
			images[11] = null;
			System.gc();
			images[1] = Image.createImage("/fonts.png");
			images[2] = Image.createImage("/smallfonts.png");
			images[0] = Image.createImage("/bigfont.png");
			images[3] = Image.createImage("/ballbullet.png");
			images[6] = Image.createImage("/title.png");
		} catch (Exception e) {
		}
		startSplash();
	}

	public void goToTitle() {
		setScreenState(28, 28);
		showMainMenu();
	}

	public void drawLogo(Graphics g) {
		g.drawImage(images[6], 0, 0, 20);
	}

	public void checkSplashTimeout() {
		// The logo stays on screen for 5 seconds before the game goes to the title menu.
		if (System.currentTimeMillis() - lastTick > 5000L)
			goToTitle();
	}

	public void drawSplash(Graphics g) {
		// The whole 176 by 182 area is cleared to white before the pieces are drawn.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 176, 182);

		// each later step also draws the pieces of the earlier ones
		switch (shotPower) {
		case 3:
			// Each clip cuts one piece out of the single sheet images[11]. The image offset lines
			// that piece up with the clip box.
			g.setClip(75, 48, 18, 18);
			g.drawImage(images[11], 36, 48, 20);
		case 2:
			g.setClip(71, 60, 13, 13);
			g.drawImage(images[11], 45, 60, 20);
		case 1:
			g.setClip(74, 72, 11, 10);
			g.drawImage(images[11], 59, 72, 20);
		case 0:
			g.setClip(31, 83, 57, 15);
			g.drawImage(images[11], 31, 43, 20);
			g.setClip(88, 83, 57, 21);
			g.drawImage(images[11], 88, 64, 20);
		}
	}

	public void advanceSplash() {
		// Each splash step lasts 1.5 seconds. After step 3 the game moves on to load the fonts and
		// title images.
		if (System.currentTimeMillis() - lastTick > 1500L) {
			shotPower++;
			if (shotPower > 3)
				loadImages2();
			else {
				lastTick = System.currentTimeMillis();
				repaint();
			}
		}
	}

	public void paint(Graphics g) {
		try {
			// The game scene is checked before the menu screens. Any drawing exception, such as a
			// missing image, skips the rest of that frame.
			if (screenState == 24) {
				paintScene(g);
				return;
			}
			switch (screenState) {
			case 0:
				drawLogo(g);
				break;
			case 2:
				drawSplash(g);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 13:
			case 25:
				paintMenu(g);
				break;
			case 12:
			case 14:
			case 15:
			case 16:
			case 18:
			case 19:
			case 21:
				paintList(g);
				break;
			case 26:
				paintPanel(g);
				break;
			case 27:
				paintCharacters(g);
				break;
			case 110:
			case 111:
			case 112:
			case 114:
				paintDialogueBox(g);
			}
		} catch (Exception exception) {
		}
	}

    // shade offsets for collision values 128..255, indexed by (value >> 4) - 8
    private static final int[] SHADE_OFFSETS = {-3, -1, 1, 3, 2, -1, -2, -4};
    private Command command;
    public Layer[] hazards;
    public Contact[] contacts;
    public Contact[] altObjectDefs;
    public Point[] points;
    public Hazard[] checkpoints;
    public int contactCount;
    public int altObjectCount;
    public int checkpointCount;
    public int[] colorTable2;
    public byte[] levelData;
    public byte[] coverage = null;  // 16.16 fixed-point reciprocals used for edge slopes
    public short lastLevel = -1;
    public boolean cancelled = false;
    public int clipHeight;

    // Reads a little-endian 32-bit int; 0 on error
    private int readInt32(InputStream s) {
        try {
            // Bytes combine low first, so 01 02 03 04 gives 0x04030201. The shift binds tighter
            // than |, so each byte lands in its place.
            return s.read() | s.read() << 8 | (s.read() | s.read() << 8) << 16;
        } catch (Exception ex) {
            return 0;
        }
    }

    // Reads a little-endian signed 16-bit value; 0 on error
    private short readShort(InputStream s) {
        try {
            int v = s.read() | s.read() << 8;
            // This sign-extends: bytes FE FF give 0xFFFE, then -2.
            if (v > 0x7fff) v -= 0x10000;
            return (short) v;
        } catch (Exception ex) {
            return 0;
        }
    }

    public int unsignedByte(int value) {
        // Maps a signed byte -128..-1 to 128..255; -112 becomes 144.
        if (value < 0) {
            value = 256 + value;
        }

        return value;
    }

    // Fills a triangle into coverage[] with the given value, one row at a time
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int step = 0;

        // sort the vertices by y
        if (y3 < y1) {
            y3 ^= y1;
            y1 ^= y3;
            y3 ^= y1;
            x3 ^= x1;
            x1 ^= x3;
            x3 ^= x1;
        }

        if (y3 < y2) {
            y3 ^= y2;
            y2 ^= y3;
            y3 ^= y2;
            x3 ^= x2;
            x2 ^= x3;
            x3 ^= x2;
        }

        if (y2 < y1) {
            y2 ^= y1;
            y1 ^= y2;
            y2 ^= y1;
            x2 ^= x1;
            x1 ^= x2;
            x2 ^= x1;
        }

        int ySav = y1;
        int lowerRows = 1;
        int startX = x1 << 16;
        int shortX = startX;
        int lastHalf;
        int rows;
        int longSlope;
        int shortSlope;
        int longX;
        if (y1 == y2) {
            lastHalf = 1;
            rows = y3 - y2;
            int rowX = x2 << 16;
            int reciprocal = y3 - y1 < 2 ? 0x10000 : this.divTable[y3 - y1 - 1];
            longSlope = (x3 - x1) * reciprocal;
            shortSlope = (x3 - x2) * reciprocal;
            shortX = rowX - shortSlope;
            // Edge x positions are 16.16 fixed point and start one slope behind, because the loop
            // adds the slope before drawing each row.
            longX = startX - longSlope;
        } else if (y2 == y3) {
            lastHalf = 1;
            rows = y3 - y1 + 1;
            int reciprocal = y3 - y1 < 1 ? 0x10000 : this.divTable[y3 - y1];
            longSlope = (x3 - x1) * reciprocal;
            shortSlope = (x2 - x1) * reciprocal;
            longX = startX - longSlope;
        } else {
            lastHalf = 0;
            rows = y2 - y1 + 1;
            lowerRows = y3 - y2;
            int reciprocal = y2 - y1 < 1 ? 0x10000 : this.divTable[y2 - y1];
            shortSlope = (x2 - x1) * reciprocal;
            int lowerReciprocal = y3 - y2 < 1 ? 0x10000 : this.divTable[y3 - y2];
            step = (x3 - x2) * lowerReciprocal;
            int longReciprocal = y3 - y1 < 1 ? 0x10000 : this.divTable[y3 - y1];
            longSlope = (x3 - x1) * longReciprocal;
            longX = startX - longSlope;
        }

        while (true) {
            shortX += shortSlope;
            longX += longSlope;
            // Rows outside 0..255 are skipped but still advance x, so clipping does not shift the
            // shape.
            if (ySav >= 0 && ySav <= 255) {
                int xL;
                int xR;
                // The left end is floored and the right end rounded up, so cells only partly
                // inside are filled on both sides.
                if (longX < shortX) {
                    xL = longX >> 16;
                    xR = shortX + 65535 >> 16;
                } else {
                    xL = shortX >> 16;
                    xR = longX + 65535 >> 16;
                }

                if (xL < 0) {
                    xL = 0;
                }

                if (xR > 255) {
                    xR = 255;
                }

                int span = xR - xL + 1;
                if (span > 0) {
                    int offset = (ySav << 8) + xL;
                    for (int i = 0; i < span; ++i) {
                        this.coverage[offset++] = (byte) color;
                    }
                }
            }

            ySav++;
            // rows-- == 0 means rows + 1 rows are drawn. With y1 = y2 = 10 and y3 = 14, rows = 4
            // and rows 10..14 are drawn.
            if (rows-- == 0) {
                if (lastHalf != 0) {
                    return;
                }

                // switch to the lower half of the triangle
                lastHalf = 1;
                // shortX carries on from where the upper short edge stopped; only its slope
                // changes, to the vertex 2 to 3 edge. longX continues unchanged.
                rows = lowerRows - 1;
                shortSlope = step;
            }
        }
    }

    public void restartLevel() {
        // The references are dropped before collectGarbage so those images can be reclaimed before
        // the game is reset.
        this.images[4] = null;
        this.images[6] = null;
        this.collectGarbage();
        this.clipWidth = 146;
        this.clipHeight = 0;
        this.setScreenState(28, 111);
        this.resetGame();
    }

    // Fills a quad as two triangles
    public void fillQuad(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int color) {
        // Triangles (a, b, c) and (b, c, d) share the b-c diagonal, so a and d must be opposite
        // corners. Callers pass one edge's previous and current point, then the other edge's.
        this.fillTriangle(ax, ay, bx, by, cx, cy, color);
        this.fillTriangle(bx, by, cx, cy, dx, dy, color);
    }

    // Fills the band between the cubic Bezier edges altObjectDefs[index] and altObjectDefs[index + 1] in steps segments
    public void drawCurve(int index, int steps, int color) {
        // steps must be at least 1. dt is truncated, so t never reaches 32768 in the loop; the
        // closing fillQuad joins the last samples to the exact end points.
        int dt = 32768 / steps;
        int t = 0;
        int u = 32768;
        short x1 = (this.points[this.altObjectDefs[index].firstPoint]).x;
        short x2 = (this.points[this.altObjectDefs[index].secondPoint]).x;
        short y1 = (this.points[this.altObjectDefs[index].firstPoint]).y;
        short y2 = (this.points[this.altObjectDefs[index].secondPoint]).y;
        byte x1b = this.altObjectDefs[index].startDx;
        byte x1b2 = this.altObjectDefs[index].endDx;
        byte y1b = this.altObjectDefs[index].startDy;
        byte y1b2 = this.altObjectDefs[index].endDy;
        short x3 = (this.points[this.altObjectDefs[index + 1].firstPoint]).x;
        short x4 = (this.points[this.altObjectDefs[index + 1].secondPoint]).x;
        short y3 = (this.points[this.altObjectDefs[index + 1].firstPoint]).y;
        short y4 = (this.points[this.altObjectDefs[index + 1].secondPoint]).y;
        byte x2b = this.altObjectDefs[index + 1].startDx;
        byte x2b2 = this.altObjectDefs[index + 1].endDx;
        byte y2b = this.altObjectDefs[index + 1].startDy;
        byte y2b2 = this.altObjectDefs[index + 1].endDy;
        int prevX1 = x1;
        int prevY1 = y1;
        int prevX2 = x3;
        int prevY2 = y3;

        // t + u stays 32768, so both edges are sampled at the same parameter and the strip between
        // them is filled quad by quad.
        for (int i = 1; i < steps; ++i) {
            t += dt;
            u -= dt;
            // Bernstein weights in 1.15 fixed point
            int ttt = (t * t >> 15) * t >> 15;
            int ttu = (t * t >> 15) * u >> 15;
            int tuu = (t * u >> 15) * u >> 15;
            int uuu = (u * u >> 15) * u >> 15;
            // Control points are start + (startDx, startDy) and end + (endDx, endDy). Each product
            // is shifted back by 15 so it fits in an int. At t = u = 16384 every weight is 4096,
            // giving (x1 + 3 * c1 + 3 * c2 + x2) / 8.
            int curX1 = x2 * ttt + 3 * (x2 + x1b2) * ttu + 3 * (x1 + x1b) * tuu + x1 * uuu >> 15;
            int curY1 = y2 * ttt + 3 * (y2 + y1b2) * ttu + 3 * (y1 + y1b) * tuu + y1 * uuu >> 15;
            int curX2 = x4 * ttt + 3 * (x4 + x2b2) * ttu + 3 * (x3 + x2b) * tuu + x3 * uuu >> 15;
            int curY2 = y4 * ttt + 3 * (y4 + y2b2) * ttu + 3 * (y3 + y2b) * tuu + y3 * uuu >> 15;
            if (i != 0) {
                this.fillQuad(prevX1, prevY1, curX1, curY1, prevX2, prevY2, curX2, curY2, color);
            }

            prevX1 = curX1;
            prevY1 = curY1;
            prevX2 = curX2;
            prevY2 = curY2;
        }

        this.fillQuad(prevX1, prevY1, x2, y2, prevX2, prevY2, x4, y4, color);
    }

    // Stamps a coverage spline segment into coverage[] via fillQuad or drawCurve
    public void renderCurve(int index, int color) {
        // A segment whose start and end points coincide draws nothing. With all four offsets zero
        // the edges are straight, so one quad replaces the sampled curve. Entry index + 1 is the
        // opposite edge.
        if ((this.altObjectDefs[index]).firstPoint != (this.altObjectDefs[index]).secondPoint) {
            if ((this.altObjectDefs[index]).startDx == 0 && (this.altObjectDefs[index]).endDx == 0 && (this.altObjectDefs[index]).startDy == 0 && (this.altObjectDefs[index]).endDy == 0) {
                this.fillQuad((this.points[(this.altObjectDefs[index]).firstPoint]).x, (this.points[(this.altObjectDefs[index]).firstPoint]).y, (this.points[(this.altObjectDefs[index]).secondPoint]).x, (this.points[(this.altObjectDefs[index]).secondPoint]).y, (this.points[(this.altObjectDefs[index + 1]).firstPoint]).x, (this.points[(this.altObjectDefs[index + 1]).firstPoint]).y, (this.points[(this.altObjectDefs[index + 1]).secondPoint]).x, (this.points[(this.altObjectDefs[index + 1]).secondPoint]).y, color);
            } else {
                this.drawCurve(index, (this.altObjectDefs[index]).frontParam, color);
            }

        }
    }

    // Steps along an edge one row at a time, writing the type of the side it faces into collisionMap
    public void drawEdgeLine(int x1, int y1, int x2, int y2, int frontType, int backType) {
        if (y1 != y2) {
            // The type written is the one on the right in scan order: for an edge heading up (y2 <
            // y1) that is its left side, for one heading down its right side. Direction is taken
            // before the x swap below, which may reverse the endpoints.
            int edgeType = y2 - y1 < 0 ? frontType : backType;
            int marker = 0;
            // When the far side is type 2, the edge cell itself gets 2 and the near side's type is
            // written one slope step further along the row.
            if ((y2 - y1 < 0 ? backType : frontType) == 2) {
                marker = 2;
            }

            if (x2 < x1) {
                x2 ^= x1;
                x1 ^= x2;
                x2 ^= x1;
                y2 ^= y1;
                y1 ^= y2;
                y2 ^= y1;
            }

            int x = x1 << 16;
            int dir = y1 < y2 ? 1 : -1;
            // y1 != y2 here, so the index is at least 0. The row difference must not exceed the
            // table size of 512.
            int slope = (x2 - x1 + 1) * this.divTable[(y2 - y1) * dir - 1];

            for (int y = y1; dir == 1 ? y <= y2 : y >= y2; y += dir) {
                if (y >= 0 && y < 256 && x >> 16 >= 0 && x >> 16 < 256) {
                    if (marker == 2) {
                        this.collisionMap[y << 8 | x >> 16] = (byte) marker;
                        this.collisionMap[y << 8 | x + slope >> 16] = (byte) edgeType;
                    } else {
                        this.collisionMap[y << 8 | x >> 16] = (byte) edgeType;
                    }
                }

                x += slope;
            }

            // Both endpoints are written with the edge type last, so they never keep the 2 marker.
            if (x1 >= 0 && x1 < 256 && y1 >= 0 && y1 < 256) {
                this.collisionMap[(y1 << 8) | x1] = (byte) edgeType;
            }

            if (x2 >= 0 && x2 < 256 && y2 >= 0 && y2 < 256) {
                this.collisionMap[(y2 << 8) | x2] = (byte) edgeType;
            }

        }
    }

    // Draws the cubic Bezier edge contacts[index] into collisionMap in steps segments
    public void drawSimpleCurve(int index, int steps) {
        // This uses the same sampling as drawCurve, traced as a polyline of steps segments through
        // drawEdgeLine. steps must be at least 1.
        int dt = 32768 / steps;
        int t = 0;
        int u = 32768;
        short x1 = (this.points[this.contacts[index].firstPoint]).x;
        short x2 = (this.points[this.contacts[index].secondPoint]).x;
        short y1 = (this.points[this.contacts[index].firstPoint]).y;
        short y2 = (this.points[this.contacts[index].secondPoint]).y;
        int prevX = x1;
        int prevY = y1;

        for (int i = 1; i < steps; ++i) {
            t += dt;
            u -= dt;
            int ttt = (t * t >> 15) * t >> 15;
            int ttu = (t * t >> 15) * u >> 15;
            int tuu = (t * u >> 15) * u >> 15;
            int uuu = (u * u >> 15) * u >> 15;
            int curX = x2 * ttt + 3 * (x2 + this.contacts[index].endDx) * ttu + 3 * (x1 + this.contacts[index].startDx) * tuu + x1 * uuu >> 15;
            int curY = y2 * ttt + 3 * (y2 + this.contacts[index].endDy) * ttu + 3 * (y1 + this.contacts[index].startDy) * tuu + y1 * uuu >> 15;
            if (i != 0) {
                this.drawEdgeLine(prevX, prevY, curX, curY, this.contacts[index].frontType, this.contacts[index].backType);
            }

            prevX = curX;
            prevY = curY;
        }

        this.drawEdgeLine(prevX, prevY, x2, y2, this.contacts[index].frontType, this.contacts[index].backType);
    }

    public void drawCurveSpan(int index) {
        // The rules match renderCurve, but for a single edge written into collisionMap.
        if ((this.contacts[index]).firstPoint != (this.contacts[index]).secondPoint) {
            if ((this.contacts[index]).startDx == 0 && (this.contacts[index]).endDx == 0 && (this.contacts[index]).startDy == 0 && (this.contacts[index]).endDy == 0) {
                this.drawEdgeLine((this.points[(this.contacts[index]).firstPoint]).x, (this.points[(this.contacts[index]).firstPoint]).y, (this.points[(this.contacts[index]).secondPoint]).x, (this.points[(this.contacts[index]).secondPoint]).y, (this.contacts[index]).frontType, (this.contacts[index]).backType);
            } else {
                this.drawSimpleCurve(index, (this.contacts[index]).frontParam);
            }

        }
    }

    // Rebuilds the collision byte map; returns true if aborted
    public boolean buildCollisionMap() {
        // collisionMap and coverage must each hold at least 65536 bytes: 256 rows of 256 cells,
        // indexed (row << 8) | column.
        int i;
        for (i = 0; i < 65536; ++i) {
            this.collisionMap[i] = 0;
            this.coverage[i] = 0;
        }

        // Column 0 of every row is seeded with 1 so the flood below starts each row at type 1. An
        // edge drawn later in column 0 replaces the seed.
        for (i = 0; i < 256; ++i) {
            this.collisionMap[i << 8] = 1;
        }

        for (i = 0; i < this.contactCount; ++i) {
            this.drawCurveSpan(i);
        }

        // flood each row with the last edge type seen
        byte fill = 1;

        // The flood runs over the whole map as one sequence, not row by row. The type-1 seed in
        // column 0 is what keeps one row's last type from spilling into the next row. Each zero
        // cell takes the nearest nonzero value to its left, so an edge's type covers every cell up
        // to the next edge on that row.
        for (i = 0; i < 65536; ++i) {
            if (this.collisionMap[i] != 0) {
                fill = this.collisionMap[i];
            } else {
                this.collisionMap[i] = fill;
            }
        }

        // A set cancelled flag stops the rebuild and returns true. The map is then complete only up
        // to the stage reached. The flag is checked after the flood and before each checkpoint.
        if (this.cancelled) {
            return true;
        }

        // Coverage curves come in pairs, so i steps by 2 and renderCurve reads entries i and i +
        // 1. altObjectCount must be even for the last pair to stay within the counted entries.
        for (i = 0; i < this.altObjectCount; i += 2) {
            this.renderCurve(i, 2);
        }

        for (i = 0; i < this.checkpointCount; ++i) {
            if (this.cancelled) {
                return true;
            }

            // Checkpoint i is stamped as 64 + i. This stays within the 64..127 band that
            // renderTileImage treats as markers only while i < 64.
            int marker = 64 + i;
            int width;
            int height;

            switch (this.checkpoints[i].type) {
                case 1:
                case 10:
                case 11:
                case 12:
                case 13:
                    for (int row = this.checkpoints[i].y - 2; row <= this.checkpoints[i].y + 7; ++row) {
                        for (int col = this.checkpoints[i].x - 2; col <= this.checkpoints[i].x + 7; ++col) {
                            // Only cells that are 3 or unsigned 128 and above are replaced, so
                            // other types and earlier markers stay. This box spans x - 2..x + 7
                            // and y - 2..y + 7 without bounds checks, so the index must stay
                            // within the map. Width and height 0 then skip the general box below.
                            if (this.collisionMap[col + (row << 8)] == 3 || unsignedByte(this.collisionMap[col + (row << 8)]) > 127) {
                                this.collisionMap[col + (row << 8)] = (byte) marker;
                            }
                        }
                    }
                    width = 0;
                    height = 0;
                    break;
                case 2:
                    width = 10;
                    height = 10;
                    break;
                case 3:
                    width = 14;
                    height = 14;
                    break;
                case 4:
                    width = 43;
                    height = 50;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    width = 16;
                    height = 16;
                    break;
                default:
                    width = 0;
                    height = 0;
                    break;
            }

            // The general box starts at the checkpoint's corner and is clipped per cell to the
            // map.
            for (int row = this.checkpoints[i].y; row < this.checkpoints[i].y + height; ++row) {
                for (int col = this.checkpoints[i].x; col < this.checkpoints[i].x + width; ++col) {
                    if (col >= 0 && col < 256 && row >= 0 && row < 256
                            && (this.collisionMap[col + (row << 8)] == 3 || unsignedByte(this.collisionMap[col + (row << 8)]) > 127)) {
                        this.collisionMap[col + (row << 8)] = (byte) marker;
                    }
                }
            }
        }

        return false;
    }

    // Renders the terrain image into images[15] and stores tile indices in coverage[]; returns true if aborted
    public boolean renderTileImage() {
        int tile = 0;
        collectGarbage();
        // A fresh 256 x 256 mutable image replaces images[15] on every call.
        this.images[15] = Image.createImage(256, 256);
        int[] pixels = new int[4096];
        Graphics graphics = this.images[15].getGraphics();
        graphics.setClip(0, 0, 256, 256);

        for (int index = 0; index < 65536; ++index) {
            int column = index & 0xff;
            int row = index >> 8;
            int type = unsignedByte(this.collisionMap[index]);
            int shade = 0;
            int flippedRow = 255 - row;
            int neighbor;
            // coverage still holds the value 2 from renderCurve here, read at the vertically
            // flipped row. The same cell is overwritten with the tile index at the end of this
            // iteration, so each cell is read before it is replaced.
            if (this.coverage[column | flippedRow << 8] == 2) {
                shade = -2;
            }

            // 48..55 render as type 3 and 56..63 as type 6. Values below 64 that match no branch,
            // such as 8..47, leave tile unchanged, so the cell repeats the previous cell's tile.
            if (type < 64) {
                if (type >= 48) {
                    if (type < 56) {
                        type = 3;
                    } else {
                        type = 6;
                    }
                }

                if (type == 1) {
                    // ((index >> 4) & 0xf0) | (index & 0xf) is (row & 15) * 16 + (column & 15),
                    // which tiles a 16x16 texture; row 18, column 37 gives 2 * 16 + 5 = 37. OR-ing
                    // in 256, 512, 768 or 1024 selects the next 256-byte texture in saveBuffer.
                    // (shade + 4) * 32 picks one of eight 32-entry bands of colorTable2, so shade
                    // must stay within -4..3; shade -2 gives base 64.
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf)]);
                } else if (type == 2) {
                    type = 0;
                    // Offsets are row * 256 + column deltas: -510 is two rows up and two columns
                    // right, +257 one row down and one column right. A neighbour outside 0..65535
                    // reads as 0, which counts as not 2. Any miss among these seven sets type to
                    // -1, which is then used as the shade.
                    neighbor = index - 510;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 510 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 510]);
                    }

                    if (neighbor != 2) {
                        type = -1;
                    } else {
                        neighbor = index + 510;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index + 510 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index + 510]);
                        }

                        if (neighbor != 2) {
                            type = -1;
                        } else {
                            neighbor = index - 255;
                            if (neighbor < 0) {
                                neighbor = 0;
                            } else if (index - 255 > 65535) {
                                neighbor = 0;
                            } else {
                                neighbor = unsignedByte(this.collisionMap[index - 255]);
                            }

                            if (neighbor != 2) {
                                type = -1;
                            } else {
                                neighbor = index + 255;
                                if (neighbor < 0) {
                                    neighbor = 0;
                                } else if (index + 255 > 65535) {
                                    neighbor = 0;
                                } else {
                                    neighbor = unsignedByte(this.collisionMap[index + 255]);
                                }

                                if (neighbor != 2) {
                                    type = -1;
                                } else {
                                    neighbor = index - 514;
                                    if (neighbor < 0) {
                                        neighbor = 0;
                                    } else if (index - 514 > 65535) {
                                        neighbor = 0;
                                    } else {
                                        neighbor = unsignedByte(this.collisionMap[index - 514]);
                                    }

                                    if (neighbor != 2) {
                                        type = -1;
                                    } else {
                                        neighbor = index - 257;
                                        if (neighbor < 0) {
                                            neighbor = 0;
                                        } else if (index - 257 > 65535) {
                                            neighbor = 0;
                                        } else {
                                            neighbor = unsignedByte(this.collisionMap[index - 257]);
                                        }

                                        if (neighbor != 2) {
                                            type = -1;
                                        } else {
                                            neighbor = index + 771;
                                            if (neighbor < 0) {
                                                neighbor = 0;
                                            } else if (index + 771 > 65535) {
                                                neighbor = 0;
                                            } else {
                                                neighbor = unsignedByte(this.collisionMap[index + 771]);
                                            }

                                            if (neighbor != 2) {
                                                type = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This check is independent of the chain above; a miss here gives -2 whatever
                    // the chain found.
                    neighbor = index + 257;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index + 257 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index + 257]);
                    }

                    if (neighbor != 2) {
                        type = -2;
                    }

                    tile = (type + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 256]);
                } else if (type == 3 || type == 5) {
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
                } else if (type == 4 || type == 7) {
                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 768]);
                } else if (type == 6) {
                    // A 2 four or three cells up and left darkens by one step. The type-6 test
                    // after it can still force -2.
                    neighbor = index - 1028;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 1028 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 1028]);
                    }

                    if (neighbor == 2) {
                        shade = -1;
                    } else {
                        neighbor = index - 771;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index - 771 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index - 771]);
                        }

                        if (neighbor == 2) {
                            shade = -1;
                        }
                    }

                    neighbor = index - 514;
                    if (neighbor < 0) {
                        neighbor = 0;
                    } else if (index - 514 > 65535) {
                        neighbor = 0;
                    } else {
                        neighbor = unsignedByte(this.collisionMap[index - 514]);
                    }

                    if (neighbor != 6) {
                        shade = -2;
                    } else {
                        neighbor = index - 257;
                        if (neighbor < 0) {
                            neighbor = 0;
                        } else if (index - 257 > 65535) {
                            neighbor = 0;
                        } else {
                            neighbor = unsignedByte(this.collisionMap[index - 257]);
                        }

                        if (neighbor != 6) {
                            shade = -2;
                        }
                    }

                    tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 1024]);
                }
            } else if (type < 128) {
                tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
            } else {
                // Values 128..255 give 8..15 here, so the range test always holds; 154 >> 4 = 9
                // adds SHADE_OFFSETS[1] = -1. The clamps keep (shade + 4) within 0..7.
                type = type >> 4;
                if (type > 7 && type < 16) {
                    shade += SHADE_OFFSETS[type - 8];
                }

                if (shade < -4) {
                    shade = -4;
                }

                if (shade > 3) {
                    shade = 3;
                }

                tile = (shade + 4) * 32 + unsignedByte(this.saveBuffer[((index >> 4) & 0xf0) | (index & 0xf) | 512]);
            }

            // Tile indices go to the flipped row, matching the coverage layout read above. The
            // image below uses the unflipped row.
            this.coverage[column | flippedRow << 8] = (byte) tile;
            // pixels holds one band of 16 rows of 256 cells; index & 0xfff is the position within
            // the current band.
            int pixelIndex = index & 0xfff;
            pixels[pixelIndex] = this.colorTable2[tile];
            // a band of 16 rows is complete
            if (column == 255 && (row & 0xf) == 15) {
                // The abort check runs only between bands, so an aborted image holds whole bands
                // only.
                if (this.cancelled) {
                    return true;
                }

                int bandTop = row - 15;
                // drawRGB reads with scan length 256, so pixels must hold exactly 16 * 256 = 4096
                // entries.
                graphics.drawRGB(pixels, 0, 256, 0, bandTop, 256, 16, false);
            }
        }

        return false;
    }

    public void releaseResources() {
        // Every array cleared here must be rebuilt before buildCollisionMap or renderTileImage
        // runs again.
        this.images[4] = null;
        this.hazards = null;
        this.contacts = null;
        this.altObjectDefs = null;
        this.points = null;
        this.animations = null;
        this.checkpoints = null;
        this.saveBuffer = null;
        this.levelData = null;
        this.colorTable2 = null;
        this.coverage = null;
        this.altImages = null;
        this.boxes = null;
        this.collisionMap = null;
        this.getFreeMemoryPercent();
        this.setScreenState(28, 112);
    }

    public int mapIndex = 0;
    public int enemyOffsetY;
    public int scrollDelta;
    public int musicTrack;
    public int nameBuffer;
    public int bounceFactor;
    public int letterIndex;
    public int damping;

    public Bumper[] bumpers;
    public int pointCount;
    public int wallCount;
    public int bumperCount;
    public int attemptCount;

    /**
     * Loads palette and animations, then geometry, the collision map and tile images. Returns true
     * as soon as cancelled is seen or map building or tile rendering returns true; otherwise
     * returns false after onSelect(0). An exception is printed and the method still ends with
     * releaseResourceData.
     */
    public boolean loadLevel() {
        setScreenState(111, 111);
        cancelled = false;
        // Old level references are dropped before the large arrays below are allocated, so the
        // previous level can be collected first.
        images[4] = null;
        hazards = null;
        contacts = null;
        altObjectDefs = null;
        points = null;
        animations = null;
        checkpoints = null;
        getFreeMemoryPercent();

        currentPlayer = 0;
        loadImages();
        clipHeight++;
        System.gc();

        saveBuffer = new byte[1280];
        levelData = new byte[1024];
        colorTable2 = new int[256];
        coverage = new byte[65536];
        bounceCount = 0;
        player1SavedStrokes = 0;
        player2SavedStrokes = 0;
        // With cacheState 1, bounceCount restarts from the saved checkpoint level instead of 0.
        if (cacheState == 1) {
            bounceCount = checkpointLevel;
        }
        stopAllSound();
        try {

            // baseValue is written as two digits, so 7 loads "c07.bin". After 4 skipped bytes come
            // 1024 bytes of palette and 1280 bytes for saveBuffer.
            byte[] data = loadResource("c" + (baseValue / 10) + (baseValue % 10) + ".bin");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.skip(4L);

            in.read(levelData, 0, 1024);

            in.read(saveBuffer, 0, 1280);

            int i = 0;
            for (; i < 256; i++) {
                // Each palette entry takes 4 bytes from levelData, with byte 2 as the top 8 bits
                // and byte 0 as the lowest; byte 3 is ignored. Bytes 0x10, 0x20, 0x30 give
                // 0x302010.
                colorTable2[i] = ((unsignedByte(levelData[i * 4 + 2]) << 16 | unsignedByte(levelData[i * 4 + 1]) << 8) | unsignedByte(levelData[i * 4 + 0]));
            }
            levelData = null;
            clipHeight++;

            animationSets = null;
            altImages = null;
            boxes = null;
            collectGarbage();
            int count = readInt32(in);
            animationSets = new Animation[count];
            animationLimit = count;
            int i2 = 0;
            mapIndex = 0;
            for (; i2 < count; i2++) {
                int objCount = readShort(in);
                animationSets[i2] = new Animation();
                animationSets[i2].frameCount = (short) objCount;
                animationSets[i2].frames = new short[animationSets[i2].frameCount];
                int j = 0;
                for (; j < animationSets[i2].frameCount; j++) {
                    animationSets[i2].frames[j] = readShort(in);
                    // The low 9 bits of a frame are a tile index. mapIndex holds the highest one
                    // seen and, after the increment, becomes the tile count, so a highest index of
                    // 37 gives 38 tiles.
                    if ((animationSets[i2].frames[j] & 511) > mapIndex) {
                        mapIndex = animationSets[i2].frames[j] & 511;
                    }
                }
            }
            mapIndex++;

            altImages = null;
            altImages = new Image[mapIndex];

            boxes = new Box[mapIndex];

            lastLevel = (short) baseValue;
            in.close();
            data = null;
            images[14] = loadImage("hud" + baseValue + ".png");
            clipHeight++;
            // Both numbers are written as two digits, so level 3 with index 12 loads "h03_12.bin".
            data = loadResource("h" + (lastLevel / 10) + (lastLevel % 10) + "_" + (levelIndex / 10) + (levelIndex % 10) + ".bin");

            DataInputStream levelStream = new DataInputStream(new ByteArrayInputStream(data));
            // The header length includes its own 4 bytes. This field plus the 25 ints read below
            // come to 104 bytes, so only a longer header has extra bytes to skip.
            int headerLength = readInt32(levelStream);
            points = null;
            contacts = null;
            altObjectDefs = null;
            animations = null;
            checkpoints = null;
            actors = null;
            bumpers = null;
            hazards = null;
            collectGarbage();
            maxShotSpeed = readInt32(levelStream);
            bounceFactor = readInt32(levelStream);
            nameBuffer = readInt32(levelStream);
            letterIndex = readInt32(levelStream);
            damping = readInt32(levelStream);
            arriveRadius = readInt32(levelStream);
            int temp = readInt32(levelStream);
            // Two 16-bit values are packed in one int: the low half is x and the high half is y
            // through a signed shift. So 0x00A00050 gives x = 80 and y = 160.
            minX = temp & 65535;
            minY = temp >> 16;
            temp = readInt32(levelStream);
            maxX = temp & 65535;
            maxY = temp >> 16;
            // For example, minX 0 and maxX 200 give a width of 200, above 176.
            hasAltCommand = maxX - minX > 176 || maxY - minY > 166;
            waypointCount = readInt32(levelStream);
            i2 = 0;
            for (; i2 < 16; i2++) {
                temp = readInt32(levelStream);
                enemyXs[i2] = temp & 65535;
                enemyYs[i2] = temp >> 16;
            }
            // The high half of arriveRadius holds mapTilesWide, which must be non-zero because it
            // divides 350; a value of 7 gives lastKey = 50. Only the low half is kept as
            // arriveRadius.
            mapTilesWide = (arriveRadius >> 16);

            lastKey = 350 / mapTilesWide;
            arriveRadius = arriveRadius & 65535;

            scrollPos = 0;
            clipHeight++;

            // the fixed header is 104 bytes; skip anything beyond it
            if (headerLength > 104) {
                levelStream.skip(headerLength - 104);
            }

            // Each section starts with its byte length, which counts the 4-byte length field
            // itself. A point is two shorts, 4 bytes, so a length of 404 gives 100 points.
            pointCount = (readInt32(levelStream) - 4) / 4;
            points = new Point[pointCount];
            i = 0;
            for (; i < pointCount; i++) {
                points[i] = new Point();
                points[i].x = readShort(levelStream);
                points[i].y = readShort(levelStream);
            }

            clipHeight++;
            // A contact record is 12 bytes: two point indices as shorts, then eight single bytes.
            contactCount = (readInt32(levelStream) - 4) / 12;
            contacts = new Contact[contactCount];
            i = 0;
            for (; i < contactCount; i++) {
                contacts[i] = new Contact();
                contacts[i].firstPoint = readShort(levelStream);
                contacts[i].secondPoint = readShort(levelStream);
                contacts[i].startDx = (byte) levelStream.read();
                contacts[i].endDx = (byte) levelStream.read();
                contacts[i].startDy = (byte) levelStream.read();
                contacts[i].endDy = (byte) levelStream.read();
                contacts[i].frontType = (short) levelStream.read();
                contacts[i].backType = (short) levelStream.read();
                contacts[i].frontParam = (short) levelStream.read();
                contacts[i].backParam = (short) levelStream.read();
            }
            clipHeight++;
            altObjectCount = (readInt32(levelStream) - 4) / 12;
            altObjectDefs = new Contact[altObjectCount];

            i = 0;
            for (; i < altObjectCount; i++) {
                altObjectDefs[i] = new Contact();
                altObjectDefs[i].firstPoint = readShort(levelStream);
                altObjectDefs[i].secondPoint = readShort(levelStream);
                altObjectDefs[i].startDx = (byte) levelStream.read();
                altObjectDefs[i].endDx = (byte) levelStream.read();
                altObjectDefs[i].startDy = (byte) levelStream.read();
                altObjectDefs[i].endDy = (byte) levelStream.read();
                altObjectDefs[i].frontType = (short) levelStream.read();
                altObjectDefs[i].backType = (short) levelStream.read();
                altObjectDefs[i].frontParam = (short) levelStream.read();
                altObjectDefs[i].backParam = (short) levelStream.read();
            }
            clipHeight++;
            // An emitter record is four shorts, 8 bytes, and its frame always starts at 0.
            entityCount = (readInt32(levelStream) - 4) / 8;
            animations = new Emitter[entityCount];
            i = 0;
            for (; i < entityCount; i++) {
                animations[i] = new Emitter();
                animations[i].x = readShort(levelStream);
                animations[i].y = readShort(levelStream);
                animations[i].animation = readShort(levelStream);
                animations[i].flags = readShort(levelStream);
                animations[i].frame = 0;
            }
            clipHeight++;
            // A checkpoint record is two shorts and an int, 8 bytes.
            checkpointCount = (readInt32(levelStream) - 4) / 8;
            checkpoints = new Hazard[checkpointCount];
            i = 0;
            for (; i < checkpointCount; i++) {
                checkpoints[i] = new Hazard();
                checkpoints[i].x = readShort(levelStream);
                checkpoints[i].y = readShort(levelStream);
                checkpoints[i].type = readInt32(levelStream);
            }
            clipHeight++;
            // An actor record is two shorts and three ints, 16 bytes.
            int count_bunshins = (readInt32(levelStream) - 4) / 16;
            actors = new Segment[count_bunshins];
            i = 0;
            for (; i < count_bunshins; i++) {
                actors[i] = new Segment();
                actors[i].x = readShort(levelStream);
                actors[i].y = readShort(levelStream);
                actors[i].flags = readInt32(levelStream);
                actors[i].paramA = readInt32(levelStream);
                actors[i].paramB = readInt32(levelStream);
            }
            clipHeight++;
            // count one-sided walls
            i = 0;
            int c = 0;
            for (; i < contactCount; i++) {
                // A side of type 2 facing a side that is not 2, 1 or 6 makes a one-sided wall, and
                // at most one of the two tests can hold for a contact. This test must stay
                // identical in the counting, filling and corner-marking loops, or hazards and
                // bumpers get the wrong size.
                if (contacts[i].backType == 2 && contacts[i].frontType != 2 && contacts[i].frontType != 1 && contacts[i].frontType != 6) {
                    c++;
                }
                if (contacts[i].frontType == 2 && contacts[i].backType != 2 && contacts[i].backType != 1 && contacts[i].backType != 6) {
                    c++;
                }
            }
            wallCount = c;
            hazards = new Layer[c];
            i2 = 0;
            int deger = 0;

            for (; i2 < contactCount; i2++) {
                if (contacts[i2].backType == 2 && contacts[i2].frontType != 2 && contacts[i2].frontType != 1 && contacts[i2].frontType != 6) {
                    hazards[deger] = new Layer();
                    // When the back side is the type-2 side, the end points are taken in reverse
                    // order, which flips the direction of the normal computed below.
                    hazards[deger].x1 = points[contacts[i2].secondPoint].x;
                    hazards[deger].y1 = points[contacts[i2].secondPoint].y;
                    hazards[deger].x2 = points[contacts[i2].firstPoint].x;
                    hazards[deger].y2 = points[contacts[i2].firstPoint].y;
                    deger++;
                }
                if (contacts[i2].frontType == 2 && contacts[i2].backType != 2 && contacts[i2].backType != 1 && contacts[i2].backType != 6) {
                    hazards[deger] = new Layer();
                    hazards[deger].x1 = points[contacts[i2].firstPoint].x;
                    hazards[deger].y1 = points[contacts[i2].firstPoint].y;
                    hazards[deger].x2 = points[contacts[i2].secondPoint].x;
                    hazards[deger].y2 = points[contacts[i2].secondPoint].y;
                    deger++;
                }
            }
            // unit normals of the walls in 16.16 fixed point
            i2 = 0;
            for (; i2 < wallCount; i2++) {
                int i3 = hazards[i2].y2 - hazards[i2].y1;
                i = hazards[i2].x1 - hazards[i2].x2;
                // The squared length is shifted before the square root, so i4 is the wall length
                // times 256 and each normal component comes out scaled by 256. For dy = 3 and dx =
                // 4, i4 = 1280 and normalX = 3 * 65536 / 1280 = 153. The vector (dy, -dx) is
                // perpendicular to the wall.
                int i4 = integerSqrt((long) (i3 * i3 + i * i) << 16);
                hazards[i2].normalX = (i3 << 16) / i4;
                hazards[i2].normalY = (i << 16) / i4;
            }
            clipHeight++;
            // Marks every point that ends a wall. A point shared by several walls is marked once
            // and yields one bumper.
            short[] backup = new short[(pointCount * 2)];
            i2 = 0;
            int j = 0;
            for (; i2 < pointCount; i2++) {
                backup[i2] = 0;
            }
            i2 = 0;
            for (; i2 < contactCount; i2++) {
                if (contacts[i2].backType == 2 && contacts[i2].frontType != 2 && contacts[i2].frontType != 1 && contacts[i2].frontType != 6) {
                    backup[contacts[i2].firstPoint] = 1;
                    backup[contacts[i2].secondPoint] = 1;
                }
                if (contacts[i2].frontType == 2 && contacts[i2].backType != 2 && contacts[i2].backType != 1 && contacts[i2].backType != 6) {
                    backup[contacts[i2].firstPoint] = 1;
                    backup[contacts[i2].secondPoint] = 1;
                }
            }
            clipHeight++;
            i2 = 0;
            for (; i2 < pointCount; i2++) {
                if (backup[i2] == 1) {
                    j++;
                }
            }
            bumperCount = j;
            bumpers = new Bumper[j];
            i2 = 0;
            deger = 0;
            for (; i2 < pointCount; i2++) {
                if (backup[i2] == 1) {
                    bumpers[deger] = new Bumper();
                    bumpers[deger].x = points[i2].x;
                    bumpers[deger].y = points[i2].y;
                    bumpers[deger].normalX = 0;
                    bumpers[deger].normalY = 0;
                    deger++;
                }
            }
            clipHeight++;
            // sum the normals of the walls meeting at each wall corner
            i2 = 0;
            for (; i2 < bumperCount; i2++) {
                j = 0;
                for (; j < wallCount; j++) {

                    // Corners match walls by coordinates, not by point index. So every wall ending
                    // at the same position contributes, even through a different point.
                    if ((bumpers[i2].x == hazards[j].x1 && bumpers[i2].y == hazards[j].y1) || (bumpers[i2].x == hazards[j].x2 && bumpers[i2].y == hazards[j].y2)) {
                        bumpers[i2].normalX = bumpers[i2].normalX + hazards[j].normalX;
                        bumpers[i2].normalY = bumpers[i2].normalY + hazards[j].normalY;
                    }
                }
            }
            clipHeight++;
            i2 = 0;
            for (; i2 < bumperCount; i2++) {
                deger = bumpers[i2].normalX;
                i = bumpers[i2].normalY;
                int i5 = integerSqrt((long) (deger * deger + i * i));
                if (i5 == 0) {
                    bumpers[i2].normalX = 0;
                    bumpers[i2].normalY = 0;
                } else {
                    // This uses the same scaling as the wall normals: the summed vector is divided
                    // by its own length and multiplied by 256. A zero sum, as when two opposite
                    // walls meet, leaves the corner normal at zero instead of dividing by zero.
                    bumpers[i2].normalX = (deger << 8) / i5;
                    bumpers[i2].normalY = (i << 8) / i5;
                }
            }
            clipHeight++;

            velX = 0;
            velY = 0;

            if (cancelled) {
                return true;
            }
            collectGarbage();
            collisionMap = new byte[65536];
            if (buildCollisionMap() || cancelled) {
                return true;
            }
            clipHeight++;
            if (renderTileImage() || cancelled) {
                return true;
            }
            clipHeight++;
            // These buffers are released only after the collision map and tile image are built.
            saveBuffer = null;
            colorTable2 = null;
            coverage = null;
            collectGarbage();
            levelStream.close();
            resetLayout();
            fixedLimitX = 49152;
            maxProbeWidth = 131072;
            cameraZoom = 4096;
            moveUpCode = 1;
            moveDownCode = 2;
            flashTimer = 8;
            flashColor = 9;
            musicTrack = 0;
            if (cacheState == 1) {
                bounceCount = checkpointLevel;
            }
            startRound(false);
            currentPlayer = 0;
            // Auto-play saves a state for avatar 0 and then for avatar 1, so currentPlayer must be
            // set before each saveState call.
            if (autoPlay) {
                currentPlayer = 0;
                saveState();
                currentPlayer = 1;
                saveState();
                player1Started = 0;
                player2Started = 0;
                toggleAvatar();
            }
            // The saved position is used only with cacheState 1 and a non-zero checkpointLevel;
            // otherwise posX and posY are left as they are.
            if (cacheState == 1 && checkpointLevel != 0) {
                posX = checkpointX;
                posY = checkpointY;
            }
            clipHeight++;
            // load only the tile images used by the level's entities
            boolean[] usedTiles = new boolean[mapIndex];
            i = 0;
            for (; i < mapIndex; i++) {
                usedTiles[i] = false;
            }
            i = 0;
            for (; i < entityCount; i++) {
                // Emitters whose animation index is not below animationLimit are skipped and mark
                // no tiles. Tiles no emitter uses get no image and no Box, so readers of altImages
                // and boxes must accept null there.
                if (animations[i].animation < animationLimit) {
                    j = 0;
                    for (; j < animationSets[animations[i].animation].frameCount; j++) {
                        usedTiles[animationSets[animations[i].animation].frames[j] & 511] = true;
                    }
                }
            }
            i = 0;
            for (; i < mapIndex; i++) {
                if (cancelled) {
                    return true;
                }
                if (!(usedTiles[i])) {
                    boxes[i] = null;
                    altImages[i] = null;
                } else {
                    // Tile indices below 10 get a leading zero: tile 5 of baseValue 7 is
                    // "c07_05.png", tile 12 is "c07_12.png".
                    if (i < 10) {
                        altImages[i] = loadImage("c" + (baseValue / 10) + (baseValue % 10) + "_0" + i + ".png");
                    } else {
                        altImages[i] = loadImage("c" + (baseValue / 10) + (baseValue % 10) + "_" + (i) + ".png");
                    }
                    boxes[i] = new Box();
                    boxes[i].width = (short) altImages[i].getWidth();
                    boxes[i].height = (short) altImages[i].getHeight();

                }
            }
            frameCount2 = mapIndex;
            if (musicOn) {
                playMusic(1);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        releaseResourceData();
        finished2 = true;
        boolean onSelect = false;
        onSelect(0);

        return onSelect;
    }

    /**
     * Returns 1 when cell (i, j) is blocked and 0 when free. Anything outside 0..255 on either
     * axis counts as blocked.
     */
    public int isBlocked(int i, int j) {  // i -> x ; j -> y
        if (i < 0)
            return 1;
        if (j < 0)
            return 1;
        if (i > 255)
            return 1;
        if (j > 255)
            return 1;
        // The map is 256 by 256 with rows of 256 bytes. The cell is read unsigned, so values above
        // 127 are not negative.
        int cell = unsignedByte(collisionMap[(i + (j << 8))]);
        if (cell == 2)
            return 1;
        if (cell >= 48 && cell < 64)
            return 1;
        // cells 64..127 refer to an entry of checkpoints
        if (cell >= 64 && cell < 128) {
            // A type-1 checkpoint blocks a disc of squared radius 20 around its position offset by
            // 4 on both axes. At (10, 10) the centre is (14, 14), so cell (17, 16), with 9 + 4 =
            // 13, is blocked. Other types fall through to the wall test.
            switch (checkpoints[cell - 64].type) {
                case 1:
                    if ((i - (checkpoints[cell - 64].x + 4)) * (i - (checkpoints[cell - 64].x + 4))
                            + (j - (checkpoints[cell - 64].y + 4)) * (j - (checkpoints[cell - 64].y + 4)) <= 20)
                        return 1;
                    break;
                default:
                    break;
            }
        }
        // blocked when close to a wall and between its end points
        int nearest = -1;
        // The result depends only on whether some wall qualifies. nearestDist narrows the window
        // as walls are found, but the return only checks that nearest was set.
        int nearestDist = 544;
        for (int k = 0; k < wallCount; k++) {
            // Because the normals are scaled by 256, dist is the signed distance from the wall
            // line times 256. So 544 is 2.125 cells in front and -512 is 2 cells behind. Both dot
            // products must be strictly positive, meaning the cell projects between the two end
            // points; cells beyond either end are not blocked by this wall.
            int dist = hazards[k].normalX * (i - hazards[k].x1) + hazards[k].normalY * (j - hazards[k].y1);
            if (dist > -512 && dist < nearestDist
                    && (i - hazards[k].x1) * (hazards[k].x2 - hazards[k].x1) + (j - hazards[k].y1) * (hazards[k].y2 - hazards[k].y1) > 0
                    && (i - hazards[k].x2) * (hazards[k].x1 - hazards[k].x2) + (j - hazards[k].y2) * (hazards[k].y1 - hazards[k].y2) > 0) {
                nearest = k;
                nearestDist = dist;
            }
        }
        if (nearest == -1) {
            return 0;
        }
        return 1;
    }

    // tile frames of one animation
    public class Animation {
        public short frameCount;
        public short[] frames;
    }

    // wall corner with its averaged normal
    public class Bumper {
        public short x;
        public short y;
        public int normalX;
        public int normalY;
    }

    // size of a tile image
    public class Box {
        public short width;
        public short height;
    }

    public class Point {
        public short x;
        public short y;
    }

    public class Segment {
        public short x;
        public short y;
        public int flags;
        public int paramA;
        public int paramB;
    }

    public class Hazard {
        public short x;
        public short y;
        public int type;
    }

    public class Emitter {
        public short x;
        public short y;
        public short flags;
        public short frame;
        public short animation;
    }

    // wall between two points with its unit normal
    public class Layer {
        public short x1;
        public short y1;
        public short x2;
        public short y2;
        public int normalX;
        public int normalY;
    }

    // line between two points, with the types of its two sides
    public class Contact {
        public short firstPoint;
        public short secondPoint;
        public byte startDx;
        public byte endDx;
        public byte startDy;
        public byte endDy;
        public short frontType;
        public short backType;
        public short frontParam;
        public short backParam;
    }

  public byte[] fontData;
  public int[] lineStarts = new int[8];
  public byte[] audioData = null;
  public int offsetX;
  public int offsetY;

  public int moveBall(int shift) {
    if (state != 30 && state != 20) {
      return 0;
    } else {
      int cello;
      int ceiho;
      int neig;
      int speed;
      int i;
      int a;
      int s;
      int q;
      int s0;
      int s1;

      // Positions are 16.16. The cell is clamped to 0..255 so it indexes the 256x256 collisionMap,
      // which must hold 65536 bytes.
      cello = posX >> 16;
      ceiho = posY >> 16;
      if (cello < 0) {
        cello = 0;
      }

      if (ceiho < 0) {
        ceiho = 0;
      }

      if (cello > 255) {
        cello = 255;
      }

      if (ceiho > 255) {
        ceiho = 255;
      }

      // terrain code: 48..63 trigger a segment, 64..127 index a hazard,
      // 128 and up push the ball in one of eight directions
      neig = unsignedByte(collisionMap[cello + (ceiho << 8)]);

      // Codes 0, 1 and 6 end the shot with state 7, or state 5 once bounceCount reaches 10. With
      // cacheState 1, the current position and bounce count are first stored as the checkpoint and
      // saved.
      switch (neig) {
        case 0:
        case 1:
        case 6:
          startRound(true);
          if (cacheState == 1) {
            checkpointLevel = bounceCount;
            checkpointX = posX;
            checkpointY = posY;
            bonus = 0;
            launched = true;
            saveRecords();
          }
          state = 7;
          if (bounceCount >= 10) {
            state = 5;
          }
          break;
      }

      if (neig >= 64 && neig < 128) {
        switch (checkpoints[neig - 64].type) {
          case 1:
          case 10:
          case 11:
          case 12:
          case 13:
            // i is the speed in 8.8, so 1792 is 7 cells per tick, and a is the distance to the
            // centre in 1/256 cells. Faster balls pass without effect. Slower ones are captured
            // when nearer than 2.5 cells minus speed/8 or within 0.375 cells, and are otherwise
            // pulled toward the centre while within 4 cells.
            i = integerSqrt((long)((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)));
            a = integerSqrt((long)((cello - (checkpoints[neig - 64].x + 2)) * (cello - (checkpoints[neig - 64].x + 2)) + (ceiho - (checkpoints[neig - 64].y + 2)) * (ceiho - (checkpoints[neig - 64].y + 2)) << 16));
            if (i < 1792) {
              if (a >= 640 - (i >> 3) && a >= 96) {
                if (a < 1024) {
                  if (a == 0) {
                    a = 1;
                  }

                  velX -= (((cello - (checkpoints[neig - 64].x + 2)) << 16) / a) * (i >> 4);
                  velY -= (((ceiho - (checkpoints[neig - 64].y + 2)) << 16) / a) * (i >> 4);
                }
                break;
              }

              if (checkpoints[neig - 64].type == 1) {
                requestMove(40, 0);
                if (state != 32 && state != 30) {
                  playSound(0);
                }
                playStateMusic();
                return 0;
              }

              // Types 10..13 become codes 59..56, which are segments 11..8 through applySegment
              // below.
              neig = 48 + (11 - (checkpoints[neig - 64].type - 10));
            }
            break;
          case 2:
            // Inside radius 5 of the centre, the ball is pushed outward by 1/8 cell per tick for
            // each cell of offset. Case 3 uses radius 7 and half that push.
            if ((cello - (checkpoints[neig - 64].x + 5)) * (cello - (checkpoints[neig - 64].x + 5)) + (ceiho - (checkpoints[neig - 64].y + 5)) * (ceiho - (checkpoints[neig - 64].y + 5)) < 25) {
              velX += (cello - (checkpoints[neig - 64].x + 5)) << 13;
              velY += (ceiho - (checkpoints[neig - 64].y + 5)) << 13;
            }
            break;
          case 3:
            if ((cello - (checkpoints[neig - 64].x + 7)) * (cello - (checkpoints[neig - 64].x + 7)) + (ceiho - (checkpoints[neig - 64].y + 7)) * (ceiho - (checkpoints[neig - 64].y + 7)) < 49) {
              velX += (cello - (checkpoints[neig - 64].x + 7)) << 12;
              velY += (ceiho - (checkpoints[neig - 64].y + 7)) << 12;
            }
            break;
          case 4:
            // This is dy*256*1310 >> 16, about dy*5.1, so dy = 10 gives entry 51. dy must stay at
            // most 50 to remain inside the 256-entry table.
            a = (ceiho - checkpoints[neig - 64].y << 8) * 1310 >> 16;
            velY -= sineTable[a] >> 1;
            break;
          case 5:
            i = integerSqrt((long)((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)));
            // The ball is pushed toward the centre on the dominant axis. A ball slower than 1200
            // and within 2 cells of the centre on that axis is captured as code '?' (63), which is
            // segment 15.
            if (abs(cello - (checkpoints[neig - 64].x + 8)) < abs(ceiho - (checkpoints[neig - 64].y + 8))) {
              if (abs(ceiho - (checkpoints[neig - 64].y + 8)) < 2 && i < 1200) {
                neig = '?';
              } else {
                velY -= (ceiho - (checkpoints[neig - 64].y + 8)) << 13;
              }
            } else if (abs(cello - (checkpoints[neig - 64].x + 8)) < 2 && i < 1200) {
              neig = '?';
            } else {
              velX -= (cello - (checkpoints[neig - 64].x + 8)) << 13;
            }
            break;
          case 6:
          case 7:
          case 8:
          case 9:
            i = integerSqrt((long)((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)));
            a = integerSqrt((long)((cello - (checkpoints[neig - 64].x + 8)) * (cello - (checkpoints[neig - 64].x + 8)) + (ceiho - (checkpoints[neig - 64].y + 8)) * (ceiho - (checkpoints[neig - 64].y + 8)) << 16));
            // The capture radius shrinks with speed: 3 cells minus half the speed, in 8.8. Types
            // 6..9 become codes 63..60, which are segments 15..12. Otherwise the ball is pulled in
            // while within 8 cells.
            if (a < 768 - (i >> 1)) {
              neig = '0' + (15 - (checkpoints[neig - 64].type - 6));
            } else if (a < 2048) {
              if (a == 0) {
                a = 1;
              }
              velX -= (((cello - (checkpoints[neig - 64].x + 8)) << 16) / a) * (i >> 3);
              velY -= (((ceiho - (checkpoints[neig - 64].y + 8)) << 16) / a) * (i >> 3);
            }
            break;
        }
      }

      // Segment codes act instead of movement, so the position is not updated on this call.
      if (neig >= 48 && neig < 64) {
        applySegment(neig - 48);
        return 0;
      } else {
        if (neig >= 128) {
          // The low nibble blends the two push strengths in sixteenths. Code 0x84 gives
          // (4*letterIndex + 12*nameBuffer) >> 4, further shifted for the substep. The high nibble
          // 8..15 picks the direction: 8 is +x, 10 is -y, 12 is -x and 14 is +y. Odd values are
          // diagonals scaled by 181/256, about 1/sqrt 2.
          q = letterIndex * (neig & 15) + nameBuffer * (16 - (neig & 15)) >> 4 >> shift;
          switch (neig >> 4) {
            case 8:
              velX += q;
              break;
            case 9:
              velX += q * 181 >> 8;
              velY -= q * 181 >> 8;
              break;
            case 10:
              velY -= q;
              break;
            case 11:
              velX -= q * 181 >> 8;
              velY -= q * 181 >> 8;
              break;
            case 12:
              velX -= q;
              break;
            case 13:
              velX -= q * 181 >> 8;
              velY += q * 181 >> 8;
              break;
            case 14:
              velY += q;
              break;
            case 15:
              velX += q * 181 >> 8;
              velY += q * 181 >> 8;
              break;
          }
        }

        // shift 255 applies the terrain forces only, without moving the ball or testing
        // collisions.
        if (shift == 255) {
          return 0;
        } else {
          cello = posX += velX >> shift;
          ceiho = posY += velY >> shift;
          s0 = cello >> 16;
          s1 = ceiho >> 16;
          // Each call moves by velocity >> shift, so a tick is split into 2^shift substeps, and
          // damping is spread across them. With damping 65536 the velocity is unchanged.
          velX = ((velX << shift) - velX + (velX * (damping >> 8) >> 8)) >> shift;
          velY = ((velY << shift) - velY + (velY * (damping >> 8) >> 8)) >> shift;
          // This is a constant friction in 16.16 that opposes the motion. For example, damping
          // 60000 gives (5536>>2)*400>>8 = 2162.
          a = (65536 - damping >> 2) * 400 >> 8;
          i = integerSqrt((long)((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8)));
          // i is the speed in 8.8. It is raised to 1 at rest to avoid dividing by zero. velX / i *
          // a >> 8 then removes about a along the direction of travel.
          if (i == 0) ++i;
          velX -= velX / i * a >> 8;
          velY -= velY / i * a >> 8;
          s = -1;
          q = 544;
          i = 0;

          while (true) {
            if (i >= wallCount) {
              // reflect off the nearest wall segment
              if (s != -1) {
                // Mirror the velocity about the wall normal. c is minus the normal component, so v
                // + 2c flips that component and keeps the tangential one. The ball is then pushed
                // out along the normal so it ends 544/256 = 2.125 cells from the line.
                a = hazards[s].normalX * -velX + hazards[s].normalY * -velY >> 8;
                cello = hazards[s].normalX * a >> 8;
                ceiho = hazards[s].normalY * a >> 8;
                neig = cello + velX;
                speed = ceiho + velY;
                velX = cello + neig;
                velY = ceiho + speed;
                i = 544 - q;
                a = hazards[s].normalX * i;
                neig = hazards[s].normalY * i;
                posX += a;
                posY += neig;
                // bounceFactor is a 16.16 ratio: (v>>4)*(bf>>4)>>8 equals v*bf/65536, so 65536
                // keeps the full speed and 32768 halves it.
                velX = (velX >> 4) * (bounceFactor >> 4) >> 8;
                velY = (velY >> 4) * (bounceFactor >> 4) >> 8;
                return 1;
              }
              // After walls come barriers, then triggers, then bumpers. At most one reflection
              // happens per call.
              if (checkBarriers(s0, s1) != 0) {
                return 1;
              }
              if (applyTriggers(s0, s1) != 0) {
                return 0;
              }
              q = 1156;

              for (i = 0; i < bumperCount; ++i) {
                // a is the squared distance times 256. Below 1156 means a squared distance of at
                // most 4, so the ball is within 2 cells.
                a = ((bumpers[i].x - s0) * (bumpers[i].x - s0) + (bumpers[i].y - s1) * (bumpers[i].y - s1)) << 8;
                if (a < q) {
                  q = a;
                  s = i;
                }
              }

              // reflect off the nearest bumper
              if (s != -1) {
                a = bumpers[s].normalX * -velX + bumpers[s].normalY * -velY >> 8;
                cello = bumpers[s].normalX * a >> 8;
                ceiho = bumpers[s].normalY * a >> 8;
                neig = cello + velX;
                speed = ceiho + velY;
                velX = cello + neig;
                velY = ceiho + speed;
                // sqrt(q<<8) is the distance in 1/256 cells. For example, 1 cell gives q = 256,
                // sqrt = 256 and a push of 288.
                i = 544 - integerSqrt((long)(q << 8));
                a = bumpers[s].normalX * i;
                neig = bumpers[s].normalY * i;
                posX += a;
                posY += neig;
                velX = (velX >> 4) * (bounceFactor >> 4) >> 8;
                velY = (velY >> 4) * (bounceFactor >> 4) >> 8;
                return 1;
              }
              return 0;
            }

            // a is the signed distance from the wall line in 1/256 cells, since normals are 8.8. A
            // wall counts when it is between -2 and 2.125 cells away, nearer than the best so far,
            // and the cell projects between its two ends. The nearest such wall wins.
            a = hazards[i].normalX * (s0 - hazards[i].x1) + hazards[i].normalY * (s1 - hazards[i].y1);
            if (a > -512 && a < q) {
              neig = (s0 - hazards[i].x1) * (hazards[i].x2 - hazards[i].x1) + (s1 - hazards[i].y1) * (hazards[i].y2 - hazards[i].y1);
              speed = (s0 - hazards[i].x2) * (hazards[i].x1 - hazards[i].x2) + (s1 - hazards[i].y2) * (hazards[i].y1 - hazards[i].y2);
              if (neig > 0 && speed > 0) {
                s = i;
                q = a;
              }
            }

            ++i;
          }
        }
      }
    }
  }

  public int applyTriggers(int cellX, int cellY) {
    for(int index = 0; index < this.entityCount; ++index) {
      // Only entities whose animation is below animationLimit and has frames can trigger. The low
      // 9 bits of the tile pick the box that sizes the hit area, tested in cells with the right
      // and bottom edges excluded.
      if (this.animations[index].animation < this.animationLimit && this.animationSets[this.animations[index].animation].frameCount != 0) {
        short tile;
        // trigger type sits in bits 11-13 of the tile
        if (((tile = this.animationSets[this.animations[index].animation].frames[this.animations[index].frame]) & 14336) != 0) {
          short left = this.animations[index].x;
          short top = this.animations[index].y;
          short width = this.boxes[tile & 511].width;
          short height = this.boxes[tile & 511].height;
          if (cellX >= left && cellY >= top && cellX < left + width && cellY < top + height) {
            switch(tile >> 11 & 7) {
            case 1:
              this.startRound(true);
              break;
            case 2:
              // This puts the ball back at (savedX, frameCounter) and stops it.
              this.posX = this.savedX;
              this.posY = this.frameCounter;
              this.velY = 0;
              this.velX = 0;
              break;
            case 3:
              this.applySegment(4);
              break;
            case 4:
              this.applySegment(5);
              break;
            case 5:
              this.applySegment(6);
              break;
            case 6:
              this.applySegment(7);
            }
          }
        }
      }
    }

    return 0;
  }

  public int checkBarriers(int cellX, int cellY) {
    for (int index = 0; index < this.entityCount; ++index) {
      // Entities without frames are logged and skipped.
      if (this.animationSets[this.animations[index].animation].frameCount == 0) {
        System.out.println("zero " + this.animations[index].animation + " " + this.animations[index].x + " " + this.animations[index].y);
      } else {
        short tile;
        // barrier tiles have bit 10 set
        if (((tile = this.animationSets[this.animations[index].animation].frames[this.animations[index].frame]) & 1024) != 0) {
          int boxIndex = tile & 511;
          short left = this.animations[index].x;
          short top = this.animations[index].y;
          short width = this.boxes[boxIndex].width;
          short height = this.boxes[boxIndex].height;
          // A ball within 2 cells outside an edge is placed 3 cells out. top - 2 - 1 << 16 is (top
          // - 3) << 16, because shift binds weaker than minus. The crossing velocity component
          // flips and both components are scaled by bounceFactor. Edges are tested top, bottom,
          // left, right, and the first hit returns 1.
          if (cellX >= left && cellX < left + width) {
            if (cellY <= top && cellY >= top - 2) {
              this.posY = top - 2 - 1 << 16;
              this.velX = (this.velX >> 4) * (this.bounceFactor >> 4) >> 8;
              this.velY = -((this.velY >> 4) * (this.bounceFactor >> 4)) >> 8;
              return 1;
            }

            if (cellY >= top + height && cellY <= top + height + 2) {
              this.posY = top + height + 2 + 1 << 16;
              this.velX = (this.velX >> 4) * (this.bounceFactor >> 4) >> 8;
              this.velY = -((this.velY >> 4) * (this.bounceFactor >> 4)) >> 8;
              return 1;
            }
          }

          if (cellY >= top && cellY < top + height) {
            if (cellX <= left && cellX >= left - 2) {
              this.posX = left - 2 - 1 << 16;
              this.velX = -((this.velX >> 4) * (this.bounceFactor >> 4)) >> 8;
              this.velY = (this.velY >> 4) * (this.bounceFactor >> 4) >> 8;
              return 1;
            }

            if (cellX >= left + width && cellX <= left + width + 2) {
              this.posX = left + width + 2 + 1 << 16;
              this.velX = -((this.velX >> 4) * (this.bounceFactor >> 4)) >> 8;
              this.velY = (this.velY >> 4) * (this.bounceFactor >> 4) >> 8;
              return 1;
            }
          }
        }
      }
    }

    return 0;
  }

  public void loadPostcard() {
    // The old postcard is released and collected before loading, so both are never held at once. A
    // failed load leaves the slot null.
    this.images[5] = null;
    System.gc();

    try {
      this.images[5] = Image.createImage("/postcard" + this.baseValue + ".png");
    } catch (Exception e) {
    }

  }

  public void loadLogo() {
    try {
      // A failed load leaves the slot as it was.
      this.images[11] = Image.createImage("/jamdat.png");
    } catch (Exception e) {
    }

  }

  public void drawPlayer(Graphics graphics, int x, int y, int scrollX, int scrollY, int direction, boolean altPose) {
    // Nothing is drawn in states 7, 8 and 90.
    if (this.state != 7 && this.state != 8) {
      if (this.state == 90) {
        return;
      }
      // one of eight facing sectors, plus an offset of -8..7 along it
      int sector = (direction + 16 & 0xff) >> 5;
      // The +16 centres each 32-wide sector on its direction. For example, direction 40 gives
      // sector 1 and offset (28 & 15) - 8 = 4.
      int offset = ((direction + 16 & 0xff) >> 1 & 0xf) - 8;
      // The alternate pose exists only for sectors 3 and 4, at source x 0 and 24.
      if (altPose && sector >= 3 && sector <= 4) {
        int width;
        int height;
        if (this.avatarGender != 0) {
          width = 24;
          height = 30;
        } else {
          width = 24;
          height = 31;
        }

        this.drawClipped(graphics, (x + CourseTables.sinTable[sector] * offset >> 16) - scrollX + CourseTables.dataBytesA[sector], (y + CourseTables.cosTable[sector] * offset >> 16) - scrollY + CourseTables.dataBytesB[sector], width, height, 24 * (sector - 3), 0, 7);
      } else {
        int width;
        int height;
        if (this.avatarGender != 0) {
          width = 24;
          height = 29;
        } else {
          width = 24;
          height = 30;
        }

        this.drawClipped(graphics, (x + CourseTables.sinTable[sector] * offset >> 16) - scrollX + CourseTables.dataBytesA[sector], (y + CourseTables.cosTable[sector] * offset >> 16) - scrollY + CourseTables.dataBytesB[sector], width, height, 24 * sector, 0, 6);
      }
      return;
    }

  }

  public void drawPanel(Graphics graphics, int x, int y, int width, int height, int tailX) {
    // The clip covers the 176x182 area. The fill is inset 7 px and shifted by offsetX and offsetY.
    graphics.setClip(0, 0, 176, 182);
    graphics.setColor(211, 226, 255);
    graphics.fillRect(x + 7 + this.offsetX, y + 7 + this.offsetY, width - 14, height - 14);

    int tileX;
    for(tileX = x + 8; tileX <= x + width - 16; tileX += 8) {
      this.drawSprite(graphics, tileX, y, 8, 8, 8, 0, 9);
      this.drawSprite(graphics, tileX, y + height - 8, 8, 8, 48, 0, 9);
    }

    // Edge tiles are 8 px wide, and the leftover span modulo 8 is drawn as a partial tile.
    if ((width - tileX + x & 7) != 0) {
      this.drawSprite(graphics, tileX, y, width - tileX + x & 7, 8, 8, 0, 9);
      this.drawSprite(graphics, tileX, y + height - 8, width - tileX + x & 7, 8, 48, 0, 9);
    }

    int tileY;
    for(tileY = y + 8; tileY <= y + height - 16; tileY += 8) {
      this.drawSprite(graphics, x, tileY, 8, 8, 24, 0, 9);
      this.drawSprite(graphics, x + width - 8, tileY, 8, 8, 32, 0, 9);
    }

    if ((height - tileY + y & 7) != 0) {
      this.drawSprite(graphics, x, tileY, 8, height - tileY + y & 7, 24, 0, 9);
      this.drawSprite(graphics, x + width - 8, tileY, 8, height - tileY + y & 7, 32, 0, 9);
    }

    // Corners are drawn last so they cover the ends of the edge tiles.
    this.drawSprite(graphics, x, y, 8, 8, 0, 0, 9);
    this.drawSprite(graphics, x + width - 8, y, 8, 8, 16, 0, 9);
    this.drawSprite(graphics, x, y + height - 8, 8, 8, 40, 0, 9);
    this.drawSprite(graphics, x + width - 8, y + height - 8, 8, 8, 56, 0, 9);
    // a negative tail position selects the other tail sprite
    if (tailX < 0) {
      tailX = -tailX;
      // The left tail is clamped to 15..width-8 and drawn 8 px left of tailX. The right tail is
      // clamped to 8..width-15. Both hang 5 px below the panel.
      if (tailX < 15) {
        tailX = 15;
      }

      if (tailX > width - 8) {
        tailX = width - 8;
      }

      this.drawSprite(graphics, x + tailX - 8, y + height - 3, 8, 8, 64, 0, 9);
    } else {
      if (tailX < 8) {
        tailX = 8;
      }

      if (tailX > width - 15) {
        tailX = width - 15;
      }

      this.drawSprite(graphics, x + tailX, y + height - 3, 8, 8, 72, 0, 9);
    }

  }

  public int measureText(int start) {
    int width = 0;

    // Text in audioData is zero-terminated. Only characters 32..95 fit the 64-entry width table,
    // and each width is the low 3 bits.
    for(int pos = start; this.audioData[pos] != 0; ++pos) {
      width += this.packedCharWidths[this.audioData[pos] - 32] & 7;
    }

    return width;
  }

  public int textLength(int start) {
    int length = 0;

    while(this.audioData[start++] != 0) {
      ++length;
    }

    return length;
  }

  public void drawMenu(Graphics graphics, int anchorX, int anchorY) {
    int maxWidth = 0;

    // lineStarts ends with a negative entry
    int lineCount;
    for(lineCount = 0; this.lineStarts[lineCount] >= 0; ++lineCount) {
      int lineWidth;
      // A line starting with byte 0 is blank: it has zero width and is not drawn, but still counts
      // toward the height.
      if (this.audioData[this.lineStarts[lineCount]] > 0) {
        lineWidth = this.measureText(this.lineStarts[lineCount]);
      } else {
        lineWidth = 0;
      }

      if (lineWidth > maxWidth) {
        maxWidth = lineWidth;
      }
    }

    // The panel is 22 px for one line plus 9 per extra line, so 3 lines give 40. Its bottom sits 5
    // px above the anchor, so the tail ends exactly at anchorY.
    int panelHeight = 22 + 9 * (lineCount - 1);
    int panelY = anchorY - (5 + panelHeight);
    int panelWidth = maxWidth + 14;
    int panelX;
    // An anchor right of 88, half the 176 width, opens the panel to the left.
    if (anchorX > 88) {
      panelX = anchorX - panelWidth + 14;
    } else {
      panelX = anchorX - 14;
    }

    if (panelWidth > 176 - 2) {
      panelWidth = 176 - 2;
    }

    if (panelWidth < 24) {
      panelWidth = 24;
    }

    if (panelX < 5) {
      panelX = 5;
    }

    if (panelY < 5) {
      panelY = 5;
    }

    if (panelX + panelWidth > 175) {
      panelX = 176 - panelWidth - 1;
    }

    // A negative tail for anchors on the left half selects the other tail sprite in drawPanel.
    int tailX = anchorX - panelX;
    if (anchorX <= 88) {
      tailX = -tailX;
    }

    this.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, tailX);

    for(int line = 0; line < lineCount; ++line) {
      if (this.audioData[this.lineStarts[line]] != 0) {
        // Lines are centred (align 1), starting 7 px below the top with 9 px spacing.
        this.drawTextAt(graphics, this.audioData, this.offsetX + panelX + (panelWidth >> 1), this.offsetY + panelY + 7 + line * 9, 1, this.lineStarts[line]);
      }
    }

  }

  public void resetLevel() {
    this.resetLayout();
    this.setScreenState(28, 28);
    // After this, measureText and drawMenu need audioData loaded again.
    this.fontData = null;
    this.audioData = null;
    this.updateTick();
  }

    public boolean forceLoad = false;
    public int resultCode;
    public int animCounter;
    public int spawnX;
    public int lineIndex;

    public int clipY;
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
        drawSprite(g, 0, 0, 176, 182, 0, 0, 10);
        drawSprite(g, 0, 64, 176, 182, 0, 0, 11);
        drawSprite(g, 0, 128, 176, 182, 0, 0, 12);
        switch (state) {
            case 1: {
                drawSprite(g, -stateTimer, clipY - 96, 108, 96, 0, 0, 7);
                drawSprite(g, animTicks - 108 + stateTimer, clipY - 96, 108, 96, 0, 0, 8);
                break;
            }
            case 2:
            case 3:
            case 4: {
                drawSprite(g, 0, clipY - 96, 108, 96, 0, 0, 7);
                drawSprite(g, animTicks - 108, clipY - 96, 108, 96, 0, 0, 8);
                break;
            }
            case 6: {
                drawSprite(g, -stateTimer, clipY - 96, 108, 96, 0, 0, 7);
                drawSprite(g, animTicks - 108 + stateTimer, clipY - 96, 108, 96, 0, 0, 8);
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
                    // cellTextBuf.
                    for (i = 0; (b = in.readByte()) >= 32; ++i) {
                        cellTextBuf[i] = b;
                    }
                    if (i == 0) continue;
                    cellTextBuf[i++] = 0;
                    if (k == id) {
                        fontData = new byte[i];
                        for (int j = 0; j < i; ++j) {
                            fontData[j] = cellTextBuf[j];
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
        if (c == doneCommand) {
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
    public void drawSprite(Graphics g, int x, int y, int w, int h, int dx, int dy, int idx) {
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
        if (screenState == 112) {
            setScreenState(114, 114);
        } else if (screenState == 110) {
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
        // pausedState keeps the state to restore when the selection is not the first in cellOrder.
        if ((pausedState = state) != 50) {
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
            state = pausedState;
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
                new DataInputStream(is).readFully(data, 0, size);
                is.close();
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
                        cellTextBuf[length++] = b;
                    }
                } while (length == 0);
                cellTextBuf[length++] = 0;
                names[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    names[i][j] = cellTextBuf[j];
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
        return (int) ((long) mid * 100 / freeMem);
    }
}
