package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A quest (mission) in the RPG. A quest may have a parent quest and
 * carries a list of reward entries (money, experience or items).
 */
public class Quest {

    public char[] title;
    public char[] description;
    public boolean completed;
    public short rewardId;
    public int rewardAmount;
    public boolean silent;
    public boolean accepted;
    public int[] steps;
    public Quest parent;
    boolean started;
    private String[] lines;
    private int currentStep;
    private int firstStepIndex;
    private int lastStep;
    private Item pendingItem = null;
    private short itemId = 0;

    public int getReward() {
        if (parent != null && parent.rewardAmount != 0) {
            if (accepted) {
                return parent.rewardAmount;
            }
            return rewardAmount;
        }
        return rewardAmount;
    }

    public void readFrom(DataInputStream dis) throws IOException {
        short parentId = dis.readShort();

        if (parentId >= 0) {
            parent = MissionManager.createMission(parentId);
            parent.readFrom(dis);
        }

        rewardAmount = dis.readShort();
        dis.readShort();
        dis.readShort();
        rewardId = dis.readShort();
        silent = dis.readBoolean();
        title = dis.readUTF().toCharArray();
        description = dis.readUTF().toCharArray();

        dis.readUTF();
        dis.readInt();

        steps = new int[dis.readShort()];
        DataInputStream diis = dis;
        Quest q = this;
        for (int i = 0; i < q.steps.length; i++) {
            int stepType = diis.readShort();

            q.steps[i] |= stepType << 24;
            switch (stepType) {
                case 0:
                    q.steps[i] |= diis.readInt() & 0xffff;
                    break;
                case 1:
                    q.steps[i] |= diis.readInt() & 0xffff;
                    break;
                case 2:
                    int itemLoadId = diis.readInt();
                    q.steps[i] |= (itemLoadId & 0xffff) << 8 | diis.readInt() & 0xff;
                    break;
            }
        }
    }

    public final boolean isFullyAccepted() {
        if (parent == null) {
            return accepted;
        }

        if (accepted && parent.accepted) {
            return true;
        }
        return false;
    }

    final boolean advance(int input) {
        if (currentStep - firstStepIndex >= 0) {
            int stepType = steps[currentStep - firstStepIndex] >>> 24;
            int amount = steps[currentStep - firstStepIndex] & 0xffff;
            switch (stepType) {
                case 0:
                    GameState.player.money += amount;
                    break;
                case 1:
                    GameState.player.addExp(amount);
                    break;
                case 2:
                    int count = steps[currentStep - firstStepIndex] & 255;
                    itemId = (short) (steps[currentStep - firstStepIndex] >> 8);
                    Item item = GameState.getItem(itemId);
                    if (Buff.isCombatBuff(itemId)) {
                        Buff itemAddon = Buff.shared;
                        itemAddon.template = item;
                        itemAddon.use();
                        StringBuffer buff;
                        (buff = new StringBuffer()).append("Đạt được");
                        buff.append(item.name);
                        buff.append("Đã sử dụng,");
                        buff.append(itemAddon.describeEffects());
                        GameState.hud.addMessage(buff.toString().toCharArray());
                    } else {
                        GameState.player.addItemCount(itemId, count);
                        if (item.tier == 8) {
                            pendingItem = item;
                        }
                    }
                    break;
            }
        }

        if (currentStep > lastStep - 1) {
            if (pendingItem != null) {
                StringBuffer buf = new StringBuffer("Đạt được {");
                buf.append(pendingItem.name).append("}, Chức năng: ");
                buf.append(pendingItem.description).append("Có ngay lập tức Phụ Ma không?");
                GameState.hud.dialogBox.pendingAction = 7 + 111;
                GameState.hud.dialogBox.showOptions(buf.toString().toCharArray());
                pendingItem = null;
                currentStep = -1;
                return false;
            } else {
                return true;
            }
        }

        if (currentStep == -1) {
            // Step -1: waiting for the answer to the enchant prompt
            if (input == 400) return true;
            if (input == 200) {
                currentStep--;
                GameState.hud.openEnchant(itemId);
            }
            return false;
        }

        if (currentStep == -2) {
            // Step -2: enchant screen open, close it on confirm
            if (input == 200) {
                GameState.hud.inMenu = false;
                return true;
            }
            return false;
        }

        // Normal forward step
        currentStep++;
        GameState.hud.dialogBox.show(lines[currentStep].toCharArray());
        return false;
    }

    public int draw(Graphics g, int x, int y, int width) {
        return 0;
    }

    public void reset() {
        started = false;
        accepted = false;

        if (parent != null) {
            parent.accepted = false;
            parent.reset();
        }
    }

    void onStart() {
    }

    /**
     * Updates the quest state each frame. If not yet accepted, calls the
     * parent's onStart (or its own). If accepted, calls the parent's onTick
     * and starts the quest once the parent is accepted too.
     * Returns {@code true} when the quest has been started.
     */
    public final boolean update() {
        if (!accepted) {
            if (parent != null) {
                parent.onStart();
            } else {
                onStart();
            }
            return false;
        }

        if (parent != null) {
            parent.onTick();

            if (parent.accepted) {
                start();
                return true;
            }
            return false;
        }

        start();
        return true;
    }

    public void onTick() {
    }

    public String[] getExtraLines() {
        return null;
    }

    public void onBegin() {
    }

    public final void start() {
        if (completed) {
            return;
        }

        if (title.length == 0) {
            return;
        }

        if (!silent) {
            GameState.addStat("Nhiệm vụ phụ", 1);
        }

        onBegin();
        int stepCount = steps.length;
        String[] extraLines = getExtraLines();

        if (extraLines != null) {
            firstStepIndex = 1 + extraLines.length;
            lines = new String[stepCount + firstStepIndex];
            System.arraycopy(extraLines, 0, lines, 0, extraLines.length);
            lines[extraLines.length] = new StringBuffer("Nhiệm vụ:")
                    .append(title).append(" ")
                    .append(TextTable.getInstance().getChars((short) 21)).toString();
        } else {
            firstStepIndex = 1;
            lines = new String[stepCount + firstStepIndex];
            lines[0] = new StringBuffer("Nhiệm vụ:").append(title)
                    .append(" ").append(TextTable.getInstance().getChars((short) 21)).toString();
        }

        currentStep = 0;
        lastStep = lines.length - 1;

        for (int i = 0; i < stepCount; i++) {
            switch (steps[i] >>> 24) {
                case 0:
                    lines[i + firstStepIndex] = new StringBuffer("Đạt được tiền tài")
                            .append(steps[i] & 0xffff).toString();
                    break;
                case 1:
                    lines[i + firstStepIndex] = new StringBuffer("Lấy được kinh nghiệm")
                            .append(steps[i] & 0xffff).toString();
                    break;
                case 2:
                    Item item = GameState.getItem((short) (steps[i] >> 8));
                    int itemCount = steps[i] & 0xff;
                    lines[i + firstStepIndex] = new StringBuffer("Đạt được")
                            .append(item.name).append(itemCount).append("Cái").toString();
                    break;
            }
        }

        if (lines.length > 0) {
            GameState.hud.dialogBox.close();
            GameState.hud.quest = this;
            GameState.hud.dialogBox.show(lines[currentStep].toCharArray());
        }

        started = false;
    }
}
