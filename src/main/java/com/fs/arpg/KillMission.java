package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class KillMission extends Quest {

    private String targetName;

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.targetName = dis.readUTF();
    }

    // Resets the quest and its named counter.
    public final void reset() {
        super.reset();
        // Clearing the counter means kills made before the reset no longer count.
        GameState.setStat(this.targetName, 0);
    }

    // Accepted once the named counter is positive; otherwise the named actor is flagged.
    public final void onTick() {
        // When update returns true, nothing else is done this tick.
        if (this.update()) {
            return;
        }
        if (GameState.getStat(this.targetName) > 0) {
            this.fulfilled = true;
            this.update();
        } else {
            // No mark is set when no monster with that name is found.
            Actor monster = GameMap2.getInstance().findMonster(this.targetName);
            if (monster != null) {
                monster.setTargetMark(true);
            }
            this.fulfilled = false;
        }
    }
}
