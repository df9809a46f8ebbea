/*
 * Runs a tower that strikes a cross of four arms around its 32-unit grid cell, each arm covering
 * the two cells above, below, left or right. findTarget takes the first visible enemy whose point,
 * raised 8, falls in any arm, and updateFacing aims the sprite at that arm. When the attack
 * animation ends, checkHit raises busy, and on the next processMove hasArrived flags every visible
 * enemy inside the box for the sprite's current animIndex. On the following call finishAction
 * subtracts damage from each flagged enemy; no shot or blast is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashTower extends Effect
{

    private boolean[] hitMarks;
    public int hitCount = 0;

    public SplashTower(int statsIndex)
    {
        hitMarks = new boolean[12];
        damage = LevelData.damages[statsIndex];
        maxRange = LevelData.maxRanges[statsIndex] * 4096;
        minRange = LevelData.minRanges[statsIndex] * 4096;
        targetData = new int[4];
        targetData[0] = -1;
        for(int i = 0; i < hitMarks.length; i++)
            hitMarks[i] = false;

        initAnims();
        priority = 3;
    }

    @Override
    public final boolean hasArrived(int id)
    {
        // checkArrival always succeeds, so flagging happens on the first busy call. This still
        // returns false, so finishAction runs one update later.
        if(busy)
        {
            if(checkArrival(id))
            {
                busy = false;
                // The tower position is floored to the 32 grid. With the sprite at (70, 100) the
                // cell corner is (64, 96), and case 4 then tests a box at (64, 128).
                int x = GameData.towerSprites[id].posX / 32 * 32;
                int y = GameData.towerSprites[id].posY / 32 * 32;
                // Cases 4-7 match the aiming facings that updateFacing produces: 4 covers the two
                // cells below, 5 the two above, 6 the two to the left and 7 the two to the right.
                // Values 0-3 flag no one.
                switch(GameData.towerSprites[id].animIndex)
                {
                case 4:
                    markInRange(new int[] {
                        x, y + 32
                    }, 32, 64, 4);
                    break;

                case 5:
                    markInRange(new int[] {
                        x, y - 64
                    }, 32, 64, 5);
                    break;

                case 6:
                    markInRange(new int[] {
                        x - 64, y
                    }, 64, 32, 6);
                    break;

                case 7:
                    markInRange(new int[] {
                        x + 32, y
                    }, 64, 32, 7);
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                default:
                    break;
                }
            }
            return false;
        } else
        if(targetIndex != -1)
            GameData.enemyScripts[targetData[0]].hitSprite.frameIndex = 0;
        return true;
    }

    /**
     * The box is widened by 16 on each side across the arm: in x for vertical arms (4, 5), in y
     * for horizontal ones. All bounds are strict. For direction 4 at tar (64, 128), x runs 49..111 and
     * y runs 129..191. Raw positions are used, without the 8 offset applied in findTarget.
     */
    private void markInRange(int[] tar, int width, int height, int direction)
    {
        int x = tar[0];
        int y = tar[1];
        int offsetX;
        int offsetY;
        if(direction == 4 || direction == 5)
        {
            offsetX = 16;
            offsetY = 0;
        } else
        {
            offsetX = 0;
            offsetY = 16;
        }
        for(int i = 0; i < GameData.enemyScripts.length; i++)
        {
            // Only visibility is checked, not enemyAlive.
            if(!GameData.enemyVisible[i])
                continue;
            int enemyX = GameData.enemies[i].posX;
            int enemyY = GameData.enemies[i].posY;
            if(x - offsetX < enemyX && x + width + offsetX > enemyX && y - offsetY < enemyY && y + height + offsetY > enemyY)
            {
                GameData.enemyScripts[i].hitShown = true;
                hitMarks[i] = true;
            }
        }
    }

    /**
     * Always reports arrival. scanHitArea sets only the enemies' hitShown and hitCount, so damage
     * comes from the hitMarks set in markInRange.
     */
    private boolean checkArrival(int id)
    {
        scanHitArea(id);
        return true;
    }

    private void scanHitArea(int id)
    {
        // The tower position comes from towerCells rather than the sprite. Each living, visible
        // enemy is tested with its y raised by 8.
        int towerX = GameData.towerCells[id][0];
        int towerY = GameData.towerCells[id][1];
        for(int i = 0; i < GameData.enemies.length; i++)
            if(GameData.enemyVisible[i] && GameData.enemyAlive[i])
                tryHitCell(i, GameData.enemies[i].posX, GameData.enemies[i].posY - 8, towerX, towerY);

    }

    /**
     * The arm is picked from lastFacing 0-3 around the cell holding (towerX, towerY), and other values
     * mark nothing. hitCount grows with every hit, and nothing in this class resets it.
     */
    private void tryHitCell(int enemy, int x, int y, int towerX, int towerY)
    {
        int cellX = towerX / 32 * 32;
        int cellY = towerY / 32 * 32;
        switch(lastFacing)
        {
        case 0:
            if(inside(x, y, cellX, cellY + 32, 32, 64))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 1:
            if(inside(x, y, cellX, cellY - 64, 32, 64))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 2:
            if(inside(x, y, cellX - 64, cellY, 64, 32))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 3:
            if(inside(x, y, cellX + 32, cellY, 64, 32))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;
        }
    }

    /**
     * A half-open box: a point on the left or top edge is outside, and one on the right or bottom
     * edge is inside. inside(96, 100, 64, 96, 32, 64) is true, but it is false for x 64.
     */
    private static boolean inside(int x, int y, int startX, int startY, int width, int height)
    {
        return x > startX && y > startY && x <= startX + width && y <= startY + height;
    }

    /**
     * Draws nothing; this tower has no travelling shot.
     */
    @Override
    public final void draw(Graphics g)
    {
    }

    /**
     * The result goes back to Effect.markHit, which starts an attack only when a target was found.
     */
    @Override
    public final boolean tryTarget(Sprite tower)
    {
        boolean found = findTarget(tower);
        applyTarget(tower, found);
        return found;
    }

    private static int[] offsetPoint(int posX, int posY)
    {
        return (new int[] {
            posX, posY - 8
        });
    }

    /**
     * The enemy's raised point goes in as the start, which is the only point updateFacing tests
     * against the arms; the tower's point is passed but not read there.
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
        targetData[0] = enemyIndex;
        int ref[] = TowerGameCanvas.offsetPoint(new int[] {
            enemy.posX, enemy.posY
        });
        targetData[1] = ref[0];
        targetData[2] = ref[1];
        targetData[3] = enemyType;
    }

    @Override
    public final void updateFacing(Sprite tower, int startX, int startY, int endX, int endY, boolean hasTarget)
    {
        // Arms are tested against the start point in the order above, below, left, right. If the
        // point lies in none, facing keeps its previous value. Example: with cell (64, 96), start
        // (80, 60) falls in the box above (x 65..96, y 33..96), giving facing 5. No flipped offset
        // is applied here.
        int cellX = tower.posX / 32 * 32;
        int cellY = tower.posY / 32 * 32;
        if(hasTarget)
        {
            if(inside(startX, startY, cellX, cellY - 64, 32, 64))
            {
                facing = 1;
                facing += 4;
            } else
            if(inside(startX, startY, cellX, cellY + 32, 32, 64))
            {
                facing = 0;
                facing += 4;
            } else
            if(inside(startX, startY, cellX - 64, cellY, 64, 32))
            {
                facing = 2;
                facing += 4;
            } else
            if(inside(startX, startY, cellX + 32, cellY, 64, 32))
            {
                facing = 3;
                facing += 4;
            }
        } else
        {
            // Without a target the aiming offset is dropped and targetData[0] is cleared
            // unconditionally, because blocked is not consulted here.
            if(facing >= 4 && facing <= 7)
                facing -= 4;
            targetData[0] = -1;
        }
        if(lastFacing != facing)
        {
            lastFacing = facing;
            tower.setAction((byte)lastFacing);
        }
    }

    /**
     * Damage is applied only when the tower sprite's animIndex is outside 0-3 and the shot had a
     * locked index. Each flagged enemy takes the full damage.
     */
    private static void releaseHit(int id, int enemyIndex, int lockedIndex)
    {
        byte animIndex;
        if((animIndex = GameData.towerSprites[id].animIndex) != 0 && animIndex != 1 && animIndex != 2 && animIndex != 3 && lockedIndex != -1)
            GameData.enemyHealth[enemyIndex] -= GameData.towers[id].damage;
    }

    public final void finishAction(int id)
    {
        // Only enemies that are still visible are damaged. updateKills then runs once, and the
        // last loop clears every flag, including those of enemies that left view.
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

    @Override
    public final void drawEffect(Graphics g)
    {
    }

    /**
     * Uses the same trigger as the other tower: the attack animation must reach exactly
     * getLastFrameIndex().
     */
    @Override
    public final void checkHit(int id)
    {
        if(hitPending && GameData.towerSprites[id].frameIndex == GameData.towerSprites[id].getLastFrameIndex())
        {
            busy = true;
            pathActive = true;
            attacking = false;
            GameData.towerSprites[id].frameIndex = 0;
        }
    }

    /**
     * Checks enemies in index order and takes no new one after the first whose raised point lies
     * in any arm. Only visibility is tested here, not enemyAlive. The arms use inside's half-open
     * bounds, unlike the strict ones in markInRange.
     */
    private boolean findTarget(Sprite tower)
    {
        boolean found = false;
        for(int i = 0; i < GameData.enemies.length; i++)
        {
            if(!GameData.enemyVisible[i] || found)
                continue;
            int cellX = tower.posX / 32 * 32;
            int cellY = tower.posY / 32 * 32;
            int enemyX = GameData.enemies[i].posX;
            int enemyY = GameData.enemies[i].posY - 8;
            if(inside(enemyX, enemyY, cellX, cellY - 64, 32, 64))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                found = true;
                continue;
            }
            if(inside(enemyX, enemyY, cellX, cellY + 32, 32, 64))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                found = true;
                continue;
            }
            if(inside(enemyX, enemyY, cellX - 64, cellY, 64, 32))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                found = true;
                continue;
            }
            if(inside(enemyX, enemyY, cellX + 32, cellY, 64, 32))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                found = true;
            }
        }

        return found;
    }

    /**
     * Draws f01Image five times in a plus shape: once on the tower's cell, then two tiles in each
     * direction, each pair under its own clip. Anchor 20 is TOP | LEFT, so x and y are the
     * top-left of the centre tile in screen space.
     */
    @Override
    public final void drawRange(Graphics g, int id)
    {
        int x = TowerGameCanvas.cellFloorX(GameData.towerCells[id][0]) - Camera.getCameraX();
        int y = TowerGameCanvas.cellFloorY(GameData.towerCells[id][1]) - Camera.getCameraY();
        int width = TowerGameCanvas.f01Image.getWidth();
        int height = TowerGameCanvas.f01Image.getHeight();
        g.setClip(x, y, TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight());
        g.drawImage(TowerGameCanvas.f01Image, x, y, 20);
        // Each arm's clip is two tiles long, so the pair drawn right after it fills the arm
        // exactly.
        g.setClip(x - 2 * width, y, TowerGameCanvas.f01Image.getWidth() * 2, TowerGameCanvas.f01Image.getHeight());
        g.drawImage(TowerGameCanvas.f01Image, x - 2 * width, y, 20);
        g.drawImage(TowerGameCanvas.f01Image, x - width, y, 20);
        g.setClip(x + width, y, TowerGameCanvas.f01Image.getWidth() * 2, TowerGameCanvas.f01Image.getHeight());
        g.drawImage(TowerGameCanvas.f01Image, x + width, y, 20);
        g.drawImage(TowerGameCanvas.f01Image, x + 2 * width, y, 20);
        g.setClip(x, y - 2 * height, TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight() * 2);
        g.drawImage(TowerGameCanvas.f01Image, x, y - 2 * height, 20);
        g.drawImage(TowerGameCanvas.f01Image, x, y - height, 20);
        g.setClip(x, y + height, TowerGameCanvas.f01Image.getWidth(), TowerGameCanvas.f01Image.getHeight() * 2);
        g.drawImage(TowerGameCanvas.f01Image, x, y + height, 20);
        g.drawImage(TowerGameCanvas.f01Image, x, y + 2 * height, 20);
    }
}
