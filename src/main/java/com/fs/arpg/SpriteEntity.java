package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class SpriteEntity extends Mover {
    public SpriteData sprite;
    ScriptRunner frameA;
    ScriptRunner frameB;

    public SpriteEntity(String name, int x, int y) {
        this.name = name;
        this.posX = x;
        this.posY = y;
    }

    final void setFrame(boolean force) {
        if (force) {
            SpriteLoader.getInstance().load(this.sprite.id, this);
        }
        this.animation = this.sprite.getAnimation(this.direction);
        this.frameIndex = 0;
        this.resetAnimation();
    }

    final void restart() {
        this.onPrepare();
        this.setFrame(true);
        this.syncPosition();
    }

    final void redraw() {
        this.setFrame(false);
    }

    public final ScriptRunner currentFrame() {
        if (this.state == 2) {
            return this.frameA;
        }
        return this.frameB;
    }

    public final void draw(Graphics graph, int x, int y) {
        this.drawFrame(graph, x, y);
    }

    public final void onPrepare() {
        if (this.state == 2) {
            this.animation = this.sprite.getAnimation(this.direction);
        } else {
            this.animation = this.sprite.defaultAnimation;
        }
        this.resetAnimation();
    }
}
