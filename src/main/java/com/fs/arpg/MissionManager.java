package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The quest list: every quest of the game, keyed by its id.
 */
public final class MissionManager {

    private static MissionManager instance;
    private ShortKeyMap missions = new ShortKeyMap(20);

    /**
     * Any read error ends loading quietly: quests read before it stay, and a missing file leaves
     * the list empty.
     */
    private MissionManager() {
        // /quest.dat (plain): s2 n | n x {s2 id, s2 type (createMission), Quest.readFrom record of that type}
        try {
            DataInputStream in = DrawUtil.openDataStream("/quest.dat");
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                // Unknown type numbers fall back to a plain Quest, and a plain record is then
                // read.
                Quest quest = createMission(in.readShort());
                quest.readFrom(in);
                missions.put(id, quest);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static MissionManager getInstance() {
        if (instance == null) {
            instance = new MissionManager();
        }
        return instance;
    }

    public final Quest getMission(short id) {
        return (Quest) missions.get(id);
    }

    // 0 plain quest, 1 kill counter, 2 talk to an NPC, 3 collect items, 4 group of sub-quests
    public static Quest createMission(int type) {
        switch (type) {
            case 1:
                return new KillMission();
            case 2:
                return new QuestEntry();
            case 3:
                return new CollectTask();
            case 4:
                return new TaskGroup();
            default:
                return new Quest();
        }
    }

    // Ticks every quest that is running (received and not yet completed).
    public final void tickAll() {
        int count = missions.size();
        for (int i = 0; i < count; i++) {
            Quest quest = (Quest) missions.valueAt(i);
            if (quest.started && !quest.completed) {
                quest.onTick();
            }
        }
    }

    public final void onItemUsed() {
        tickAll();
    }

    /** The quest log of the pause menu (page 3): the completed quests, or the ones under way; null when there are none. */
    public final Quest[] list(boolean done) {
        int count = missions.size(), n = 0;
        Quest[] found = new Quest[count];
        for (int i = 0; i < count; i++) {
            Quest quest = (Quest) missions.valueAt(i);
            // Done lists completed quests; otherwise it lists unfinished ones that are started or
            // fulfilled.
            if (done ? quest.completed : !quest.completed && (quest.fulfilled || quest.started)) {
                found[n++] = quest;
            }
        }
        Quest[] result = new Quest[n];
        System.arraycopy(found, 0, result, 0, n);
        // Callers get null, never an empty array.
        return n == 0 ? null : result;
    }

    public final void resetAll() {
        int count = missions.size();
        for (int i = 0; i < count; i++) {
            Quest quest = (Quest) missions.valueAt(i);
            quest.reset();
            // completed is cleared here whatever reset() does.
            quest.completed = false;
        }
    }

    // s2 n | n x {s2 id, bool started, bool completed, bool fulfilled}
    public final void save(DataOutputStream out) throws IOException {
        int count = missions.size();
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            Quest quest = (Quest) missions.valueAt(i);
            // Records follow map order; restore matches them by id, so the order need not survive.
            out.writeShort(missions.keyAt(i));
            out.writeBoolean(quest.started);
            out.writeBoolean(quest.completed);
            out.writeBoolean(quest.fulfilled);
        }
    }

    public final void restore(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            // An unknown id still has its three flags read, keeping the stream aligned; quests
            // absent from the save keep their current flags.
            Quest quest = getMission(in.readShort());
            boolean started = in.readBoolean();
            boolean completed = in.readBoolean();
            boolean fulfilled = in.readBoolean();
            if (quest != null) {
                quest.started = started;
                quest.completed = completed;
                quest.fulfilled = fulfilled;
            }
        }
    }
}
