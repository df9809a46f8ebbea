/*
 * Draws two overlays from static state: a blinking full-screen flash in white or red, and a field
 * of small image cells drifting down and to the left. drawFlash shows something only while
 * flashFrames is below 9, so a flash starts when other code lowers it. initParticles must run
 * before render, which moves every particle once and then draws it. After clear, initParticles
 * must run again before render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;

public final class Overlay {
  public static int flashFrames = 9;
  public static int tick = 0;
  public static int flashMode = 0;

  public static int count;
  public static int[] xPos;
  public static int[] yPos;
  public static int[] ySpeed;
  public static int[] xSpeed;
  public static int[] spriteIndex;
  private static Image particleImage = null;

  public static void drawFlash(Graphics g) {
    Renderer.setFullClip(g);
    if (flashFrames < 9) {
      // Fills on two of every three ticks, which makes the flash blink. tick is never reset, so
      // each flash picks up the phase where the last one stopped. From flashFrames 0 and tick 0,
      // six of the nine frames are filled.
      if (tick % 3 < 2) {
        if (flashMode == 1) {
          Renderer.fillScreen(g, 0xFFFFFF);         // white
        } else if (flashMode == 2) {
          Renderer.fillScreen(g, 0xFF0000);       // red
        }
      }

      tick++;
      flashFrames++;
    }
  }

  public static void initParticles(int particleCount) {
    count = particleCount;
    xPos = new int[count];
    yPos = new int[count];
    ySpeed = new int[count];
    xSpeed = new int[count];
    spriteIndex = new int[count];

    int i;
    for (i = 0; i < yPos.length; ++i) {
      yPos[i] = MathUtil.randomInRange(-200, 0);
    }

    for (i = 0; i < xPos.length; ++i) {
      xPos[i] = MathUtil.randomInRange(100, 360);
    }

    for (i = 0; i < count; ++i) {
      spriteIndex[i] = MathUtil.randomInRange(0, 1);
    }

    for (i = 0; i < count; ++i) {
      ySpeed[i] = MathUtil.randomInRange(1, 4);
    }

    for (i = 0; i < count; ++i) {
      xSpeed[i] = MathUtil.randomInRange(1, 3);
    }

    particleImage = GameData.loadImage("/l/ye");
  }

  private static void respawn(int index) {
    xPos[index] = MathUtil.randomInRange(100, 360);
    yPos[index] = MathUtil.randomInRange(-200, 0);
    spriteIndex[index] = MathUtil.randomInRange(0, 1);
    xSpeed[index] = MathUtil.randomInRange(1, 3);
    ySpeed[index] = MathUtil.randomInRange(1, 4);
  }

  private static void update() {
    //Update X-Position
    int i;
    for (i = 0; i < xPos.length; ++i) {
      xPos[i] -= xSpeed[i];
      // The test uses half the width of the whole strip image, not of one 20-pixel cell. respawn
      // resets both coordinates, so the y loop below sees the new values.
      if (xPos[i] + particleImage.getWidth() / 2 < 0) {
        respawn(i);
      }
    }
    //Update Y-Position
    for (i = 0; i < yPos.length; ++i) {
      yPos[i] += ySpeed[i];
      if (yPos[i] > 320) {
        respawn(i);
      }
    }
  }

  public static void render(Graphics g) {
    update();
    Renderer.setFullClip(g);
    for (int i = 0; i < count; ++i) {
      // Anchor 0 is treated as top-left, so each cell is a 20-by-9 region cut from the strip at
      // spriteIndex times 20.
      g.drawRegion(particleImage, spriteIndex[i] * 20, 0, 20, 9, TRANS_NONE, xPos[i], yPos[i], 0);
    }
  }

  public static void clear() {
    xPos = null;
    yPos = null;
    spriteIndex = null;
    xSpeed = null;
    ySpeed = null;
    particleImage = null;
  }
}
