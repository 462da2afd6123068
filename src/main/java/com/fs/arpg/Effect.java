package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effect
{

	public boolean active = true;
	private int startTick;
	public int type;
	public int duration;
	public int chance;
	public int power;

	public int direction;

	/**
	 * The effect fires when chance is at or above the random roll. Type 5 always fires.
	 */
	public final boolean isReady()
	{
		return this.chance >= GameState.randomRange(0, 100) || this.type == 5;
	}

	/**
	 * Bosses and monsters that already have an ailment never receive an effect. Type 3 is refused
	 * when frameWait is 1. Type 2 needs a non-empty stun animation (animation 3).
	 */
	public final boolean canTrigger(Actor monster)
	{
		if (monster.template.isBoss || monster.ailment != null)
		{
			return false;
		}
		if (this.type == 3 && monster.template.frameWait == 1)
		{
			return false;
		}
		if (this.type == 2 && (monster.template.getAnimation(3) == null || monster.template.getAnimation(3).isEmpty()))
		{
			return false;
		}
		return true;
	}

    /**
     * Creates a copy of this effect.
     * If the effect is not ready (by chance), returns null.
     * The copy starts with the current spawn count as its start tick.
     *
     * @return a new Effect copy, or null if not ready
     */
	public final Effect copy()
	{
		if (!this.isReady())
		{
			return null;
		}
		Effect copy = new Effect();
		copy.type = this.type;
		copy.power = this.power;
		copy.chance = this.chance;
		copy.duration = this.duration;
		copy.direction = this.direction;
		// Duration is measured in frameTicks from this moment.
		copy.startTick = GameCanvas.frameTicks;
		return copy;
	}

	/**
	 * Returns a mover stuck in state 3 to state 2 and restarts its animation. It also unfreezes
	 * the mover and clears the player's queued attack.
	 */
	public final void deactivate(Mover mover)
	{
		this.active = false;
		if (mover.state == 3)
		{
			mover.state = 2;
			mover.restartAnimation();
		}
		mover.frozen = false;
		GameState.player.attackQueued = false;
	}

	public final void renderEffect(Graphics g, Mover mover)
	{
		if (!this.active)
		{
			return;
		}
		if (this.type == 0)
		{
			return;
		}

		Sprite sprite = null;
		switch (this.type)
		{
			case 1:
				sprite = GameState.hud.slotSprites[0];
				sprite.posX = mover.posX;
				sprite.posY = mover.posY;
				break;
			case 3:
				sprite = GameState.hud.slotSprites[2];
				sprite.posX = mover.posX;
				sprite.posY = mover.posY;
				break;
		}
		if (sprite == null)
		{
			return;
		}

		sprite.draw(g, GameState.hud.cameraX, GameState.hud.cameraY);
	}

    /**
     * Applies this effect to a target mover for one tick.
     * Once the duration has run out, the effect is deactivated.
     * Behavior per type:
     *   - Type 1: every 16 ticks deals power percent of the player's attack power as damage
     *   - Type 2: keeps the mover in state 3
     *   - Type 3: sets the mover's frozen flag (it stops acting)
     *   - Type 4: restores power percent of the player's maximum HP, then deactivates
     *   - Type 6: moves the player by power along the effect's direction
     */
	public final void applyEffect(Mover target)
	{
		if (!this.active)
		{
			return;
		}

		// A duration of 0 never expires.
		if (this.duration != 0 && GameCanvas.frameTicks - this.startTick >= this.duration)
		{
			this.deactivate(target);
			this.active = false;
			return;
		}

		switch (this.type)
		{
			case 1:
				Mover victim = target;
				// Damage is dealt when the elapsed ticks are a multiple of 16, including tick 0.
				// With power 50 and attack power 80, each hit deals 40.
				if ((GameCanvas.frameTicks - this.startTick & 15) == 0)
				{
					int damage = this.power * GameState.player.getAttackPower() / 100;
					victim.hp -= damage;
					if (victim.hp <= 0)
					{
						victim.state = 7;
						victim.restartAnimation();
					}

					GameState.hud.showDamage(victim, damage, false);
				}
				break;
			case 2:
				if (target.state != 3)
				{
					target.state = 3;
					target.restartAnimation();
				}
				break;
			case 3:
				target.frozen = true;
				break;
			case 4:
				// A one-shot heal. With maxHp 200 and power 25, it restores 50 and then
				// deactivates.
				GameState.player.restoreHp(GameState.player.maxHp * this.power / 100);
				GameState.player.showPotionEffect = true;
				this.active = false;
				break;
			// Moves the player, not the target, by power: direction 0 subtracts from Y, 1 adds to
			// Y, 2 subtracts from X, 3 adds to X. place keeps the depth order correct.
			case 6:
				int newX = GameState.player.posX;
				int newY = GameState.player.posY;
				switch (this.direction)
				{
					case 0:
						newY -= this.power;
						break;
					case 1:
						newY += this.power;
						break;
					case 2:
						newX -= this.power;
						break;
					case 3:
						newX += this.power;
						break;
				}

				GameState.actorLayer.place(GameState.player, newX, newY);
		}

	}

    /**
     * Deserializes an effect from a ByteReader.
     * All types read the byte type field first; remaining fields vary.
     *
     * @param buf the buffer to deserialize from
     */
	public final void readFrom(ByteReader buf)
	{
		this.type = buf.readByte();
		switch (this.type)
		{
			case 0:
				this.active = false;
				break;
			case 1:
				// The mask reads the value as unsigned, so a stored 40000 stays 40000. Types 2 and
				// 4 read power signed.
				this.power = buf.readShort() & 65535;
				// Durations are stored divided by 100 with integer division: a raw 1550 becomes
				// 15.
				this.duration = (buf.readShort() & 65535) / 100;
				this.chance = buf.readByte();
				break;
			case 2:
				this.power = buf.readShort();
				this.duration = (buf.readShort() & 65535) / 100;
				this.chance = buf.readByte();
				break;
			case 3:
				this.duration = (buf.readShort() & 65535) / 100;
				this.chance = buf.readByte();
				break;
			case 4:
				this.duration = (buf.readShort() & 65535) / 100;
				this.power = buf.readShort();
				this.chance = buf.readByte();
				break;
			case 5:
				this.power = buf.readByte();
				this.chance = buf.readByte();
				break;
			case 6:
				// Type 6 always lasts 3 ticks; the stream holds no duration for it.
				this.duration = 3;
				this.power = buf.readShort();
				this.direction = buf.readShort();
				this.chance = buf.readByte();
		}
	}

    /**
     * Deserializes an effect from a DataInputStream. The encoding matches
     * readFrom, except that type 4 effects get an unlimited duration.
     *
     * @param input the stream to read from
     * @return a newly initialized Effect
     * @throws IOException on read error
     */
	public static Effect load(DataInputStream input) throws IOException
	{
		Effect effect;
		switch ((effect = new Effect()).type = input.readByte())
		{
			case 0:
				effect.active = false;
				break;
			case 1:
				effect.power = input.readShort() & 0xFFFF;
				effect.duration = (input.readShort() & 0xFFFF) / 100;
				effect.chance = input.readByte();
				break;
			case 2:
				effect.power = input.readShort();
				effect.duration = (input.readShort() & 0xFFFF) / 100;
				effect.chance = input.readByte();
				break;
			case 3:
				effect.duration = (input.readShort() & 0xFFFF) / 100;
				effect.chance = input.readByte();
				break;
			case 4:
				// The value is read only to keep the stream aligned; it is replaced by
				// Integer.MAX_VALUE below. readFrom instead divides it by 100.
				effect.duration = input.readShort() & 0xFFFF;
				effect.power = input.readShort();
				effect.chance = input.readByte();
				effect.duration = Integer.MAX_VALUE;
				break;
			case 5:
				effect.power = input.readByte();
				effect.chance = input.readByte();
				break;
			case 6:
				effect.duration = 3;
				effect.power = input.readShort();
				effect.direction = input.readShort();
				effect.chance = input.readByte();
		}

		return effect;
	}
}
