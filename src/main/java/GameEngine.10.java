import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This section of the game engine class covers ball movement and collision against
// hazards, bumpers and walls, trigger handling, sprite and panel drawing, and text layout for
// menus. Members used here and declared in other sections:
//   public void setScreenState(int screenState, int mode)
//   public int unsignedByte(int value)
//   public int integerSqrt(long value)
//   public void startRound(boolean flag)
//   public void requestMove(int dx, int dy)
//   public void playSound(int soundId)
//   public void playStateMusic()
//   public int abs(int value)
//   public void applySegment(int segment)
//   public void saveRecords()
//   public void updateTick()
//   public void resetLayout()
//   public void drawSprite(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY, int flags)
//   public void drawClipped(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY, int flags)
//   public void drawTextAt(Graphics graphics, byte[] text, int x, int y, int align, int start)
public class GameEngine extends Canvas implements Runnable, CommandListener, CourseTables {
  public boolean launched;
  public boolean ready;
  public int checkpointLevel = 0;
  public int bonus = 0;
  public int checkpointX = 0;
  public int checkpointY = 0;
  private byte[] charWidths = new byte[64];
  public int avatarGender;
  public byte[] inBuffer = new byte[2048];
  public byte[] codeBuffer = new byte[2048];
  public byte[] fontData;
  public long lastTick;
  public int angle;
  public int state;
  public int velX;
  public int velY;
  public int posX;
  public int posY;
  public int bounceCount;
  public int baseX;
  public int savedX;
  public int frameCounter;
  public int bounceFactor;
  public int damping;
  public int nameBuffer;
  public int letterIndex;
  public int baseValue;
  public int frameCount3;
  public int cacheState;
  public short[] sineTable = new short[256];
  public int attempts;
  private Image[] images = null;
  private int menuIndex = 0;
  private Command backCommand = null;
  private Command backCommand4;
  private byte[] costs = new byte[18];
  public Bumper[] bumpers;
  public Layer[] hazards;
  public Box[] boxes;
  public Animation[] animationSets;
  public GameObject[] animations;
  public Hazard[] checkpoints;
  public int entityCount;
  public int animationLimit;
  public int wallCount;
  public int bumperCount;
  public byte[] collisionMap = null;
  public int[] lineStarts = new int[8];
  public byte[] audioData = null;
  public int offsetX;
  public int offsetY;
  public int clipWidth;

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

                  velX -= (((cello - (checkpoints[neig - 64].x + 4)) << 16) / a) * (i >> 4);
                  velY -= (((ceiho - (checkpoints[neig - 64].y + 4)) << 16) / a) * (i >> 4);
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
            a = hazards[i].normalX * (s0 - hazards[i].startX) + hazards[i].normalY * (s1 - hazards[i].startY);
            if (a > -512 && a < q) {
              neig = (s0 - hazards[i].startX) * (hazards[i].endX - hazards[i].startX) + (s1 - hazards[i].startY) * (hazards[i].endY - hazards[i].startY);
              speed = (s0 - hazards[i].endX) * (hazards[i].startX - hazards[i].endX) + (s1 - hazards[i].endY) * (hazards[i].startY - hazards[i].endY);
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
      width += this.charWidths[this.audioData[pos] - 32] & 7;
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
}
