import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas
    implements Runnable, CommandListener, CourseTables {

  public Thread gameThread;
  public int throwPower = 0;
  public int frameCount = 0;
  public boolean launched;
  public boolean musicOn;
  public boolean ready;
  public boolean hintsOn;
  public int checkpointLevel = 0;
  public int bonus = 0;
  public int checkpointX = 0;
  public int checkpointY = 0;

  public int avatarGender;

  public byte[] inBuffer = new byte[2048];
  public byte[] codeBuffer = new byte[2048];

  public int angle;
  public int screenState;
  public int stateTimer;
  public int choice;
  public int accumulator;
  public int nextState;

  public int ballLevel;

  public int velX, velY;
  public int posX, posY;
  public int initialPosX = 0, bestScore = 0;

  public int maxX, enemyX;
  public int[] enemyXs = new int[16];
  public int[] enemyYs = new int[16];
  public int moveX;
  public int boostTimer;
  public int hazardCount = 0;
  public int hazardY;
  public int exitX, exitY, goalY, bounceCount;

  public int animSpeed;
  public int cameraY2, deathTimer, boxLeft, boxTop, areaWidth, areaHeight, cameraX, savedX, frameCounter, animFrames;

  public int headerSize, levelIndex, maxShots, frameCount3, cacheState;
  public boolean autoPlay;
  public boolean centered;
  public int pendingAction;

  public long clockTicks;

  // sine lookup table
  public short[] sineTable = new short[256];

  public int avatarToggle = 0;
  public int lastDirection, cooldown, choice2;
  public int attempts;
  public int keyState;
  public int eventTimer, effectTimer;

  public byte[] actionFlags = null;

  // trail history
  public int[] historyX = null;
  public int[] historyY = null;
  public int historyIndex, historyCount;
  private Image[] images = null;
  public int keyAction;

  // command objects
  private int menuIndex = 0;
  private Command backCommand = null;
  private Command okCommand;
  private Command cancelCommand;
  private Command backCommand3;
  private Command backCommand4;

  // par values
  private byte[] costs = new byte[18];
  private boolean hasAltCommand = false;

  public Segment actors[];
  public Contact contacts[];
  public Point points[];
  public Box boxes[];
  public int contactCount, wallCount;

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
      startChapter();
    }
    if (!autoPlay) {
      return;
    }
    saveState();

    if (avatarToggle == 0) {
      if (cooldown == 2 || effectTimer >= 10) {
        return;
      }
      avatarToggle = 1;
      if (screenState == 40) {
        lastDirection = 2;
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
      screenState = 9;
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
      if (lastDirection == 2 || eventTimer >= 10) {
        return;
      }
      avatarToggle = 0;
      if (screenState == 40) {
        cooldown = 2;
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
      if (screenState != 50) {
        screenState = 9;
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
        l -= (long) trial;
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
    if (screenState == 30 && X == 40) {
      screenState = 32;
    } else {
      screenState = 60;
      nextState = X;
      accumulator = target;
    }
  }

  /**
   * 256 steps per full turn; the index wraps, so any int angle is valid. Output is twice the table
   * value.
   */
  public int sinScaled(int s) {
    return ((int) sineTable[s & 255]) << 1;
  }

  /**
   * Cosine is the sine a quarter turn (64 steps) ahead.
   */
  public int cosScaled(int s) {
    return ((int) sineTable[(s + 64) & 255]) << 1;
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
      // accelX is a factor with 8 fractional bits, e.g. accelX = 128 halves velX.
      velX = (velX >> 8) * ((actors[flag]).accelX) >> 8;
    } else {
      velX += ((actors[flag]).accelX);
    }
    if ((actors[flag].flags & 0x200) != 0) {
      velY = (velY >> 8) * ((actors[flag]).accelY) >> 8;
    } else {
      velY += ((actors[flag]).accelY);
    }
    // Positions are 16.16 fixed point; offsets are whole units.
    posX += ((actors[flag]).offsetX << 16);
    posY += ((actors[flag]).offsetY << 16);
    if (screenState == 30) {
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

  public void handleKey2(int iLostFocus)
  {
    // State 102 ignores arrow keys before keyAction is recorded.
    if (screenState == 102) {
      switch (iLostFocus) {
        case 1: // UP
        case 2: // L
        case 5: // R
        case 6: // DOWN
          return;
        default:
          break;
      }
    }
    switch (iLostFocus) {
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
        keyAction = iLostFocus;
        break;
      default:
        // 65535 marks "no tracked key".
        keyAction = 65535;
        break;
    }
    switch (iLostFocus) {
      case 1: // UP
      case 6: // DOWN
        choice = 0;
        if ((screenState != 2) && (screenState != 102)) {
          break;
        }
        // Half a turn mirrors the aim direction.
        angle += 128;
        frameCount = 0;
        break;
      case 42: // *
        frameCount3 = screenState;
        screenState = 90;
        centered = true;
        update();
        setScreenState(28, 14);
        showTitleMenu();
        break;
      case 35: // #
        actionFlags[1] = 1;
        break;
      case 8: // FIRE
        switch (screenState) {
          case 1:
            frameCount = 0;
            screenState = 2;
            ballLevel = 0;
            playStateMusic();
            break;
          case 2:
            screenState = 3;
            playStateMusic();
            stateTimer = 0;
            // Restarts the meter at phase 0, so the first computePower reads the 512 minimum.
            accumulator = (int) clockTicks;
            break;
          case 3: {
            screenState = 4;
            clearCommands();
            int power = throwPower;
            stateTimer = 0;
            // Power and headerSize are pre-shifted so the products stay inside int range.
            int speed = ((power >> 8) * (headerSize)) >> 7;
            // velY is negated because screen y grows downward; angle 64 is a quarter turn,
            // straight up.
            velX = (cosScaled(angle) >> 4) * ((speed) >> 4) >> 8;
            velY = ((-sinScaled(angle)) >> 4) * ((speed) >> 4) >> 8;
            savedX = posX;
            frameCounter = posY;
            pendingAction = 0;
            playSound(8);
            playStateMusic();
            bounceCount++;
            if (cacheState == 1) {
              checkpointLevel = bounceCount;
              if (bounceCount == 1) {
                bonus = 0;
                checkpointX = initialPosX;
                checkpointY = bestScore;
              }
              launched = true;
              startChapter();
            }
            actionFlags[0] = 1;
            break;
          }
          case 10:
            toggleMenu();
            break;
          case 101:
          case 102:
          case 103:
          case 107:
          case 108:
            screenState -= 100;
            playStateMusic();
            break;
          case 6:
            screenState = 40;
            toggleAvatar();
            // Stays in state 39 unless toggleAvatar moved to another state.
            if (screenState == 40) {
              screenState = 39;
            }
            break;
          case 8:
            startRound(true);
            setCommands(okCommand, hasAltCommand ? cancelCommand : null);
            toggleAvatar();
            break;
          case 50:
            stateTimer = 0;
            screenState = 1;
            if (autoPlay) {
              screenState = 9;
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
        switch (screenState) {
          case 2:
            // Backing out to state 1 is allowed only before the first shot of a round;
            // pendingAction is cleared on the shot.
            if (pendingAction == 1) {
              screenState = 1;
              ballLevel = 0;
              playStateMusic();
            }
            break;
          case 3:
            screenState = 2;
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
        switch (screenState) {
          case 1:
          case 2:
          case 3:
            if (hasAltCommand) {
              screenState += 100;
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
        if ((screenState < 100) && (screenState != 20)
            && (screenState != 4) && hasAltCommand) {
          screenState += 100;
        } else if (screenState >= 100) {
          screenState -= 100;
        }
        playStateMusic();
        break;
    }
    // State 20 is only passed through: the trail is reset and the state becomes 30.
    if (screenState == 20) {
      resetTrail();
      screenState = 30;
      playStateMusic();
    }
  }

  public void handleCommand2(Command c) {
    if (c == okCommand) {
      frameCount3 = screenState;
      screenState = 90;
      setScreenState(28,25);
      showHardCourses();
    } else if (c == backCommand3) {
      handleKey2(48);
    } else {
      if ((screenState < 100) && (screenState != 20)
          && (screenState != 4)) {
        screenState += 100;
      } else if (screenState >= 100) {
        screenState -= 100;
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
    // Start is the mean of both endpoints of every contact touching kind 4; count is always even.
    // With no such contact the start stays at 0.
    for (int i = 0; i < contactCount; i++) {
      if ((contacts[i].kind == 4) || (contacts[i].otherKind == 4)) {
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
    initialPosX = posX;
    bestScore = posY;

    velX = 0;
    velY = 0;

    // action flags

    for (int i = 0; i < 4; i++) {
      actionFlags[i] = 1;
    }

    screenState = 1;
    // Resuming a checkpoint skips state 1 and goes straight to aiming.
    if ((cacheState == 1) && (checkpointLevel != 0) && (bonus == 1)) {
      frameCount = 0;
      screenState = 2;
    } else {
      pendingAction = 1;
    }
    ballLevel = 0;
    stateTimer = 0;
    animSpeed = posX;
    cameraY2 = posY;
    if ((hintsOn) && (enemyX >= 2)) {
      if (bounceCount == 0) {
        screenState = 50;
        moveX = ((enemyXs[0]) << 16);
        boostTimer = ((enemyYs[0]) << 16);
        animSpeed = moveX;
        cameraY2 = boostTimer;
        hazardCount = 0;
      }
    }
    if (avatarToggle == 0) {
      lastDirection = 0;
    } else {
      cooldown = 0;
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
      screenState = 6;
    }
  }

}
