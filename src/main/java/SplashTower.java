import javax.microedition.lcdui.Graphics;

/**
 * Hits a cross around the tower's 32-unit cell, with arms one cell wide and two cells long above,
 * below, left and right. Aiming facings 4-7 map to below, above, left and right.
 */
public final class SplashTower extends Effect
{

    private boolean[] hitMarks;
    public int hitCount = 0;

    public SplashTower(int id)
    {
        hitMarks = new boolean[12];
        damage = LevelData.damages[id];
        maxRange = LevelData.maxRanges[id] * 4096;
        minRange = LevelData.minRanges[id] * 4096;
        targetData = new int[4];
        targetData[0] = -1;
        for(int i = 0; i < hitMarks.length; i++)
            hitMarks[i] = false;

        initAnims();
        priority = 3;
    }

    /**
     * The hit area is chosen from the sprite's animIndex, and idle values 0-3 mark nothing. This
     * call returns false and the next returns true so finishAction runs.
     */
    @Override
    public final boolean hasArrived(int id)
    {
        if(busy)
        {
            if(checkArrival(id))
            {
                busy = false;
                // Snaps to the cell corner: posX 75 becomes 64.
                int x = GameData.towerSprites[id].posX / 32 * 32;
                int y = GameData.towerSprites[id].posY / 32 * 32;
                switch(GameData.towerSprites[id].animIndex)
                {
                case 4: // '\004'
                    markInRange(new int[] {
                        x, y + 32
                    }, 32, 64, 4);
                    break;

                case 5: // '\005'
                    markInRange(new int[] {
                        x, y - 64
                    }, 32, 64, 5);
                    break;

                case 6: // '\006'
                    markInRange(new int[] {
                        x - 64, y
                    }, 64, 32, 6);
                    break;

                case 7: // '\007'
                    markInRange(new int[] {
                        x + 32, y
                    }, 64, 32, 7);
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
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
     * for horizontal ones. All bounds are strict. For type 4 at tar (64, 128), x runs 49..111 and
     * y runs 129..191. Raw positions are used, without the 8 offset applied in findTarget.
     */
    private void markInRange(int[] tar, int width, int height, int type)
    {
        int x = tar[0];
        int y = tar[1];
        int offsetX;
        int offsetY;
        if(type == 4 || type == 5)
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
            if(!GameData.enemyVisible[i])
                continue;
            int tempX = GameData.enemies[i].posX;
            int tempY = GameData.enemies[i].posY;
            if(x - offsetX < tempX && x + width + offsetX > tempX && y - offsetY < tempY && y + height + offsetY > tempY)
            {
                GameData.enemyScripts[i].hitShown = true;
                hitMarks[i] = true;
            }
        }
    }

    /**
     * Always reports arrival. scanHitArea sets only enemyStates marks and hitCount, so damage
     * comes from the hitMarks set in markInRange.
     */
    private boolean checkArrival(int id)
    {
        scanHitArea(id);
        return true;
    }

    private void scanHitArea(int id)
    {
        int ex = GameData.towerCells[id][0];
        int ey = GameData.towerCells[id][1];
        for(int i = 0; i < GameData.enemies.length; i++)
            if(GameData.enemyVisible[i] && GameData.enemyAlive[i])
                tryHitCell(i, GameData.enemies[i].posX, GameData.enemies[i].posY - 8, ex, ey);

    }

    /**
     * The arm is picked from lastFacing 0-3 around the cell holding (x2, y2), and other values
     * mark nothing. hitCount grows with every hit, and nothing in this class resets it.
     */
    private void tryHitCell(int enemy, int x, int y, int x2, int y2)
    {
        int fx = x2 / 32 * 32;
        int fy = y2 / 32 * 32;
        switch(lastFacing)
        {
        case 0: // '\0'
            if(inside(x, y, fx, fy + 32, 32, 64))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 1: // '\001'
            if(inside(x, y, fx, fy - 64, 32, 64))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 2: // '\002'
            if(inside(x, y, fx - 64, fy, 64, 32))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;

        case 3: // '\003'
            if(inside(x, y, fx + 32, fy, 64, 32))
            {
                GameData.enemyScripts[enemy].hitShown = true;
                hitCount++;
            }
            break;
        }
    }

    /**
     * Left and top edges are exclusive, right and bottom inclusive: startX 64 with width 32 admits
     * x from 65 to 96.
     */
    private static boolean inside(int x, int y, int startX, int startY, int width, int height)
    {
        return x > startX && y > startY && x <= startX + width && y <= startY + height;
    }

    @Override
    public final void draw(Graphics g)
    {
    }

    @Override
    public final boolean tryTarget(Sprite attacker)
    {
        boolean choosen = findTarget(attacker);
        applyTarget(attacker, choosen);
        return choosen;
    }

    /**
     * Applies the same 8-unit upward offset that findTarget uses.
     */
    private static int[] offsetPoint(int posX, int posY)
    {
        return (new int[] {
            posX, posY - 8
        });
    }

    private void applyTarget(Sprite attacker, boolean choosen)
    {
        if(choosen)
        {
            int myPos[] = offsetPoint(attacker.posX, attacker.posY);
            int enemyPos[] = offsetPoint(GameData.enemies[targetData[0]].posX, GameData.enemies[targetData[0]].posY);
            updateFacing(attacker, enemyPos[0], enemyPos[1], myPos[0], myPos[1], true);
        } else
        {
            updateFacing(attacker, -1, -1, -1, -1, false);
        }
    }

    @Override
    public final void setTarget(Sprite attacker, int id, int type)
    {
        targetData[0] = id;
        int ref[] = TowerGameCanvas.offsetPoint(new int[] {
            attacker.posX, attacker.posY
        });
        targetData[1] = ref[0];
        targetData[2] = ref[1];
        targetData[3] = type;
    }

    /**
     * The facing is the arm whose rectangle contains the start point, which is the enemy. If none
     * does, facing is unchanged. There is no flipped variant here: aiming always adds 4, and the
     * idle branch always clears the target.
     */
    @Override
    public final void updateFacing(Sprite attacker, int startX, int startY, int endX, int endY, boolean fromEnemy)
    {
        int startFaceX = attacker.posX / 32 * 32;
        int startFaceY = attacker.posY / 32 * 32;
        if(fromEnemy)
        {
            if(inside(startX, startY, startFaceX, startFaceY - 64, 32, 64))
            {
                facing = 1;
                facing += 4;
            } else
            if(inside(startX, startY, startFaceX, startFaceY + 32, 32, 64))
            {
                facing = 0;
                facing += 4;
            } else
            if(inside(startX, startY, startFaceX - 64, startFaceY, 64, 32))
            {
                facing = 2;
                facing += 4;
            } else
            if(inside(startX, startY, startFaceX + 32, startFaceY, 64, 32))
            {
                facing = 3;
                facing += 4;
            }
        } else
        {
            if(facing >= 4 && facing <= 7)
                facing -= 4;
            targetData[0] = -1;
        }
        if(lastFacing != facing)
        {
            lastFacing = facing;
            attacker.setAction((byte)lastFacing);
        }
    }

    /**
     * Damage applies only while the sprite shows an aiming facing (not 0-3) and a target is set.
     */
    private static void releaseHit(int id, int num, int myEnemyName)
    {
        byte animIndex;
        if((animIndex = GameData.towerSprites[id].animIndex) != 0 && animIndex != 1 && animIndex != 2 && animIndex != 3 && myEnemyName != -1)
            GameData.enemyHealth[num] -= GameData.towers[id].damage;
    }

    /**
     * Damage goes only to marked enemies that are still visible, and all marks are then cleared.
     */
    public final void finishAction(int id)
    {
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
     * getFrameCount().
     */
    @Override
    public final void checkHit(int id)
    {
        if(hitPending && GameData.towerSprites[id].frameIndex == GameData.towerSprites[id].getFrameCount())
        {
            busy = true;
            pathActive = true;
            attacking = false;
            GameData.towerSprites[id].frameIndex = 0;
        }
    }

    /**
     * Candidates need only be visible, and no range stats are used. The first enemy by index
     * inside any of the four arms, measured 8 above its position, becomes the target. The check
     * order does not matter, since each match sets the same target.
     */
    private boolean findTarget(Sprite attacker)
    {
        boolean findEnemy = false;
        for(int i = 0; i < GameData.enemies.length; i++)
        {
            if(!GameData.enemyVisible[i] || findEnemy)
                continue;
            int startX = attacker.posX / 32 * 32;
            int startY = attacker.posY / 32 * 32;
            int tempX = GameData.enemies[i].posX;
            int tempY = GameData.enemies[i].posY - 8;
            if(inside(tempX, tempY, startX, startY - 64, 32, 64))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                findEnemy = true;
                continue;
            }
            if(inside(tempX, tempY, startX, startY + 32, 32, 64))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                findEnemy = true;
                continue;
            }
            if(inside(tempX, tempY, startX - 64, startY, 64, 32))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                findEnemy = true;
                continue;
            }
            if(inside(tempX, tempY, startX + 32, startY, 64, 32))
            {
                setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                findEnemy = true;
            }
        }

        return findEnemy;
    }

    /**
     * Draws nine tiles in a cross from the floored hit cell: the centre, then two per arm. Each
     * arm has its own clip covering both of its tiles.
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
