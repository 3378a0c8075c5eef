/*
 * Models one actor on the tile map: the camera-following role 0, fighters with health bars (roles
 * 1 to 3), standing or patrolling characters (4 to 6), pickups (8) and trigger objects (10). The
 * owning screen calls update once per tick. update runs updateBehavior to advance the animations
 * and resolve finished actions, then the role's AI, then slope sliding and collision through
 * collides, and finally adds velocity to position. setAction chooses the sprite sequence and sets
 * facing and knockback velocity from an action number whose value mod 4 is the facing. Damage goes
 * through attackTarget, and talk chains loadDialog, completeQuest and pickDialog to fill the
 * dialogue state on the shared GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public class Monster
{
    /**
     * Pixel position of the actor's anchor point. setup places it 8 px right and 12 px down from
     * the tile's top-left corner.
     */
    int posX;
    int posY;
    int yOffset;
    /**
     * Camera offsets that computeOffsets produces for a tracking actor; both are zero or negative,
     * apart from the shake jitter on offsetY.
     */
    int offsetX;
    int offsetY;
    GameScreen game;
    int imageIndex;
    int hp;
    /**
     * Charge for the special action 20; each hit this actor lands adds 10, capped at maxEnergy,
     * and onCommand(48) spends all of it.
     */
    int energy;
    int maxEnergy;
    int attackPower;
    int typeId;
    int groupId;
    boolean tracking;
    int homeX;
    int homeY;
    boolean dead;
    final int fullGauge = 100;
    /**
     * Per-tick displacement. update adds it to the position after collision checks, and setAction
     * overwrites it for knockback and idle.
     */
    int velX;
    int velY;
    Animation sprite;
    Animation hitEffect;
    /**
     * Last command given to onCommand; 100 means none. moveTowards compares against it so it does
     * not restart the same walk every tick.
     */
    int pendingCmd;
    /**
     * Pixels moved per tick while walking, taken from column 4 of the type's monsterDefs row.
     */
    int stepSize;
    /**
     * Index into game.gameStrings that loadDialog parses dialogue from.
     */
    int bank;
    boolean paused;
    int variant;
    /**
     * Row 0 holds tile x and row 1 holds tile y of each waypoint; patrol walks it forward and
     * back.
     */
    byte[][] patrolPath;
    boolean patrolForward;
    int pathIndex;
    /**
     * Per-frame hit boxes relative to posX/posY, indexed by frameId, shared with the game's tables
     * for this type.
     */
    short[] hitBoxX1;
    short[] hitBoxY1;
    short[] hitBoxX2;
    short[] hitBoxY2;
    int halfSize;
    int reach;
    int maxHp;
    /**
     * Health shown on the bar. draw lowers it by hpDrainStep each frame until it reaches hp, so
     * the bar is drawn only while it lags.
     */
    int prevHp;
    boolean showHitEffect;
    /**
     * Consecutive pairs act as background and fill colours for each band of 100 (or 1000) shown
     * hp.
     */
    int[] barColors;
    int hpDrainStep;
    /**
     * Set on the hero to the actor whose chasePlayer currently sees it; talk reads dialogue
     * through it.
     */
    Monster target;
    /**
     * Facing saved when a detour around a wall began; update keeps probing that way until it
     * opens.
     */
    int blockedDir;
    int frameId;
    boolean flashing;
    /**
     * Countdown that computeOffsets turns into an alternating vertical jitter of the camera.
     */
    int shakeCount;
    /**
     * While true, setAction still changes direction and velocity but keeps the current sprite
     * sequence and actionId.
     */
    boolean blocked;
    /**
     * Sprite sequence index in use. Groups of four by facing are: 0-3 idle, 4-7 walk, 8-11 hit,
     * 12-15 death, 16 and up attacks, with 20 as the special.
     */
    int actionId;
    int frameCount;
    /**
     * Facing as 0 up, 1 down, 2 left, 3 right, matching the walk velocities chosen in move.
     */
    int direction;
    /**
     * Facing restored by the role 4-6 AI when the hero leaves sight and there is no patrol path.
     */
    int defaultDir;
    int role;
    
    public Monster(GameScreen game, final int role, final int groupId, final int typeId, final int direction, final int bank, final int tileX, final int tileY) {
        this.maxEnergy = 100;
        this.stepSize = 8;
        // Eleven RGB colours; draw uses index i as the empty-bar colour and i+1 as the fill for hp
        // band i.
        this.barColors = new int[] { 8421504, 16711680, 16750848, 16776960, 6749952, 65433, 26367, 6684927, 3867026, 2885730, 1967427 };
        this.hpDrainStep = 0;
        this.game = game;
        // The camera anchors the tracked actor at screen centre; for a 176-px-wide screen homeX is
        // 88.
        this.homeX = this.game.screenW >> 1;
        this.homeY = this.game.screenH >> 1;
        this.setup(role, groupId, typeId, direction, bank, tileX, tileY);
    }
    
    void setup(final int role, final int groupId, int typeId, int direction, final int bank, final int tileX, final int tileY) {
        // Resets every per-spawn field so an existing Monster can be reused for a new actor; the
        // sprite object is kept and given new data.
        this.dead = false;
        this.pendingCmd = 100;
        this.patrolForward = true;
        this.bank = bank;
        // Types 11, 13 and 41 are stored as 10, 12 and 42, so they use those types' definitions,
        // images and sprites.
        if (typeId == 11) {
            typeId = 10;
        }
        else if (typeId == 13) {
            typeId = 12;
        }
        else if (typeId == 41) {
            typeId = 42;
        }
        this.typeId = typeId;
        this.imageIndex = this.game.monsterDefs[this.typeId][0];
        this.role = role;
        this.yOffset = 0;
        // Tile (3, 2) gives pixel (56, 44), the same anchor that patrol aims at for waypoints.
        this.posX = (tileX << 4) + 8;
        this.posY = (tileY << 4) + 12;
        // Must run before the role branch below, which reads attackPower.
        this.initStats();
        this.groupId = groupId;
        if (this.sprite == null) {
            this.sprite = new Animation(this.game.gameImages[this.imageIndex], this.game.spriteModules[this.typeId], this.game.spriteFrames[this.typeId], this.game.spriteSequences[this.typeId]);
        }
        else {
            this.sprite.setData(this.game.gameImages[this.imageIndex], this.game.spriteModules[this.typeId], this.game.spriteFrames[this.typeId], this.game.spriteSequences[this.typeId]);
        }
        this.hitBoxX1 = this.game.hitBoxX1[this.typeId];
        this.hitBoxY1 = this.game.hitBoxY1[this.typeId];
        this.hitBoxX2 = this.game.hitBoxX2[this.typeId];
        this.hitBoxY2 = this.game.hitBoxY2[this.typeId];
        this.stepSize = this.game.monsterDefs[this.typeId][4];
        this.halfSize = this.game.monsterDefs[this.typeId][2] >> 1;
        this.reach = this.game.monsterDefs[this.typeId][3];
        // For role 0, game.attackValue becomes its attack plus 3; attackTarget uses that value as
        // the damage other actors take.
        if (this.role == 0) {
            this.game.attackValue = this.attackPower + 3;
            this.computeOffsets(this.posX, this.posY);
            this.tracking = true;
            this.hitEffect = new Animation(this.game.gameImages[30], this.game.hitEffectModules, this.game.hitEffectFrames, this.game.hitEffectSequences);
        }
        else if (this.role < 4) {
            this.hitEffect = new Animation(this.game.gameImages[30], this.game.hitEffectModules, this.game.hitEffectFrames, this.game.hitEffectSequences);
        }
        else if (this.role == 8) {
            direction = 0;
            // nextInt()>>>1 is non-negative, so this gives 1 to 4; it selects both the pickup's
            // end sequence in update and its bonus in collides.
            this.pathIndex = 1 + (this.game.rng.nextInt() >>> 1) % 4;
        }
        this.direction = direction;
        // The spawn facing is remembered as defaultDir before setAction may change direction.
        this.setAction(this.defaultDir = this.direction);
        // On stage 26, type 22 switches to action 6 once quest item 6 is in the quest list; update
        // repeats this check for roles 4-6.
        if (this.game.currentStage == 26 && this.typeId == 22 && this.game.questItems != null) {
            for (int i = 0; i < this.game.questItems[0].length; ++i) {
                if (this.game.questItems[0][i] == 6) {
                    this.setAction(6);
                }
            }
        }
    }
    
    void initStats() {
        // Columns 5 and 6 of the type's definition give starting hp and attack; prevHp starts
        // equal so no drain bar shows at spawn.
        final int startHp = this.game.monsterDefs[this.typeId][5];
        this.hp = startHp;
        this.prevHp = startHp;
        this.maxHp = startHp;
        this.maxEnergy = 100;
        this.energy = this.maxEnergy;
        this.attackPower = this.game.monsterDefs[this.typeId][6];
    }
    
    /**
     * The receiver is the one losing hp, and attacker is the actor dealing the blow and earning
     * energy.
     */
    void attackTarget(final Monster attacker) {
        this.prevHp = this.hp;
        if (this.role == 0) {
            // Role 0 takes the attacker's own attackPower. Reaching zero starts the white flash
            // and sets frameDelay to 200 for the death sequence.
            this.hp -= attacker.attackPower;
            if (this.hp <= 0) {
                this.hp = 0;
                this.flashing = true;
                this.game.frameDelay = 200;
            }
        }
        else {
            // Other roles take the shared attackValue. A special (action 20) adds half their
            // maxHp: attackValue 8 against maxHp 300 gives 158. A value of zero or less becomes
            // 10.
            int damage = this.game.attackValue;
            if (attacker.actionId == 20) {
                damage += this.maxHp >> 1;
            }
            if (damage <= 0) {
                damage = 10;
            }
            this.hp -= damage;
            attacker.energy += 10;
            if (attacker.energy > attacker.maxEnergy) {
                attacker.energy = attacker.maxEnergy;
            }
        }
        if (this.hp <= 0) {
            this.hp = 0;
            // Death plays the death sequence (12-15) in the current facing; updateBehavior
            // finishes it.
            this.setAction(this.direction + 12);
        }
        // Bar drain per frame is 2 below a loss of 16 and an eighth of the loss from 16 on, so a
        // 40-point hit drains 5 per frame and catches up in eight frames.
        this.hpDrainStep = ((this.prevHp - this.hp < 16) ? 2 : ((this.prevHp - this.hp) / 8));
    }
    
    /**
     * Keeps the tracked point at screen centre unless that would show past a map edge. With
     * screenW 176, homeX 88 and map width 640: x 50 gives 0, x 300 gives -212, and x 600 (at or
     * past 552) gives 176-640 = -464.
     */
    void computeOffsets(final int x, final int y) {
        int offsetX;
        if (x <= this.homeX) {
            offsetX = 0;
        }
        else if (x >= this.game.tileMap.mapPixelWidth - (this.game.screenW - this.homeX)) {
            offsetX = this.game.screenW - this.game.tileMap.mapPixelWidth;
        }
        else {
            offsetX = -(x - this.homeX);
        }
        int offsetY;
        if (y <= this.homeY) {
            offsetY = 0;
        }
        else if (y >= this.game.tileMap.mapPixelHeight - (this.game.screenH - this.homeY)) {
            offsetY = this.game.screenH - this.game.tileMap.mapPixelHeight;
        }
        else {
            offsetY = -(y - this.homeY);
        }
        // A shake of 5 decrements before use, giving offsets +8, -6, +4, -2 and then 0 over the
        // next calls.
        if (this.shakeCount != 0) {
            --this.shakeCount;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY + this.shakeCount * ((this.shakeCount % 2 == 0) ? 2 : -2);
    }
    
    void draw(final Graphics graphics, final int x, final int y) {
        // step and colorIndex record how far drawing got, for the message printed if an exception
        // escapes.
        int step = 0;
        int colorIndex = 0;
        try {
            if (this.dead) {
                return;
            }
            final int flashOn = 1;
            step = 2;
            // While flashing, the whole screen turns white on every other run tick.
            if (this.flashing) {
                graphics.setClip(0, 0, this.game.screenW, this.game.screenH);
                if (this.game.runCounter % 2 == flashOn) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.game.screenW, this.game.screenH);
                }
            }
            step = 3;
            // Only the last type in monsterDefs gets an elliptical shadow whose size depends on
            // offsetY and posY. With offsetY 0 and posY 100 it is 60 px wide and 30 px tall.
            if (this.typeId == this.game.monsterDefs.length - 1) {
                graphics.setColor(0);
                final int shadowSize = 40 * (200 - this.offsetY + this.posY) / 200;
                graphics.fillArc(this.offsetX + this.game.tileMap.offsetX - shadowSize / 2, this.offsetY + this.game.tileMap.offsetY - shadowSize / 4, shadowSize, shadowSize / 2, 0, 360);
            }
            step = 4;
            this.sprite.drawCurrent(graphics, x, y + this.yOffset);
            if (this.showHitEffect) {
                this.hitEffect.drawCurrent(graphics, x, y - 5);
            }
            step = 5;
            // The bar appears only for roles 1-3 and only while prevHp is still catching up to hp
            // after a hit.
            if (this.prevHp != this.hp && this.role != 0 && this.role < 4) {
                this.prevHp -= this.hpDrainStep;
                if (this.prevHp < this.hp) {
                    this.prevHp = this.hp;
                }
                graphics.setClip(0, 0, this.game.screenW, this.game.screenH);
                int scale = 100;
                if (this.role == 3) {
                    scale = 1000;
                }
                // With scale 100 and prevHp 250, band 2 gives the background barColors[2] and the
                // fill barColors[3] at 50*20/100 = 10 px wide. The clamp keeps index+1 inside the
                // array.
                colorIndex = this.prevHp / scale;
                if (colorIndex < 0) {
                    colorIndex = 0;
                }
                else if (colorIndex >= this.barColors.length - 1) {
                    colorIndex = this.barColors.length - 2;
                }
                graphics.setColor(this.barColors[colorIndex]);
                graphics.fillRect(x - 10, y - 45, 20, 3);
                graphics.setColor(this.barColors[colorIndex + 1]);
                graphics.fillRect(x - 10, y - 45, this.prevHp % scale * 20 / scale, 3);
                graphics.setColor(0);
                graphics.drawRect(x - 10, y - 45, 20, 3);
            }
            step = 6;
        }
        catch (Exception ex) {
            System.out.println("drawCharatorErro=" + step + "," + colorIndex + "," + ex.toString());
        }
    }
    
    void update() {
        if (this.dead || this.game.dialogText != "") {
            return;
        }
        // Animation and action resolution run before the mode check, so sprites keep animating
        // during menus and scripts even though no movement happens.
        this.updateBehavior();
        // Type 0 outside combat draws from sequences offset by 21, matching the sequence setAction
        // selects, so frameId indexes the hit boxes of the frame actually shown.
        if (!this.game.enemiesPresent && this.typeId == 0 && this.actionId + 21 < this.sprite.sequences.length) {
            this.frameId = this.sprite.sequences[this.actionId + 21][(this.sprite.frameIndex == -1) ? 0 : this.sprite.frameIndex];
        }
        else {
            this.frameId = this.sprite.sequences[this.actionId][(this.sprite.frameIndex == -1) ? 0 : this.sprite.frameIndex];
        }
        // Only gameplay runs the AI and movement; animation has already advanced above.
        if (this.game.currentMode != this.game.modePlay) {
            return;
        }
        // Role AI runs only while the hero lives; detours, sliding and velocity below still apply.
        if (this.game.hero.hp > 0) {
            switch (this.role) {
                case 1:
                case 3: {
                    // Fighters pursue only when no scripted path is running and they are idle or
                    // walking, so hit and death animations are not interrupted.
                    if (!this.game.followingPath && this.actionId < 8) {
                        this.trackPlayer();
                        break;
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    if (this.game.currentStage == 26) {
                        for (int i = 0; i < this.game.questItems[0].length; ++i) {
                            if (this.game.questItems[0][i] == 6) {
                                this.setAction(6);
                                return;
                            }
                        }
                    }
                    // A sighting makes this actor the hero's target; losing sight clears the
                    // target only if it still points here.
                    if (this.chasePlayer()) {
                        this.game.hero.target = this;
                    }
                    else {
                        if (this.game.hero.target == this) {
                            this.game.hero.target = null;
                        }
                        if (this.patrolPath == null) {
                            if (this.direction != this.defaultDir) {
                                this.setAction(this.defaultDir);
                                break;
                            }
                            break;
                        }
                        else {
                            this.patrol();
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    // Once a pickup's action 1 finishes, it shows the sequence counted back from
                    // the end by pathIndex (1 is the last).
                    if (this.actionId == 1 && this.sprite.finished) {
                        this.setAction(this.sprite.sequences.length - this.pathIndex);
                        break;
                    }
                    break;
                }
                case 10: {
                    if (this.typeId < 16) {
                        this.patrol();
                        break;
                    }
                    // A trigger of type 16 or above fires when the hero is within 8 px (64
                    // squared) of a point 4 px above it while idle. It disappears and sets every
                    // switch slot with its groupId.
                    if ((this.posX - this.game.hero.posX) * (this.posX - this.game.hero.posX) + (this.posY - 4 - this.game.hero.posY) * (this.posY - 4 - this.game.hero.posY) < 64 && this.actionId == 0) {
                        this.dead = true;
                        for (int j = 0; j < this.game.switchSlots[0].length; ++j) {
                            if (this.game.switchSlots[0][j] == this.groupId) {
                                this.game.switchSlots[1][j] = 1;
                            }
                        }
                        ++this.game.switchesUsed;
                        // The third switch marks item 2 used and adds item 3; before that a
                        // message is shown with the number of switches still needed.
                        if (this.game.switchesUsed == 3) {
                            this.game.markItemUsed(2);
                            this.game.addCollectedItem((byte)3);
                            break;
                        }
                        this.game.dialogText = new StringBuffer().append("\u8fd8\u9700\u89e6\u53d1\u53e6\u5916").append(3 - this.game.switchesUsed).append("\u4e2a\u673a\u5173\u624d\u80fd\u6253\u5f00\u5bc6\u5ba4").toString();
                        break;
                    }
                    break;
                }
            }
        }
        // During a detour, each tick checks whether the tile one step in the saved direction is
        // now free. If it is, walking resumes that way with detour off, which clears blocked.
        if (this.blocked && this.blockedDir != this.direction) {
            if (this.blockedDir == 0) {
                if (this.collides(this.posX, this.posY - 16, 0) == 0) {
                    this.velY = (this.velX = 0);
                    this.move(-1, false);
                    return;
                }
            }
            else if (this.blockedDir == 1) {
                if (this.collides(this.posX, this.posY + 16, 1) == 0) {
                    this.velY = (this.velX = 0);
                    this.move(-6, false);
                    return;
                }
            }
            else if (this.blockedDir == 2) {
                if (this.collides(this.posX - 16, this.posY, 2) == 0) {
                    this.velY = (this.velX = 0);
                    this.move(-2, false);
                    return;
                }
            }
            else if (this.blockedDir == 3 && this.collides(this.posX + 16, this.posY, 3) == 0) {
                this.velY = (this.velX = 0);
                this.move(-5, false);
                return;
            }
        }
        // Tiles 1 and 2 turn horizontal walking into diagonal sliding. On tile 1, velX 8 gives
        // velY -4 and velX -8 gives velY 4; tile 2 uses the opposite sign. Elsewhere diagonal
        // velocity loses its vertical part.
        if (this.game.mapData[this.posY / 16][this.posX / 16] == 1) {
            if (this.velX < 0) {
                this.velY = -this.velX / 2;
            }
            else if (this.velX > 0) {
                this.velY = -this.velX / 2;
            }
        }
        else if (this.game.mapData[this.posY / 16][this.posX / 16] == 2) {
            if (this.velX < 0) {
                this.velY = this.velX / 2;
            }
            else if (this.velX > 0) {
                this.velY = this.velX / 2;
            }
        }
        else if (this.velX != 0 && this.velY != 0) {
            this.velY = 0;
        }
        final int nextX = this.posX + this.velX;
        final int nextY = this.posY + this.velY;
        // collides returns 1 for map blockage and 2 for another actor; either one cancels this
        // tick's movement.
        final byte hit = this.collides(nextX, nextY, this.direction);
        if (hit != 0) {
            this.velX = 0;
            this.velY = 0;
            // Sidestepping is tried only for wall hits inside the map while idle or walking, never
            // for actor bumps.
            if (hit == 1 && nextY < this.game.tileMap.mapPixelHeight && nextY > 0 && nextX < this.game.tileMap.mapPixelWidth && nextX > 0 && this.actionId < 8) {
                // Fighters already lined up with the hero within stepSize on either axis stop and
                // face instead of sidestepping.
                if ((this.role == 1 || this.role == 3) && (Math.abs(this.posX - this.game.hero.posX) < this.stepSize || Math.abs(this.posY - this.game.hero.posY) < this.stepSize)) {
                    this.stopMoving();
                    this.setAction(this.direction);
                }
                else if (this.direction == 0) {
                    if (this.collides(this.posX + 16, this.posY, 3) == 0) {
                        this.move(-5, true);
                        return;
                    }
                    if (this.collides(this.posX - 16, this.posY, 2) == 0) {
                        this.move(-2, true);
                        return;
                    }
                }
                else if (this.direction == 1) {
                    if (this.collides(this.posX - 16, this.posY, 2) == 0) {
                        this.move(-2, true);
                        return;
                    }
                    if (this.collides(this.posX + 16, this.posY, 3) == 0) {
                        this.move(-5, true);
                        return;
                    }
                }
                else if (this.direction == 2) {
                    if (this.collides(this.posX, this.posY - 16, 0) == 0) {
                        this.move(-1, true);
                        return;
                    }
                    if (this.collides(this.posX, this.posY + 16, 1) == 0) {
                        this.move(-6, true);
                        return;
                    }
                }
                else if (this.direction == 3) {
                    if (this.collides(this.posX, this.posY + 16, 1) == 0) {
                        this.move(-6, true);
                        return;
                    }
                    if (this.collides(this.posX, this.posY - 16, 0) == 0) {
                        this.move(-1, true);
                        return;
                    }
                }
            }
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // Only the tracking actor (role 0) moves the camera, and it does so after the position is
        // final.
        if (this.tracking) {
            this.computeOffsets(this.posX, this.posY);
        }
    }
    
    /**
     * Sight is two corridors: within 9 px sideways and under 30 px vertically, or within 15 px
     * vertically and under 30 px sideways. A hero at (posX+5, posY+20) gives facing 1 (down).
     */
    boolean chasePlayer() {
        int dir = -1;
        final int heroX = this.game.hero.posX;
        final int heroY = this.game.hero.posY;
        if (heroX >= this.posX - 9 && heroX <= this.posX + 9) {
            if (heroY > this.posY) {
                if (heroY < this.posY + 30) {
                    dir = 1;
                }
            }
            else if (heroY > this.posY - 30) {
                dir = 0;
            }
        }
        else if (heroY >= this.posY - 15 && heroY <= this.posY + 15) {
            if (heroX > this.posX) {
                if (heroX < this.posX + 30) {
                    dir = 3;
                }
            }
            else if (heroX > this.posX - 30) {
                dir = 2;
            }
        }
        if (dir == -1) {
            return false;
        }
        // Sprites with three or fewer sequences cannot turn, so they keep their facing but still
        // stop.
        if (this.sprite.sequences.length > 3 && this.direction != dir) {
            this.setAction(dir);
        }
        this.stopMoving();
        return true;
    }
    
    void patrol() {
        // Advances only when the actor stands in the waypoint's tile. The index ping-pongs: with
        // four waypoints it goes 0,1,2,3, then 2,1,0, then 1 again.
        if (this.posX / 16 == this.patrolPath[0][this.pathIndex] && this.posY / 16 == this.patrolPath[1][this.pathIndex]) {
            if (this.patrolForward) {
                ++this.pathIndex;
                if (this.pathIndex == this.patrolPath[0].length) {
                    this.pathIndex = this.patrolPath[0].length - 2;
                    this.patrolForward = false;
                }
            }
            else {
                --this.pathIndex;
                if (this.pathIndex == -1) {
                    this.pathIndex = 1;
                    this.patrolForward = true;
                }
            }
        }
        // The target pixel is the same tile anchor that setup uses, so an actor that arrives ends
        // up in the tile that the check above tests.
        this.moveTowards((this.patrolPath[0][this.pathIndex] << 4) + 8, (this.patrolPath[1][this.pathIndex] << 4) + 12);
    }
    
    void trackPlayer() {
        // Compares the current frame's hit box with an 18-by-10 box around the hero; any overlap
        // means attack range.
        if (this.intersects(this.posX + this.hitBoxX1[this.frameId], this.posY + this.hitBoxY1[this.frameId], this.posX + this.hitBoxX2[this.frameId], this.posY + this.hitBoxY2[this.frameId], this.game.hero.posX - 9, this.game.hero.posY - 6, this.game.hero.posX + 9, this.game.hero.posY + 4)) {
            this.tryAttack();
        }
        else if (this.withinRadius(this.posX, this.posY, this.game.hero.posX, this.game.hero.posY, 200)) {
            // An idle fighter within 200 px starts chasing on roughly one tick in five, while one
            // already walking keeps steering each tick. Beyond 200 px it stops.
            if (this.actionId < 4) {
                if (Math.abs(this.game.rng.nextInt() >>> 1) % 5 == 0) {
                    this.stopMoving();
                    this.moveTowards(this.game.hero.posX, this.game.hero.posY);
                }
            }
            else {
                this.moveTowards(this.game.hero.posX, this.game.hero.posY);
            }
        }
        else {
            this.stopMoving();
            this.setAction(this.direction);
        }
    }
    
    void tryAttack() {
        // No new attack starts while the hero itself is in an attack action (above 15).
        if (this.game.hero.actionId > 15) {
            return;
        }
        this.stopMoving();
        // An idle fighter attacks on about 2 of 10 rolls. Role 3 sprites with more than 20
        // sequences use variant groups: rolls 0-2 add 4 (20-23), rolls 3-4 add 8 (24-27), and the
        // rest keep 16-19.
        if (this.actionId < 4 && Math.abs(this.game.rng.nextInt() >>> 1) % 10 < 2) {
            final int dx = this.game.hero.posX - this.posX;
            final int dy = this.game.hero.posY - this.posY;
            int offset = 0;
            if (this.role == 3 && this.sprite.sequences.length > 20) {
                final int roll = Math.abs(this.game.rng.nextInt() >>> 1) % 10;
                if (roll < 3) {
                    offset = 4;
                }
                else if (roll < 5) {
                    offset = 8;
                }
            }
            // Facing follows the larger axis, and ties go horizontal. With dx -10 and dy 30 the
            // vertical axis wins and dy > 0 selects 17 (down).
            if (Math.abs(dx) < Math.abs(dy)) {
                if (dy < 0) {
                    this.setAction(16 + offset);
                }
                else {
                    this.setAction(17 + offset);
                }
            }
            else if (dx < 0) {
                this.setAction(18 + offset);
            }
            else {
                this.setAction(19 + offset);
            }
        }
        else if (this.actionId > 3) {
            this.setAction(this.direction);
        }
    }
    
    boolean withinRadius(final int x1, final int y1, final int x2, final int y2, final int radius) {
        // Compares squared distances to avoid a square root; a point exactly at the radius counts
        // as outside.
        if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < radius * radius) {
            return true;
        }
        return false;
    }
    
    void moveTowards(final int targetX, final int targetY) {
        final int dx = targetX - this.posX;
        final int dy = targetY - this.posY;
        // Hit, death and attack actions are cut back to idle so the walk command below can apply.
        if (this.actionId > 7) {
            this.setAction(this.direction);
        }
        // On a slope tile an idle actor only gets a rightward walk, and the slope code in update
        // turns it diagonal; no steering happens here.
        if (this.game.mapData[this.posY / 16][this.posX / 16] == 2 || this.game.mapData[this.posY / 16][this.posX / 16] == 1) {
            if (this.actionId < 4) {
                this.stopMoving();
                this.onCommand(54);
            }
            return;
        }
        // Walks horizontally while |dx| is at least stepSize and either |dx| < |dy| or |dy| <
        // stepSize; otherwise walks vertically if |dy| is at least stepSize. With dx 20, dy 40 and
        // step 8 it goes right first.
        if ((Math.abs(dx) < Math.abs(dy) || Math.abs(dy) < this.stepSize) && Math.abs(dx) >= this.stepSize) {
            if (dx > 0) {
                // Skipping a repeat of pendingCmd keeps the walk animation from restarting every
                // tick.
                if (this.pendingCmd != 54) {
                    this.stopMoving();
                    this.onCommand(54);
                }
            }
            else if (this.pendingCmd != 52) {
                this.stopMoving();
                this.onCommand(52);
            }
        }
        else if (Math.abs(dy) >= this.stepSize) {
            if (dy > 0) {
                if (this.pendingCmd != 56) {
                    this.stopMoving();
                    this.onCommand(56);
                }
            }
            else if (this.pendingCmd != 50) {
                this.stopMoving();
                this.onCommand(50);
            }
        }
    }
    
    void updateBehavior() {
        // Both animations advance once per tick here. The hit effect stops being drawn as soon as
        // it reports finished.
        this.sprite.advanceFrame();
        if (this.showHitEffect) {
            if (this.hitEffect.finished) {
                this.showHitEffect = false;
            }
            else {
                this.hitEffect.advanceFrame();
            }
        }
        if (this.role == 0) {
            if (this.game.enemiesPresent) {
                // In combat, the special attack flashes the screen on frames 1-8 and starts a
                // five-step camera shake on frame 9.
                if (this.actionId > 15) {
                    if (this.actionId == 20 && this.sprite.frameIndex > 0 && this.sprite.frameIndex < 9) {
                        this.flashing = true;
                    }
                    else {
                        this.flashing = false;
                    }
                    if (this.actionId == 20 && this.sprite.frameIndex == 9) {
                        this.shakeCount = 5;
                    }
                }
                else if (this.actionId / 4 == 3 && this.sprite.frameIndex == 10) {
                    this.game.frameDelay = 80;
                    this.flashing = false;
                }
                if (this.sprite.finished && this.actionId >= 8) {
                    if (this.actionId < 16) {
                        // At the end of a hit or death sequence, a dead role 0 freezes on the last
                        // frame, sets needReload, stops and posts a message with the stage's
                        // location name. A living one returns to idle and replays pendingCmd so a
                        // held direction continues.
                        if (this.hp == 0) {
                            this.game.needReload = true;
                            this.sprite.frameIndex = this.sprite.sequences[this.sprite.sequenceIndex].length - 1;
                            this.velX = (this.velY = 0);
                            this.game.dialogText = new StringBuffer().append("\u4e00\u4ee3\u864e\u5c06\u547d\u4e27/").append(GameScript.locationNames[this.game.currentStage - 1]).toString();
                            return;
                        }
                        this.setAction(this.direction);
                        this.onCommand(this.pendingCmd);
                    }
                    else if (this.actionId < 21) {
                        this.setAction(this.direction);
                    }
                }
            }
        }
        else if (this.role < 4) {
            if (this.actionId > 7 && this.sprite.finished) {
                if (this.hp <= 0) {
                    // A fighter is removed only after its death group finishes. Group 8 also sets
                    // two stageTable entries to 4.
                    if (this.actionId / 4 == 3) {
                        this.prevHp = 0;
                        this.dead = true;
                        if (this.groupId == 8) {
                            this.game.stageTable[13][2] = (this.game.stageTable[1][2] = 4);
                        }
                        // Starts the first event whose column 0 equals minus the stage number,
                        // whose column 1 equals this groupId and whose column 5 is 0.
                        for (int i = 0; i < this.game.eventTable.length; ++i) {
                            if (this.game.eventTable[i][0] == -this.game.currentStage && this.game.eventTable[i][1] == this.groupId && this.game.eventTable[i][5] == 0) {
                                this.game.startEvent(i);
                                return;
                            }
                        }
                    }
                }
                else {
                    this.setAction(this.direction);
                }
            }
        }
        else if (this.typeId == 43) {
            // Type 43 steps from action 1 to 2 to 3 on successive ticks and then stays in 3.
            if (this.actionId == 1) {
                this.setAction(2);
            }
            else if (this.actionId == 2) {
                this.setAction(3);
            }
            else if (this.actionId == 3) {
                // On stages 30, 31 and 32, each once, it sets the stage entry to 5, sets the last
                // quest flag, queues the pending item, and raises unlockedCount to 9, 10 or 11.
                // Settings are saved only when the count rises.
                if (this.game.currentStage == 30 && !this.game.shrine30Used) {
                    this.game.shrine30Used = true;
                    this.game.stageTable[29][2] = 5;
                    this.game.questItems[1][this.game.questItems[1].length - 1] = 1;
                    this.game.pendingItemId = 8;
                    if (this.game.unlockedCount < 9) {
                        this.game.unlockedCount = 9;
                        this.game.saveSettings();
                    }
                    this.game.stageTable[29][2] = 5;
                }
                else if (this.game.currentStage == 31 && !this.game.shrine31Used) {
                    this.game.shrine31Used = true;
                    this.game.stageTable[30][2] = 5;
                    this.game.questItems[1][this.game.questItems[1].length - 1] = 1;
                    this.game.pendingItemId = 9;
                    if (this.game.unlockedCount < 10) {
                        this.game.unlockedCount = 10;
                        this.game.saveSettings();
                    }
                    this.game.stageTable[30][2] = 5;
                }
                else if (this.game.currentStage == 32 && !this.game.shrine32Used) {
                    this.game.shrine32Used = true;
                    this.game.stageTable[31][2] = 5;
                    this.game.questItems[1][this.game.questItems[1].length - 1] = 1;
                    this.game.pendingItemId = 10;
                    if (this.game.unlockedCount < 11) {
                        this.game.unlockedCount = 11;
                        this.game.saveSettings();
                    }
                    this.game.stageTable[31][2] = 5;
                }
                else if (this.game.currentStage == 33 && !this.game.endingStarted) {
                    this.game.endingStarted = true;
                    this.game.startEvent(47);
                }
            }
        }
    }
    
    void onCommand(final int cmd) {
        // The command is stored even when the actor is dead, so updateBehavior's replay always
        // sees the latest input.
        this.pendingCmd = cmd;
        if (this.hp <= 0) {
            return;
        }
        switch (cmd) {
            // Codes 53 and -20 dodge in combat and talk outside it.
            case -20:
            case 53: {
                if (this.game.enemiesPresent) {
                    this.dodge();
                    break;
                }
                this.talk();
                break;
            }
            case 48: {
                // The special needs full energy in combat; starting it empties the gauge.
                if (this.game.enemiesPresent && this.energy == this.maxEnergy) {
                    this.setAction(20);
                    this.energy = 0;
                    break;
                }
                break;
            }
            default: {
                // Any other code is treated as a direction and is ignored during hit, death or
                // attack actions.
                if (this.actionId < 8) {
                    this.move(cmd, false);
                    break;
                }
                break;
            }
        }
    }
    
    void move(final int cmd, final boolean detour) {
        this.velX = (this.velY = 0);
        // The first detour records the facing being abandoned; further detours keep that original
        // facing. A normal move ends the detour.
        if (detour) {
            if (!this.blocked) {
                this.blocked = true;
                this.blockedDir = this.direction;
            }
        }
        else {
            this.blocked = false;
        }
        // Each direction has a positive key code and a negative internal code; both map to the
        // same velocity and walk sequence (4 up, 5 down, 6 left, 7 right).
        switch (cmd) {
            case -6:
            case 56: {
                this.velY = this.stepSize;
                this.setAction(5);
                break;
            }
            case -5:
            case 54: {
                this.velX = this.stepSize;
                this.setAction(7);
                break;
            }
            case -2:
            case 52: {
                this.velX = -this.stepSize;
                this.setAction(6);
                break;
            }
            case -1:
            case 50: {
                this.velY = -this.stepSize;
                this.setAction(4);
                break;
            }
            default: {}
        }
    }
    
    void dodge() {
        // Starts attack 16+facing, but not while another attack or the special is running.
        if (this.actionId < 16) {
            this.setAction(16 + this.direction);
        }
    }
    
    void talk() {
        // Nothing happens without a target. The dialogue is read from the target's string bank by
        // copying its bank into this actor.
        if (this.target != null) {
            this.game.pageIndex = this.game.lineIndex = 0;
            this.bank = this.target.bank;
            final String[][] loaded = this.loadDialog(152);
            this.completeQuest();
            // completeQuest runs before pickDialog, so an item marked used here already affects
            // which script is chosen.
            final String[][] chosen = this.pickDialog(loaded);
            this.game.scriptPages = chosen;
            // At most the first two lines of page 0 become npcLines, and the mode switch hands
            // control to the dialogue screen.
            this.game.npcLines = new String[(chosen[0].length > 2) ? 2 : chosen[0].length];
            for (int i = 0; i < this.game.npcLines.length; ++i) {
                this.game.npcLines[i] = chosen[0][i];
            }
            this.game.currentMode = this.game.modeDialogue;
        }
    }
    
    String[][] loadDialog(final int n) {
        // Alternates between variants 0 and 1 on each call and falls back to 0 when the bank has
        // only one variant.
        this.variant = ((this.variant == 0) ? 1 : 0);
        final String[][][] pages = MainMIDlet.parseStringTable(this.game.gameStrings[this.bank], n);
        this.variant = ((this.variant >= pages.length) ? 0 : this.variant);
        final String[][] lines = pages[this.variant];
        this.game.speakerIds = new int[lines.length];
        for (int i = 0; i < this.game.speakerIds.length; ++i) {
            // the first character of each line encodes the speaker
            this.game.speakerIds[i] = lines[i][0].charAt(0) - 'A';
            lines[i][0] = lines[i][0].substring(1);
        }
        return lines;
    }
    
    private String[][] pickDialog(final String[][] defaultPages) {
        // Scans the item indices whose giver in itemTable row 0 is the target's group; the first
        // match that applies supplies the script.
        for (byte index = 0; index < this.game.itemTable[0].length; ++index) {
            if (this.target.groupId == this.game.itemTable[0][index]) {
                if (this.game.questItems != null) {
                    int found = 0;
                    int j = 0;
                    while (j < this.game.questItems[0].length) {
                        // An item already in the quest list with row-1 flag 0 returns the
                        // in-progress script [1]. If its flag is set, the scan moves on to the
                        // next item index.
                        if (index != this.game.questItems[0][j]) {
                            ++j;
                            continue;
                        }
                        if (this.game.questItems[1][j] == 0) {
                            this.game.speakerIds = this.game.questSpeakerIds[index][1];
                            return this.game.questScripts[index][1];
                        }
                        found = 1;
                        break;
                    }
                    if (found != 0) {
                        continue;
                    }
                    // An item not yet held is offered through script [0] when its prerequisite in
                    // itemTable row 1 is -1, or when that prerequisite is held with flag 1.
                    // pendingItemId records the offer.
                    for (int k = 0; k < this.game.questItems[0].length; ++k) {
                        if (this.game.itemTable[1][index] == -1 || (this.game.itemTable[1][index] == this.game.questItems[0][k] && this.game.questItems[1][k] == 1)) {
                            this.game.speakerIds = this.game.questSpeakerIds[index][0];
                            this.game.pendingItemId = index;
                            return this.game.questScripts[index][0];
                        }
                    }
                    continue;
                }
                // With no quest list yet, only a prerequisite-free item can be offered; it creates
                // a one-slot list holding that index.
                if (this.game.itemTable[1][index] == -1) {
                    this.game.questItems = new byte[2][1];
                    this.game.questItems[0][0] = index;
                    this.game.speakerIds = this.game.questSpeakerIds[index][0];
                    this.game.pendingItemId = 0;
                    return this.game.questScripts[index][0];
                }
            }
        }
        return defaultPages;
    }
    
    void completeQuest() {
        if (this.game.questItems != null) {
            // Checks items whose receiver in itemTable row 2 is the target's group and which are
            // held with flag 0. The first one satisfying the itemTable row 3 or row 1 condition is
            // marked used, and the method returns.
            for (int i = 0; i < this.game.itemTable[2].length; ++i) {
                if (this.target.groupId == this.game.itemTable[2][i]) {
                    for (int j = 0; j < this.game.questItems[0].length; ++j) {
                        if (this.game.questItems[0][j] == i && this.game.questItems[1][j] == 0) {
                            int ready = 0;
                            for (int k = 0; k < this.game.questItems[0].length; ++k) {
                                if (this.game.itemTable[3][i] == -1 || this.game.questItems[0][k] == this.game.itemTable[1][i]) {
                                    ready = 1;
                                    break;
                                }
                            }
                            if (ready != 0) {
                                this.game.markItemUsed(i);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    // true when the point is outside the map or on a blocking tile
    boolean isBlocked(int x, int y, final int dir) {
        // A point exactly on a tile's left edge when moving left, or on a top edge when moving
        // down, is tested against the previous tile. So x 32 moving left checks tile 1, not tile
        // 2.
        if (dir == 2) {
            if (x % 16 == 0) {
                x -= 16;
            }
        }
        else if (dir == 1 && y % 16 == 0) {
            y -= 16;
        }
        // Tile values 0-3 are passable (1 and 2 are the slopes); anything above 3, or any point
        // outside the map, blocks.
        return (x < 0 || y < 0 || x >= this.game.tileMap.mapPixelWidth || y >= this.game.tileMap.mapPixelHeight || this.game.mapData[y >> 4][x >> 4] > 3);
    }
    
    byte collides(final int x, final int y, final int dir) {
        // Roles above 9 and anything during a scripted path move freely.
        if (this.role > 9 || this.game.followingPath) {
            return 0;
        }
        // Tests four corners 7 px left and right and 3 px up and down of the candidate point
        // against the map.
        if (this.isBlocked(x - 7, y - 3, dir) || this.isBlocked(x + 7, y - 3, dir) || this.isBlocked(x - 7, y + 3, dir) || this.isBlocked(x + 7, y + 3, dir)) {
            return 1;
        }
        for (int i = this.game.actors.length - 1; i >= 0; --i) {
            // Other actors block with a 14-by-10 box; the dead, roles above 9, the last three
            // types in monsterDefs and this actor itself are ignored.
            if (this.game.actors[i] != null && !this.game.actors[i].dead && this.game.actors[i].typeId <= this.game.monsterDefs.length - 4 && this.game.actors[i].role <= 9 && this.game.actors[i] != this && this.intersects(x - 7, y - 5, x + 7, y + 5, this.game.actors[i].posX - 7, this.game.actors[i].posY - 5, this.game.actors[i].posX + 7, this.game.actors[i].posY + 5)) {
                // For role 0, a pickup (role 8) past action 1 is collected instead of blocking,
                // and scanning continues.
                if (this.role != 0 || this.game.actors[i].role != 8 || this.game.actors[i].actionId <= 1) {
                    return 2;
                }
                // Bonuses by pathIndex are 1: +3 shared attack, 2: +20 energy up to 100, 3: a
                // third of maxHp, 4: a fifth. With maxHp 90 and hp 70, pickup 3 adds 30 and clamps
                // to 90. prevHp follows so no drain bar appears.
                if (this.game.actors[i].pathIndex == 1) {
                    this.game.attackValue += 3;
                }
                else if (this.game.actors[i].pathIndex == 2) {
                    this.energy += 20;
                    if (this.energy > 100) {
                        this.energy = 100;
                    }
                }
                else if (this.game.actors[i].pathIndex == 3) {
                    this.hp += this.maxHp / 3;
                    if (this.hp > this.maxHp) {
                        this.hp = this.maxHp;
                    }
                    this.prevHp = this.hp;
                }
                else if (this.game.actors[i].pathIndex == 4) {
                    this.hp += this.maxHp / 5;
                    if (this.hp > this.maxHp) {
                        this.hp = this.maxHp;
                    }
                    this.prevHp = this.hp;
                }
                // Type 43 is never removed when touched.
                if (this.game.actors[i].typeId != 43) {
                    this.game.actors[i].dead = true;
                }
            }
        }
        return 0;
    }
    
    boolean intersects(final int left1, final int top1, final int right1, final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
        // Strict comparisons mean boxes that only share an edge do not overlap.
        if (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2) {
            return true;
        }
        return false;
    }
    
    void setAction(final int action) {
        // Actions without a sequence, or with an empty one, are ignored entirely, so sprites
        // lacking some sequences keep their current state.
        if (action >= this.sprite.sequences.length || this.sprite.sequences[action].length == 0) {
            return;
        }
        if (this.role == 0 && action == 20) {
            this.direction = 1;
        }
        else {
            // The facing is action mod 4; role 0's special always faces down (1).
            this.direction = action - action / 4 * 4;
        }
        if (action < 4) {
            this.velX = (this.velY = 0);
        }
        // During a detour the sprite and actionId are not changed, so the checks below read the
        // previous actionId.
        if (!this.blocked) {
            if (this.typeId == 0 && !this.game.enemiesPresent) {
                this.sprite.setSequence(action + 21);
            }
            else {
                this.sprite.setSequence(action);
            }
            this.actionId = action;
            this.frameCount = this.sprite.getFrameCount();
        }
        // Role 0 in combat gets a 2-px push on its facing axis: backward for death actions 12-15
        // and forward for attacks 16-19. Facing up, a death gives velY 2 and an attack gives velY
        // -2.
        if (this.role == 0 && this.game.enemiesPresent && action >= 12) {
            int push = 0;
            if (this.actionId >= 12) {
                if (this.actionId < 16) {
                    push = -2;
                }
                else if (this.actionId < 20) {
                    push = 2;
                }
            }
            switch (this.actionId - this.actionId / 4 * 4) {
                case 0: {
                    this.velY = -push;
                    break;
                }
                case 1: {
                    this.velY = push;
                    break;
                }
                case 2: {
                    this.velX = -push;
                    break;
                }
                case 3: {
                    this.velX = push;
                    break;
                }
            }
        }
        if (action < 4) {
            this.velX = (this.velY = 0);
        }
        else if (action >= 8) {
            if (action < 12) {
                // A hit (8-11) in combat knocks the actor back 4 px per tick against its facing
                // and plays hit effect sequence 1 when facing up or left, or 0 when facing down or
                // right.
                if (this.game.enemiesPresent) {
                    switch (this.actionId % 4) {
                        case 0: {
                            this.velY = 4;
                            this.hitEffect.setSequence(1);
                            break;
                        }
                        case 1: {
                            this.velY = -4;
                            this.hitEffect.setSequence(0);
                            break;
                        }
                        case 2: {
                            this.velX = 4;
                            this.hitEffect.setSequence(1);
                            break;
                        }
                        case 3: {
                            this.velX = -4;
                            this.hitEffect.setSequence(0);
                            break;
                        }
                    }
                    this.showHitEffect = true;
                }
            }
            else if (action < 16) {
                // A death slides the actor 3 px per tick against its facing until the sequence
                // ends; the special (20) stands still.
                switch (this.actionId % 4) {
                    case 0: {
                        this.velY = 3;
                        break;
                    }
                    case 1: {
                        this.velY = -3;
                        break;
                    }
                    case 2: {
                        this.velX = 3;
                        break;
                    }
                    case 3: {
                        this.velX = -3;
                        break;
                    }
                }
            }
            else if (action == 20) {
                this.velX = (this.velY = 0);
            }
        }
        if (!this.blocked) {
            // Refreshes frameId so the hit boxes match the new sequence on this same tick.
            this.frameId = this.sprite.sequences[this.actionId][(this.sprite.frameIndex == -1) ? 0 : this.sprite.frameIndex];
        }
    }
    
    void stopMoving() {
        // Dead actors keep their death sequence and velocity.
        if (this.hp <= 0) {
            return;
        }
        // Ends any detour and drops a walk back to idle in the same facing; hit, death and attack
        // actions keep playing.
        this.blocked = false;
        if (this.actionId < 8) {
            this.setAction(this.direction);
        }
        this.pendingCmd = 100;
    }
}
