/*
 * Runs a tower that lobs a shot at one enemy and damages every visible enemy near where it lands.
 * tryTarget picks the lowest-index living, visible enemy between minRange and maxRange and turns
 * the sprite toward it; once the attack animation ends, checkHit raises busy and pathActive.
 * Effect.processMove then locks targetData's point and calls hasArrived on each update, which
 * advances the eight-step arc in tweenToward that draw renders from currentX and currentY. On
 * landing the blast is placed and nearby enemies are flagged in hitMarks, and on the following
 * call finishAction subtracts damage from each flagged enemy.
 */
import javax.microedition.lcdui.Graphics;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;

public final class IceTower extends Effect
{

    private int tweenStep;
    private int currentX;
    private int currentY;
    private int spriteRow;
    private int transform;
    /**
     * One flag per enemy slot, set in markInRange and consumed in finishAction; both loops run
     * over enemyScripts.length, so there must be no more than 12 enemy scripts.
     */
    private boolean[] hitMarks;
    private Sprite effectPoint;
    private boolean showEffect;
    public int animFrame;

    /**
     * Stats come straight from statsIndex; ranges are multiplied by 4096 to match the fixed-point
     * distances computed in findTarget.
     */
    public IceTower(int statsIndex)
    {
        hitMarks = new boolean[12];
        damage = LevelData.damages[statsIndex];
        maxRange = LevelData.maxRanges[statsIndex] * 4096;
        minRange = LevelData.minRanges[statsIndex] * 4096;
        targetData = new int[4];
        targetData[0] = -1;
        effectPoint = Sprite.createSprite(GameData.blastSprite);
        initAnims();
        priority = 3;
    }

    /**
     * Flags the enemies hit by the landing shot. tar[1] and tar[2] are the locked point, and
     * tar[0] is not read. Only visibility is checked, so a visible enemy that is not marked alive
     * can still be flagged.
     */
    private void markInRange(int[] tar)
    {
        int x = TowerGameCanvas.cellCenterX(tar[1]);
        int y = TowerGameCanvas.cellCenterY(tar[2]);
        for(int i = 0; i < GameData.enemyScripts.length; i++)
        {
            if(!GameData.enemyVisible[i])
                continue;
            int dx = TowerGameCanvas.cellCenterX(GameData.enemies[i].posX) - x;
            int dy = TowerGameCanvas.cellCenterY(GameData.enemies[i].posY) - y;
            // Distances between cell centres are scaled by 4096 like the ranges; 0x23000 is 35 x
            // 4096, so an enemy whose cell centre lies less than 35 units from the landing point
            // is flagged.
            if((int)(Math.sqrt(dx * dx + dy * dy) * 4096D) < 0x23000)
            {
                GameData.enemyScripts[i].hitShown = true;
                hitMarks[i] = true;
            }
        }
    }

    /**
     * Landing and damage take two calls. The call that finishes the tween marks enemies and still
     * returns false. The next call, with busy cleared, returns true so processMove runs
     * finishAction.
     */
    @Override
    public final boolean hasArrived(int id)
    {
        if(busy)
        {
            if(checkArrival(id))
            {
                busy = false;
                tweenStep = 0;
                markInRange(new int[] {
                    targetIndex, lockedX, lockedY
                });
            }
            // Returning false on the landing call keeps pathActive set for one more update. On
            // that update the else branch restarts the locked target's hit sprite at frame 0.
            return false;
        } else
        if(targetIndex != -1)
            GameData.enemyScripts[targetIndex].hitSprite.frameIndex = 0;
        return true;
    }

    /**
     * Moves the shot along two straight legs: from the end point (the tower) up to an apex raised
     * 64 above the midpoint, then down to the start point (the target). Steps 0-3 fly the first
     * leg and 4-7 the second. The eighth call places the blast and returns true. Positions are
     * kept in screen space.
     */
    private boolean tweenToward(int sx, int sy, int ex, int ey)
    {
        int dx = (ex - sx) / 2;
        int dy = (ey - sy) / 2;
        if(tweenStep < 4)
        {
            sx += dx;
            sy += dy - 64;
        } else
        {
            ex += dx;
            ey += dy - 64;
        }
        int cx = sx - Camera.getCameraX();
        int cy = sy - Camera.getCameraY();
        int tx = ex - Camera.getCameraX();
        int ty = ey - Camera.getCameraY();
        // Step 0 starts a quarter of the way from the tower to the apex. Later steps close the
        // remaining gap by 1/(4 - step % 4): steps 1-3 divide by 3, 2, 1 and reach the apex, and
        // steps 4-7 divide by 4, 3, 2, 1 and reach the target. With camera 0, target (100, 0) and
        // tower (0, 0), the apex is (50, -64), step 0 gives (12, -16), step 3 gives (50, -64) and
        // step 7 gives (100, 0).
        if(tweenStep == 0)
        {
            currentX = tx + (cx - tx) / 4;
            currentY = ty + (cy - ty) / 4;
        } else
        if(8 - tweenStep != 0)
        {
            currentX += (cx - currentX) / (4 - tweenStep % 4);
            currentY += (cy - currentY) / (4 - tweenStep % 4);
        }
        tweenStep++;
        if(tweenStep >= 8)
        {
            setEffectPos(cx + Camera.getCameraX(), cy + Camera.getCameraY());
            tweenStep = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * blocked is raised while the shot is in flight, so updateFacing does not clear targetData[0]
     * before the hit lands.
     */
    private boolean checkArrival(int id)
    {
        int towerX = GameData.towerCells[id][0];
        int towerY = GameData.towerCells[id][1];
        if(!tweenToward(targetData[1], targetData[2], towerX, towerY))
        {
            blocked = true;
            return false;
        } else
        {
            return true;
        }
    }

    @Override
    public final void drawEffect(Graphics g)
    {
        // The blast is drawn while shown and hidden as soon as isActionDone(1) reports true; the
        // check also runs while it is hidden.
        if(showEffect)
        {
            effectPoint.drawAndAdvance(g);
        }
        if(effectPoint.isActionDone(1))
            hideEffect();
    }

    /**
     * paodanImage holds four frames. paodan1Image, used at towerLevel 2, holds three. animFrame
     * is wrapped to the strip in use before drawing. The clip is one frame centred on the shot,
     * and anchor 20 is TOP | LEFT.
     */
    @Override
    public final void draw(Graphics g)
    {
        int width = 0;
        int height = 0;
        if(towerLevel != 2)
        {
            if(animFrame >= 4)
                animFrame = 0;
        } else
        if(animFrame >= 3)
            animFrame = 0;
        if(towerLevel != 2)
        {
            width = TowerGameCanvas.paodanImage.getWidth() / 4;
            height = TowerGameCanvas.paodanImage.getHeight();
            g.setClip(currentX - width / 2, currentY - height / 2, width, height);
            g.drawRegion(TowerGameCanvas.paodanImage, spriteRow * width + animFrame * width, 0, width, height, transform, currentX - width / 2, currentY - height / 2, 20);
        } else
        {
            width = TowerGameCanvas.paodan1Image.getWidth() / 3;
            height = TowerGameCanvas.paodan1Image.getHeight();
            g.setClip(currentX - width / 2, currentY - height / 2, width, height);
            g.drawRegion(TowerGameCanvas.paodan1Image, spriteRow * width + animFrame * width, 0, width, height, transform, currentX - width / 2, currentY - height / 2, 20);
        }
        animFrame++;
    }

    private void setEffectPos(int x, int y)
    {
        effectPoint.setX(x);
        effectPoint.setY(y);
        showEffect = true;
    }

    private void hideEffect()
    {
        showEffect = false;
    }

    @Override
    public final boolean tryTarget(Sprite tower)
    {
        boolean found = findTarget(tower);
        applyTarget(tower, found);
        return found;
    }

    /**
     * Both points are raised by 8. The enemy is passed as the start and the tower as the end, so
     * updateFacing sees the vector from enemy to tower.
     */
    private void applyTarget(Sprite tower, boolean found)
    {
        if(found)
        {
            int towerPos[] = offsetPoint(tower.posX, tower.posY);
            int enemyPos[] = offsetPoint(GameData.enemies[targetData[0]].posX, GameData.enemies[targetData[0]].posY);
            updateFacing(tower, enemyPos[0], enemyPos[1], towerPos[0], towerPos[1], true);
        } else
        {
            updateFacing(tower, -1, -1, -1, -1, false);
        }
    }

    @Override
    public final void setTarget(Sprite enemy, int enemyIndex, int enemyType)
    {
        // targetData stores the index, the snapped enemy x and y, and the enemy type.
        // retargetSameType calls this again to move the lock onto another enemy of the stored
        // type.
        targetData[0] = enemyIndex;
        int ref[] = TowerGameCanvas.snapPoint(new int[] {
            enemy.posX, enemy.posY
        });
        targetData[1] = ref[0];
        targetData[2] = ref[1];
        targetData[3] = enemyType;
    }

    private static int[] offsetPoint(int posX, int posY)
    {
        return (new int[] {
            posX, posY - 8
        });
    }

    @Override
    public final void updateFacing(Sprite tower, int startX, int startY, int endX, int endY, boolean hasTarget)
    {
        // The vector runs from enemy to tower and is normalised to length 4096. The sine and
        // cosine constants all truncate to 2896 in size. So facing 2 means dirX > 2896, facing 3
        // means dirX < -2896, facing 1 means dirY > 2896, and facing 0 covers the rest. Example:
        // enemy (0, 0) and tower (10, 0) give dirX 4096, so facing is 2, stored as 6 (or 10 when
        // flipped).
        if(hasTarget)
        {
            int disX = endX - startX;
            int disY = endY - startY;
            // If the enemy and tower points coincide, both divisions are 0 / 0.0. That gives NaN,
            // which casts to 0, so the chain falls through to facing 0.
            int dirY = (int)(disY / Math.sqrt(disX * disX + disY * disY) * 4096D);
            int dirX = (int)(disX / Math.sqrt(disX * disX + disY * disY) * 4096D);
            if(SIN_45 < dirX && SIN_135 < dirX)
                facing = 2;
            else
            if(SIN_NEG_45 > dirX && SIN_NEG_135 > dirX)
                facing = 3;
            else
            if(COS_45 < dirY && COS_NEG_45 < dirY)
                facing = 1;
            else
            if(COS_45 > dirY && COS_NEG_45 > dirY)
                facing = 0;
            if(GameData.flipped)
            {
                if(facing >= 0 && facing <= 3)
                    facing += 8;
            } else
            if(facing >= 0 && facing <= 3)
                facing += 4;
        } else
        {
            if(GameData.flipped)
            {
                if(facing >= 8 && facing <= 11)
                    facing -= 8;
            } else
            if(facing >= 4 && facing <= 7)
                facing -= 4;
            if(!blocked)
                targetData[0] = -1;
        }
        // setAction is called only when the facing actually changes.
        if(lastFacing != facing)
        {
            lastFacing = facing;
            tower.setAction((byte)lastFacing);
        }
    }

    /**
     * Each enemy flagged by markInRange takes the tower's full damage, not only the locked one.
     * lockedIndex -1 means the shot had no target, and then nothing is subtracted.
     */
    private static void releaseHit(int id, int enemyIndex, int lockedIndex)
    {
        if (lockedIndex != -1) {
            GameData.enemyHealth[enemyIndex] -= GameData.towers[id].damage;
        }
    }

    public final void finishAction(int id)
    {
        // Only enemies still visible at this point are damaged. updateKills runs once after all
        // subtractions, and the second loop clears every flag, including those of enemies that
        // left view during the flight.
        for(int i = 0; i < GameData.enemyScripts.length; i++)
            if(GameData.enemyVisible[i] && hitMarks[i])
            {
                releaseHit(id, i, targetIndex);
                hitMarks[i] = false;
            }

        TowerGameCanvas.updateKills();
        for(int i = 0; i < hitMarks.length; i++)
            hitMarks[i] = false;

    }

    /**
     * The attack animation must reach exactly getLastFrameIndex(). The shot phase then starts:
     * busy drives the tween in hasArrived, pathActive drives processMove, and the animation
     * restarts from frame 0.
     */
    @Override
    public final void checkHit(int id)
    {
        if(hitPending && GameData.towerSprites[id].frameIndex == GameData.towerSprites[id].getLastFrameIndex())
        {
            busy = true;
            pathActive = true;
            super.attacking = false;
            GameData.towerSprites[id].frameIndex = 0;
        }
    }

    /**
     * Scans in index order and keeps the first living, visible enemy whose cell-centre distance
     * lies strictly between minRange and maxRange; once found is true, later enemies are skipped.
     * Because dis > minRange is strict, an enemy whose cell centre coincides with the tower's is
     * never picked, even with minRange 0.
     */
    private boolean findTarget(Sprite tower)
    {
        boolean found = false;
        for(int i = 0; i < GameData.enemies.length; i++)
        {
            if(!GameData.enemyAlive[i] || !GameData.enemyVisible[i] || found)
                continue;
            int disX = TowerGameCanvas.cellCenterX(tower.posX) - TowerGameCanvas.cellCenterX(GameData.enemies[i].posX);
            int disY = TowerGameCanvas.cellCenterY(tower.posY) - TowerGameCanvas.cellCenterY(GameData.enemies[i].posY);
            int dis;
            if((dis = (int)(Math.sqrt(disX * disX + disY * disY) * 4096D)) < maxRange && dis > minRange)
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                found = true;
            }
        }

        return found;
    }

    /**
     * One quadrant image is drawn four times around the hit point: unchanged at top left,
     * TRANS_MIRROR at top right, TRANS_MIRROR_ROT180 at bottom left and TRANS_ROT180 at bottom
     * right. All four sit inside a clip twice the image's size.
     */
    @Override
    public final void drawRange(Graphics g, int id)
    {
        // The tower's cell centre in screen space is the shared corner of the four quadrants.
        int x = TowerGameCanvas.cellCenterX(GameData.towerCells[id][0]) - Camera.getCameraX();
        int y = TowerGameCanvas.cellCenterY(GameData.towerCells[id][1]) - Camera.getCameraY();
        g.setClip(x - TowerGameCanvas.f144Image.getWidth(), y - TowerGameCanvas.f144Image.getHeight(), TowerGameCanvas.f144Image.getWidth() * 2, TowerGameCanvas.f144Image.getHeight() * 2);
        g.drawImage(TowerGameCanvas.f144Image, x - TowerGameCanvas.f144Image.getWidth(), y - TowerGameCanvas.f144Image.getHeight(), 20);
        g.drawRegion(TowerGameCanvas.f144Image, 0, 0, TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(), TRANS_MIRROR, x, y - TowerGameCanvas.f144Image.getHeight(), 20);
        g.drawRegion(TowerGameCanvas.f144Image, 0, 0, TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(), TRANS_MIRROR_ROT180, x - TowerGameCanvas.f144Image.getWidth(), y, 20);
        g.drawRegion(TowerGameCanvas.f144Image, 0, 0, TowerGameCanvas.f144Image.getWidth(), TowerGameCanvas.f144Image.getHeight(), TRANS_ROT180, x, y, 20);
    }

}
