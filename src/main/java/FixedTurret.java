/*
 * A tower behaviour that picks the first visible enemy whose scaled distance lies strictly between
 * minRange and maxRange, turns the tower sprite toward it, and damages it when the attack
 * finishes. findTarget fills targetData through setTarget. updateLock then passes the enemy and
 * tower points to updateFacing, which moves facing into a locked band (4–7, or 8–11 when
 * GameData.flipped), or back to 0–3 while clearing targetData[0]. checkHit enters busy once
 * hitPending is set and the tower sprite sits on its last frame, and the next hasArrived call ends
 * busy. draw and drawEffect do nothing.
 */
import javax.microedition.lcdui.Graphics;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;

public final class FixedTurret extends Effect {

    public FixedTurret(int statsIndex) {
        // 重置主要状态字段
        this.damage = LevelData.damages[statsIndex];
        // Both ranges are scaled by 4096 so they compare directly with dist in findTarget, which
        // is scaled the same way; a table value of 3 becomes 12288.
        this.maxRange = LevelData.maxRanges[statsIndex] * 4096;
        this.minRange = LevelData.minRanges[statsIndex] * 4096;
        this.targetData = new int[4];
        // -1 in slot 0 means no enemy is locked; updateFacing writes -1 again whenever it unlocks.
        this.targetData[0] = -1;
        initAnims();
        this.priority = 3;
    }

    // 忙碌时结束忙碌并返回 false；空闲时重置光标并返回 true
    public final boolean hasArrived(int towerIndex) {
        if (busy) {
            // isReady always returns true, so busy ends on the first hasArrived call after
            // checkHit, yet that call still returns false.
            if (isReady()) {
                busy = false;
                if (targetIndex != -1) {
                    GameData.enemyScripts[targetIndex].hitShown = true;
                }
            }
            return false;
        }
        // Idle path: each call rewinds the locked enemy's hit sprite to frame 0 before reporting
        // arrival.
        if (targetIndex != -1) GameData.enemyScripts[targetIndex].hitSprite.frameIndex = 0;
        return true;
    }

    // 冷却满时进入忙碌状态并清零冷却
    public final void checkHit(int towerIndex) {
        // Both conditions must hold; rewinding the tower sprite to frame 0 below means this fires
        // at most once per pass of its animation.
        if (!hitPending || GameData.towerSprites[towerIndex].frameIndex != GameData.towerSprites[towerIndex].getLastFrameIndex()) return;
        busy = true;
        pathActive = true;
        this.attacking = false;
        GameData.towerSprites[towerIndex].frameIndex = 0;
    }

    private static boolean isReady() {
        return true;
    }

    // 无需绘制
    public final void draw(Graphics graphics) {}

    // 搜索射程内敌人并更新炮塔朝向，返回是否有目标
    public final boolean tryTarget(Sprite tower) {
        // findTarget must run first, because updateLock reads the enemy index that setTarget
        // stored in targetData[0].
        boolean found = findTarget(tower);
        updateLock(tower, found);
        return found;
    }

    // 根据搜索结果更新炮塔朝向（锁定/解锁）
    private void updateLock(Sprite tower, boolean found) {
        if (found) {
            int[] towerCenter = offsetPoint(tower.posX, tower.posY);
            int[] enemyCenter = offsetPoint(GameData.enemies[targetData[0]].posX, GameData.enemies[targetData[0]].posY);
            // Both points are shifted up by the same 8 pixels, so the shift cancels in the
            // difference and does not change the direction; enemy first and tower second gives a
            // vector from enemy to tower.
            updateFacing(tower, enemyCenter[0], enemyCenter[1], towerCenter[0], towerCenter[1], true);
            return;
        }
        updateFacing(tower, -1, -1, -1, -1, false);
    }

    // 锁定目标：记录敌人索引、转换后的坐标和敌人类型
    public final void setTarget(Sprite enemy, int enemyId, int enemyType) {
        targetData[0] = enemyId;
        int[] enemyPoint = TowerGameCanvas.offsetPoint(new int[]{enemy.posX, enemy.posY});
        targetData[1] = enemyPoint[0];
        targetData[2] = enemyPoint[1];
        targetData[3] = enemyType;
    }

    // 将点向上偏移 8 像素
    private static int[] offsetPoint(int x, int y) {
        return new int[]{x, y - 8};
    }

    private int getSlot(int i) {
        // The index wraps modulo 4, so 4 reads slot 0 and 5 reads slot 1.
        return targetData[i % 4];
    }

    // 根据两个坐标点向量计算 4 方向 facing
    public final void updateFacing(Sprite tower, int x1, int y1, int x2, int y2, boolean locked) {
        if (locked) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            // If both points coincide, the double division is 0/0.0, which gives NaN, and the int
            // cast turns both components into 0.
            int dirY = (int) ((dy / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            int dirX = (int) ((dx / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            // The tests run in order and the first match wins; if none matches, facing keeps its
            // previous value.
            if (SIN_45 < dirX && SIN_135 < dirX) {
                facing = 2;
            } else if (SIN_NEG_45 > dirX && SIN_NEG_135 > dirX) {
                facing = 3;
            } else if (COS_45 < dirY && COS_NEG_45 < dirY) {
                facing = 1;
            } else if (COS_45 > dirY && COS_NEG_45 > dirY) {
                facing = 0;
            }
            // Only values 0–3 are shifted, so locking again does not stack: facing 2 becomes 6, or
            // 10 when flipped.
            if (GameData.flipped) {
                if (facing >= 0 && facing <= 3) facing += 8;
            } else {
                if (facing >= 0 && facing <= 3) facing += 4;
            }
        } else {
            // Unlocking reverses the band shift, so 6 returns to 2; values outside the current
            // band are left unchanged.
            if (GameData.flipped) {
                if (facing >= 8 && facing <= 11) facing -= 8;
            } else if (facing >= 4 && facing <= 7) {
                facing -= 4;
            }
            targetData[0] = -1;
        }
        // 仅当 facing 变化时才更新 sprite
        if (lastFacing != facing) {
            lastFacing = facing;
            tower.setAction((byte) lastFacing);
        }
    }

    // 类型不为 0-3 的塔对目标扣血
    private static void applyDamage(int towerIndex, int enemyIndex, int lockedIndex) {
        byte anim;
        // The tower sprite's animIndex 0–3 and a targetIndex of -1 both skip damage.
        if ((anim = GameData.towerSprites[towerIndex].animIndex) == 0
                || anim == 1
                || anim == 2
                || anim == 3
                || lockedIndex == -1) {
            return;
        }
        // 减敌人 HP
        GameData.enemyHealth[enemyIndex] = GameData.enemyHealth[enemyIndex]
                - GameData.towers[towerIndex].damage;
    }

    // 对锁定目标造成伤害
    public final void finishAction(int towerIndex) {
        // The enemy to hit comes from targetData[0], while targetIndex only acts as the lock
        // check; updateKills runs whether or not damage was applied.
        applyDamage(towerIndex, getSlot(0), targetIndex);
        TowerGameCanvas.updateKills();
    }

    public final void drawEffect(Graphics graphics) {}

    // 遍历活跃敌人，锁定第一个在射程内的目标，返回是否找到
    private boolean findTarget(Sprite tower) {
        boolean hasTarget = false;
        for (int i = 0; i < GameData.enemies.length; i++) {
            // Once hasTarget is true, every later enemy is skipped, so the lowest visible index in
            // range wins even though the loop runs to the end.
            if (!GameData.enemyVisible[i] || hasTarget) continue;
            int deltaX = TowerGameCanvas.cellCenterX(tower.posX) - TowerGameCanvas.cellCenterX(GameData.enemies[i].posX);
            int deltaY = TowerGameCanvas.cellCenterY(tower.posY) - TowerGameCanvas.cellCenterY(GameData.enemies[i].posY);
            // Both bounds are exclusive: with maxRange 12288 and minRange 4096, a distance of 2.5
            // (10240) locks, while exactly 3.0 or 1.0 does not.
            int dist = (int) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) * 4096.0d);
            if (dist >= maxRange) continue;
            if (dist <= minRange) continue;
            setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
            hasTarget = true;
        }
        return hasTarget;
    }

    // 以塔格中心为原点，将图像四向镜像拼接绘制
    public final void drawRange(Graphics graphics, int towerIndex) {
        // Camera offsets turn the tower cell's world centre into screen coordinates.
        int towerCenterX = TowerGameCanvas.cellCenterX(GameData.towerCells[towerIndex][0])
                - Camera.getCameraX();
        int towerCenterY = TowerGameCanvas.cellCenterY(GameData.towerCells[towerIndex][1])
                - Camera.getCameraY();
        // The clip is a box two image widths by two image heights centred on the tower, and it
        // stays set after this method returns.
        graphics.setClip(
                towerCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(),
                towerCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(),
                TowerGameCanvas.fixedQuarterImage.getWidth() * 2,
                TowerGameCanvas.fixedQuarterImage.getHeight() * 2);
        // The unflipped image fills the top-left quadrant, ending at the centre.
        graphics.drawImage(TowerGameCanvas.fixedQuarterImage,
                towerCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(),
                towerCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(), 0x14);
        // The mirrored copy fills the top-right quadrant, starting at the centre column.
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                TRANS_MIRROR, towerCenterX, towerCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(), 0x14);
        // Mirroring plus 180° rotation is a vertical flip, which fills the bottom-left quadrant.
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                TRANS_MIRROR_ROT180, towerCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(), towerCenterY, 0x14);
        // The 180° rotation fills the bottom-right quadrant, so the four pieces form one symmetric
        // shape around the centre.
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                TRANS_ROT180, towerCenterX, towerCenterY, 0x14);
    }
}
