import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    public boolean        resumeAvailable;
    public boolean        musicEnabled;
    public boolean        soundEnabled;
    public boolean        vibrationEnabled;
    public boolean        hintsEnabled;
    public int            avatarSetting;
    public int            courseSetting;
    public int            statStrokes;
    public int            statRounds;
    public int            recordPar;
    public int            recordTotal;
    public int            statHoles;
    public int            statAces;
    public int            statBirdies;
    public int            statEagles;
    public int[]          holeRecords   = new int[18];
    public int            recordCount;
    public int            unlockedCourses = 0;
    public int            unlockedBalls = 0;
    public int            trophies      = 0;
    public int            bonusPoints   = 0;
    private final Random  random        = new Random();
    public static boolean resourcesLoaded;
    private byte[]        charWidths    = new byte[64];
    private byte[]        charOffsets   = new byte[64];
    public boolean[]      holeUnlocked  = new boolean[18];
    public int[]          colorTable    = new int[256];
    public int[][]        tileMap;
    public int[][]        menuGrid      = new int[9][5];
    public int            soundRequest  = 0;
    public int            avatarGender;
    public byte[]         textBuffer    = new byte[2048];
    public byte[]         messageBuffer = new byte[2048];
    public byte[]         digitBuffer   = new byte[4];
    public byte[]         numberBuffer  = new byte[8];
    public byte[][]       stringTable;
    public byte[][]       names;
    public byte[]         levelData;
    public long           levelStartTime;
    public int            levelIndex;
    public int            levelWidth;
    public int            levelHeight;
    public int            cameraX;
    public int            cameraY;
    public int            cameraTargetX;
    public int            cameraTargetY;
    public int            strokeCount;
    public int            screenTimer;
    public int            screenArg;
    public int            screenState;
    public int            previousScreen = 28;
    public int            aimAngle;
    public int            gameState;
    public int            aimDirection;
    public int            power;
    public int            keyState;
    public int            powerDirection;
    public int            powerTimer;
    public int            ballZ;
    public int            markerY;
    public int            markerX;
    public int            ballPowerup;
    public int            velX;
    public int            velY;
    public int            posX;
    public int            posY;
    public int            holeX;
    public int            holeY         = 0;
    public int            holeRadius    = 0;
    public int            teeX;
    public int            teeY;
    public int            parValue;
    public int            holeNumber;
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
    public int            effectTimer;
    public int            menuSelection;
    public int            menuTop;
    public int            menuCount;
    public int            menuScroll;
    public int            dialogType;
    public int            dialogTimer;
    public int            textX;
    public int            textY;
    public int            textWidth;
    public int            textLines;
    public int            textScroll;
    public int            promptTimer;
    public int            flashTimer;
    public int            flashColor;
    public int            shakeTimer;
    public int            shakeOffset;
    public int            particleCount;
    public int            particleTimer;
    public int            windStrength;
    public int            windDirection;
    public int            slopeX;
    public int            slopeY;
    public int            friction;
    public int            bounceCount;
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
    public boolean        multiplayer;
    public boolean        demoMode;
    public boolean        replayMode;
    public boolean        practiceMode;
    public int            firstTurn;
    public long           lastFrameTime;
    public int            frameDelta;
    public int            lastDelta;
    public short[]        sineTable     = new short[256];
    public int[]          player1Strokes = new int[18];
    public int[]          player2Strokes = new int[18];
    public int[]          holePars      = new int[18];
    public int            currentPlayer = 0;
    public int            player1Started;
    public int            player2Started;
    public int            player1X;
    public int            player2X;
    public int            player1Y;
    public int            player2Y;
    public int            player1Angle;
    public int            player2Angle;
    public int            player1Effect;
    public int            player2Effect;
    public byte[]         actionFlags   = null;
    public int            requestedState;
    public int[]          historyX      = null;
    public int[]          historyY      = null;
    public int            historyIndex;
    public int            historyCount;
    private Image[]       images        = null;
    private Image[]       altImages     = null;
    public int            lastKey;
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
     * Every screen change restarts screenTimer at 0, so timed screens count from the moment they
     * are entered.
     */
    public void setScreenState(int nextState, int arg) {
        screenState = nextState;

        screenTimer = 0;
        screenArg   = arg;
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

            // The first 64 bytes of data.bin fill charWidths. The 256 sine entries follow directly
            // after them.
            is.read(charWidths, 0, 64);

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
        returnCommand     = new Command(getString(10), 2, 1);
        confirmCommand    = new Command(getString(68), 3, 1);
        closeCommand      = new Command(getString(69), 4, 1);
        continueCommand   = new Command(getString(39), 4, 1);
        itemCommand       = new Command(getString(38), 3, 1);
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

    private Player[] musicPlayers  = null;
    private Player[] sfxPlayers    = null;
    private boolean  hasAltCommand = false;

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
    public Obstacle[]   obstacles;
    public Wall[]       walls;
    public Tunnel[]     tunnels;
    public Portal[]     portals;
    public Portal[]     portalTargets;
    public Bumper[]     bumpers;
    public Slope[]      slopes;
    public Hole[]       holes;
    public Decoration[] decorations;
    public Trigger[]    triggers;
    public int       obstacleCount;
    public int       wallCount;
    public int       tunnelCount;
    public int       portalCount;
    public int       bumperCount;
    public int       slopeCount;
    public int       holeCount;
    public int       decorationCount;
    public int       triggerCount;
    public byte[]    collisionMap;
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
    private Command  backCommand = null;
    private Command  selectCommand = null;
    private Command  okCommand;
    private Command  cancelCommand;
    private Command  exitCommand;
    private Command  acceptCommand;
    private Command  returnCommand;
    private Command  confirmCommand;
    private Command  closeCommand;
    private Command  continueCommand;
    private Command  itemCommand;
    private Command  doneCommand;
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
                handleGameCommand(com);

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
                        handleGameKey(keyCode);

                        return;

                    default:
                        handleGameKey(gameAction);

                        return;
                }

            case 26:
                handleSelect(gameAction);
                repaint();

                break;

            case 27:
                gameState = 100;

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
            handleGameKeyRelease(mapKeyCode(keyCode));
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
        keyState = 0;
        lastKey  = 65535;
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
            // On the first call lastFrameTime is 0, so the delta is huge. Like a backwards or
            // jumped clock, any delta that is <=0 or >10000 ms is replaced by 30.
            frameDelta = (int) (now - lastFrameTime);

            if ((frameDelta <= 0) || (frameDelta > 10000)) {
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
                lastFrameTime = now;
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
            resumeAvailable  = false;
            musicEnabled     = true;
            soundEnabled     = true;
            vibrationEnabled = true;
            hintsEnabled     = true;
            recordTotal      = 200;
            recordPar        = 50;
            statRounds       = 0;
            statHoles        = 0;
            statStrokes      = 0;
            statAces         = 0;
            avatarSetting    = 0;
            courseSetting    = 0;
            resumeAvailable  = false;
            statBirdies      = 0;
            statEagles       = 0;
            unlockedCourses  = 0;
            unlockedBalls    = 0;
            trophies         = 0;
            bonusPoints      = 0;

            for (int i = 0; i < 18; i++) {
                holeRecords[i] = 0;
            }
        }

        saveRecords();
    }

    /**
     * Flag 1 marks a pending requestedState; -1 is used as a request too.
     */
    public void requestState(int action) {
        requestedState = action;

        actionFlags[1] = 1;
    }

    public void playStateMusic() {

        switch (gameState) {
            case 50:
                requestState(79);
                resetLayout();
                break;

            case 1:

                if (ballPowerup != 0) {
                    requestState(74);
                } else {
                    requestState(72);
                }

                resetLayout();

                break;

            case 2:

                if (ballPowerup != 0) {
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
                if ((gameState > 100) && (gameState < 200)) {
                    requestState(75);
                }
        }
    }

    // Moves the ball in more sub-steps the faster it goes.
    public int      rollRandomBits() {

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
        if ((dx1 != 0) && (gameState != 60) && (gameState != 32)
                && (gameState != 30)) {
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
            player1Angle  = aimAngle;
            player1Effect = effectTimer;
        } else {
            player2X      = posX;
            player2Y      = posY;
            player2Angle  = aimAngle;
            player2Effect = effectTimer;
        }
    }

    public void restoreState() {
        if (currentPlayer == 0) {
            posX        = player1X;
            posY        = player1Y;
            aimAngle    = player1Angle;
            effectTimer = player1Effect;
        } else {
            posX        = player2X;
            posY        = player2Y;
            aimAngle    = player2Angle;
            effectTimer = player2Effect;
        }

        // Flag 0 marks that the ball and aim were just swapped in from a saved slot.
        actionFlags[0] = 1;
    }

    /**
     * A player's first turn uses gameState 1 with firstTurn set, and marks that player started.
     * Every later turn uses gameState 2.
     */
    public void toggleMenu() {
        if (currentPlayer == 1) {
            if (player2Started != 0) {
                gameState = 2;
                firstTurn = 0;
            } else {
                gameState      = 1;
                firstTurn      = 1;
                player2Started = 1;
            }
        } else {
            if (player1Started != 0) {
                gameState = 2;
                firstTurn = 0;
            } else {
                gameState      = 1;
                firstTurn      = 1;
                player1Started = 1;
            }
        }

        setCommands(okCommand, hasAltCommand ? cancelCommand : null);

        if (musicEnabled) {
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

        // In multiplayer the player index overrides the setting, so player 0 always gets the
        // female set and player 1 the male set.
        if (multiplayer) {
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

}
