import javax.microedition.lcdui.Graphics;

/**
 * Same targeting as RotatingTurret but with no aim glide and no marker drawing.
 */
public final class FixedTurret extends Effect {

    public FixedTurret(int level) {
        // 重置主要状态字段
        this.fireInterval = LevelData.fireIntervals[level];
        // Ranges are ×4096 fixed point, matching the distance scale in findTarget.
        this.maxRange = LevelData.maxRanges[level] * 4096;
        this.minRange = LevelData.minRanges[level] * 4096;
        // Slot layout: 0 enemy index (-1 when none), 1 and 2 target point, 3 enemy type.
        this.slots = new int[4];
        this.slots[0] = -1;
        initState();
        this.ammo = 3;
    }

    // 忙碌时结束忙碌并返回 false；空闲时重置光标并返回 true
    public final boolean tick(int panelIndex) {
        if (busy) {
            // isReady is always true, so busy ends on the first tick after activation, which still
            // returns false.
            if (isReady()) {
                busy = false;
                if (targetSlot != -1) {
                    GameData.players[targetSlot].active = true;
                }
            }
            return false;
        }
        if (targetSlot != -1) GameData.players[targetSlot].cursor.cursorIndex = 0;
        return true;
    }

    // 冷却满时进入忙碌状态并清零冷却
    public final void activate(int panelIndex) {
        // Requires ready and a full cooldown; the cooldown is reset to 0 on activation.
        if (!ready || GameData.towers[panelIndex].cooldown != GameData.towers[panelIndex].maxCooldown()) return;
        busy = true;
        finished = true;
        this.alive = false;
        GameData.towers[panelIndex].cooldown = 0;
    }

    private static boolean isReady() {
        return true;
    }

    // 无需绘制
    public final void paint(Graphics graphics) {}

    // 搜索射程内敌人并更新炮塔朝向，返回是否有目标
    public final boolean trackTarget(Sprite panel) {
        boolean found = findTarget(panel);
        updateLock(panel, found);
        return found;
    }

    // 根据搜索结果更新炮塔朝向（锁定/解锁）
    private void updateLock(Sprite panel, boolean found) {
        if (found) {
            int[] panelCenter = offsetPoint(panel.x, panel.y);
            int[] enemyCenter = offsetPoint(GameData.enemies[(slots[0])].x, GameData.enemies[(slots[0])].y);
            // Enemy first, turret second, so the vector points from enemy to turret.
            setDirection(panel, enemyCenter[0], enemyCenter[1], panelCenter[0], panelCenter[1], true);
            return;
        }
        setDirection(panel, -1, -1, -1, -1, false);
    }

    // 锁定目标：记录敌人索引、转换后的坐标和敌人类型
    public final void lockOn(Sprite panel, int enemyId, int enemyType) {
        slots[(0)] = enemyId;
        int[] panelCenter = TowerGameCanvas.offsetPoint(new int[]{panel.x, panel.y});
        slots[1] = panelCenter[0];
        slots[2] = panelCenter[1];
        slots[3] = enemyType;
    }

    // 将点向上偏移 8 像素
    private static int[] offsetPoint(int x, int y) {
        return new int[]{x, y - 8};
    }

    /**
     * Index wraps modulo 4; negative indices are not handled.
     */
    private int getSlot(int i) {
        return slots[i % 4];
    }

    // 根据两个坐标点向量计算 4 方向 facing
    public final void setDirection(Sprite panel, int x1, int y1, int x2, int y2, boolean locked) {
        if (locked) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            // Unit vector scaled by 4096; (0, 10) gives dirX 0, dirY 4096.
            int dirY = (int) ((dy / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            int dirX = (int) ((dx / Math.sqrt((dx * dx) + (dy * dy))) * 4096.0d);
            // Horizontal tests win over vertical ones; if none passes, facing keeps its previous
            // value.
            if (quadX0 < dirX && quadX1 < dirX) {
                facing = 2;
            } else if (quadX2 > dirX && quadX3 > dirX) {
                facing = 3;
            } else if (quadY0 < dirY && quadY1 < dirY) {
                facing = 1;
            } else if (quadY0 > dirY && quadY1 > dirY) {
                facing = 0;
            }
            // Locked facings carry +4, or +8 in dual mode; unlocking removes the same offset.
            if (GameData.dualFacing) {
                if (facing >= 0 && facing <= 3) facing += 8;
            } else {
                if (facing >= 0 && facing <= 3) facing += 4;
            }
        } else {
            if (GameData.dualFacing) {
                if (facing >= 8 && facing <= 11) facing -= 8;
            } else if (facing >= 4 && facing <= 7) {
                facing -= 4;
            }
            slots[0] = -1;
        }
        // 仅当 facing 变化时才更新 sprite
        if (lastFacing != facing) {
            lastFacing = facing;
            panel.setFacing((byte) lastFacing);
        }
    }

    // 类型不为 0-3 的塔对目标扣血
    private static void applyDamage(int panelIndex, int panelType, int dmgArg) {
        byte towerKind;
        // Kinds 0-3 and a -1 argument skip the damage.
        if ((towerKind = GameData.towers[panelIndex].kind) == 0
                || towerKind == 1
                || towerKind == 2
                || towerKind == 3
                || dmgArg == -1) {
            return;
        }
        // 减敌人 HP
        GameData.enemyHp[panelType] = GameData.enemyHp[panelType]
                - GameData.towerTypes[panelIndex].damage;
    }

    // 对锁定目标造成伤害
    public final void fire(int panelIndex) {
        applyDamage(panelIndex, getSlot(0), targetSlot);
        TowerGameCanvas.updateKills();
    }

    public final void paintEffect(Graphics graphics) {}

    // 遍历活跃敌人，锁定第一个在射程内的目标，返回是否找到
    private boolean findTarget(Sprite panel) {
        boolean hasTarget = false;
        for (int i = 0; i < GameData.enemies.length; i++) {
            // Once a target is found the rest are skipped, so the lowest-index enemy in range is
            // locked.
            if (!GameData.enemyActive[i] || hasTarget) continue;
            int deltaX = TowerGameCanvas.cellCenter(panel.x) - TowerGameCanvas.cellCenter(GameData.enemies[i].x);
            int deltaY = TowerGameCanvas.cellCenterB(panel.y) - TowerGameCanvas.cellCenterB(GameData.enemies[i].y);
            int dist = (int) (Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) * 4096.0d);
            // Both bounds are exclusive; compared in ×4096 units.
            if (dist >= maxRange) continue;
            if (dist <= minRange) continue;
            lockOn(GameData.enemies[i], i, GameData.enemyTypes[i]);
            hasTarget = true;
        }
        return hasTarget;
    }

    // 以塔格中心为原点，将图像四向镜像拼接绘制
    public final void drawHit(Graphics graphics, int panelIndex) {
        int panelCenterX = TowerGameCanvas.cellCenter(GameData.towerCells[panelIndex][0])
                - Camera.getCameraX();
        int panelCenterY = TowerGameCanvas.cellCenterB(GameData.towerCells[panelIndex][1])
                - Camera.getCameraY();
        // The four draws mirror one quarter into a full shape centred on the cell.
        graphics.setClip(
                panelCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(),
                panelCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(),
                TowerGameCanvas.fixedQuarterImage.getWidth() * 2,
                TowerGameCanvas.fixedQuarterImage.getHeight() * 2);
        graphics.drawImage(TowerGameCanvas.fixedQuarterImage,
                panelCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(),
                panelCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(), 0x14);
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                2, panelCenterX, panelCenterY - TowerGameCanvas.fixedQuarterImage.getHeight(), 0x14);
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                1, panelCenterX - TowerGameCanvas.fixedQuarterImage.getWidth(), panelCenterY, 0x14);
        graphics.drawRegion(TowerGameCanvas.fixedQuarterImage, 0, 0,
                TowerGameCanvas.fixedQuarterImage.getWidth(), TowerGameCanvas.fixedQuarterImage.getHeight(),
                3, panelCenterX, panelCenterY, 0x14);
    }
}
