import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;

// ============================================================
// Renderer - Draws game objects, slots, UI panels, text and images
// ============================================================
public final class Renderer {

   // ---- Boolean flags ----
   public static boolean enabled = false;

   // ---- Integer fields ----
   public static int[] slotStates = {
           1, 0, 0, 0, 0
   };
   public static int[] buffer;

   public static int[][] anchorPoints = new int[][]{
           {-40, 120},
           {40, 95},
           {85, 60},
           {20, 30},
           {30, -50},
           {90, 10}
   };

   /**
    * Digit rendering config: [width, height, advance_per_digit]
    * Indexed by the size argument of drawNumber()
    */
   public static final byte[][] digitMetrics = new byte[][]{
           {10, 14, 10},
           {7,  13, 7},
           {7,  13, 7},
           {7,  13, 7},
           {6,  9,  6},
           {28, 35, 28}
   };

   // ---- Message/Dialog System ----
   public static boolean messageShown = false;           // Whether primary dialog is visible
   private static String messageText = "";                 // Main message to display
   private static int messageColor = 0;                    // Text color
   private static int animFrame = 0;                       // Opening animation step, then tick counter for auto-close
   private static int animStyle = 0;                       // Opening style: 0=grow vertically, 1=grow horizontally, other=grow both
   public static boolean dialogShown = false;            // Secondary dialog (with sub-message)
   public static String subMessageText;                    // Optional secondary text line
   public static Image sceneImage;                         // Scene image kept between frames, dropped on a new scene

   /**
    * Opens the primary dialog with the given text, restarting its opening animation
    */
   public static void setMessage(String text, int color) {
      messageText = text;
      messageColor = color;
      animFrame = 0;
      messageShown = true;
   }

   // =====================================================================
   // Main Render Functions
   // =====================================================================

   /**
    * Renders all game layers in a fixed order
    */
   public static void renderAll(Graphics g) {
      // The order sets depth. Towers drawn in renderEntities lie beneath the slots drawn next,
      // towers drawn in renderEntitiesBelow lie above them, and renderUpgradeAndSell is drawn on
      // top of everything.
      renderRanges(g);
      renderEntities(g);
      renderEnemies(g);
      renderSkill(g);
      // renderEntitiesBelow clears every deferred flag at its end, so the layers drawn after it
      // see no tower as deferred.
      renderEntitiesBelow(g);
      renderFx(g);
      renderShots(g);
      renderScene(g);
      renderHitSprites(g);
      TowerGameCanvas.updateKills();
      renderUpgradeAndSell(g);
   }

   // =====================================================================
   // Individual Render Layers (in order)
   // =====================================================================

   private static void renderSkill(Graphics g) {
      if (GameData.skillActive) {
         // Hits are checked only while the skill is active, and before its effect is drawn.
         TowerGameCanvas.checkHits();
         GameData.skillSprite.paint(g);
      }
   }

   private static void renderScene(Graphics g) {
      if (GameData.levelActive) {
         // Only level modes 1 and 2 draw anything here.
         if (GameData.levelModes[TowerGameCanvas.currentLevel] == 1) {
            TowerGameCanvas.drawSceneOverlay(g);
         } else if (GameData.levelModes[TowerGameCanvas.currentLevel] == 2) {
            TowerGameCanvas.drawScene(g);
         }
      }
   }

   /**
    * Draws the objects listed in towerOrder between towerStart and towerEnd
    */
   public static void renderSprites(Graphics g) {
      // Entries from towerStart up to, but not including, towerEnd are drawn in towerOrder
      // sequence, so later ones are on top.
      for (int pos = GameData.towerStart; pos < GameData.towerEnd; pos++) {
         GameData.towers[GameData.towerOrder[pos]].draw(g);
      }
   }

   // =====================================================================
   // Slot & Unit Rendering
   // =====================================================================

   /**
    * Renders the 12 slots: layer 1 in forward order, then layer 0 in reverse order
    */
   private static void renderEnemies(Graphics g) {
      // First pass: slots on layer 1
      for (int i = 0; i < 12; i++) {
         // Layer 1 slots are drawn first, so layer 0 slots cover them.
         if (GameData.enemyAlive[i] && GameData.enemyVisible[i] && GameData.enemies[i].layer == 1) {
            GameData.enemies[i].paint(g);
            // A slot animation advances only on frames where its slot is drawn.
            GameData.enemyScripts[i].tickSlow();
            TowerGameCanvas.drawUnitHealth(g, i);
         }
      }

      // Second pass: slots on layer 0, in reverse order
      for (int i = 11; i >= 0; i--) {
         // The reverse order puts lower-index slots on top.
         if (GameData.enemyAlive[i] && GameData.enemyVisible[i] && GameData.enemies[i].layer == 0) {
            GameData.enemies[i].paint(g);
            GameData.enemyScripts[i].tickSlow();
            TowerGameCanvas.drawUnitHealth(g, i);
         }
      }
   }

   /**
    * Plays each slot's overlay animation once at the slot position
    * and stops it when the last frame is reached
    */
   private static void renderHitSprites(Graphics g) {
      for (int i = 0; i < GameData.enemyScripts.length; i++) {
         if (GameData.enemyVisible[i] && GameData.enemyScripts[i].hitShown) {
            GameData.enemyScripts[i].hitSprite.setX(GameData.enemies[i].posX);
            GameData.enemyScripts[i].hitSprite.setY(GameData.enemies[i].posY);
            GameData.enemyScripts[i].hitSprite.paint(g);

            // Check if animation reached last frame → mark as finished
            if (GameData.enemyScripts[i].hitSprite.frameIndex == GameData.enemyScripts[i].hitSprite.getLastFrameIndex()) {
               // A frame equal to frameCount() marks the end, and the sprite is put back in mode
               // 0.
               GameData.enemyScripts[i].hitShown = false;
               GameData.enemyScripts[i].hitSprite.setAction((byte) 0);
            }
         }
      }
   }

   /**
    * Draws the range of every active, selected tower, from index 34 down to 0
    */
   private static void renderRanges(Graphics g) {
      for (int i = 34; i >= 0; i--) {
         // Towers are drawn from index 34 down, so index 0 ends up on top.
         if (GameData.towerActive[i] && GameData.towers[i].selected) {
            GameData.towers[i].drawRange(g, i);
         }
      }
   }

   /**
    * Draws an image centred on the 32-pixel cell containing (x, y),
    * bottom-anchored 4 pixels above the cell bottom, offset by the camera
    */
   private static void drawImageAt(Graphics g, Image img, int x, int y) {
      // Snap to the 32-pixel cell
      int cellX = x / 32 * 32;
      // Integer division truncates toward zero, so x = 70 snaps to 64 and y = 70 gives a cell
      // bottom of 96. A 20x10 image is then drawn at (70 - camX, 82 - camY), centred and 4 pixels
      // above the cell bottom. Negative coordinates snap toward 0, not down.
      int cellBottom = y / 32 * 32 + 32;

      g.setClip(cellX + (16 - img.getWidth() / 2) - Camera.getCameraX(),
              cellBottom - 4 - img.getHeight() - Camera.getCameraY(),
              img.getWidth(), img.getHeight());

      g.drawImage(img,
              cellX + (16 - img.getWidth() / 2) - Camera.getCameraX(),
              cellBottom - 4 - img.getHeight() - Camera.getCameraY(),
              Graphics.TOP | Graphics.LEFT);
   }

   // =====================================================================
   // Helper & Utility Methods
   // =====================================================================

   /**
    * Draws the sprites of active towers that get deferred by assignTarget()
    */
   private static void renderEntities(Graphics g) {
      for (int i = 34; i >= 0; i--) {
         if (GameData.towerActive[i]) {

            // Draw shadow image under entity
            if (TowerGameCanvas.shadowImage != null) {
               drawImageAt(g, TowerGameCanvas.shadowImage,
                       GameData.towerCells[i][0], GameData.towerCells[i][1]);
            }

            TowerGameCanvas.placeSpriteAt(GameData.towerSprites[i], TowerGameCanvas.offsetPoint(GameData.towerCells[i]));

            GameData.towers[i].validateTarget();
            // assignTarget picks the towers drawn in this pass, beneath the slots. The rest wait
            // for renderEntitiesBelow.
            assignTarget(i);

            // Deferred towers that are not selling are drawn in full while attacking and as an
            // outline otherwise.
            if (GameData.deferred[i] && !GameData.towers[i].selling) {
               if (GameData.towers[i].attacking) {
                  GameData.towerSprites[i].paint(g);
               } else {
                  GameData.towerSprites[i].drawAndAdvance(g);
               }
            }
         }
      }
   }

   /**
    * Draws the sprites of active towers not deferred in renderEntities(), then clears the deferred flags
    */
   private static void renderEntitiesBelow(Graphics g) {
      for (int i = 34; i >= 0; i--) {
         if (GameData.towerActive[i] && !GameData.deferred[i]) {

            if (TowerGameCanvas.shadowImage != null) {
               drawImageAt(g, TowerGameCanvas.shadowImage,
                       GameData.towerCells[i][0], GameData.towerCells[i][1]);
            }

            TowerGameCanvas.placeSpriteAt(GameData.towerSprites[i], TowerGameCanvas.offsetPoint(GameData.towerCells[i]));

            GameData.towers[i].validateTarget();
            assignFallbackTarget(i);

            if (!GameData.towers[i].selling) {
               if (GameData.towers[i].attacking) {
                  GameData.towerSprites[i].paint(g);
               } else {
                  GameData.towerSprites[i].drawAndAdvance(g);
               }
            }
         }
      }

      // All flags are cleared so that assignTarget in the next frame starts with no tower
      // deferred.
      for (int i = 0; i < 35; i++) {
         GameData.deferred[i] = false;
      }
   }

   /**
    * Draws the upgrade and sell animations at each tower sprite and reacts when they finish
    */
   private static void renderUpgradeAndSell(Graphics g) {
      for (int index = 34; index >= 0; index--) {
         if (GameData.towerActive[index] && !GameData.deferred[index]) {
            if (!GameData.towers[index].selling) {
               if (GameData.towers[index].upgrading) {
                  GameData.towers[index].upgradeAnim.setX(GameData.towerSprites[index].posX);
                  GameData.towers[index].upgradeAnim.setY(GameData.towerSprites[index].posY);
                  GameData.towers[index].upgradeAnim.paint(g);
                  // When the upgrade animation reaches its end, the tower levels up, the animation is
                  // locked and upgrading is cleared, so this runs once per upgrade.
                  if (GameData.towers[index].upgradeAnim.isActionDone(1)) {
                     GameData.towers[index].levelUp(index);
                     GameData.towers[index].upgradeAnim.setLocked(true);
                     GameData.towers[index].upgrading = false;
                  }
               }
            } else {
               // Selling towers show the sell animation instead and are sold when it finishes.
               GameData.towers[index].sellAnim.setX(GameData.towerSprites[index].posX);
               GameData.towers[index].sellAnim.setY(GameData.towerSprites[index].posY);
               GameData.towers[index].sellAnim.paint(g);
               if (GameData.towers[index].sellAnim.isActionDone(1)) {
                  GameData.towers[index].sell(index);
               }
            }
         }
      }
   }

   private static void renderShots(Graphics g) {
      for (int i = 34; i >= 0; i--) {
         if (GameData.towerActive[i]) {
            if (!GameData.deferred[i] && GameData.towers[i].pathActive) {
               GameData.towers[i].draw(g);
            }
            GameData.towers[i].drawEffect(g);
         }
      }
   }

   private static void renderFx(Graphics g) {
      // This loops over slots.length, so fxActive and fxObjects must be at least that long. Each
      // effect is released as soon as it finishes.
      for (int i = 0; i < GameData.enemies.length; i++) {
         if (GameData.fxActive[i]) {
            GameData.fxObjects[i].paint(g);
            if (GameData.fxObjects[i].isActionDone(1)) {
               GameData.releaseFx(i);
            }
         }
      }
   }

   /**
    * Marks the tower as deferred when its sprite is above a used slot,
    * or when it has an active path and the slot has an animation; releases unused slots otherwise
    */
   private static void assignTarget(int tIndex) {
      for (int sIndex = 0; sIndex < GameData.enemies.length; sIndex++) {
         if (GameData.enemyAlive[sIndex]) {
            // A sprite higher on screen than a used slot (smaller y) is drawn before the slots, so
            // the slot covers it. The search stops at the first match, so later unused slots are
            // not released in this call.
            if (GameData.towerSprites[tIndex].posY < GameData.enemies[sIndex].posY) {
               GameData.towers[tIndex].update(tIndex);
               GameData.deferred[tIndex] = true;
               break;
            }
         } else if (GameData.towers[tIndex].pathActive) {
            if (GameData.enemyScripts[sIndex] != null) {
               GameData.towers[tIndex].update(tIndex);
               GameData.deferred[tIndex] = true;
               break;
            }
         } else {
            // Releasing happens as a side effect of drawing, for each unused slot reached while
            // the tower has no active path.
            GameData.releaseSlot(sIndex);
         }
      }
   }

   /**
    * Same as assignTarget() but for sprites at or below a used slot
    */
   private static void assignFallbackTarget(int i) {
      for (int j = 0; j < GameData.enemies.length; j++) {
         if (GameData.enemyAlive[j]) {
            // This is the reverse test: a sprite at or below a used slot is marked here, but the
            // flag is cleared at the end of renderEntitiesBelow.
            if (GameData.towerSprites[i].posY >= GameData.enemies[j].posY) {
               GameData.towers[i].update(i);
               GameData.deferred[i] = true;
               break;
            }
         } else if (GameData.towers[i].pathActive) {
            if (GameData.enemyScripts[j] != null) {
               GameData.towers[i].update(i);
               GameData.deferred[i] = true;
               break;
            }
         } else {
            GameData.releaseSlot(j);
         }
      }
   }

   // =====================================================================
   // Skill Icon Effects
   // =====================================================================

   /**
    * Draws a selection frame and an area pattern around the cell at (x, y)
    *
    * @param towerType 0-5, selects the frame of the selection image and the pattern
    */
   public static void drawRangePreview(Graphics g, int x, int y, int towerType) {
      int iconW = TowerGameCanvas.f01Image.getWidth();
      int iconH = TowerGameCanvas.f01Image.getHeight();

      // choseBImage holds six frames side by side. towerType picks one by shifting the image left
      // under a one-frame clip, so it must stay within 0 to 5.
      int frameW = TowerGameCanvas.choseBImage.getWidth() / 6;
      int frameH = TowerGameCanvas.choseBImage.getHeight();

      int drawX = x + (32 - frameW) / 2;
      int drawY = y + 32 - frameH;

      g.setClip(drawX, drawY, frameW, frameH);

      // Frame is drawn (animCounter / 3) % 5 times
      // The selection frame is drawn 0 to 4 times according to animCounter / 3 % 5, a cycle of 15
      // ticks. On the 3 ticks where the count is 0 it is not drawn at all.
      for (int k = 0; k < TowerGameCanvas.animCounter / 3 % 5; k++) {
         g.drawImage(TowerGameCanvas.choseBImage, drawX - towerType * frameW, drawY, Graphics.TOP | Graphics.LEFT);
      }

      // Target center
      x += 16;
      // x and y now mark the centre of the 32-pixel cell that was passed in.
      y += 16;

      switch (towerType) {
         case 0: // Image mirrored into four quadrants around the center
            g.setClip(x - TowerGameCanvas.f48Image.getWidth(), y - TowerGameCanvas.f48Image.getHeight(),
                    TowerGameCanvas.f48Image.getWidth() * 2, TowerGameCanvas.f48Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f48Image, x - TowerGameCanvas.f48Image.getWidth(), y - TowerGameCanvas.f48Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            // TRANS_MIRROR mirrors the top-right quarter, TRANS_MIRROR_ROT180 flips the bottom-left
            // vertically and TRANS_ROT180 turns the bottom-right 180 degrees.
            // The image therefore holds only the top-left quarter of the pattern.
            g.drawRegion(TowerGameCanvas.f48Image,
                    0, 0,
                    TowerGameCanvas.f48Image.getWidth(), TowerGameCanvas.f48Image.getHeight(),
                    TRANS_MIRROR,
                    x, y - TowerGameCanvas.f48Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f48Image,
                    0, 0,
                    TowerGameCanvas.f48Image.getWidth(), TowerGameCanvas.f48Image.getHeight(),
                    TRANS_MIRROR_ROT180,
                    x - TowerGameCanvas.f48Image.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f48Image,
                    0, 0,
                    TowerGameCanvas.f48Image.getWidth(), TowerGameCanvas.f48Image.getHeight(),
                    TRANS_ROT180,
                    x, y, Graphics.TOP | Graphics.LEFT);
            break;

         case 1: // Image mirrored into four quadrants around the center
            g.setClip(x - TowerGameCanvas.f80Image.getWidth(), y - TowerGameCanvas.f80Image.getHeight(),
                    TowerGameCanvas.f80Image.getWidth() * 2, TowerGameCanvas.f80Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f80Image, x - TowerGameCanvas.f80Image.getWidth(), y - TowerGameCanvas.f80Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f80Image,
                    0, 0,
                    TowerGameCanvas.f80Image.getWidth(), TowerGameCanvas.f80Image.getHeight(),
                    TRANS_MIRROR,
                    x, y - TowerGameCanvas.f80Image.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f80Image,
                    0, 0,
                    TowerGameCanvas.f80Image.getWidth(), TowerGameCanvas.f80Image.getHeight(),
                    TRANS_MIRROR_ROT180,
                    x - TowerGameCanvas.f80Image.getWidth(), y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f80Image,
                    0, 0,
                    TowerGameCanvas.f80Image.getWidth(), TowerGameCanvas.f80Image.getHeight(),
                    TRANS_ROT180,
                    x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;

         case 2: // Image mirrored into four quadrants around the center
            g.setClip(x - TowerGameCanvas.f64Image.getWidth(), y - TowerGameCanvas.f64Image.getHeight(),
                    TowerGameCanvas.f64Image.getWidth() * 2, TowerGameCanvas.f64Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f64Image, x - TowerGameCanvas.f64Image.getWidth(), y - TowerGameCanvas.f64Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f64Image,
                    0, 0,
                    TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(),
                    TRANS_MIRROR,
                    x, y - TowerGameCanvas.f64Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f64Image,
                    0, 0,
                    TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(),
                    TRANS_MIRROR_ROT180,
                    x - TowerGameCanvas.f64Image.getWidth(), y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f64Image,
                    0, 0,
                    TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(),
                    TRANS_ROT180,
                    x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;

         case 3: { // Plus-shaped pattern, two cells in each direction
            // Cases 3 and 5 place cells from the origin given by cellFloorX and cellFloorY,
            // stepping by the f01Image size.
            int cellX = TowerGameCanvas.cellFloorX(x);
            int cellY = TowerGameCanvas.cellFloorY(y);
            g.setClip(cellX, cellY,
                    TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight());
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY, Graphics.TOP | Graphics.LEFT);
            g.setClip(cellX - 2 * iconW, cellY,
                    TowerGameCanvas.f01Image.getWidth() * 2, TowerGameCanvas.f01Image.getHeight());
            g.drawImage(TowerGameCanvas.f01Image, cellX - 2 * iconW, cellY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(TowerGameCanvas.f01Image, cellX - iconW, cellY, Graphics.TOP | Graphics.LEFT);
            g.setClip(cellX + iconW, cellY,
                    TowerGameCanvas.f01Image.getWidth() * 2, TowerGameCanvas.f01Image.getHeight());
            g.drawImage(TowerGameCanvas.f01Image, cellX + iconW, cellY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(TowerGameCanvas.f01Image, cellX + 2 * iconW, cellY, Graphics.TOP | Graphics.LEFT);
            g.setClip(cellX, cellY - 2 * iconH,
                    TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY - 2 * iconH, Graphics.TOP | Graphics.LEFT);
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY - iconH, Graphics.TOP | Graphics.LEFT);
            g.setClip(cellX, cellY + iconH,
                    TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY + iconH, Graphics.TOP | Graphics.LEFT);
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY + 2 * iconH, Graphics.TOP | Graphics.LEFT);
            break;
         }

         case 4: // Image mirrored into four quadrants around the center
            g.setClip(x - TowerGameCanvas.f144Image.getWidth(), y - TowerGameCanvas.f144Image.getHeight(),
                    TowerGameCanvas.f144Image.getWidth() * 2, TowerGameCanvas.f144Image.getHeight() * 2);
            g.drawImage(TowerGameCanvas.f144Image, x - TowerGameCanvas.f144Image.getWidth(), y - TowerGameCanvas.f144Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f144Image,
                    0, 0,
                    TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(),
                    TRANS_MIRROR,
                    x, y - TowerGameCanvas.f144Image.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f144Image,
                    0, 0,
                    TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(),
                    TRANS_MIRROR_ROT180,
                    x - TowerGameCanvas.f144Image.getWidth(), y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawRegion(TowerGameCanvas.f144Image,
                    0, 0,
                    TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(),
                    TRANS_ROT180,
                    x, y,
                    Graphics.TOP | Graphics.LEFT);
            break;

         case 5: { // Center cell plus a 3x3 block on each side, each missing its outermost corner
            int cellX = TowerGameCanvas.cellFloorX(x);
            int cellY = TowerGameCanvas.cellFloorY(y);
            g.setClip(cellX, cellY,
                    TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight());
            g.drawImage(TowerGameCanvas.f01Image, cellX, cellY, Graphics.TOP | Graphics.LEFT);
            g.setClip(cellX - iconW, cellY - 3 * iconH,
                    TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
            for (int k = 0; k < 9; k++) {
               // The four 3x3 blocks overlap on the four diagonal neighbours of the centre, and
               // two blocks share each of these cells. Each block skips the one shared cell that
               // another block draws, so every cell is drawn once. Here k = 8 is one right and one
               // up from the centre, which the right-hand block draws as its k = 0.
               if (k != 8) {
                  g.drawImage(TowerGameCanvas.f01Image, cellX - iconW + k % 3 * iconW, cellY - 3 * iconH + k / 3 * iconH, Graphics.TOP | Graphics.LEFT);
               }
            }
            g.setClip(cellX - iconW, cellY + iconH,
                    TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
            for (int k = 0; k < 9; k++) {
               // k = 0 is one left and one down from the centre, which the left-hand block draws
               // as its k = 8.
               if (k != 0) {
                  g.drawImage(TowerGameCanvas.f01Image, cellX - iconW + k % 3 * iconW, cellY + iconH + k / 3 * iconH, Graphics.TOP | Graphics.LEFT);
               }
            }
            g.setClip(cellX - 3 * iconW, cellY - iconH,
                    TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
            for (int k = 0; k < 9; k++) {
               // k = 2 is one left and one up from the centre, which the top block draws as its k
               // = 6.
               if (k != 2) {
                  g.drawImage(TowerGameCanvas.f01Image, cellX - 3 * iconW + k % 3 * iconW, cellY - iconH + k / 3 * iconH, Graphics.TOP | Graphics.LEFT);
               }
            }
            g.setClip(cellX + iconW, cellY - iconH,
                    TowerGameCanvas.f01Image.getWidth() * 3, TowerGameCanvas.f01Image.getHeight() * 3);
            for (int k = 0; k < 9; k++) {
               // k = 6 is one right and one down from the centre, which the bottom block draws as
               // its k = 2.
               if (k != 6) {
                  g.drawImage(TowerGameCanvas.f01Image, cellX + iconW + k % 3 * iconW, cellY - iconH + k / 3 * iconH, Graphics.TOP | Graphics.LEFT);
               }
            }
            break;
         }
      }
   }

   public static void drawDebugMarkers() {
      if (enabled) {
         MathUtil.randomInRange(120, 240);
         MathUtil.randomInRange(80, 240);
      }
   }

   /**
    * Draws left/right arrows at the bottom of the screen
    */
   public static void drawNavArrows(Graphics g, boolean left, boolean right) {
      setFullClip(g);
      int arrowSegments = 6;

      if (left) {
         // The left arrow starts 8 pixels left of the screen and the right one ends at 248, 8
         // pixels past the 240-pixel width. The bottom edge is lifted by a quarter of one frame's
         // height.
         GameMenuScreens.drawFrameCell(g, GameMenuScreens.footerImage, arrowSegments, 0, -8,
                 320 - GameMenuScreens.footerImage.getHeight() / arrowSegments / 4 + 0, Graphics.BOTTOM | Graphics.LEFT);
      }
      if (right) {
         GameMenuScreens.drawFrameCell(g, GameMenuScreens.footerImage, arrowSegments, 1, 248,
                 320 - GameMenuScreens.footerImage.getHeight() / arrowSegments / 4 + 0, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Draws edge images on the left and right of a panel
    */
   public static void drawPanelEdges(Graphics g, int x, int y, int width, int gap, boolean flipH) {
      int barW = GameData.edgeImage.getWidth();
      int barH = GameData.edgeImage.getHeight();

      // The two edges always get opposite horizontal flips so they mirror each other, and flipH
      // swaps which side is flipped.
      drawImageRegion(g, GameData.edgeImage, 0, 0, barW, barH, !flipH ? DirectGraphics.FLIP_HORIZONTAL : 0, x - barW - gap, y);
      drawImageRegion(g, GameData.edgeImage, 0, 0, barW, barH, !flipH ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + width + gap, y);
   }

   public static void drawFrameEdges(Graphics g, int x, int y, int width, int gap, boolean flipH) {
      // This takes the 30x32 cell at the top-left of mapImage. The left copy starts 32 pixels
      // before x, leaving a 2-pixel gap. The default flips are the reverse of drawPanelEdges.
      drawImageRegion(g, TowerGameCanvas.mapImage, 0, 0, 30, 32, flipH ? DirectGraphics.FLIP_HORIZONTAL : 0, x - 32 - gap, y);
      drawImageRegion(g, TowerGameCanvas.mapImage, 0, 0, 30, 32, flipH ? 0 : DirectGraphics.FLIP_HORIZONTAL, x + width + gap, y);
   }

   // ---- Generic box drawing with style ----
   private static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
      drawStyledBox(g, x, y, width, height, style);
   }

   /**
    * Draws a styled panel/box with border and fill
    *
    * @param style 0-7 selects the colour set
    */
   public static void drawStyledBox(Graphics g, int x, int y, int width, int height, int style) {
      setFullClip(g);

      int outerColor = 0x0F6073;   // Border
      int mid1Color = 0xDABF44;    // Middle ring
      int mid2Color = 0x673D15;    // Inner ring
      int fillColor = 0xECEAB1;    // Fill

      // Styles outside 0 to 7 keep the defaults. Style 3 changes only the fill.
      switch (style) {
         case 0:
            outerColor = 0x673D15;
            mid1Color = 0xDABF44;
            mid2Color = 0xECEAB1;
            fillColor = 0xECEAB1;
            break;
         case 1:
            outerColor = 0x412000;
            mid1Color = 0x3DD8FF;
            mid2Color = 0xB68E14;
            fillColor = 0xE6C115;
            break;
         case 2:
            outerColor = 0x673D15;
            mid1Color = 0xDABF44;
            mid2Color = 0x492603;
            fillColor = 0x0F6073;
            break;
         case 3:
            fillColor = 0x412000;
            break;
         case 4:
            outerColor = 0x3B3B3B;
            mid1Color = 0x908F8F;
            mid2Color = 0x666666;
            fillColor = 0x3B3B3B;
            break;
         case 5:
            outerColor = 0x0096BC;
            mid1Color = 0x55CBE9;
            mid2Color = 0x98DFF1;
            fillColor = 0xB4F0FF;
            break;
         case 6:
            outerColor = 0x673D15;
            mid1Color = 0xDABF44;
            mid2Color = 0x464646;
            fillColor = 0x464646;
            break;
         case 7:
            outerColor = 0x673D15;
            mid1Color = 0xDABF44;
            mid2Color = 0x9FD9F2;
            fillColor = 0x9FD9F2;
            break;
      }

      // Draw layered borders
      fillRoundRect(g, x, y, width, height, outerColor);
      // Each ring is inset by 1 pixel, so the fill is width - 6 by height - 6. Boxes under 10
      // pixels in either direction lose part of their inner layers.
      fillRoundRect(g, x + 1, y + 1, width - 2, height - 2, mid1Color);
      fillRoundRect(g, x + 2, y + 2, width - 4, height - 4, mid2Color);
      fillRoundRect(g, x + 3, y + 3, width - 6, height - 6, fillColor);
   }

   private static void fillRoundRect(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      // Three overlapping rectangles cut a 2-pixel step from each corner, which needs w and h of
      // at least 4. A non-positive size draws nothing.
      g.fillRect(x, y + 2, w, h - 4);
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
      g.fillRect(x + 2, y, w - 4, h);
   }

   /**
    * Draws a vertical scroll bar with a thumb at the given value
    */
   public static void drawScrollBar(Graphics g, int x, int y, int height, int maxValue, int value) {
      // A negative value draws nothing, not even the frame.
      if (value < 0) {
         return;  // Invalid state
      }
      int barWidth = 6;
      drawStyledBox(g, x, y, barWidth, height, 0);  // Outer frame

      // A maxValue of 0 leaves the frame without a thumb. The thumb sits (height - 6) * value /
      // maxValue below y + 2 and is (height - 6) / maxValue + 3 high. With height 106, maxValue 10
      // and value 5, the offset is 50 and the thumb is 13 high.
      if (maxValue == 0) {
         return;  // Avoid division with zero
      }

      // Position and draw the thumb
      drawStyledBox(g, x + 1,
              y + 2 + (height - barWidth) * 10000 * value / maxValue / 10000,
              4, (height - barWidth) / maxValue + 1 + 2,
              5);
   }

   // =====================================================================
   // Number/Digit Rendering
   // =====================================================================

   /**
    * Draws a multi-digit number using digit sprite sheet
    *
    * @param n      number to draw
    * @param x,y    position
    * @param size   metric ID (0-5) → width/height per digit
    * @param font   image index for digit sprites
    * @param align  text anchor
    * @return       number of digits drawn
    */
   public static int drawNumber(Graphics g, int n, int x, int y, int size, int font, int align) {
      // The do-while counts at least one digit, so 0 is drawn as a single digit.
      int temp = n;
      int digitCount = 0;

      // Count digits
      do {
         ++digitCount;
         temp /= 10;
      } while (temp != 0);

      // Adjust position based on alignment
      switch (align) {
         // 0 is handled like TOP | LEFT. Anchors not listed here, such as TOP | RIGHT, keep x as
         // the right edge.
         case 0:
         case Graphics.TOP | Graphics.LEFT:
            // For left anchors x moves to the right edge. Drawing 305 at size 0 gives 3 digits
            // with an advance of 10, so x grows by 30, and 5, 0 and 3 are drawn 10, 20 and 30
            // pixels left of that edge.
            x += digitMetrics[size][2] * digitCount;
            break;

         case Graphics.HCENTER | Graphics.VCENTER:
            x += digitMetrics[size][2] * digitCount >> 1;
            y -= digitMetrics[size][1] >> 1;
            break;

         case Graphics.VCENTER | Graphics.LEFT:
            x += digitMetrics[size][2] * digitCount;
            y -= digitMetrics[size][1] >> 1;
            break;

         case Graphics.VCENTER | Graphics.RIGHT:
            y -= digitMetrics[size][1] >> 1;
            break;

         case Graphics.TOP | Graphics.HCENTER:
            x += digitMetrics[size][2] * digitCount >> 1;
            break;

         case Graphics.BOTTOM | Graphics.HCENTER:
            x += digitMetrics[size][2] * digitCount >> 1;
            y -= digitMetrics[size][1];
            break;

         case Graphics.BOTTOM | Graphics.LEFT:
            x += digitMetrics[size][2] * digitCount;
            y -= digitMetrics[size][1];
            break;

         case Graphics.BOTTOM | Graphics.RIGHT:
            y -= digitMetrics[size][1];
            break;
      }

      // Draw digits from right to left
      do {
         // Digits are drawn from the least significant end, so x must start at the right edge of
         // the number.
         x -= digitMetrics[size][2];  // Move cursor left

         // The digit image holds 0 to 9 side by side, each digitMetrics[size][0] wide. Clipping to
         // one cell and shifting the image left by digit times width shows only that digit.
         g.setClip(x, y, digitMetrics[size][0], digitMetrics[size][1]);
         g.drawImage(GameData.digitImages[font],
                 x - n % 10 * digitMetrics[size][0],
                 y,
                 Graphics.TOP | Graphics.LEFT);

         n /= 10;
      } while (n != 0);

      return digitCount;
   }

   /**
    * Utility: Convert flip flags into Nokia DirectGraphics flip constants
    */
   public static int getFlipFlags(boolean flipH, boolean flipV) {
      if (flipH) {
         return flipV ? DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL
                 : DirectGraphics.FLIP_HORIZONTAL;
      } else {
         return flipV ? DirectGraphics.FLIP_VERTICAL : 0;
      }
   }

   /**
    * Sets the clip to the whole 240x320 screen
    */
   public static void setFullClip(Graphics g) {
      // Many helpers reset the clip here because region drawing leaves a one-cell clip behind.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Sets the clip rectangle
    */
   public static void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   // =====================================================================
   // High-Level Text & Font Rendering
   // =====================================================================

   // ---- Clip limited to the screen bounds ----
   private static void setClampedClip(Graphics g, int x, int y, int w, int h) {
      // This shrinks the rectangle to the screen: x = -10 with w = 30 becomes x = 0 with w = 20. A
      // rectangle wholly off screen ends with a zero or negative size and so draws nothing.
      if (y < 0) {
         h += y;
         y = 0;
      }
      if (y + h > 320) {
         h = 320 - y;
      }
      if (x < 0) {
         w += x;
         x = 0;
      }
      if (x + w > 240) {
         w = 240 - x;
      }
      setClip(g, x, y, w, h); // Delegate to main clip setter
   }

   /**
    * Fills entire screen with solid color
    */
   public static void fillScreen(Graphics g, int color) {
      setFullClip(g);
      g.setColor(color);
      g.fillRect(0, 0, 240, 320); // 240x320 = full screen
   }

   /**
    * Fills a rectangular region
    */
   public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
      setFullClip(g);

      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Draws text with the shared font
    * Automatically adjusts anchor if using VCENTER shortcut
    *
    * @param anchor Can include VCENTER flag (0x02)
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      setFullClip(g);

      // If VCENTER flag set, adjust y and remove flag
      if ((anchor & 2) != 0) {
         y += TextUtil.halfFontHeight;
         // Text cannot be drawn with the VCENTER anchor, so it is swapped for BOTTOM (32). y moves
         // down by half the font height, which puts the middle of the text at the given y.
         anchor = anchor & ~2 | 32;  // Remove VCENTER, add BOTTOM
      }

      g.setFont(TextUtil.defaultFont);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws text with drop shadow effect
    * Renders shadow first (offset +1,+1), then main text
    */
   public static void drawShadowText(Graphics g, String s, int x, int y, int anchor, int mainColor, int shadowColor) {
      // Unlike drawText, this does not reset the clip, so the text is cut by whatever clip was
      // left before.
      g.setFont(TextUtil.defaultFont);
      g.setColor(shadowColor);
      g.drawString(s, x + 1, y + 1, anchor);  // Shadow
      g.setColor(mainColor);
      g.drawString(s, x, y, anchor);          // Main text
   }

   // ---- Dialog/Modal message system ----
   public static void drawMessageDialog(Graphics g) {
      if (messageShown) {
         // animFrame must be 0 when a message is shown, because a value of 4 or more skips the
         // opening. Four steps grow the panel to its final 156x40 at (42, 140): style 0 at step 4
         // gives y = 160 - 20 = 140 and a height of 40.
         if (animFrame < 4) {
            ++animFrame;

            switch (animStyle) {
               case 0:
                  drawPanel(g, 42, 160 - animFrame * 5, 156, animFrame * 10, 0);
                  break;
               case 1:
                  drawPanel(g, 120 - 19 * animFrame, 140, 39 * animFrame, 40, 0);
                  break;
               default:
                  drawPanel(g, 120 - 19 * animFrame, 160 - animFrame * 5,
                          39 * animFrame, animFrame * 10, 0);
                  break;
            }
         } else {
            drawPanel(g, 42, 140, 156, 40, 0);
            drawText(g, messageText, 120, 160 - TextUtil.halfFontHeight, Graphics.TOP | Graphics.HCENTER
                    , messageColor);

            // This message counts in pendingTicks instead of animFrame. It closes after 40 frames,
            // clears the keys, resets the counter and sets a pending screen.
            if (messageText.endsWith("Nhi\u1ec7m v\u1ee5 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh")) {
               ++TowerGameCanvas.pendingTicks;
               if (TowerGameCanvas.pendingTicks >= 40) {
                  messageShown = false;
                  TowerGameCanvas.clearKeys();
                  TowerGameCanvas.pendingTicks = 0;
                  TowerGameCanvas.setPendingScreen(11, 101);
               }
            } else if (messageText.endsWith("N\u00e2ng c\u1ea5p \u0111\u00e3 th\u00e0nh c\u00f4ng")) {
               // After the opening, animFrame keeps counting as the auto-close timer, so 50 means
               // about 46 frames with the message fully shown.
               ++animFrame;
               if (animFrame >= 50) {
                  messageShown = false;
                  TowerGameCanvas.clearKeys();
               }
            } else if (messageText.endsWith("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef")) {
               ++animFrame;
               if (animFrame >= 40) {
                  messageShown = false;
                  TowerGameCanvas.clearKeys();
               }
            } else if (TowerGameCanvas.consumeKey(458784)) {
               messageShown = false;
               TowerGameCanvas.clearKeys();
               if (messageText.endsWith("Ch\u1ea1y tr\u1ed1n th\u00e0nh c\u00f4ng")
                       || messageText.endsWith("Truy c\u1eadp v\u00e0o linh h\u1ed3n")) {
                  TowerGameCanvas.startTransition((byte) 14);
               }

               // Closing this message clears waveActive and advances the script only while a wave
               // is active.
               if (messageText.endsWith("C\u00e1c b\u00e0i vi\u1ebft \u0111\u00e3 \u0111\u01b0\u1ee3c gi\u1edbi h\u1ea1n tr\u00ean")
                       && TowerGameCanvas.waveActive) {
                  TowerGameCanvas.waveActive = false;
                  ScriptPlayer.advanceScript();
               }
            }
         }
      }
   }

   /**
    * Displays a secondary dialog (2 lines)
    */
   public static void drawSecondaryDialog(Graphics g) {
      if (dialogShown) {
         // This shares animFrame with the primary dialog. Six steps reach 156x60 at (42, 130),
         // since at step 6 y = 160 - 30 = 130 and the height is 60.
         if (animFrame < 6) {
            ++animFrame;
            drawPanel(g, 42, 160 - animFrame * 5, 156, animFrame * 10, 0);
         } else {
            drawPanel(g, 42, 130, 156, 60, 0);
            drawText(g, messageText, 120, 150 - TextUtil.halfFontHeight, Graphics.TOP | Graphics.HCENTER, messageColor);
            drawText(g, subMessageText, 120, 170 - TextUtil.halfFontHeight, Graphics.TOP | Graphics.HCENTER, messageColor);
            if (TowerGameCanvas.consumeKey(196640)) {
               dialogShown = false;
               TowerGameCanvas.clearKeys();
            }
         }
      }
   }

   // =====================================================================
   // Bitmap Font Rendering
   // =====================================================================

   /**
    * Draws glyphs from the raw bitmap font, 12 pixels per character
    * Font data: 24 bytes per glyph
    */
   public static void drawGlyphs(Graphics g, short[] cs, int x, int y, int color, int align) {
      byte[] buffer = new byte[24];

      // Adjust position by alignment
      switch (align) {
         default:
            break;

         case Graphics.HCENTER | Graphics.VCENTER:
            x -= 12 * cs.length >> 1;
            y -= 6;
            break;

         case Graphics.VCENTER | Graphics.LEFT:
            y -= 6;
            break;

         case Graphics.VCENTER | Graphics.RIGHT:
            x -= 12 * cs.length;
            y -= 6;
            break;

         case Graphics.TOP | Graphics.HCENTER:
            x -= 12 * cs.length >> 1;
            break;

         case Graphics.TOP | Graphics.RIGHT:
            x -= 12 * cs.length;
            break;

         case Graphics.BOTTOM | Graphics.HCENTER:
            x -= 12 * cs.length >> 1;
            y -= 12;
            break;

         case Graphics.BOTTOM | Graphics.LEFT:
            y -= 12;
            break;

         case Graphics.BOTTOM | Graphics.RIGHT:
            x -= 12 * cs.length;
            y -= 12;
            break;
      }

      g.setColor(color);
      setFullClip(g);

      // Draw each character
      for (int i = 0; i < cs.length; i++) {
         // Extract the 24 bytes of this glyph
         System.arraycopy(GameData.glyphData, cs[i] * 24, buffer, 0, 24);
         // Each glyph is copied from glyphData at offset cs[i] * 24. Glyphs are placed 12 pixels
         // apart although a row is 16 pixels wide, so any set bits in columns 12 to 15 overlap the
         // next glyph.
         drawBitmapGlyph(g, buffer, x + i * 12, y);
      }
   }

   /**
    * Renders one glyph from raw bitmap
    * Data: 12 rows × 2 bytes per row (16 pixels wide)
    * Uses 0x80 >> bit to test each pixel
    */
   private static void drawBitmapGlyph(Graphics g, byte[] bitmap, int x, int y) {
      // Each glyph has 12 rows of two bytes each, giving 16 columns per row. A line with equal end
      // points plots one pixel.
      for (int row = 0; row < 12; row++) {
         for (int byteIdx = 0; byteIdx < 2; byteIdx++) {
            for (int bit = 0; bit < 8; bit++) {
               // Shift binds tighter than &, so this tests the byte against 128 >> bit. Bit 0 is
               // the leftmost pixel of each 8-pixel half.
               if ((bitmap[row * 2 + byteIdx] & 128 >> bit) != 0) {
                  // Draw individual pixel
                  g.drawLine(x + byteIdx * 8 + bit, y + row,
                          x + byteIdx * 8 + bit, y + row);
               }
            }
         }
      }
   }

   /**
    * Draws two text labels: left-aligned and right-aligned
    * Fixed Y = 318 (bottom of screen)
    */
   public static void drawTwoLabels(Graphics g, String leftLabel, String rightLabel, int color) {
      // The labels sit 2 pixels in from each edge, with their bottoms at y = 318.
      drawText(g, leftLabel, 2, 318,
              Graphics.LEFT | Graphics.BOTTOM, color);
      drawText(g, rightLabel, 238, 318,
              Graphics.RIGHT | Graphics.BOTTOM, color);
   }

   // =====================================================================
   // Image Drawing & Transformation
   // =====================================================================

   /**
    * Draws image with optional Nokia transform (flip/rotate)
    */
   public static void drawImageTransformed(Graphics g, Image img, int transform, int x, int y, int anchor) {
      setFullClip(g);
      // Transform 0 goes through plain Graphics. Any other value needs the DirectGraphics call.
      if (transform == 0) {
         g.drawImage(img, x, y, anchor);
      } else {  // If transformation needed, use DirectGraphics
         DirectUtils.getDirectGraphics(g).drawImage(img, x, y, anchor, transform);
      }
   }

   /**
    * Draws a rectangular sub-region of an image (sprite sheet frame)
    */
   public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h,
                               int transform, int dx, int dy) {
      // The clip is set to exactly the destination rectangle, and the whole image is drawn shifted
      // by (sx, sy), so only the w x h cell appears. The clip is left set after the call.
      setClip(g, dx, dy, w, h);  // Set clip to target area
      if (transform == 0) {
         g.drawImage(img, dx - sx, dy - sy, 0);
         return;
      }
      // Mirror the source offset for flipped drawing
      if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
         // DirectGraphics flips the whole image about its own bounds, so the source rectangle must
         // be mirrored as well for the same cell to land under the clip. For a 100-pixel-wide
         // image with sx = 10 and w = 20, sx becomes 100 - 10 - 20 = 70.
         sx = img.getWidth() - sx - w;
      }
      // The vertical flip mirrors the source row against the image height in the same way.
      if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) {
         sy = img.getHeight() - sy - h;
      }
      DirectUtils.getDirectGraphics(g).drawImage(img, dx - sx, dy - sy, 0, transform);
   }

   /**
    * Same as above but clamps clip to screen bounds
    */
   public static void drawImageRegionClipped(Graphics g, Image source, int rx, int ry,
                                      int w, int h, int flipFlag, int destX, int destY) {
      // This draws cells in the same way as drawImageRegion, but first trims the clip to the
      // 240x320 screen.
      setClampedClip(g, destX, destY, w, h);  // Clamp to screen
      if (flipFlag == 0) {
         g.drawImage(source, destX - rx, destY - ry, 0);
         return;
      }
      // Mirror the source offset for flipped drawing
      if ((flipFlag & DirectGraphics.FLIP_HORIZONTAL) != 0) {
         rx = source.getWidth() - rx - w;
      }
      if ((flipFlag & DirectGraphics.FLIP_VERTICAL) != 0) {
         ry = source.getHeight() - ry - h;
      }
      DirectUtils.getDirectGraphics(g).drawImage(source, destX - rx, destY - ry, 0, flipFlag);
   }
}
