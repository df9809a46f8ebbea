/*
 * Drives a tower effect that strikes a 96-by-96 pixel area on one of four sides of the tower's
 * 32-pixel cell. findTarget binds the first visible enemy found in any of the four areas, and
 * updateFacing turns the tower toward that side. checkHit then starts a twelve-frame animation
 * once the tower sprite reaches its last frame. While busy, hasArrived checks hits on every call;
 * after draw has moved frame to 12, it records each visible enemy inside the facing area in
 * hitFlags. finishAction later subtracts the tower's damage from each flagged visible enemy and
 * clears the flag.
 */
import javax.microedition.lcdui.Graphics;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT90;

public final class PoisonTower extends Effect {
  
  //Enemies hit by the current attack
  private boolean[] hitFlags;
  
  //Width and height of one animation frame
  private int cellWidth, cellHeight;
  
  //The current frame of the animation
  public int frame;
  
  //Tower whose animation is drawn
  private int drawIndex;
  
  //Number of enemies this tower has hit
  public int hitCount =0;
  
  /**
   * targetData[0] of -1 means no enemy is bound. hotImage holds six animation cells side by side,
   * so one cell is a sixth of its width and all of its height.
   */
  public PoisonTower(int statsIndex) {
    this.hitFlags = new boolean[12];
    this.damage = LevelData.damages[statsIndex];
    this.maxRange = LevelData.maxRanges[statsIndex] * 4096;
    this.minRange = LevelData.minRanges[statsIndex] * 4096;
    this.targetData = new int[4];
    this.targetData[0] = -1;
    this.cellWidth = TowerGameCanvas.hotImage.getWidth() / 6;
    this.cellHeight = TowerGameCanvas.hotImage.getHeight();
    for(int i = 0; i < this.hitFlags.length; ++i) {
      this.hitFlags[i] = false;
    }
    initAnims();
    this.priority = 1;
  }
  
  /**
   * Draws at the tower last passed to isDone, which is tower 0 until isDone first runs.
   */
  public final void draw(Graphics g) {
    drawDirected(g, GameData.towerSprites[this.drawIndex].posX - Camera.getCameraX(), GameData.towerSprites[this.drawIndex].posY - Camera.getCameraY(), GameData.towerSprites[this.drawIndex].animIndex);
  }
  
  /**
   * frame / 2 picks one of six cells, so each cell is shown for two calls, and frame wraps to 0 at
   * 12. Directions follow updateFacing: 4 below, 5 above, 6 left, 7 right. Any other value draws
   * nothing but still advances frame. Anchor 20 is TOP|LEFT, so drawX and the y values give the
   * cell's top-left corner.
   */
  private void drawDirected(Graphics g, int x, int y, int direction) {
    int drawX;
    if (this.frame >= 12) {
      this.frame = 0;
    }
    //This switch case determines the direction the animation will render in based on the 'direction' value
    switch(direction) {
      case 4:
        drawX = x - this.cellWidth / 2;
        g.setClip(drawX, y, this.cellWidth, this.cellHeight);
        g.drawRegion(TowerGameCanvas.hotImage, this.frame / 2 * this.cellWidth, 0, this.cellWidth, this.cellHeight, TRANS_MIRROR, drawX, y, 20);
        break;
      case 5:
        drawX = x - this.cellWidth / 2;
        int drawY = y - this.cellHeight - 32;
        g.setClip(drawX, drawY, this.cellWidth, this.cellHeight);
        g.drawRegion(TowerGameCanvas.hotImage, this.frame / 2 * this.cellWidth, 0, this.cellWidth, this.cellHeight, TRANS_MIRROR_ROT180, drawX, drawY, 20);
        break;
      case 6:
        // The quarter turns swap the cell's sides, so the clip is cellHeight wide and cellWidth
        // high.
        drawX = x - this.cellHeight - 16;
        int sideY = y - 16 - this.cellWidth / 2;
        g.setClip(drawX, sideY, this.cellHeight, this.cellWidth);
        g.drawRegion(TowerGameCanvas.hotImage, this.frame / 2 * this.cellWidth, 0, this.cellWidth, this.cellHeight, TRANS_ROT90, drawX, sideY, 20);
        break;
      case 7:
        drawX = x + 16;
        sideY = y - 16 - this.cellWidth / 2;
        g.setClip(drawX, sideY, this.cellHeight, this.cellWidth);
        g.drawRegion(TowerGameCanvas.hotImage, this.frame / 2 * this.cellWidth, 0, this.cellWidth, this.cellHeight, TRANS_MIRROR_ROT270, drawX, sideY, 20);
    }
    //Increment the animation frame
    ++this.frame;
  }
  
  //Advances the attack animation; once it completes, marks the enemies in the attacked area
  public final boolean hasArrived(int towerIndex) {
    // isDone reports true only when frame is exactly 12. That happens after draw's twelfth
    // increment and before the next draw wraps frame to 0, so this call has to come between those
    // two draws.
    if (this.busy) {
      if (this.isDone(towerIndex)) {
        this.busy = false;
        this.frame = 0;
        // Integer division snaps the tower to its 32-pixel cell. For posX 75 and posY 140 this
        // gives cellX 64 and cellY 128, so direction 4 marks the open area x 32 to 128, y 160 to
        // 256.
        int cellX = GameData.towerSprites[towerIndex].posX / 32 * 32;
        int cellY = GameData.towerSprites[towerIndex].posY / 32 * 32;
        // The offsets match the areas updateFacing tests for facings 4 to 7. Any other animIndex
        // marks nothing.
        switch(GameData.towerSprites[towerIndex].animIndex) {
          case 4:
            markHits(new int[]{cellX - 32, cellY + 32}, 96, 96);
            break;
          case 5:
            markHits(new int[]{cellX - 32, cellY - 96}, 96, 96);
            break;
          case 6:
            markHits(new int[]{cellX - 96, cellY - 32}, 96, 96);
            break;
          case 7:
            markHits(new int[]{cellX + 32, cellY - 32}, 96, 96);
        }
      }
      // While the animation is playing this never reports a shot; damage only follows once
      // busy is off.
      return false;
    } else {
      // With no animation running, arrival is reported at once and the bound enemy's hit sprite
      // restarts from frame 0.
      if(this.targetIndex != -1) {
        GameData.enemyScripts[this.targetData[0]].hitSprite.frameIndex = 0;
      }
      return true;
    }
  }
  
  /**
   * Unlike inRect, both edges are excluded here, and the enemy point is raised 16 pixels rather
   * than 8. No damage is dealt here; finishAction applies it to flagged enemies.
   */
  private void markHits(int[] area, int width, int height) {
    int areaX = area[0];
    int areaY = area[1];
    for(int enemyIndex =0; enemyIndex <GameData.enemyScripts.length; enemyIndex ++) {
      if (GameData.enemyVisible[enemyIndex]) {
        
        //Check whether the enemy lies inside the area
        int enemyX = GameData.enemies[enemyIndex].posX;
        int enemyY = GameData.enemies[enemyIndex].posY -16;
        if(areaX <enemyX && (areaX + width) >enemyX && areaY <enemyY && (areaY + height) >enemyY) {
          //Mark the enemy as hit
          GameData.enemyScripts[enemyIndex].hitShown =true;
          this.hitFlags[enemyIndex] = true;
        }
      }
    }
  }
  
  //Returns true once the animation has played through all 12 frames
  private boolean isDone(int towerIndex) {
    // checkHits and the drawIndex update run on every call, not only the final one, so hit markers
    // refresh on each tick the animation plays.
    this.checkHits(towerIndex);
    this.drawIndex = towerIndex;
    if (frame != 12) {
      return false;
    } else {
      this.frame = 0;
      return true;
    }
  }
  
  /**
   * hitCount rises for each visible, living enemy in the area on each call, so an enemy that stays
   * inside is counted again on every call.
   */
  private void checkHits(int towerIndex) {
    int towerX = GameData.towerCells[towerIndex][0];
    int towerY = GameData.towerCells[towerIndex][1];
    for(int enemyIndex = 0; enemyIndex <GameData.enemies.length; enemyIndex ++) {
      if (GameData.enemyVisible[enemyIndex] && GameData.enemyAlive[enemyIndex]) {
        this.applyHit(enemyIndex, GameData.enemies[enemyIndex].posX, GameData.enemies[enemyIndex].posY - 8, towerX, towerY);
      }
    }
  }
  
  private void applyHit(int enemy, int enemyX, int enemyY, int towerX, int towerY) {
    int cellX = towerX / 32 * 32;
    int cellY = towerY / 32 * 32;
    //This switch case marks the enemy as hit based on the current direction - otherwise, it will continue on
    switch(this.lastFacing) {
      case 0:
        if (inRect(enemyX, enemyY, cellX - 32, cellY + 32, 96, 96)) {
          GameData.enemyScripts[enemy].hitShown = true;
          hitCount++;
        }
        break;
      case 1:
        if (inRect(enemyX, enemyY, cellX - 32, cellY - 96, 96, 96)) {
          GameData.enemyScripts[enemy].hitShown = true;
          hitCount++;
        }
        break;
      case 2:
        if (inRect(enemyX, enemyY, cellX - 96, cellY - 32, 96, 96)) {
          GameData.enemyScripts[enemy].hitShown = true;
          hitCount++;
        }
        break;
      case 3:
        if (inRect(enemyX, enemyY, cellX + 32, cellY - 32, 96, 96)) {
          GameData.enemyScripts[enemy].hitShown = true;
          hitCount++;
        }
    }
  }
  
  public final boolean tryTarget(Sprite tower) {
    boolean findSuccess = findTarget(tower);
    updateTarget(tower, findSuccess);
    return findSuccess;
  }
  
  /**
   * Left and top edges are excluded, and right and bottom edges are included. With rX 32 and
   * rWidth 96, pX passes from 33 to 128.
   */
  private static boolean inRect(int pX, int pY, int rX, int rY, int rWidth, int rHeight) {
    return pX > rX && pY > rY && pX <= rX + rWidth && pY <= rY + rHeight;
  }
  
  //Turns the tower towards the bound enemy, or clears the target when none was found
  private void updateTarget(Sprite tower, boolean findSuccess) {
    // centerOf raises both points by 8 pixels, the same offset findTarget used to choose this
    // enemy. The enemy therefore lies in one of the areas updateFacing tests.
    if (findSuccess) {
      int[] towerPos = centerOf(tower.posX, tower.posY);
      int[] targetPos = centerOf(GameData.enemies[this.targetData[0]].posX, GameData.enemies[this.targetData[0]].posY);
      updateFacing(tower, targetPos[0], targetPos[1], towerPos[0], towerPos[1], true);
    } else {
      updateFacing(tower, -1, -1, -1, -1, false);
    }
  }

  /**
   * targetData holds the enemy index in [0], the enemy position after TowerGameCanvas.offsetPoint
   * in [1] and [2], and the enemy type in [3].
   */
  public final void setTarget(Sprite enemy, int enemyIndex, int enemyType) {
    this.targetData[0] = enemyIndex;
    int[] offset = TowerGameCanvas.offsetPoint(new int[]{enemy.posX, enemy.posY});
    this.targetData[1] = offset[0];
    this.targetData[2] = offset[1];
    this.targetData[3] = enemyType;
  }
  
  private static int[] centerOf(int pX, int pY) {
    return new int[]{pX, pY - 8};
  }
  
  /**
   * Facings 4 to 7 mean a target is held on that side, and 0 to 3 mean the same sides at rest. The
   * squares diagonal to the cell lie in two areas each. Above and below are tested first, so a
   * target in a diagonal square turns the tower up or down.
   */
  public final void updateFacing(Sprite tower, int targetX, int targetY, int towerX, int towerY, boolean hasTarget) {
    int cellX = tower.posX / 32 * 32;
    int cellY = tower.posY / 32 * 32;
    if (hasTarget) {
      if (inRect(targetX, targetY, cellX - 32, cellY - 96, 96, 96)) {
        this.facing = 1;
        this.facing += 4;
      } else if (inRect(targetX, targetY, cellX - 32, cellY + 32, 96, 96)) {
        this.facing = 0;
        this.facing += 4;
      } else if (inRect(targetX, targetY, cellX - 96, cellY - 32, 96, 96)) {
        this.facing = 2;
        this.facing += 4;
      } else if (inRect(targetX, targetY, cellX + 32, cellY - 32, 96, 96)) {
        this.facing = 3;
        this.facing += 4;
      }
    } else {
      // Dropping from 4–7 back to 0–3 keeps the side the tower last faced.
      if (this.facing >= 4 && this.facing <= 7) {
        this.facing -= 4;
      }
      //Clear the target
      this.targetData[0] = -1;
    }
    // setAction is only called on a change, so a steady target does not reset the tower each
    // tick.
    if (this.lastFacing != this.facing) {
      this.lastFacing = this.facing;
      tower.setAction((byte)this.lastFacing);
    }
  }
  
  private static void applyDamage(int towerIndex, int enemyIndex) {
    // Health is not clamped here and may go below zero.
    GameData.enemyHealth[enemyIndex] -= GameData.towers[towerIndex].damage;
  }
  
  public final void finishAction(int towerIndex) {
    for(int enemyIndex = 0; enemyIndex <GameData.enemyScripts.length; enemyIndex ++) {
      // Flags on enemies that are not visible stay set, and damage is applied on a later call if
      // the enemy is visible by then.
      if (GameData.enemyVisible[enemyIndex] && this.hitFlags[enemyIndex]) {
        applyDamage(towerIndex, enemyIndex);
        this.hitFlags[enemyIndex] = false;
      }
    }
    TowerGameCanvas.updateKills();
  }
  
  public final void drawEffect(Graphics g) {
  }
  
  public final void checkHit(int towerIndex) {
    // The area animation starts only when the tower sprite has played to its last frame. Resetting
    // frameIndex restarts that sprite, and busy hands control to hasArrived.
    if (this.hitPending && GameData.towerSprites[towerIndex].frameIndex ==GameData.towerSprites[towerIndex].getLastFrameIndex()) {
      this.busy = true;
      this.pathActive = true;
      super.attacking = false;
      GameData.towerSprites[towerIndex].frameIndex =0;
    }
  }
  
  //Binds the first active enemy found in one of the four areas around the tower
  private boolean findTarget(Sprite tower) {
    boolean found = false;
    // Once found is set, later enemies are skipped, so the lowest-index visible enemy in any area
    // is bound.
    for (int enemyIndex = 0; enemyIndex <GameData.enemies.length; ++enemyIndex) {
      if (GameData.enemyVisible[enemyIndex] && !found) {
        int cellX = tower.posX / 32 * 32;
        int cellY = tower.posY / 32 * 32;
        int enemyX = GameData.enemies[enemyIndex].posX;
        int enemyY = GameData.enemies[enemyIndex].posY - 8;
        if (inRect(enemyX, enemyY, cellX - 32, cellY - 96, 96, 96)) {
          this.setTarget(GameData.enemies[enemyIndex], enemyIndex, GameData.enemyTypes[enemyIndex]);
          found = true;
        } else if (inRect(enemyX, enemyY, cellX - 32, cellY + 32, 96, 96)) {
          this.setTarget(GameData.enemies[enemyIndex], enemyIndex, GameData.enemyTypes[enemyIndex]);
          found = true;
        } else if (inRect(enemyX, enemyY, cellX - 96, cellY - 32, 96, 96)) {
          this.setTarget(GameData.enemies[enemyIndex], enemyIndex, GameData.enemyTypes[enemyIndex]);
          found = true;
        } else if (inRect(enemyX, enemyY, cellX + 32, cellY - 32, 96, 96)) {
          this.setTarget(GameData.enemies[enemyIndex], enemyIndex, GameData.enemyTypes[enemyIndex]);
          found = true;
        }
      }
    }
    return found;
  }
  
  //Draws the tile on the tower's cell and a 3x3 block of tiles on each of its four sides
  public final void drawRange(Graphics g, int towerIndex) {
    int x = TowerGameCanvas.cellFloorX(GameData.towerCells[towerIndex][0]) - Camera.getCameraX();
    int y = TowerGameCanvas.cellFloorY(GameData.towerCells[towerIndex][1]) - Camera.getCameraY();
    int width = TowerGameCanvas.f01Image.getWidth();
    int height = TowerGameCanvas.f01Image.getHeight();
    g.setClip(x, y, TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight());
    g.drawImage(TowerGameCanvas.f01Image, x, y, 20);
    g.setClip(x - width, y - 3 * height, TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
    // Each 3x3 block is clipped to itself and skips one corner: above skips bottom-right, below
    // skips top-left, left skips top-right, right skips bottom-left. Each skipped tile is a
    // diagonal neighbour of the tower's cell that an adjacent block also draws, so those four
    // tiles are drawn once each.
    int i;
    for(i = 0; i <9; ++i) {
      if (i != 8) {
        g.drawImage(TowerGameCanvas.f01Image, x - width + i % 3 * width, y - 3 * height + i / 3 * height, 20);
      }
    }
    g.setClip(x - width, y + height, TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
    for(i = 0; i <9; ++i) {
      if (i != 0) {
        g.drawImage(TowerGameCanvas.f01Image, x - width + i % 3 * width, y + height + i / 3 * height, 20);
      }
    }
    g.setClip(x - 3 * width, y - height, TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
    for(i = 0; i <9; ++i) {
      if (i != 2) {
        g.drawImage(TowerGameCanvas.f01Image, x - 3 * width + i % 3 * width, y - height + i / 3 * height, 20);
      }
    }
    g.setClip(x + width, y - height, TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
    for(i = 0; i <9; ++i) {
      if (i != 6) {
        g.drawImage(TowerGameCanvas.f01Image, x + width + i % 3 * width, y - height + i / 3 * height, 20);
      }
    }
  }
}
