/*
 * A moving, timed object built from an ItemData: init takes its speeds and flying animation, chase
 * places it, and onStart moves it, ends it and notifies its listener. Movement either homes onto
 * the player, stepping each axis by at most its speed, or takes a fixed step whose signs come from
 * direction and followTarget, after clampSpeed or steerTowardTarget has arranged speedX and
 * speedY. update advances frames and forwards frame event bytes to the HUD, and onAnimationEnd
 * walks the animation's steps and ends the object after its hit animation. onStart does nothing
 * once alive is false. saveState and loadState use the same five fields in the same order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Mover {

    /**
     * Chooses the sign table onStart uses for directional moves and whether clampSpeed reorders
     * the speeds; it starts true, and steerTowardTarget clears it only for equal nonzero speeds.
     */
    private boolean followTarget;

    /**
     * Tick of GameCanvas.playTicks from which the lifetime and the homing start window are
     * counted.
     */
    long spawnTick;
    boolean alive;
    ItemData config;
    /**
     * When set, the next onStart switches to the hit animation and state 7 instead of moving,
     * provided hitAnim is non-empty.
     */
    boolean hasHit;
    private int speedX;
    private int speedY;
    /**
     * Only role 0x5C sets the margins (40 and 80); any nonzero margin makes onStart stop the
     * object at that margin instead of ending it off screen.
     */
    private int sideMargin;
    private int vertMargin;

    public Npc() {
        this.followTarget = true;
        this.alive = true;
    }

    public final void init(ItemData data) {
        this.config = data;
        // Each speed is the first delay byte of that direction's first sequence, or 0 when the
        // table has none.
        this.speedX = data.flyAnim.baseSpeed(0);
        this.speedY = data.flyAnim.baseSpeed(2);
        this.animation = data.flyAnim;

        if (data.roleId == 0x5C) {
            this.sideMargin = 40;
            this.vertMargin = 0x50;
        }
    }

    public final void chase(Sprite target) {
        if (this.config.startsAtScreenCenter) {
            // 0x78 and 0xa0 are half of the 240 by 320 area onStart uses as screen bounds, so this
            // starts the object at the view's centre.
            GameState.topLayer.place(this, GameState.hud.cameraX + 0x78, GameState.hud.cameraY + 0xa0);
        } else if (this.config.startsAtHero) {
            GameState.topLayer.place(this, GameState.player.posX, GameState.player.posY + 2);
        } else {
            GameState.topLayer.place(this, target.posX, target.posY);
            if (!this.config.multiHit && this.config.stackable) {
                this.direction = 1;
            }
        }
    }

    // Draws a red line to the current target when bit 0 of the config level is set,
    // then performs the base draw.
    public final void draw(Graphics g, int cameraX, int cameraY) {
        if ((this.config.level & 1) == 1) {
            Mover target = GameMap2.getInstance().currentTarget;
            g.setColor(0xFF0000);
            g.drawLine(this.posX - cameraX, this.posY - cameraY,
                    target.posX - cameraX, target.posY - cameraY);
        }
        this.drawAt(g, cameraX, cameraY);
    }

    // Restarts the current sequence from its first frame.
    public final void resetAnimation() {
        this.frameNum = 0;
        this.frameTick = 0;
        // lastFrame is the last valid frame index: a group of 6 frames gives 5.
        this.lastFrame = this.frameSet.groupSize(this.sequenceId) - 1;
        this.loadFrameDelay();
    }

    // Advances to the next step of the animation; the hit animation ends the projectile.
    final void onAnimationEnd() {
        // The end of the hit animation only ends the object; it neither advances steps nor calls
        // the base handler.
        if (this.animation == this.config.hitAnim) {
            this.alive = false;
            return;
        }
        // Steps run from frameIndex 0 to animation.count - 1: with count 3, the ends of steps 0
        // and 1 load steps 1 and 2, and the end of step 2 restarts it and calls the base handler.
        if (this.frameIndex < this.animation.count - 1) {
            this.frameIndex++;
            this.sequenceId = this.animation.lookup(
                this.direction, this.frameIndex);
            this.resetAnimation();
            // apply runs after the reset, so the speed comes from the delay byte at frame 0 of the
            // new sequence.
            this.animation.apply(this);
        } else {
            // Here apply runs before the reset, so it reads the delay byte of the frame the
            // sequence ended on.
            this.animation.apply(this);
            this.resetAnimation();
            super.onAnimationEnd();
        }
    }

    public final void update() {
        byte oldFrame = this.frameNum;
        super.tick();
        if (this.frameNum != oldFrame) {
            int effect = this.animation.frameEvent(this.frameIndex, this.frameNum);
            // frameEvent gives 0 when no frame data covers the position, and that 0 is forwarded;
            // frame bytes are signed, so stored values 128 to 255 come back negative and are
            // skipped.
            if (effect >= 0) {
                GameState.hud.onFrameEvent(effect);
            }
        }
    }

    // Re-issues a move to the current position.
    public final void onStop() {
        GameState.topLayer.place(this, this.posX, this.posY);
    }

    public final void onStart() {
        if (!this.alive) {
            return;
        }

        // The state test makes this switch happen once; later calls fall through to normal
        // movement while the hit animation plays.
        if (this.hasHit && this.state != 7 && this.config.hitAnim != null
                && !this.config.hitAnim.isEmpty()) {
            this.state = 7;
            this.animation = this.config.hitAnim;
            this.restartAnimation();
            return;
        }

        int screenX = this.posX - GameState.hud.cameraX;
        int screenY = this.posY - GameState.hud.cameraY;

        // Without margins, a stackable object that did not start at the centre ends as soon as it
        // leaves the 240 by 320 view; the listener gets screenY and label once and is then
        // cleared.
        if (this.config.stackable && !this.config.startsAtScreenCenter && this.sideMargin == 0 && this.vertMargin == 0) {
            if (screenX < 0 || screenX > 0xF0 || screenY < 0 || screenY > 0x140) {
                this.alive = false;
                if (this.listener != null) {
                    this.listener.onCallback(screenY, this.label);
                    this.listener = null;
                }
                return;
            }
        } else if (this.sideMargin != 0 || this.vertMargin != 0) {
            // Each direction checks only its own edge: with margins 40 and 80, direction 0 stops
            // above screen y 80, 1 below y 240, 2 left of x 40 and 3 right of x 200.
            boolean outOfBounds = false;
            if (this.direction == 0 && screenY < this.vertMargin) {
                outOfBounds = true;
            } else if (this.direction == 1 && screenY > 0x140 - this.vertMargin) {
                outOfBounds = true;
            } else if (this.direction == 2 && screenX < this.sideMargin) {
                outOfBounds = true;
            } else if (this.direction == 3 && screenX > 0xF0 - this.sideMargin) {
                outOfBounds = true;
            }
            if (outOfBounds) {
                if (this.config.roleId == 0x5C && GameState.hud.effectActive) {
                    GameState.hud.effectActive = false;
                }
                // Zeroing the speeds halts the object without ending it; it still ends once its
                // lifetime runs out.
                this.speedY = 0;
                this.speedX = 0;
            }
        }

        // --- Direction-based movement ---
        this.clampSpeed();
        int moveX = 0;
        int moveY = 0;

        if (this.config.homing) {
            // Homing projectile
            int targetX = GameState.player.posX;
            int targetY = GameState.player.posY;
            int savedSpeedX = this.speedX;
            int savedSpeedY = this.speedY;
            int dx = Math.abs(targetX - this.posX);
            int dy = Math.abs(targetY - this.posY);

            // Within one second (10 ticks) of spawnTick the slower axis is scaled to the distance ratio
            if (GameCanvas.playTicks - this.spawnTick < 10L) {
                if (dx < dy) {
                    // Scaling the slower axis lets both axes arrive together: speedX 6 with dx 10
                    // and dy 30 becomes 6 * 10 / 30 = 2. The divisor is the larger distance, so it
                    // cannot be zero.
                    this.speedX = this.speedX * Math.abs(targetX - this.posX)
                            / Math.abs(targetY - this.posY);
                }
                if (dy < dx) {
                    this.speedY = this.speedY * Math.abs(targetY - this.posY)
                            / Math.abs(targetX - this.posX);
                }
            }

            // Each axis steps by its speed toward the player, or snaps onto the player's
            // coordinate once the gap is no larger than the speed, so it never overshoots.
            int moveToX = dx > this.speedX
                    ? this.posX + (targetX > this.posX ? this.speedX : -this.speedX)
                    : targetX;
            int moveToY = dy > this.speedY
                    ? this.posY + (targetY > this.posY ? this.speedY : -this.speedY)
                    : targetY;

            // Only landing exactly on the player counts as a hit: with no running script the
            // player takes it, otherwise the listener gets dy and label; the object ends either
            // way.
            if (moveToX == targetX && moveToY == targetY) {
                if (GameState.runningScript == null) {
                    GameState.player.onHitBySkill(this);
                } else if (this.listener != null) {
                    this.listener.onCallback(dy, this.label);
                    this.listener = null;
                }
                this.alive = false;
            } else {
                // Restoring the saved speeds limits the start window scaling to this one step.
                this.speedY = savedSpeedY;
                this.speedX = savedSpeedX;
                GameState.topLayer.place(this, moveToX, moveToY);
            }
        } else {
            // Directional movement
            if (this.followTarget) {
                // Speeds are magnitudes and the direction picks their signs; here clampSpeed has
                // already put the larger speed on Y for directions 0 and 1 and on X for 2 and 3.
                switch (this.direction) {
                case 0:
                    moveX = 0 + this.speedX;
                    moveY = 0 - this.speedY;
                    break;
                case 1:
                    moveX = 0 + this.speedX;
                    moveY = 0 + this.speedY;
                    break;
                case 2:
                    moveX = 0 - this.speedX;
                    moveY = 0 + this.speedY;
                    break;
                case 3:
                    moveX = 0 + this.speedX;
                    moveY = 0 + this.speedY;
                    break;
                // Any other direction leaves the move at zero, so the object is placed where it
                // stands.
                default:
                    break;
                }
            } else {
                // Each direction is one diagonal quadrant: 0 toward smaller x and y, 1 larger x
                // and y, 2 smaller x and larger y, 3 larger x and smaller y, matching
                // steerTowardTarget's choice.
                switch (this.direction) {
                case 0:
                    moveX = 0 - this.speedX;
                    moveY = 0 - this.speedY;
                    break;
                case 1:
                    moveX = 0 + this.speedX;
                    moveY = 0 + this.speedY;
                    break;
                case 2:
                    moveX = 0 - this.speedX;
                    moveY = 0 + this.speedY;
                    break;
                case 3:
                    moveX = 0 + this.speedX;
                    moveY = 0 - this.speedY;
                    break;
                default:
                    break;
                }
            }

            this.nextX = this.posX + moveX;
            this.nextY = this.posY + moveY;
            GameState.topLayer.place(this, this.nextX, this.nextY);
        }

        // The alive test keeps an object that already reached the player in this call from ending
        // and notifying a second time.
        if (GameCanvas.playTicks - this.spawnTick >= this.config.lifetime && this.alive) {
            if (!this.config.stackable && this.config.roleId == 0x5C) {
                GameState.hud.onFrameEvent(0);
            }
            this.alive = false;
            if (this.listener != null) {
                // The lifetime callback passes 0 and a null label, unlike the screen exit
                // callback.
                this.listener.onCallback(0, null);
                this.listener = null;
            }
        }
    }

    /**
     * Orders the two speeds by direction when followTarget is set; for a homing
     * projectile a zero speed then takes the other axis' value.
     */
    public final void clampSpeed() {
        int origSpeedX = this.speedX;
        int origSpeedY = this.speedY;

        // Repeating this with the same direction changes nothing; for example speedX 3 and speedY
        // 5 with direction 2 become speedX 5 and speedY 3.
        if (this.followTarget) {
            switch (this.direction) {
            case 0:
            case 1:
                // smaller speed to X, larger to Y
                this.speedX = (origSpeedX > origSpeedY) ? origSpeedY : origSpeedX;
                this.speedY = (origSpeedX < origSpeedY) ? origSpeedY : origSpeedX;
                break;
            case 2:
            case 3:
                // larger speed to X, smaller to Y
                this.speedX = (origSpeedX < origSpeedY) ? origSpeedY : origSpeedX;
                this.speedY = (origSpeedX > origSpeedY) ? origSpeedY : origSpeedX;
                break;
            default:
                break;
            }
        }
        if (this.config.homing) {
            // X is filled first, so the Y test sees the new X: 0 and 4 become 4 and 4, while 0 and
            // 0 stay 0.
            this.speedX = (this.speedX == 0) ? this.speedY : this.speedX;
            this.speedY = (this.speedY == 0) ? this.speedX : this.speedY;
        }
    }

    /**
     * Turns a stackable, multi-hit, non-homing projectile toward the player and scales
     * its speeds to the distances along both axes.
     */
    public final void steerTowardTarget() {
        if (!this.config.stackable || this.config.homing || !this.config.multiHit) {
            return;
        }

        int dx = GameState.player.posX - this.posX;
        int dy = GameState.player.posY - this.posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        // Zero distances are bumped to 1 so the scaling below never divides by zero.
        if (absDx == 0) {
            absDx++;
        }
        if (absDy == 0) {
            absDy++;
        }

        this.followTarget = true;

        // Unequal speeds keep followTarget on and are only reordered; two zero speeds return with
        // speeds and direction unchanged; equal nonzero speeds switch to quadrant steering.
        if (this.speedX == this.speedY) {
            if (this.speedX == 0) {
                return;
            }
            this.followTarget = false;
        }

        if (!this.followTarget) {
            // Compute direction based on relative position
            if (dx < 0 && dy < 0) {
                this.setDirection(0);
            } else if (dx < 0 && dy > 0) {
                this.setDirection(2);
            } else if (dx > 0 && dy < 0) {
                this.setDirection(3);
            } else {
                this.setDirection(1);
            }
            // The axis with greater distance gets proportionally higher speed.
            if (absDx > absDy) {
                // Example: speeds 4 and 4 with dx 30 and dy -10 pick direction 3 and make speedX 4
                // * 30 / 10 = 12. The speeds are now unequal, so a later call keeps followTarget
                // on and only reorders them.
                this.speedX = this.speedY * absDx / absDy;
            } else {
                this.speedY = this.speedX * absDy / absDx;
            }
        } else {
            this.clampSpeed();
        }
    }

    /**
     * Stores the new direction, binds the animation's resources, sets the
     * sequence to the direction's first step and resets the animation.
     */
    public final void setDirection(int dir) {
        this.direction = dir;
        ObjectRegistry.getInstance().register(this.animation.animationId, this);
        this.sequenceId = this.animation.lookup(this.direction, 0);
        this.resetAnimation();
    }

    // s2 role file number | s2 x | s2 y | s1 direction | s4 attack
    public final void saveState(DataOutputStream out) throws IOException {
        // loadState must read these fields back in this same order; the coordinates are written as
        // 16-bit values.
        out.writeShort(this.config.roleId);
        out.writeShort(this.posX);
        out.writeShort(this.posY);
        out.writeByte(this.direction);
        out.writeInt(this.attack);
    }

    public final void loadState(DataInputStream in) throws IOException {
        ItemData data = new ItemData();
        // The file name comes from the saved role id, so role 0x5C loads role92.dat.
        data.load("role" + in.readShort() + ".dat");
        // init must run before setDirection, which reads the animation that init sets.
        this.init(data);
        this.posX = in.readShort();
        this.posY = in.readShort();
        this.setDirection(in.readByte());
        this.attack = in.readInt();
        // Resetting spawnTick to the load tick restarts the lifetime and the homing start window.
        this.spawnTick = GameCanvas.playTicks;
    }
}
