package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class KillMission extends Quest {

    private String message;

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.message = dis.readUTF();
    }

    // Resets the quest and its named counter.
    public final void reset() {
        super.reset();
        GameState.setStat(this.message, 0);
    }

    // Accepted once the named counter is positive; otherwise the named actor is flagged.
    public final void onTick() {
        if (this.update()) {
            return;
        }
        if (GameState.getStat(this.message) > 0) {
            this.accepted = true;
            this.update();
        } else {
            Actor monster = GameMap2.getInstance().findMonster(this.message);
            if (monster != null) {
                monster.setAggro(true);
            }
            this.accepted = false;
        }
    }
}
