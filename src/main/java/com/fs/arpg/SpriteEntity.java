/*
 * Map object drawn from an EntityTemplate, with its animation picked by state: state 2 uses the
 * template's animation for the current direction and closedScript, any other state uses
 * openedAnimation and openedScript. setSprite must be called first, since every animation method
 * reads propTemplate.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SpriteEntity extends Mover {
    public EntityTemplate propTemplate;
    ScriptRunner closedScript;
    ScriptRunner openedScript;

    public SpriteEntity() {
    }

    public SpriteEntity(String name, int x, int y) {
        this.label = name;
        this.posX = x;
        this.posY = y;
    }

    final void setFrame(boolean force) {
        if (force) {
            // Only a forced call registers the entity under the template id in ObjectRegistry;
            // redraw passes false to refresh the animation without registering again.
            ObjectRegistry.getInstance().register(this.propTemplate.id, this);
        }
        this.animation = this.propTemplate.getAnimation(this.direction);
        // The direction is the table row and the first entry is taken, so the direction must be 0
        // to 3 to match the four rows packed by Instruction.
        this.sequenceId = this.animation.lookup(this.direction, 0);
        this.frameIndex = 0;
        this.resetAnimation();
    }

    final void restartAnimation() {
        // onPrepare runs before setFrame(true), so the animation and sequence left in place are
        // the ones setFrame picks, followed by the registration and restart.
        this.onPrepare();
        this.setFrame(true);
        this.restart();
    }

    final void setSprite(EntityTemplate template) {
        this.propTemplate = template;
    }

    final void setFrame(short seq) {
        this.sequenceId = seq;
    }

    /** Binds the template's animation file and starts the set sequence. */
    final void activate() {
        ObjectRegistry.getInstance().register(this.propTemplate.id, this);
        this.restart();
    }

    final void redraw() {
        this.setFrame(false);
    }

    public final ScriptRunner currentScript() {
        // The script returned follows the same state test as onPrepare, so the script always
        // matches the chosen animation set.
        if (this.state == 2) {
            return this.closedScript;
        }
        return this.openedScript;
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawAt(g, x, y);
    }

    public final void onPrepare() {
        if (this.state == 2) {
            this.animation = this.propTemplate.getAnimation(this.direction);
        } else {
            this.animation = this.propTemplate.openedAnimation;
        }
        this.sequenceId = this.animation.lookup(this.direction, 0);
        this.resetAnimation();
    }
}
