package com.fs.arpg;

public final class Condition implements Loadable {

    private int type;
    private int intValue;
    private String stringValue;
    private short shortValue;
    private int threshold;
    private short targetId;
    private int requiredLevel;

    Condition(int type) {
        targetId = 0;
        this.type = type;
    }

    public final void readFrom(ByteReader reader) {
        switch (type) {
            case 0:
                intValue = reader.readInt();
                break;
            case 1:
                stringValue = reader.readString();
                break;
            case 3:
                targetId = reader.readShort();
                break;
            case 4:
                targetId = reader.readShort();
                break;
            case 5:
                targetId = reader.readShort();
                break;
            case 6:
                shortValue = reader.readShort();
                threshold = reader.readByte();
                break;
            case 7:
                requiredLevel = reader.readInt();
                break;
            case 8:
                targetId = reader.readShort();
                break;
            case 9:
                break;
            default:
                break;
        }
    }

    public final int getCount() {
        switch (type) {
            case 0:
                // constant
                return intValue;
            case 1:
                // lookup stat value
                return GameState.getStat(stringValue);
            case 3:
                // has completed quest
                if (MissionManager.getInstance().getMission(targetId).completed) {
                    return 1;
                }
                return 0;
            case 4:
                // has completed AND accepted
                Quest mission;
                if ((mission = MissionManager.getInstance().getMission(targetId)).completed
                        && mission.accepted) {
                    return 1;
                }
                return 0;
            case 5:
                // NOT completed, but accepted or started
                if (!(mission = MissionManager.getInstance().getMission((short)targetId)).completed &&
                        (mission.accepted || mission.started)) {
                    return 1;
                }
                return 0;
            case 6:
                // player stat >= threshold
                if (GameState.player.getItemCount(shortValue) >= threshold) {
                    return 1;
                }
                return 0;
            case 7:
                // player money >= requiredLevel
                if (GameState.player.money >= requiredLevel) {
                    return 1;
                }
                return 0;
            case 8:
                // has started quest
                if (MissionManager.getInstance().getMission(targetId).started) {
                    return 1;
                }
                return 0;
            case 9:
                return GameState.player.getInventorySize();
            case 2:
            default:
                return 0;
        }
    }
}
