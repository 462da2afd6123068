/*
 * Reads a skill record, keeping its name, type, repeat flag, animation and a compact copy of its
 * effect list, and skipping the rest. start walks that list and adds each stat delta to the hero;
 * stop walks it again and subtracts the same deltas. The active flag makes each apply or revert
 * happen once per switch. All skills share one static reader, which each call resets to its own
 * code.
 */
package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Skill {

	public char[] name; // 效果名称
	public int type;
	public boolean learned;

	public boolean repeatable; // 是否重复

	private boolean active; // 是否已激活

	public Instruction animation; // 适用条件

	private byte[] code; // 效果值

	private static ByteReader reader = new ByteReader(); // 字节读取器

	public final void load(DataInputStream in) {
		try {
			// The leading byte is discarded.
			in.readByte();
			readOld(in);
			animation = Instruction.readInstance(in);
			// This optional second instruction is read only to move past it.
			if (in.readBoolean()) {
				Instruction.readInstance(in);
			}
			// 设置是否重复
			repeatable = in.readBoolean();

			in.readBoolean();
			in.readByte();
			Effect.load(in);
			in.readByte();

			// One more byte is consumed only when this flag byte is above 0.
			if ((in.read() & 0xff) > 0) {
				in.read();
			}
		} catch (Exception e) {
		}
	}

	/** 兼容旧版的效果 */
	private void readOld(DataInputStream in) {
		try {
			name = in.readUTF().toCharArray();
			in.readUTF().toCharArray();
			in.readByte();
			in.readByte();
			// The type decides one extra field: type 1 has a short, type 4 has a byte, and other
			// types have none.
			type = in.readByte() & 0xff;
			switch (type) {
			case 1:
				in.readShort();
				break;
			case 4:
				in.readByte();
				break;
			}
			// 加载数据
			code = loadCode(in);
			in.readShort();
			in.readShort();
		} catch (Exception e) {
		}
	}

	/**
	 * Re-encodes the effect list in the layout that start and stop read: a count byte, then per
	 * entry a flag byte and its operands. Flag 1 has a short and a byte, flag 14 has two shorts,
	 * and flags 0, 2, 4-7 and 9-13 have one short.
	 */
	private byte[] loadCode(DataInputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		byte len = in.readByte();
		out.writeByte(len);
		// For example, the bytes 2, 7, 0 5, 9, 0 3 encode two entries: attack +5 and defense +3.
		for (int i = 0; i < len; i++) {
			int flag = in.readByte() & 0xff;
			out.writeByte(flag);
			switch (flag) {
			case 1:
				int value = in.readShort();
				int extra = in.readByte();
				out.writeShort(value);
				out.writeByte(extra);
				break;
			case 0:
				out.writeShort(in.readShort() & 0xffff);
				break;
			case 2:
			case 4:
			case 5:
				out.writeShort(in.readShort());
				break;
			case 6:
			case 7:
				out.writeShort(in.readShort());
				break;
			case 9:
				out.writeShort(in.readShort());
				break;
			case 10:
				out.writeShort(in.readShort());
				break;
			case 11:
			case 12:
			case 13:
				out.writeShort(in.readShort());
				break;
			case 14:
				int first = in.readShort();
				int second = in.readShort();
				out.writeShort(first);
				out.writeShort(second);
				break;
			}
		}
		return buf.toByteArray();
	}

	/** 恢复 */
	public final void stop() {
		if (!active) {
			return;
		}
		active = false;

		reader.setData(code);
		// Operands of flags that change nothing are still read, to keep the reader on the next
		// entry.
		int count = reader.readByte();
		Hero hero = GameState.player;
		for (int i = 0; i < count; i++) {
			int flag = reader.readByte() & 0xff;
			int delta = 0;
			switch (flag) {
			case 0:
				// Flag 0 is read unsigned in both start and stop, so the subtraction undoes
				// exactly what start added.
				delta = reader.readShort() & 0xffff;
				hero.attackBonusPercent -= delta;
				hero.recalculateStats();
				break;
			case 1:
				reader.readShort();
				reader.readByte();
				break;
			case 2:
			case 4:
			case 11:
			case 12:
				reader.readShort();
				break;
			case 5:
			case 10:
				reader.readShort();
				// For flags 5 and 10, only stop calls recalculateStats.
				hero.recalculateStats();
				break;
			case 6:
				delta = reader.readShort();
				hero.equipDodge -= delta;
				hero.recalculateStats();
				break;
			case 7:
				delta = reader.readShort();
				hero.equipAttack -= delta;
				hero.recalculateStats();
				break;
			case 9:
				delta = reader.readShort();
				hero.equipDefense -= delta;
				break;
			case 13:
				reader.readShort();
				break;
			case 14:
				reader.readShort();
				reader.readShort();
				break;
			}
		}
	}

	/** 应用 */
	public final void start() {
		// Repeated start calls do nothing, so the bonuses never stack.
		if (active) {
			return;
		}
		active = true;

		reader.setData(code);
		int count = reader.readByte();
		Hero hero = GameState.player;
		for (int i = 0; i < count; i++) {
			int flag = reader.readByte() & 0xff;
			int delta = 0;
			switch (flag) {
			case 0:
				delta = reader.readShort() & 0xffff;
				hero.attackBonusPercent += delta;
				hero.recalculateStats();
				break;
			case 1:
				reader.readShort();
				reader.readByte();
				break;
			case 2:
			case 4:
			case 11:
			case 12:
			case 13:
				reader.readShort();
				break;
			case 5:
			case 10:
				reader.readShort();
				break;
			case 6:
				delta = reader.readShort();
				hero.equipDodge += delta;
				hero.recalculateStats();
				break;
			case 7:
				delta = reader.readShort();
				hero.equipAttack += delta;
				hero.recalculateStats();
				break;
			case 9:
				delta = reader.readShort();
				hero.equipDefense += delta;
				break;
			case 14:
				reader.readShort();
				reader.readShort();
				break;
			}
		}
	}

}
