package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Per-item projectile data read from the item's role file.
 */
public final class ItemData {

	int roleId; // 角色文件编号（roleN.dat 的 N）
	int lifetime; // ticks the projectile lives
	int damagePercent; // 伤害，攻击力的百分比
	int level; // 要求等级

	boolean stackable; // 是否可以叠加
	boolean homing; // flies at the hero
	boolean startsAtHero; // starts at the hero
	boolean startsAtScreenCenter; // starts at the middle of the screen
	boolean multiHit; // hits again after its first hit

	Effect effect; // 效果
	Instruction flyAnim; // its flight
	Instruction hitAnim; // played once it hits, then it ends

	/**
	 * Read errors are ignored and keep the fields read so far.
	 */
	final void load(String id) {
		try {
			DataInputStream in;
			in = GameMap2.getInstance().open(id);
			roleId = GameMap2.parseRoleNumber(id);
			in.readShort(); // 读取类型Id
			in.readUTF();// 读取类型名称
			stackable = in.readBoolean(); // 是否可以叠加
			homing = in.readBoolean();
			startsAtHero = in.readBoolean();
			startsAtScreenCenter = in.readBoolean();
			multiHit = in.readBoolean();
			damagePercent = in.readShort(); // 读取伤害百分比
			// Read unsigned and divided by 100: 2500 gives 25, 65535 gives 655.
			this.lifetime = (in.readShort() & 0xffff) / 100;
			level = in.readShort();
			effect = Effect.load(in);
			flyAnim = Instruction.readInstance(in);
			hitAnim = Instruction.readInstance(in);
			in.close();
		} catch (Exception e) {
		}
	}

}
