/*
 * Tracks the player's achievements and lifetime records in one shared instance. Achievements are
 * ids 0–37, split into four tiers of parallel tables. refresh compares the player's level and
 * named counters from GameState against each tier's targets. It stamps newly met ids with the
 * current tick, grants rewards and adds points. getSortedIds and getDescription feed the display
 * with the newest unlocks first, while saveState and loadState move flags, times, records and a
 * counter snapshot in one fixed order that both must keep.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PlayerProgress {

    private static PlayerProgress instance;
    private String[] statLines;
    private int maxDamage;
    public int maxMoney;
    public int maxLevel;
    public int truongGiacTime;
    public int laBoTime;
    public int dongTracTime;
    public int dienViTime;
    public int vienThieuTime;
    public int haHauDonTime;
    public int huaTruTime;
    public int truongHopTime;
    /**
     * Snapshot of the named counters, keyed by name; saveState refills it from GameState,
     * loadState adds the saved entries to it and reset empties it.
     */
    private Hashtable statValues = new Hashtable();
    private String[] statNames = {
        "Thăng cấp", "Đập bình rượu", "Đập thùng gỗ", "Đạt được thẻ võ tướng", "Đạt được trang bị", "Mua tiền", "Tiền hiện có", "Mở khóa",
        "Nhiệm vụ phụ", "Tiêu diệt bộ binh", "Tiêu diệt kỵ binh", "Tiêu diệt cung tiễn", "Tiêu diệt kẻ địch", "Hồi sinh lần thứ nhất",
        "Chế tạo trang bị", "Vũ khí tuyệt phẩm", "Trang bị tuyệt phẩm", "Thuốc hồi phục", "Phát Tất Sát Kỹ", "Hoàn thành ngụy trang",
        "Thoát lui về sau", "Tìm được Tiểu Phượng", "Mang Thác Hải về"
    };
    /**
     * Per-id ordering key: the tick an achievement was unlocked, or after reset the values 64 down
     * to 1, so id 0 holds 64 and id 1 holds 63; it has 64 slots though only ids 0–37 have table
     * entries.
     */
    private long[] unlockTimes;
    public int score;
    /**
     * Bit n is set when id n was unlocked during the latest refresh, which clears it first; ids up
     * to 37 fit in a long.
     */
    long unlockedMask;
    public String[] titles = {
        "Thăng cấp!", "10 cấp", "20 cấp", "30 cấp", "40 cấp", "50 cấp",
        "60 cấp", "70 cấp", "80 cấp", "90 cấp", "Đại viên mãn", "Kiêng rượu tiêu sầu",
        "Phá hoại", "Vũ dũng", "Tài nghệ trấn áp quần hùng", "Một cái cũng không thể thiếu",
        "Chúc mừng phát tài", "Núi vàng núi bạc", "Phú khả địch quốc", "Thợ khóa", "Thần kỳ",
        "Nhiệm vụ phụ hoàn thành", "Nhiệt tâm", "Khát máu", "Không thể phá vỡ", "Bước vạn dặm",
        "Hóa thân vi ma", "Bay thành thần", "Hồi sinh máu tại chỗ", "Học nghề rèn", "Bậc thầy vũ khí",
        "Không còn hòa thượng", "Thuốc không thể ngừng", "Bản lĩnh thần kỹ", "Bậc thầy ngụy trang",
        "Sinh mệnh mong manh", "Dũng cảm", "Cứu thế giới"
    };
    private String[] descriptions = {
        "Đẳng cấp đạt tới 2 cấp.", "Đẳng cấp đạt tới 10 cấp.", "Đẳng cấp đạt tới 20 cấp.", "Đẳng cấp đạt tới 30 cấp.", "Đẳng cấp đạt tới 40 cấp.",
        "Đẳng cấp đạt tới 50 cấp.", "Đẳng cấp đạt tới 60 cấp.", "Đẳng cấp đạt tới 70 cấp.", "Đẳng cấp đạt tới 80 cấp.", "Đẳng cấp đạt tới 90 cấp.",
        "Đẳng cấp đạt tới 100 cấp.", "Đập nát 50 bình rượu.", "Đập nát 50 chiếc thùng gỗ.", "Đạt được thẻ võ tướng thứ nhất.",
        "Đạt được tất cả thẻ võ tướng.", "Đạt được tất cả trang bị", "Mua sắm tiền tài lần đầu",
        "Tài phú đạt tới 10 vạn", "Tài phú đạt tới 50 vạn", "Mở khóa lần đầu",
        "Mở 15 bảo rương bị khóa", "Nhiệm vụ phụ đầu tiên", "Hoàn thành 10 nhiệm vụ phụ",
        "Tiêu diệt 50 bộ binh", "Tiêu diệt 50 kỵ binh", "Tiêu diệt 50 binh cung tiễn",
        "Tiêu diệt 500 kẻ địch", "Tiêu diệt 1000 kẻ địch", "Hồi sinh lần thứ nhất.", "Chế tạo trang bị lần đầu.",
        "Có thể chế tạo vũ khí tuyệt phẩm.", "Tất cả các gói đều là tuyệt phẩm.", "Sử dụng 50 viên thuốc hồi phục",
        "Phát 100 Tất Sát Kỹ", "Hoàn thành nhiệm vụ phụ đánh cắp tin tình báo", "Hoàn thành nhiệm vụ phụ Thoát Ly Phụng Chưởng",
        "Hoàn thành tìm kiếm Tiểu Phượng", "Bem Tiểu Phượng về cho Thác Hải"
    };
    private String[] rewardNotes = {
        "", "", "", "", "", "", "", "", "", "", "20000 kim", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "20000 kim", "", "Thần Thủy *10", "", "", "", ""
    };
    /**
     * Points added to score when an id is claimed; like titles, descriptions and rewardNotes it
     * holds 38 entries indexed by achievement id.
     */
    public short[] pointValues = {
        10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 150, 15, 50, 100, 100, 100,
        50, 100, 150, 20, 100, 15, 100, 25, 25, 25, 80, 150, 50, 50, 100,
        10, 100, 50, 20, 50, 70, 100
    };
    /**
     * An id is set here once and is cleared only by reset or loadState, so each achievement is
     * rewarded at most once between those calls.
     */
    public boolean[] claimed = new boolean[64];
    /**
     * Level tier: id primaryIds[i] unlocks when the player's level reaches primaryThresholds[i];
     * here ids equal their positions 0–10.
     */
    private int[] primaryIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private short[] primaryThresholds = {
        2, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100
    };
    /**
     * The other three tiers each use three parallel arrays of id, target and index into statNames
     * of the counter compared, so position 0 of this tier means id 11 unlocks when counter
     * statNames[1] reaches 50.
     */
    private int[] secondaryIds = {
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    private int[] secondaryValues = {
        50, 50, 1, 9, 46, 1, 100000, 500000, 1, 15
    };
    private int[] secondaryStatIdx = {
        1, 2, 3, 3, 4, 5, 6, 6, 7, 7
    };
    private int[] tertiaryIds = {
        21, 22, 23, 24, 25, 26, 27, 34, 35, 36, 37
    };
    private int[] tertiaryValues = {
        1, 10, 50, 50, 50, 500, 1000, 1, 1, 1, 1
    };
    private int[] tertiaryStatIdx = {
        8, 8, 9, 10, 11, 12, 12, 19, 20, 21, 22
    };
    private int[] quaternaryIds = {
        28, 29, 30, 31, 32, 33
    };
    private int[] quaternaryValues = {
        1, 1, 5, 20, 50, 100
    };
    private int[] quaternaryStatIdx = {
        13, 14, 15, 16, 17, 18
    };

    private PlayerProgress() {
        statLines = new String[12];
        unlockTimes = new long[64];
    }

    public static PlayerProgress getInstance() {
        if (instance == null) {
            instance = new PlayerProgress();
        }
        return instance;
    }

    /**
     * Rebuilds and returns the same 12-slot array on each call, so a caller holding an earlier
     * result sees it overwritten; slots 0–3 hold the records and the kill counter, slots 4–11 hold
     * times from formatSeconds or "Không" when a time is zero.
     */
    public final String[] getStatLines() {
        statLines[0] = new StringBuffer().append(maxDamage).toString();
        statLines[1] = new StringBuffer().append(maxMoney).toString();
        statLines[2] = new StringBuffer().append(maxLevel).toString();
        statLines[3] = new StringBuffer().append(GameState.getStat("Tiêu diệt kẻ địch")).toString();
        statLines[4] = truongGiacTime == 0 ? "Không" : formatSeconds(truongGiacTime);
        statLines[5] = laBoTime == 0 ? "Không" : formatSeconds(laBoTime);
        statLines[6] = dongTracTime == 0 ? "Không" : formatSeconds(dongTracTime);
        statLines[7] = dienViTime == 0 ? "Không" : formatSeconds(dienViTime);
        statLines[8] = vienThieuTime == 0 ? "Không" : formatSeconds(vienThieuTime);
        statLines[9] = haHauDonTime == 0 ? "Không" : formatSeconds(haHauDonTime);
        statLines[10] = huaTruTime == 0 ? "Không" : formatSeconds(huaTruTime);
        statLines[11] = truongHopTime == 0 ? "Không" : formatSeconds(truongHopTime);
        return statLines;
    }

    /**
     * Below a minute only seconds are shown, otherwise minutes and the remainder, so 45 gives
     * "45s" and 75 gives "1m15s".
     */
    private static String formatSeconds(int seconds) {
        if (seconds < 60) {
            return new StringBuffer().append(seconds).append("s").toString();
        }
        return new StringBuffer().append(seconds / 60).append("m").append(seconds % 60).append("s").toString();
    }

    /**
     * Keeps the largest damage seen; an equal value just rewrites the same number.
     */
    public final void recordDamage(int damage) {
        if (maxDamage > damage) {
            return;
        }
        maxDamage = damage;
    }

    /**
     * Layout: 64 pairs of long time and boolean claimed, then score, then eleven ints for the
     * records and times in declaration order, then a short count and that many pairs of UTF name
     * and short value. loadState reads exactly this order. An exception stops the writing and is
     * ignored.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            int length = unlockTimes.length;
            for (int i = 0; i < length; i++) {
                stream.writeLong(unlockTimes[i]);
                stream.writeBoolean(claimed[i]);
            }
            stream.writeInt(score);
            stream.writeInt(maxDamage);
            stream.writeInt(maxMoney);
            stream.writeInt(maxLevel);
            stream.writeInt(truongGiacTime);
            stream.writeInt(laBoTime);
            stream.writeInt(dongTracTime);
            stream.writeInt(dienViTime);
            stream.writeInt(vienThieuTime);
            stream.writeInt(haHauDonTime);
            stream.writeInt(huaTruTime);
            stream.writeInt(truongHopTime);
            int count = 0;
            // Refreshes the snapshot from GameState so each named counter is current before it is
            // written.
            int statCount = statNames.length;
            for (int i = 0; i < statCount; i++) {
                int value = GameState.getStat(statNames[i]);
                statValues.put(statNames[i], new Integer(value));
            }
            // only entries with a positive value are written
            Enumeration values = statValues.elements();
            while (values.hasMoreElements()) {
                if (((Integer) values.nextElement()).intValue() > 0) {
                    count++;
                }
            }
            // The count pass and the write pass apply the same positive filter to the same table,
            // so the count matches the entries that follow it.
            stream.writeShort(count);
            Enumeration names = statValues.keys();
            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                int value;
                if ((value = ((Integer) statValues.get(key)).intValue()) > 0) {
                    stream.writeUTF(key);
                    // writeShort keeps only the low 16 bits of each value.
                    stream.writeShort(value);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the layout written by saveState. If a read fails partway, fields read before the
     * failure keep their new values and the rest keep their old ones. Loaded counters are merged
     * into statValues without clearing it first.
     */
    public final void loadState(DataInputStream stream) {
        try {
            int length = unlockTimes.length;
            for (int i = 0; i < length; i++) {
                unlockTimes[i] = stream.readLong();
                claimed[i] = stream.readBoolean();
            }
            score = stream.readInt();
            maxDamage = stream.readInt();
            maxMoney = stream.readInt();
            maxLevel = stream.readInt();
            truongGiacTime = stream.readInt();
            laBoTime = stream.readInt();
            dongTracTime = stream.readInt();
            dienViTime = stream.readInt();
            vienThieuTime = stream.readInt();
            haHauDonTime = stream.readInt();
            huaTruTime = stream.readInt();
            truongHopTime = stream.readInt();
            short entries = stream.readShort();
            for (int i = 0; i < entries; i++) {
                String name = stream.readUTF();
                short value = stream.readShort();
                statValues.put(name, new Integer(value));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts from the id's description. For ids past the level tier, it finds the id's position in
     * its tier and, when that target exceeds 2 and the id is unclaimed, appends
     * "&(current/target)". For example, id 11 is position 0 of the secondary tier, so counter
     * statNames[1] is read against 50, giving something like "&(12/50)". A non-empty reward note,
     * as for id 10, is appended last.
     */
    public final char[] getDescription(int index) {
        StringBuffer desc;
        (desc = new StringBuffer()).append(descriptions[index]);
        if (index >= primaryIds.length) {
            if (index < primaryIds.length + secondaryIds.length) {
                int foundAt = indexOf(index, secondaryIds);
                if (secondaryValues[foundAt] > 2 && !claimed[index]) {
                    desc.append("&(").append(GameState.getStat(statNames[secondaryStatIdx[foundAt]])).append("/").append(secondaryValues[foundAt]).append(")");
                }
            } else if (index < primaryIds.length + secondaryIds.length + tertiaryIds.length - 2) {
                int foundAt = indexOf(index, tertiaryIds);
                if (tertiaryValues[foundAt] > 2 && !claimed[index]) {
                    desc.append("&(").append(GameState.getStat(statNames[tertiaryStatIdx[foundAt]])).append("/").append(tertiaryValues[foundAt]).append(")");
                }
            } else {
                int foundAt = indexOf(index, quaternaryIds);
                if (quaternaryValues[foundAt] > 2 && !claimed[index]) {
                    desc.append("&(").append(GameState.getStat(statNames[quaternaryStatIdx[foundAt]])).append("/").append(quaternaryValues[foundAt]).append(")");
                }
            }
        }
        if (rewardNotes[index].length() > 0) {
            desc.append("& Ban thưởng: ").append(rewardNotes[index]);
        }
        return desc.toString().toCharArray();
    }

    /**
     * Linear search that returns the first position of value, or 0 when it is absent, so a missing
     * id reads its tier's first entry.
     */
    private static int indexOf(int value, int[] array) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (value == array[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Clears claims, records, score and the counter snapshot, and seeds unlockTimes with falling
     * values so getSortedIds lists never-unlocked ids in ascending id order.
     */
    public final void reset() {
        claimed = new boolean[64];
        unlockTimes = new long[64];
        for (int i = 0; i < 64; i++) {
            unlockTimes[i] = 64 - i;
        }
        score = 0;
        maxMoney = maxLevel = maxDamage = 0;
        maxLevel = 0;
        truongGiacTime = 0;
        laBoTime = 0;
        dongTracTime = 0;
        dienViTime = 0;
        vienThieuTime = 0;
        haHauDonTime = 0;
        huaTruTime = 0;
        truongHopTime = 0;
        statValues.clear();
    }

    /**
     * Copies the tier's id table so that sorting never reorders the table itself; a tier outside
     * 0–3 leaves ids null, and reading its length then throws NullPointerException.
     */
    public final int[] getSortedIds(int tier) {
        int[] ids = null;
        if (tier == 0) {
            ids = new int[primaryIds.length];
            System.arraycopy(primaryIds, 0, ids, 0, ids.length);
        }
        if (tier == 1) {
            ids = new int[secondaryIds.length];
            System.arraycopy(secondaryIds, 0, ids, 0, ids.length);
        }
        if (tier == 2) {
            ids = new int[tertiaryIds.length];
            System.arraycopy(tertiaryIds, 0, ids, 0, ids.length);
        }
        if (tier == 3) {
            ids = new int[quaternaryIds.length];
            System.arraycopy(quaternaryIds, 0, ids, 0, ids.length);
        }
        // sort descending by unlock time, swapping with XOR
        int length = ids.length;
        // Exchange sort, quadratic in tier size; i and j are always different slots, so the XOR
        // swap keeps both values, equal ones included; newer unlocks carry larger ticks and come
        // first.
        for (int i = 0; i < length; i++) {
            for (int j = i + 1; j < length; j++) {
                if (unlockTimes[ids[i]] < unlockTimes[ids[j]]) {
                    ids[i] ^= ids[j];
                    ids[j] ^= ids[i];
                    ids[i] ^= ids[j];
                }
            }
        }
        return ids;
    }

    /**
     * Walks one tier's parallel arrays. Each unclaimed id whose counter is at least its target is
     * stamped with GameCanvas.lastTick, marked claimed, rewarded, flagged in unlockedMask and
     * scored from pointValues.
     */
    private void checkAchievements(int[] ids, int[] statIdx, int[] values) {
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            if (!claimed[ids[i]] && GameState.getStat(statNames[statIdx[i]]) >= values[i]) {
                unlockTimes[ids[i]] = GameCanvas.lastTick;
                claimed[ids[i]] = true;
                grantReward(ids[i]);
                unlockedMask |= 1L << ids[i];
                score += pointValues[ids[i]];
            }
        }
    }

    /**
     * Needs GameState.player set. Clearing the mask first makes it report only this call's
     * unlocks. The level tier is checked inline, so a player at level 25 claims ids 0, 1 and 2 in
     * one call, and then the three counter tiers follow in order.
     */
    public final void refresh() {
        unlockedMask = 0L;
        int length = primaryIds.length;
        for (int i = 0; i < length; i++) {
            if (!claimed[primaryIds[i]] && GameState.player.getLevel() >= primaryThresholds[i]) {
                unlockTimes[primaryIds[i]] = GameCanvas.lastTick;
                claimed[primaryIds[i]] = true;
                grantReward(primaryIds[i]);
                unlockedMask |= 1L << primaryIds[i];
                score += pointValues[primaryIds[i]];
            }
        }
        checkAchievements(secondaryIds, secondaryStatIdx, secondaryValues);
        checkAchievements(tertiaryIds, tertiaryStatIdx, tertiaryValues);
        checkAchievements(quaternaryIds, quaternaryStatIdx, quaternaryValues);
    }

    /**
     * Only ids 10, 31 and 33 carry a reward: 10 and 31 add 20000 money, while 33 adds 10 of item
     * 17; each is followed by a dialog message, and other ids do nothing.
     */
    private static void grantReward(int index) {
        switch (index) {
            case 10:
            case 31:
                GameState.player.money += 20000;
                GameState.hud.dialogBox.show("Đạt được 20000 kim".toCharArray());
                return;
            case 33:
                GameState.player.addItemCount((short) 17, 10);
                GameState.hud.dialogBox.show("Đạt được 10 Thần Thủy".toCharArray());
                break;
            default:
                break;
        }
    }
}
