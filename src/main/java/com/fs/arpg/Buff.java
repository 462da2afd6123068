package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// ===========================================================================
// Buff - Item/buff data
// ===========================================================================
public final class Buff
{
	static final int[] cardIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	public Item template;
	public short level = 1;
	private int extraOpCount;
	private byte[] extraScript;
	public int quantity;
	private static ByteReader reader;
	static Buff shared;
	static boolean halfPrice;
	static int maxHpPillsBought;
	static int maxMpPillsBought;
	static int attackStonesBought;
	static int defenseStonesBought;
	public Buff()
	{
		quantity = 1;
	}
	public Buff(short id)
	{
		quantity = 1;
		template = GameState.getItem(id);
	}
	public Buff(Item item)
	{
		quantity = 1;
		template = item;
	}
	public short getId()
	{
		return template.typeId;
	}
	public int getKind()
	{
		return template.kind;
	}
	public boolean hasLevels()
	{
		ByteReader r = new ByteReader(template.data);
		short count = r.readShort();
		for (int i = 0; i < count; i++)
		{
			short size = r.readShort();
			if (r.readShort() == 15)
			{
				return true;
			}
			r.skip(size - 2);
		}
		return false;
	}
	public boolean isStackable()
	{
		return isStackableKind(template.kind);
	}
	public static boolean isStackableKind(int kind) {
		switch (kind) {
			case 0:
			case 7:
			case 8:
			case 9:
				return true;
			default:
				return false;
		}
	}
	/**
	 * Inclusive range 13 to 16.
	 */
	public static boolean isCombatBuff(short id)
	{
		if (id < 13 || id > 16)
		{
			return false;
		}
		return true;
	}
	/**
	 * Inclusive range 9 to 12, the same range use() counts as recovery.
	 */
	public static boolean isRecoveryKind(short id)
	{
		if (id < 9 || id > 12)
		{
			return false;
		}
		return true;
	}
	/**
	 * Uses the shared static reader, so it must not run while another method is mid-parse on it.
	 * Returns false when there is no type-15 record or level has reached its max byte.
	 */
	public boolean canLevelUp()
	{
		reader.setData(template.data);
		short count = reader.readShort();
		ByteReader r = reader;
		for (int i = 0; i < count; i++)
		{
			short size = r.readShort();
			short type = r.readShort();
			if (type != 15)
			{
				r.skip(size - 2);
			}
			else
			{
				byte max = r.readByte();
				if (level >= max)
				{
					return false;
				}
				return true;
			}
		}
		return false;
	}
	public void use()
	{
		if (template.typeId >= 9 && template.typeId <= 12)
		{
			GameState.addStat("Hồi_phục_dược", 1);
		}
		// This runs before the effect records, so a type-26 record in the data overrides the 100.
		if (template.typeId == 17)
		{
			GameState.player.furyRefill = 100;
		}
		// Max HP and MP are captured before effects and recalculation, so the HUD for types 13 and
		// 14 can scroll from the old value.
		Hero hero = GameState.player;
		int prevHp = hero.maxHp;
		int prevMp = hero.maxMp;
		reader.setData(template.data);
		short count = reader.readShort();
		applyEffects(reader, count);
		if (extraOpCount > 0)
		{
			reader.setData(extraScript);
			applyEffects(reader, extraOpCount);
		}
		hero.recalculateStats();
		if (template.typeId == 13)
		{
			GameScreen hud = GameState.hud;
			hud.scrollingHp = true;
			hud.hpScroll = prevHp;
		}
		if (template.typeId == 14)
		{
			GameScreen hud = GameState.hud;
			hud.scrollingMp = true;
			hud.mpScroll = prevMp;
		}
	}
	// Each entry packs a sprite slot in the top 4 bits and an image id in the low 12 bits.
	private static void applySprites(ByteReader r)
	{
		byte count = r.readByte();
		Hero hero = GameState.player;
		ImageCache cache = ImageCache.getInstance();
		short[] partIds = hero.getImageIds();
		for (int i = 0; i < count; i++)
		{
			short entry = r.readShort();
			int slot = entry >> 12 & 0xF;
			int imageId = entry & 0xFFF;
			if (imageId == 0)
			{
				imageId = 421;
			}
			Image old = hero.frames[slot];
			hero.frames[slot] = cache.loadImage((short)imageId);
			partIds[slot] = (short)imageId;
			cache.releaseImage(old);
		}
	}
	/**
	 * Each record is a short size, counting the type short and payload, then a short type. Unknown
	 * types skip size - 2 bytes to stay aligned.
	 */
	private void applyEffects(ByteReader r, int count)
	{
		for (int i = 0; i < count; i++)
		{
			short size = r.readShort();
			switch (r.readShort())
			{
			case 0:
			{
				int v = r.readInt();
				// Restore amounts double when Platform.doubleSpeed is set. For example, 50 becomes
				// 100.
				if (Platform.doubleSpeed)
					v <<= 1;
				GameState.player.restoreHp(v);
				break;
			}
			case 1:
				GameState.player.fillHp();
				break;
			case 2:
			{
				int v = r.readInt();
				if (Platform.doubleSpeed)
					v <<= 1;
				GameState.player.restoreMp(v);
				break;
			}
			case 3:
				GameState.player.fillMp();
				break;
			case 4:
				applyMaxHp(r);
				break;
			case 5:
				applyMaxMp(r);
				break;
			case 6:
			{
				int v = r.readInt();
				GameState.player.baseAttack += v;
				break;
			}
			case 7:
			{
				int v = r.readInt();
				GameState.player.baseDefense += v;
				break;
			}
			case 8:
			{
				int v = r.readInt();
				GameState.player.baseCrit += v;
				break;
			}
			case 9:
			{
				int v = r.readInt();
				GameState.player.baseHit += v;
				break;
			}
			case 10:
			{
				int v = r.readInt();
				GameState.player.baseDodge += v;
				if (GameState.player.baseDodge > 100)
					GameState.player.baseDodge = 100;
				break;
			}
			case 11:
				// Deactivating first lets the ailment undo its changes on the hero before the
				// reference is dropped.
				if (GameState.player.ailment != null)
					GameState.player.ailment.deactivate(GameState.player);
				GameState.player.ailment = null;
				break;
			case 14:
			{
				String key = r.readString();
				ScriptRunner script = (ScriptRunner)GameState.scriptsByKey.get(key);
				script.reset();
				script.run();
				// A script that does not finish in one run is kept in GameState.itemScript to
				// continue later.
				if (!script.isFinished())
					GameState.itemScript = script;
				break;
			}
			// Recipe layout: an unsigned byte count, count pairs of input id and quantity, an
			// output id, an int gold cost, and an unsigned chance byte. Gold is taken whatever the
			// roll. On failure only kind-9 inputs are consumed.
			case 18:
			{
				short[] ids = new short[r.readByte() & 0xFF];
				int[] quantities = new int[ids.length];
				for (int j = 0; j < ids.length; j++)
				{
					ids[j] = r.readShort();
					quantities[j] = r.readShort();
				}
				short outId = r.readShort();
				int goldCost = r.readInt();
				boolean success = GameState.rollChance(r.readByte() & 0xFF);
				GameState.player.money -= goldCost;
				Buff input = null;
				boolean wasEquipped = false;
				for (int j = 0; j < ids.length; j++)
				{
					input = GameState.player.getInventoryItem(ids[j]);
					if (GameState.player.hasEquipped(input.template, 1))
					{
						wasEquipped = true;
					}
					if (!success && input.template.kind == 9)
					{
						GameState.player.removeItemCount(ids[j], quantities[j]);
					}
					if (success)
					{
						GameState.player.removeItemCount(ids[j], quantities[j]);
					}
				}
				// Bonuses are copied from the last input in the list. If any input was equipped,
				// the result takes equipment slot kind - 1 and is equipped.
				if (success)
				{
					GameState.player.addItem(outId);
					Buff result = GameState.player.getInventoryItem(outId);
					result.enchantId = input.enchantId;
					result.attackBonus = input.attackBonus;
					result.defenseBonus = input.defenseBonus;
					result.critBonus = input.critBonus;
					result.dodgeBonus = input.dodgeBonus;
					result.dropBonus = input.dropBonus;
					result.mpRecoverBonus = input.mpRecoverBonus;
					if (wasEquipped)
					{
						GameState.player.equipped[input.template.kind - 1] = result;
						GameState.player.equipped[input.template.kind - 1].equip();
					}
				}
				break;
			}
			case 20:
				GameState.player.restoreHp(GameState.player.maxHp);
				GameState.player.restoreMp(GameState.player.maxMp);
				break;
			case 26:
			{
				int refill = r.readInt();
				GameState.player.furyRefill = refill;
				break;
			}
			case 28:
			{
				int v = r.readInt();
				GameState.player.dropLuck += v;
				break;
			}
			case 27:
			{
				int v = r.readInt();
				GameState.player.mpRecover += v;
				break;
			}
			default:
				r.skip(size - 2);
			}
		}
	}
	private static void applyMaxHp(ByteReader r)
	{
		int v = r.readInt();
		GameState.player.baseHp += v;
	}
	private static void applyMaxMp(ByteReader r)
	{
		int v = r.readInt();
		GameState.player.baseMp += v;
	}
	private void applyNested(ByteReader r)
	{
		processNested(r, 0);
	}
	/**
	 * Level table layout: a byte count of levels, then one block per level. Blocks before the
	 * current level and after it are skipped by their short length. Level is clamped to the count.
	 * For example, level 3 of 5 skips two blocks, reads the third, then skips the fourth and
	 * fifth. Mode 0 applies, 1 removes, and 2 describes, joining texts with single spaces.
	 */
	private String processNested(ByteReader r, int mode)
	{
		int effectCount = level;
		short total = r.readByte();
		if (effectCount >= total)
		{
			effectCount = total;
		}
		for (int i = 1; i < effectCount; i++)
		{
			short len = r.readShort();
			r.skip(len);
		}
		// Four header fields of the chosen level block are read and ignored before its record
		// count.
		r.readShort();
		r.readByte();
		r.readShort();
		r.readByte();
		byte nestedCount = r.readByte();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < nestedCount; i++)
		{
			short size = r.readShort();
			switch (mode)
			{
			// Modes 0 and 1 ignore size, so every nested type must be one that applyEffectType and
			// removeEffect fully parse, or later bytes are misread.
			case 0:
				applyEffectType(r);
				break;
			case 1:
				removeEffect(r);
				break;
			case 2:
			{
				String desc = describeEffect(r, size);
				if (desc != null)
				{
					sb.append(desc);
					if (i != nestedCount - 1)
					{
						sb.append(" ");
					}
				}
				break;
			}
			}
		}
		for (int i = effectCount + 1; i <= total; i++)
		{
			short len = r.readShort();
			r.skip(len);
		}
		return sb.toString();
	}
	/**
	 * Any type not handled here throws, so equipment data may only contain these types.
	 */
	private void applyEffectType(ByteReader r)
	{
		short effectType = r.readShort();
		System.out.println("effectType=" + effectType);
		switch (effectType)
		{
		case 4:
		{
			int v = r.readInt();
			GameState.player.equipHp += v;
			break;
		}
		case 5:
		{
			int v = r.readInt();
			GameState.player.equipMp += v;
			break;
		}
		case 6:
		{
			int v = r.readInt();
			GameState.player.equipAttack += v;
			break;
		}
		case 7:
		{
			int v = r.readInt();
			GameState.player.equipDefense += v;
			break;
		}
		case 8:
		{
			int v = r.readInt();
			GameState.player.equipCrit += v;
			break;
		}
		case 9:
		{
			int v = r.readInt();
			GameState.player.equipHit += v;
			break;
		}
		case 10:
		{
			int v = r.readInt();
			GameState.player.equipDodge += v;
			break;
		}
		// The animation is reapplied after its speed changes so the player picks up the new
		// timing.
		case 13:
		{
			int amt = r.readInt();
			GameState.player.getBasicAnimation().adjustSpeed(amt);
			GameState.player.animation.apply(GameState.player);
			GameState.player.equipSpeed += amt;
			break;
		}
		case 19:
			applySprites(r);
			break;
		case 15:
			applyNested(r);
			break;
		case 25:
		{
			int regen = r.readInt();
			GameState.player.mpRegen = regen;
			break;
		}
		case 12:
		{
			Effect status = new Effect();
			status.readFrom(r);
			GameState.player.equipEffect = status;
			break;
		}
		case 22:
		{
			int amt = r.readInt();
			GameState.player.damageReduction += amt;
			break;
		}
		case 28:
		{
			int v = r.readInt();
			GameState.player.dropLuck += v;
			break;
		}
		case 27:
		{
			int v = r.readInt();
			GameState.player.mpRecover += v;
			break;
		}
		case 24:
		{
			int regen = r.readInt();
			GameState.player.hpRegen = regen;
			break;
		}
		default:
			throw new RuntimeException("Không tìm được vật phẩm thích hợp:" + template.kind + ";Hiệu_quả =" + effectType + ";name=" + new String(template.name));
		}
	}
	/**
	 * This must read exactly the bytes applyEffectType reads for each type. Types 24 and 25 zero
	 * the regen because applying them overwrites rather than adds. Type 12 still parses the Effect
	 * only to advance the reader.
	 */
	private void removeEffect(ByteReader r)
	{
		short effectType = r.readShort();
		switch (effectType)
		{
		case 4:
		{
			int v = r.readInt();
			GameState.player.equipHp -= v;
			break;
		}
		case 5:
		{
			int v = r.readInt();
			GameState.player.equipMp -= v;
			break;
		}
		case 6:
		{
			int v = r.readInt();
			GameState.player.equipAttack -= v;
			break;
		}
		case 7:
		{
			int v = r.readInt();
			GameState.player.equipDefense -= v;
			break;
		}
		case 8:
		{
			int v = r.readInt();
			GameState.player.equipCrit -= v;
			break;
		}
		case 9:
		{
			int v = r.readInt();
			GameState.player.equipHit -= v;
			break;
		}
		case 10:
		{
			int v = r.readInt();
			GameState.player.equipDodge -= v;
			break;
		}
		case 13:
		{
			int amt = r.readInt();
			GameState.player.getBasicAnimation().adjustSpeed(-amt);
			GameState.player.animation.apply(GameState.player);
			GameState.player.equipSpeed -= amt;
			break;
		}
		// Sprite changes are not undone. The count byte is followed by that many shorts, so 2
		// bytes per entry are skipped.
		case 19:
		{
			int len = r.readByte() << 1;
			r.skip(len);
			break;
		}
		case 15:
		{
			processNested(r, 1);
			break;
		}
		case 25:
		{
			r.readInt();
			GameState.player.mpRegen = 0;
			break;
		}
		case 12:
		{
			Effect status = new Effect();
			status.readFrom(r);
			GameState.player.equipEffect = null;
			break;
		}
		case 22:
		{
			int amt = r.readInt();
			GameState.player.damageReduction -= amt;
			break;
		}
		case 28:
		{
			int v = r.readInt();
			GameState.player.dropLuck -= v;
			break;
		}
		case 27:
		{
			int v = r.readInt();
			GameState.player.mpRecover -= v;
			break;
		}
		case 24:
		{
			r.readInt();
			GameState.player.hpRegen = 0;
			break;
		}
		}
	}
	/**
	 * Rarities above 4, and negative ones, share the last colour.
	 */
	static int getColor(int rarity) {
		switch (rarity) {
			case 0:
				return 0xB4EAC1;
			case 1:
				return 0x9BEC00;
			case 2:
				return 0x129DFF;
			case 3:
				return 0xC912FF;
			case 4:
				return 0xFE8D0D;
			default:
				return 0xF7211D;
		}
	}
	public void applyTo(Buff target)
	{
		reader.setData(template.data);
		short count = reader.readShort();
		applyEffectsTo(target, reader, count);
		if (extraOpCount > 0)
		{
			reader.setData(extraScript);
			applyEffectsTo(target, reader, extraOpCount);
		}
	}
	/**
	 * computeBonuses()[0] is the target's own first-level attack, so type 6 adds a percentage of
	 * it. For example, v = 10 on a base of 250 adds 25, and the integer division drops fractions.
	 * Types 3, 4 and 5 act on the player, not on the target. Types not listed read nothing past
	 * the type short.
	 */
	private void applyEffectsTo(Buff target, ByteReader r, int count)
	{
		for (int i = 0; i < count; i++)
		{
			r.readShort();
			short effectType = r.readShort();
			target.enchantId = template.typeId;
			switch (effectType)
			{
			case 3:
				GameState.player.mp = GameState.player.maxMp;
				break;
			case 5:
				applyMaxMp(r);
				break;
			case 6:
			{
				int v = r.readInt();
				target.attackBonus += v * target.computeBonuses()[0] / 100;
				break;
			}
			case 4:
				applyMaxHp(r);
				break;
			case 7:
			{
				int v = r.readInt();
				target.defenseBonus += v;
				break;
			}
			case 8:
			{
				int v = r.readInt();
				target.critBonus += v;
				break;
			}
			case 10:
			{
				int v = r.readInt();
				target.dodgeBonus += v;
				if (target.dodgeBonus > 100)
					target.dodgeBonus = 100;
				break;
			}
			case 23:
			{
				r.readInt();
				break;
			}
			case 27:
			{
				int v = r.readInt();
				target.mpRecoverBonus += v;
				break;
			}
			case 28:
			{
				int v = r.readInt();
				target.dropBonus += v;
				break;
			}
			case 21:
			{
				int v = r.readInt();
				target.rageBonus = v;
				break;
			}
			case 12:
			{
				try
				{
					Effect status = new Effect();
					status.readFrom(r);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(out);
					dos.writeShort(0);
					dos.writeShort(12);
					dos.writeByte(status.type);
					switch (status.type)
					{
					// Durations are written times 100. Type 0 writes only the type byte, and type
					// 6 forces a duration of 3 without writing it.
					case 1:
						dos.writeShort(status.power);
						dos.writeShort(status.duration * 100);
						dos.writeByte(status.chance);
						break;
					case 2:
						dos.writeShort(status.power);
						dos.writeShort(status.duration * 100);
						dos.writeByte(status.chance);
						break;
					case 3:
						dos.writeShort(status.duration * 100);
						dos.writeByte(status.chance);
						break;
					case 4:
						dos.writeShort(status.duration * 100);
						dos.writeShort(status.power);
						dos.writeByte(status.chance);
						break;
					case 5:
						dos.writeByte(status.power);
						dos.writeByte(status.chance);
						break;
					case 0:
						status.active = false;
						break;
					case 6:
						status.duration = 3;
						dos.writeShort(status.power);
						dos.writeShort(status.direction);
						dos.writeByte(status.chance);
						break;
					}
					// The record's size field is patched to the script length minus the two size
					// bytes, matching the skip(size - 2) convention. Only the low byte is written,
					// so the record must stay under 256 bytes.
					target.extraOpCount = 1;
					target.extraScript = out.toByteArray();
					target.extraScript[1] = (byte) (target.extraScript.length - 2);
				}
				catch (Exception e)
				{
				}
				break;
			}
			}
		}
	}
	/**
	 * This uses its own ByteReader because applyEffectsTo calls it while the shared static reader
	 * is partway through a record list. Level is forced to 1 so that level tables report
	 * first-level values, then restored. Indices are: 0 attack, 1 defense, 2 max HP, 3 max MP, 4
	 * hit, 5 crit, 6 dodge.
	 */
	public int[] computeBonuses()
	{
		ByteReader r = new ByteReader();
		short savedLevel = level;
		level = 1;
		int[] bonuses = new int[7];
		r.setData(template.data);
		short count = r.readShort();
		accumulateBonuses(r, count, bonuses);
		if (extraOpCount > 0)
		{
			r.setData(extraScript);
			accumulateBonuses(r, extraOpCount, bonuses);
		}
		level = savedLevel;
		return bonuses;
	}
	private void accumulateBonuses(ByteReader r, int count, int[] bonuses)
	{
		for (int i = 0; i < count; i++)
		{
			short size = r.readShort();
			accumulateBonus(r, bonuses, size);
		}
	}
	private void accumulateBonus(ByteReader r, int[] bonuses, int size)
	{
		switch (r.readShort())
		{
		case 4:
		{
			int v = r.readInt();
			bonuses[2] += v;
			break;
		}
		case 5:
		{
			int v = r.readInt();
			bonuses[3] += v;
			break;
		}
		case 6:
		{
			int v = r.readInt();
			bonuses[0] += v;
			break;
		}
		case 7:
		{
			int v = r.readInt();
			bonuses[1] += v;
			break;
		}
		case 8:
		{
			int v = r.readInt();
			bonuses[5] += v;
			break;
		}
		case 9:
		{
			int v = r.readInt();
			bonuses[4] += v;
			break;
		}
		case 10:
		{
			int v = r.readInt();
			bonuses[6] += v;
			break;
		}
		case 15:
		{
			int effectCount = level;
			short total = r.readByte();
			if (effectCount >= total)
			{
				effectCount = total;
			}
			for (int i = 1; i < effectCount; i++)
			{
				short len = r.readShort();
				r.skip(len);
			}
			r.readShort();
			r.readByte();
			r.readShort();
			r.readByte();
			byte nestedCount = r.readByte();
			for (int i = 0; i < nestedCount; i++)
			{
				short nestedSize = r.readShort();
				accumulateBonus(r, bonuses, nestedSize);
			}
			for (int i = effectCount + 1; i <= total; i++)
			{
				short len = r.readShort();
				r.skip(len);
			}
			return;
		}
		default:
			r.skip(size - 2);
			return;
		}
	}
	public void equip()
	{
		reader.setData(template.data);
		short count = reader.readShort();
		applyEffectList(reader, count);
		if (extraOpCount > 0)
		{
			reader.setData(extraScript);
			applyEffectList(reader, extraOpCount);
		}
		Hero h = GameState.player;
		h.equipAttack += attackBonus;
		h.equipDefense += defenseBonus;
		h.equipCrit += critBonus;
		// This parses as (dropBonus / 5) << 1, so 12 gives 4. The caps here and the floors in
		// unequip mean an equip and unequip pair can leave totals different from before.
		h.dropLuck += dropBonus / 5 << 1;
		h.mpRecover += mpRecoverBonus;
		h.rageBonus += rageBonus;
		h.equipDodge += dodgeBonus;
		if (h.dropLuck > 80)
			h.dropLuck = 80;
		if (h.rageBonus > 5)
			h.rageBonus = 5;
		if (h.mpRecover > 10)
			h.mpRecover = 10;
	}
	private void applyEffectList(ByteReader r, int count)
	{
		for (int i = 0; i < count; i++)
		{
			r.readShort();
			applyEffectType(r);
		}
	}
	public void unequip()
	{
		reader.setData(template.data);
		short count = reader.readShort();
		removeEffectList(reader, count);
		if (extraOpCount > 0)
		{
			reader = new ByteReader(extraScript);
			removeEffectList(reader, extraOpCount);
		}
		Hero h = GameState.player;
		h.equipAttack -= attackBonus;
		h.equipDefense -= defenseBonus;
		h.dropLuck -= dropBonus / 5 << 1;
		h.mpRecover -= mpRecoverBonus;
		h.equipCrit -= critBonus;
		h.rageBonus -= rageBonus;
		h.equipDodge -= dodgeBonus;
		if (h.equipCrit < 0)
			h.equipCrit = 0;
		if (h.rageBonus < 0)
			h.rageBonus = 0;
		if (h.dropLuck < 0)
			h.dropLuck = 0;
		if (h.mpRecover < 0)
			h.mpRecover = 0;
		if (h.equipDodge < 0)
			h.equipDodge = 0;
	}
	private void removeEffectList(ByteReader r, int count)
	{
		for (int i = 0; i < count; i++)
		{
			r.readShort();
			removeEffect(r);
		}
	}
	public String describeEffects()
	{
		reader.setData(template.data);
		StringBuffer sb = new StringBuffer();
		short count = reader.readShort();
		describeEffectsInto(reader, count, sb);
		return sb.toString();
	}
	private void describeEffectsInto(ByteReader r, int count, StringBuffer sb)
	{
		for (int i = 0; i < count; i++)
		{
			short size = r.readShort();
			String desc = describeEffect(r, size);
			if (desc != null)
			{
				sb.append(desc);
				// A separator follows only non-empty texts and never the last record. A null from
				// sprite records appends nothing. Only template data is described, not
				// extraScript.
				if (desc.length() > 0 && i != count - 1)
				{
					sb.append(" ");
				}
			}
		}
	}
	private String describeEffect(ByteReader r, int size)
	{
		short effectType = r.readShort();
		switch (effectType)
		{
		case 4:
		{
			int v = r.readInt();
			return "Max_sinh_mệnh " + v;
		}
		case 5:
		{
			int v = r.readInt();
			return "+Chân_khí " + v;
		}
		case 6:
		{
			int v = r.readInt();
			return "Công_kích " + v;
		}
		case 7:
		{
			int v = r.readInt();
			return "Phòng_ngự " + v;
		}
		case 8:
		{
			int v = r.readInt();
			return "+Bạo_kích " + v;
		}
		case 9:
		{
			int v = r.readInt();
			return "+Trúng_đích " + v;
		}
		case 10:
		{
			int v = r.readInt();
			return "+Né_tránh " + v;
		}
		case 0:
		{
			int hp = r.readInt();
			return "+Sinh_mệnh " + hp;
		}
		case 1:
			return "Đầy_sinh_mệnh ";
		case 2:
		{
			int mp = r.readInt();
			return "+Chân_khí " + mp;
		}
		case 3:
			return "Đầy_chân_khí ";
		case 13:
		{
			int v = r.readInt();
			return "+Tốc_độ " + v;
		}
		case 11:
			return "Thanh trừ trạng thái bất lương của nhân vật";
		case 12:
			r.skip(size - 2);
			return "";
		case 21:
		{
			int v = r.readInt();
			return "+Khôi_phục_thần_lực " + v;
		}
		case 27:
		{
			int v = r.readInt();
			return "Chân_khí_khôi_phục " + v;
		}
		case 28:
		{
			int v = r.readInt();
			return "Rơi_bảo_+ " + v;
		}
		case 23:
		{
			int v = r.readInt();
			return "+Linh_lực " + v;
		}
		case 26:
		{
			int v = r.readInt();
			return "+Thần_lực " + v;
		}
		case 20:
			return "Hồi_sinh";
		case 15:
			return processNested(r, 2);
		case 18:
			return describeRecipe(r);
		case 14:
		{
			r.readString();
			return "";
		}
		// Null rather than an empty string, so callers can tell sprite records apart from records
		// with no text.
		case 19:
			r.skip(size - 2);
			return null;
		default:
			r.skip(size - 2);
			return "";
		}
	}
	/**
	 * readFrom must read fields in exactly this order. Bonuses are cut to 16 bits. mpRecoverBonus
	 * and rageBonus are cut to one byte and read back as 0 to 255.
	 */
	public void writeTo(DataOutputStream dos) throws IOException
	{
		dos.writeShort(template.typeId);
		dos.writeShort(level);
		dos.writeInt(quantity);
		if (extraScript != null)
		{
			dos.writeBoolean(true);
			dos.writeShort(extraOpCount);
			dos.writeShort(extraScript.length);
			dos.write(extraScript);
		}
		else
		{
			dos.writeBoolean(false);
		}
		dos.writeShort(enchantId);
		dos.writeShort(attackBonus);
		dos.writeShort(dodgeBonus);
		dos.writeShort(critBonus);
		dos.writeShort(defenseBonus);
		dos.writeShort(dropBonus);
		dos.writeByte(mpRecoverBonus);
		dos.writeByte(rageBonus);
	}
	public void readFrom(DataInputStream dis) throws IOException
	{
		template = GameState.getItem(dis.readShort());
		level = dis.readShort();
		quantity = dis.readInt();
		// When the flag is false, any extraScript already on this object is kept, so read into a
		// new or reset Buff.
		if (dis.readBoolean())
		{
			extraOpCount = dis.readShort();
			extraScript = new byte[dis.readShort()];
			dis.readFully(extraScript);
		}
		enchantId = dis.readShort();
		attackBonus = dis.readShort();
		dodgeBonus = dis.readShort();
		critBonus = dis.readShort();
		defenseBonus = dis.readShort();
		dropBonus = dis.readShort();
		mpRecoverBonus = dis.readByte() & 0xFF;
		rageBonus = dis.readByte() & 0xFF;
	}
	static
	{
		reader = new ByteReader();
		shared = new Buff();
	}
	short enchantId = -1;
	private int attackBonus;
	private int defenseBonus;
	private int critBonus;
	private int dodgeBonus;
	private int mpRecoverBonus;
	private int dropBonus;
	private int rageBonus;
	/**
	 * Writes one type-12 record built from an Effect. The size field is left as written.
	 */
	private static void buildScript(ByteReader r, Buff target)
	{
		try
		{
			Effect status = new Effect();
			status.readFrom(r);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeShort(0);
			dos.writeShort(12);
			dos.writeByte(status.type);
			switch (status.type)
			{
			case 1:
				dos.writeShort(status.power);
				dos.writeShort(status.duration * 100);
				dos.writeByte(status.chance);
				break;
			case 2:
				dos.writeShort(status.power);
				dos.writeShort(status.duration * 100);
				dos.writeByte(status.chance);
				break;
			case 3:
				dos.writeShort(status.duration * 100);
				dos.writeByte(status.chance);
				break;
			case 4:
				dos.writeShort(status.duration);
				dos.writeShort(status.power);
				dos.writeByte(status.chance);
				break;
			case 0:
				status.active = false;
				break;
			case 5:
				dos.writeByte(status.power);
				dos.writeByte(status.chance);
				break;
			case 6:
				status.duration = 3;
				dos.writeShort(status.power);
				dos.writeShort(status.direction);
				dos.writeByte(status.chance);
				break;
			}
			target.extraOpCount = 1;
			target.extraScript = out.toByteArray();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Output is space-separated: output id, chance, gold, input count, then id and quantity pairs,
	 * with a trailing space.
	 */
	private static String describeRecipe(ByteReader r)
	{
		int count = r.readByte();
		short[] ids = new short[count & 0xFF];
		int[] quantities = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = r.readShort();
			quantities[i] = r.readShort();
		}
		short outId = r.readShort();
		int goldCost = r.readInt();
		int chance = r.readByte() & 0xFF;
		StringBuffer sb = new StringBuffer();
		sb.append(outId).append(" ").append(chance).append(" ").append(goldCost).append(" ").append(ids.length).append(" ");
		for (int i = 0; i < ids.length; i++)
		{
			sb.append(ids[i]).append(" ");
			sb.append(quantities[i]).append(" ");
		}
		return sb.toString();
	}
	/**
	 * enchantId of -1 means none. reset restores that and clears the extra script.
	 */
	public final boolean isEnchanted()
	{
		if (this.enchantId >= 0)
		{
			return true;
		}
		return false;
	}
	public final void reset()
	{
		this.enchantId = -1;
		this.attackBonus = 0;
		this.defenseBonus = 0;
		this.dropBonus = 0;
		this.mpRecoverBonus = 0;
		this.critBonus = 0;
		this.dodgeBonus = 0;
		this.rageBonus = 0;
		this.extraOpCount = 0;
		this.extraScript = null;
	}
}
