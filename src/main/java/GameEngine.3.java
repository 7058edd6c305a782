import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine
  extends Canvas implements Runnable, CommandListener, CourseTables
{
  public int frameCount = 0;
  private int lastKey = 17;
  public boolean musicOn;
  public boolean ready;
  public byte[] codeBuffer = new byte[2048];
  public int angle;
  public int state;
  public int stateTimer;
  public int menuCount;
  public int choice;
  public int fixedLimitX;
  public int pointerY;
  public int accumulator;
  public int nextState;
  public int ballLevel;
  public int velX;
  public int velY;
  public int posX;
  public int posY;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  public int enemyX;
  public int[] enemyXs = new int[16];
  public int[] enemyYs = new int[16];
  public int moveX;
  public int boostTimer;
  public int hazardCount = 0;
  public int arriveRadius;
  public int hazardY;
  public int exitX;
  public int exitY;
  public int goalY;
  public int transitionLength;
  public int bounceCount;
  public int mapTilesWide;
  public int scrollPos;
  public int frameTick;
  public int animFrame;
  public int animSpeed;
  public int cameraY2;
  public int areaWidth;
  public int areaHeight;
  public int cameraY;
  public int cameraZoom;
  public int moveUpCode;
  public int moveDownCode;
  public int savedX;
  public int frameCounter;
  public int animFrames;
  public boolean autoPlay;
  public long clockTicks;
  public int frameDelta;
  public int lastDelta;
  public int cooldown;
  public int choice2;
  public int attempts;
  public byte[] actionFlags = null;
  public int[] historyX = null;
  public int[] historyY = null;
  public int historyIndex;
  public int historyCount;
  public Thread gameThread;
  private Image[] images = null;
  private Image[] altImages = null;
  public int keyAction;
  private int menuIndex = 0;
  private Command okCommand;
  private Command cancelCommand;
  private byte[] costs = new byte[18];
  private boolean hasAltCommand = false;
  private long lastRepaint;
  public short bestTime;
  public short scrollY;
  public boolean extraFlag = false;
  public Animation[] animationSets;
  public GameObject[] animations;
  public int entityCount;
  public int animationLimit;
  public byte[] collisionMap = null;
  public int clipWidth;
  public boolean finished2;
  
  /**
   * Advances the game by one tick. The first switch runs the state machine and sets a camera
   * target in animSpeed/cameraY2. The second switch may replace that target. The view then eases
   * towards it and is clamped.
   */
  public final void update()
  {
    // State 40 freezes everything, including the camera easing and the bestTime/scrollY clamp.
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
      rollRandomBits();
      // 2048 is 1/32 pixel per tick in 16.16. The ball has to stay below it on both axes for 11
      // ticks in a row before checkTarget is asked.
      if ((abs(this.velX) > 2048) || (abs(this.velY) > 2048)) {
        this.stateTimer = 0;
      }
      if (this.stateTimer > 10) {
        if (checkTarget() != 0)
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
      this.transitionLength = integerSqrt((long) ((this.exitY - this.hazardY >> 8) * (this.exitY - this.hazardY >> 8)
          + (this.goalY - this.exitX >> 8) * (this.goalY - this.exitX >> 8))) >> 10;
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
        rollRandomBits();
        this.scrollPos += this.lastDelta;
        if (this.scrollPos >= this.mapTilesWide * this.lastKey) {
          this.scrollPos = 0;
        }
        for (int k = 0; k < this.entityCount; k++) {
          if (this.animations[k].animSet < this.animationLimit)
          {
            if (this.scrollPos == 0) {
              this.animations[k].frame += 1;
            }
            if (this.animations[k].frame >= this.animationSets[this.animations[k].animSet].frameCount) {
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
      // State 50 flies the camera along the waypoints enemyXs/enemyYs. enemyX is their count. When
      // they run out, play starts, in state 9 under autoPlay.
      if (this.hazardCount >= this.enemyX)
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
      // which widens by cameraZoom per step up to cameraY. k stops at the first blocked point or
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
        if (s > this.cameraY) {
          s = this.cameraY;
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
    // 16777216 is 256<<16. Positions stay within 0..256 pixels, which matches the 8-bit x and y of
    // the collision map index.
    if (this.posX >= 16777216) {
      this.posX = 16777216;
    }
    if (this.posY >= 16777216) {
      this.posY = 16777216;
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
    this.bestTime = ((short)(this.frameTick >> 16));
    this.scrollY = ((short)(this.animFrame >> 16));
    if (this.bestTime < this.minX) {
      this.bestTime = (short) this.minX;
    }
    if (this.scrollY < this.minY) {
      this.scrollY = (short) this.minY;
    }
    if (this.bestTime > this.maxX - this.areaWidth) {
      this.bestTime = (short)(this.maxX - this.areaWidth);
    }
    if (this.scrollY > this.maxY - this.areaHeight) {
      this.scrollY = (short)(this.maxY - this.areaHeight);
    }
    this.extraFlag = true;
  }
  
  public void drawTile(Graphics g, int x, int y, int w, int h, int tile, int stampX, int stampY)
  {
    g.setClip(x, y, w, h);
    // Bit 0x1000 selects altImages, with the low 12 bits as the index. Anchor 20 is TOP|LEFT. The
    // offset by stampX/stampY makes the clip show that part of the image.
    g.drawImage((tile & 0x1000) != 0 ? this.altImages[(tile & 0xFFF)] : this.images[tile], x - stampX, y - stampY, 20);
  }
}
