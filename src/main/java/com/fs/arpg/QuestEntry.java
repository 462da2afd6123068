/*
 * Quest stage that is finished once the stat named by targetName is above zero, while npcName
 * picks the monster whose map marks show progress. readFrom reads the base quest data first and
 * then the two names in that order; onStart sets the start mark, and onTick swaps it for the
 * target mark until the stat is reached.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class QuestEntry extends Quest {
    private String npcName;
    private String targetName;

    public final void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        this.npcName = stream.readUTF();
        this.targetName = stream.readUTF();
    }

    public final void reset() {
        // The target stat is cleared before the base reset, so a restarted quest does not count an
        // earlier result.
        GameState.setStat(this.targetName, 0);
        super.reset();
    }

    public final void onStart() {
        Actor monster = GameMap2.getInstance().findMonster(this.npcName);
        if (monster != null) {
            monster.setStartMark(true);
        }
    }

    public final void onTick() {
        Actor monster = GameMap2.getInstance().findMonster(this.npcName);
        // If the inherited update returns true, none of the checks below run on this tick.
        if (update()) {
            return;
        }
        if (GameState.getStat(this.targetName) > 0) {
            // fulfilled is set before update is called again, and both marks are cleared once the
            // goal is met.
            fulfilled = true;
            update();
            if (monster != null) {
                monster.setTargetMark(false);
                monster.setStartMark(false);
            }
            return;
        }

        if (monster != null) {
            monster.setStartMark(false);
            monster.setTargetMark(true);
        }
        fulfilled = false;
    }

    public final int draw(Graphics g, int x, int y, int width) {
        // Once finished, the next stage draws in this one's place if there is one.
        if (fulfilled && nextStage != null) {
            return nextStage.draw(g, x, y, width);
        }

        StringBuffer buf = new StringBuffer();
        // The label names the NPC, or the target when the NPC name is null or empty, followed by a
        // finished or unfinished suffix; the row height is always 16.
        if (npcName != null && npcName.length() != 0) {
            buf.append("Và").append(npcName).append("Đối thoại");
        } else {
            buf.append("Và").append(targetName).append("Đối thoại");
        }
        if (fulfilled) {
            buf.append("( hoàn thành )");
        } else {
            buf.append("( Chưa xong )");
        }
        TextRenderer.getInstance().drawTextAt(g, buf.toString().toCharArray(), x, y + 3);
        return 16;
    }
}
