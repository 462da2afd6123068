/*
 * Reads one typed test from a byte stream and turns it into an int on demand. The constructor
 * fixes the type, readFrom consumes only the bytes that type owns, and evaluate switches on the
 * same type to return a constant, a named stat, a 0/1 answer about a quest, an item count or
 * money, or the inventory size. evaluate relies on the fields readFrom filled, so readFrom must
 * run first.
 */
package com.fs.arpg;

public final class Condition implements Loadable {

    /**
     * Selects both the bytes readFrom consumes and the test evaluate applies; 2, 9 and any
     * unlisted value read nothing, and 2 and unlisted values evaluate to 0.
     */
    private int type;
    private int constant;
    private String statName;
    private short itemId;
    private int minCount;
    private short questId;
    private int minMoney;

    Condition(int type) {
        questId = 0;
        this.type = type;
    }

    /**
     * Must consume exactly this type's bytes so the next record in the shared stream starts in the
     * right place.
     */
    public final void readFrom(ByteReader reader) {
        switch (type) {
            case 0:
                constant = reader.readInt();
                break;
            case 1:
                statName = reader.readString();
                break;
            case 3:
                questId = reader.readShort();
                break;
            case 4:
                questId = reader.readShort();
                break;
            case 5:
                questId = reader.readShort();
                break;
            case 6:
                itemId = reader.readShort();
                // The minimum count comes from a single byte after the short item id.
                minCount = reader.readByte();
                break;
            case 7:
                minMoney = reader.readInt();
                break;
            case 8:
                questId = reader.readShort();
                break;
            case 9:
                break;
            default:
                break;
        }
    }

    /**
     * Types 3 to 8 return 1 or 0, so callers can use the result as a flag or compare it like the
     * numeric types 0, 1 and 9.
     */
    public final int evaluate() {
        switch (type) {
            case 0:
                // constant
                return constant;
            case 1:
                // lookup stat value
                return GameState.getStat(statName);
            case 3:
                // has completed quest
                if (MissionManager.getInstance().getMission(questId).completed) {
                    return 1;
                }
                return 0;
            case 4:
                // has completed AND fulfilled
                Quest mission;
                if ((mission = MissionManager.getInstance().getMission(questId)).completed
                        && mission.fulfilled) {
                    return 1;
                }
                return 0;
            case 5:
                // NOT completed, but fulfilled or started
                if (!(mission = MissionManager.getInstance().getMission(questId)).completed &&
                        (mission.fulfilled || mission.started)) {
                    return 1;
                }
                return 0;
            case 6:
                // player has at least minCount of the item
                if (GameState.player.getItemCount(itemId) >= minCount) {
                    return 1;
                }
                return 0;
            case 7:
                // player money >= minMoney
                if (GameState.player.money >= minMoney) {
                    return 1;
                }
                return 0;
            case 8:
                // has started quest
                if (MissionManager.getInstance().getMission(questId).started) {
                    return 1;
                }
                return 0;
            case 9:
                // Unlike the other player tests this returns a count rather than 0 or 1.
                return GameState.player.getInventorySize();
            case 2:
            default:
                return 0;
        }
    }
}
