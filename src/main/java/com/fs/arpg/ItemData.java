package com.fs.arpg;

import java.io.DataInputStream;

public final class ItemData {

	int roleId; // 角色文件编号（roleN.dat 的 N）
	int value; // 价值
	int damagePercent; // 伤害，攻击力的百分比
	int level; // 要求等级

	boolean stackable; // 是否可以叠加
	boolean sellable; // 是否可以出售
	boolean equipable; // 是否可装备
	boolean consumable; // 是否为消耗品
	boolean usable; // 是否可使用

	Effect effect; // 效果
	Instruction attack; // 攻击
	Instruction defence; // 防御

	final void load(String id) {
		try {
			DataInputStream in;
			in = GameMap2.getInstance().open(id);
			roleId = GameMap2.parseRoleNumber(id);
			in.readShort(); // 读取类型Id
			in.readUTF();// 读取类型名称
			stackable = in.readBoolean(); // 是否可以叠加
			sellable = in.readBoolean(); // 是否可以出售
			equipable = in.readBoolean(); // 是否可以装备
			consumable = in.readBoolean(); // 是否可以消耗
			usable = in.readBoolean(); // 是否可以使用
			damagePercent = in.readShort(); // 读取伤害百分比
			this.value = (in.readShort() & 0xffff) / 100;
			level = in.readShort();
			effect = Effect.load(in);
			attack = Instruction.readInstance(in);
			defence = Instruction.readInstance(in);
			in.close();
		} catch (Exception e) {
		}
	}

}
