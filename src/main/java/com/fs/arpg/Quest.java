/*
 * Holds one quest's text, progress flags and reward list, reads them from a data stream, and plays
 * the rewards out as a sequence of dialog lines. A quest may chain a nextStage, read recursively
 * before its own fields. update drives the chain per frame through the onStart and onTick hooks,
 * which subclasses can override, and once the right stage is fulfilled showRewards builds the
 * lines array and shows the first line in the HUD dialog. advance then steps through those lines,
 * granting each reward as its line is passed, and can end in an enchant prompt for items of kind
 * 8.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A quest (mission) in the RPG. A quest may have a next stage and
 * carries a list of reward entries (money, experience or items).
 */
public class Quest {

    public char[] title;
    public char[] description;
    public boolean completed;
    public short rewardId;
    public int rewardAmount;
    public boolean silent;
    public boolean fulfilled;
    /**
     * Each entry packs the reward type in the top 8 bits; for types 0 (money) and 1 (experience)
     * the low 16 bits are the amount, for type 2 (item) bits 8 to 23 hold the item id and the low
     * 8 bits the count, e.g. item 300 with count 5 packs to 0x02012C05.
     */
    public int[] rewards;
    public Quest nextStage;
    boolean started;
    private String[] lines;
    /**
     * Index into lines of the line on screen; -1 and -2 mark the enchant prompt and enchant screen
     * phases.
     */
    private int currentStep;
    /**
     * Reward i is shown at lines[i + firstRewardLine], so currentStep - firstRewardLine picks the
     * reward granted at that step.
     */
    private int firstRewardLine;
    private int lastLine;
    private Item pendingItem = null;
    private short itemId = 0;

    /**
     * With a next stage that has a nonzero rewardAmount, that stage's amount applies once this
     * stage is fulfilled; in every other case this stage's own amount is returned.
     */
    public int getReward() {
        if (nextStage != null && nextStage.rewardAmount != 0) {
            if (fulfilled) {
                return nextStage.rewardAmount;
            }
            return rewardAmount;
        }
        return rewardAmount;
    }

    public void readFrom(DataInputStream dis) throws IOException {
        // A negative type means no next stage; otherwise the stage is created by type and read
        // from the same stream before this quest's own fields, so the data must nest in that
        // order.
        short nextStageType = dis.readShort();

        if (nextStageType >= 0) {
            nextStage = MissionManager.createMission(nextStageType);
            nextStage.readFrom(dis);
        }

        rewardAmount = dis.readShort();
        // These two shorts, and the string and int further down, are read only to keep the stream
        // aligned.
        dis.readShort();
        dis.readShort();
        rewardId = dis.readShort();
        silent = dis.readBoolean();
        title = dis.readUTF().toCharArray();
        description = dis.readUTF().toCharArray();

        dis.readUTF();
        dis.readInt();

        rewards = new int[dis.readShort()];
        for (int i = 0; i < rewards.length; i++) {
            int rewardType = dis.readShort();

            // New array slots start at 0, so OR-ing builds the packed value; a type other than 0,
            // 1 or 2 reads no payload and keeps only the type bits.
            rewards[i] |= rewardType << 24;
            switch (rewardType) {
                case 0:
                    rewards[i] |= dis.readInt() & 0xffff;
                    break;
                case 1:
                    rewards[i] |= dis.readInt() & 0xffff;
                    break;
                case 2:
                    int rewardItemId = dis.readInt();
                    // Only the low 16 bits of the id and the low 8 bits of the count are kept.
                    rewards[i] |= (rewardItemId & 0xffff) << 8 | dis.readInt() & 0xff;
                    break;
            }
        }
    }

    /**
     * Without a next stage only this stage's flag counts; with one, both stages must be fulfilled.
     */
    public final boolean isFullyFulfilled() {
        if (nextStage == null) {
            return fulfilled;
        }

        if (fulfilled && nextStage.fulfilled) {
            return true;
        }
        return false;
    }

    /**
     * Takes an input code while the reward dialog is open and returns true when the sequence is
     * over. It first grants the reward whose line is on screen; nothing is granted on the title or
     * extra lines, nor in the -1 and -2 phases, because firstRewardLine is at least 1. It then
     * ends, opens the enchant prompt, handles a prompt phase or moves to the next line.
     */
    final boolean advance(int input) {
        if (currentStep - firstRewardLine >= 0) {
            int rewardType = rewards[currentStep - firstRewardLine] >>> 24;
            int amount = rewards[currentStep - firstRewardLine] & 0xffff;
            switch (rewardType) {
                case 0:
                    GameState.player.money += amount;
                    break;
                case 1:
                    GameState.player.addExp(amount);
                    break;
                case 2:
                    int count = rewards[currentStep - firstRewardLine] & 255;
                    // The shift moves the id into the low 16 bits and the short cast drops the
                    // type bits above them.
                    itemId = (short) (rewards[currentStep - firstRewardLine] >> 8);
                    Item item = GameState.getItem(itemId);
                    // Items accepted by Buff.isCombatBuff are used at once through the shared Buff
                    // instead of entering the inventory, and a HUD message lists their effects.
                    if (Buff.isCombatBuff(itemId)) {
                        Buff buff = Buff.shared;
                        buff.template = item;
                        buff.use();
                        StringBuffer message;
                        (message = new StringBuffer()).append("Đạt được");
                        message.append(item.name);
                        message.append("Đã sử dụng,");
                        message.append(buff.describeEffects());
                        GameState.hud.addMessage(message.toString().toCharArray());
                    } else {
                        GameState.player.addItemCount(itemId, count);
                        // Kept so the enchant prompt appears after the last line; a later kind 8
                        // item replaces an earlier one.
                        if (item.kind == 8) {
                            pendingItem = item;
                        }
                    }
                    break;
            }
        }

        // Fires once the last line has been passed, e.g. with a title and two rewards lastLine is
        // 2, so it triggers on the call made while currentStep is 2, after that reward was
        // granted.
        if (currentStep > lastLine - 1) {
            if (pendingItem != null) {
                StringBuffer buf = new StringBuffer("Đạt được {");
                buf.append(pendingItem.name).append("}, Chức năng: ");
                buf.append(pendingItem.description).append("Có ngay lập tức Phụ Ma không?");
                GameState.hud.dialogBox.pendingAction = 118;
                GameState.hud.dialogBox.showOptions(buf.toString().toCharArray());
                pendingItem = null;
                // Step -1 routes later input to the prompt branch below.
                currentStep = -1;
                return false;
            } else {
                return true;
            }
        }

        if (currentStep == -1) {
            // Step -1: waiting for the answer to the enchant prompt
            if (input == 400) return true;
            // Input 200 moves to step -2 and opens enchanting for itemId, the id of the last item
            // reward processed; any input other than 200 or 400 keeps waiting.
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
        // Stays in range because the end check above already returned once currentStep reached
        // lastLine.
        GameState.hud.dialogBox.show(lines[currentStep].toCharArray());
        return false;
    }

    public int draw(Graphics g, int x, int y, int width) {
        return 0;
    }

    /**
     * Clears started and fulfilled down the whole chain but leaves completed as it is.
     */
    public void reset() {
        started = false;
        fulfilled = false;

        if (nextStage != null) {
            nextStage.fulfilled = false;
            nextStage.reset();
        }
    }

    void onStart() {
    }

    /**
     * Updates the quest state each frame. If not yet fulfilled, calls the
     * next stage's onStart (or its own). If fulfilled, calls the next stage's onTick
     * and shows the rewards once the next stage is fulfilled too.
     * Returns {@code true} when the rewards have been shown.
     */
    public final boolean update() {
        if (!fulfilled) {
            if (nextStage != null) {
                nextStage.onStart();
            } else {
                onStart();
            }
            return false;
        }

        if (nextStage != null) {
            nextStage.onTick();

            if (nextStage.fulfilled) {
                showRewards();
                return true;
            }
            return false;
        }

        showRewards();
        return true;
    }

    public void onTick() {
    }

    public String[] getExtraLines() {
        return null;
    }

    public void onBegin() {
    }

    /**
     * Does nothing for a completed quest or one with an empty title. Otherwise lines become the
     * optional getExtraLines text, a title line, then one line per reward; currentStep is reset to
     * 0 and this quest is stored in the HUD before its first line is shown.
     */
    public final void showRewards() {
        if (completed) {
            return;
        }

        if (title.length == 0) {
            return;
        }

        // Silent quests are not counted in the stat.
        if (!silent) {
            GameState.addStat("Nhiệm vụ phụ", 1);
        }

        onBegin();
        int rewardCount = rewards.length;
        String[] extraLines = getExtraLines();

        if (extraLines != null) {
            // E.g. two extra lines put the title at index 2 and the first reward at index 3.
            firstRewardLine = 1 + extraLines.length;
            lines = new String[rewardCount + firstRewardLine];
            System.arraycopy(extraLines, 0, lines, 0, extraLines.length);
            lines[extraLines.length] = new StringBuffer("Nhiệm vụ:")
                    .append(title).append(" ")
                    .append(TextTable.getInstance().getChars((short) 21)).toString();
        } else {
            firstRewardLine = 1;
            lines = new String[rewardCount + firstRewardLine];
            lines[0] = new StringBuffer("Nhiệm vụ:").append(title)
                    .append(" ").append(TextTable.getInstance().getChars((short) 21)).toString();
        }

        currentStep = 0;
        // advance ends the sequence once currentStep reaches this last index.
        lastLine = lines.length - 1;

        for (int i = 0; i < rewardCount; i++) {
            switch (rewards[i] >>> 24) {
                case 0:
                    lines[i + firstRewardLine] = new StringBuffer("Đạt được tiền tài")
                            .append(rewards[i] & 0xffff).toString();
                    break;
                case 1:
                    lines[i + firstRewardLine] = new StringBuffer("Lấy được kinh nghiệm")
                            .append(rewards[i] & 0xffff).toString();
                    break;
                case 2:
                    // Same unpacking as advance: the short cast of rewards[i] >> 8 gives the item
                    // id.
                    Item item = GameState.getItem((short) (rewards[i] >> 8));
                    int itemCount = rewards[i] & 0xff;
                    lines[i + firstRewardLine] = new StringBuffer("Đạt được")
                            .append(item.name).append(itemCount).append("Cái").toString();
                    break;
            }
        }

        if (lines.length > 0) {
            // Closing any open dialog first lets the first line replace it.
            GameState.hud.dialogBox.close();
            GameState.hud.quest = this;
            GameState.hud.dialogBox.show(lines[currentStep].toCharArray());
        }

        // Only started is cleared here; completed is not set.
        started = false;
    }
}
