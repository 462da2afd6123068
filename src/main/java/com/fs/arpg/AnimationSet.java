package com.fs.arpg;

import java.io.DataInputStream;

public final class AnimationSet
{
	public Instruction walkAnim;
	public Instruction standAnim;
	private Instruction flinchAnim;
	private Instruction hurtAnim;
	private Instruction deathAnim;
	private Instruction stunAnim;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int speed;
	public short[] dropEntries;
	public int offsetX;
	public int offsetY;
	public boolean isBoss;
	public boolean onTopLayer;
	public boolean canPass;
	public boolean blocksPath = true;
	public boolean hasEffect;
	public boolean elite;
	Frame[] rules;
	int frameWait;
	int respawnDelay;
	short typeId;
	int statRow;
	int kind;
	int rank;
	int expReward;
	boolean startsActive = true;
	boolean scaled;

	/**
	 * Maps an animation type code to its animation: 1 walk, 2 stand, 3 stun, 4 flinch, 5 hurt, 7
	 * death. Code 6 and every other value return null, so callers must handle null.
	 */
	public final Instruction getAnimation(int animType)
	{
		switch (animType)
		{
			case 1:
				return this.walkAnim;
			case 2:
				return this.standAnim;
			case 3:
				return this.stunAnim;
			case 4:
				return this.flinchAnim;
			case 5:
				return this.hurtAnim;
			case 7:
				return this.deathAnim;
			default:
				return null;
		}
	}

    /**
     * Loads animation set data from a package entry.
     * Reads a header, the six animations, combat stats, movement parameters,
     * flags, drops, AI rules and tagged timing entries.
     *
     * @param entry the package entry name to load
     */
	final void load(String entry)
	{
		// Any read error is swallowed. Fields read before the failure keep their new values, and
		// the rest keep their defaults.
		try
		{
			DataInputStream in;
			// s2 | UTF | 5 x Instruction | s2 areaX, areaY, areaWidth, areaHeight | s2 statRow | u1 kind | s2 speed | u1 rank | s2 expReward | s1 offsetX, offsetY
			// | bool onTopLayer, isBoss, canPass, blocksPath, hasEffect, elite | Instruction | s2 D, 3D x s2 drops | s2 T, T x Frame | s2 E, E x {s2 tag (0 frameWait, 1 startsActive, 2 respawnDelay, 3 scaled), s2 value}
			(in = GameMap2.getInstance().open(entry)).readShort();
			in.readUTF();
			this.walkAnim = Instruction.readInstance(in);
			this.standAnim = Instruction.readInstance(in);
			this.flinchAnim = Instruction.readInstance(in);
			this.hurtAnim = Instruction.readInstance(in);
			this.deathAnim = Instruction.readInstance(in);
			this.areaX = in.readShort();
			this.areaY = in.readShort();
			this.areaWidth = in.readShort();
			this.areaHeight = in.readShort();
			this.statRow = in.readShort();
			this.kind = in.read();
			this.speed = in.readShort();
			this.rank = in.read();
			this.expReward = in.readShort();
			this.offsetX = in.readByte();
			this.offsetY = in.readByte();
			this.onTopLayer = in.readBoolean();
			this.isBoss = in.readBoolean();
			this.canPass = in.readBoolean();
			this.blocksPath = in.readBoolean();
			this.hasEffect = in.readBoolean();
			this.elite = in.readBoolean();
			// The stun animation comes after the flags rather than with the other five, so this
			// read must stay in this position.
			this.stunAnim = Instruction.readInstance(in);
			int dropCount;
			// Each drop entry is three shorts, so a stored count of 2 reads 6 shorts into
			// dropEntries.
			this.dropEntries = new short[dropCount = in.readShort() * 3];

			int i;
			for (i = 0; i < dropCount; ++i)
			{
				this.dropEntries[i] = in.readShort();
			}

			int ruleCount;
			this.rules = new Frame[ruleCount = in.readShort()];

			for (i = 0; i < ruleCount; ++i)
			{
				Frame rule;
				(rule = new Frame()).read(in);
				this.rules[i] = rule;
			}

			int tagCount;
			for (tagCount = in.readShort(), i = 0; i < tagCount; ++i)
			{
				switch (in.readShort())
				{
					case 0:
						this.frameWait = in.readShort();
						break;
					case 1:
						this.startsActive = in.readShort() != 0;
						break;
					case 2:
						this.respawnDelay = in.readShort();
						break;
					case 3:
						this.scaled = in.readShort() != 0;
						break;
					// Tag 4 carries a value that is read and dropped so the following tags stay
					// aligned.
					case 4:
						in.readShort();
				}
			}

			in.close();
		}
		catch (Exception ex)
		{
		}
	}

    /**
     * Per-tick animation update for attacking monsters.
     * When a monster is mid-attack, advances through the attack frame sequence.
     * Otherwise checks the conditions of every rule to find one that holds.
     *
     * @param mob the monster being updated
     */
	public final void update(Actor mob)
	{
		if (this.rules == null)
		{
			return;
		}

		if (mob.attacking)
		{
			// While an attack is running, the current step repeats until it reports finished. Then
			// the next action of the same rule begins. Once all actions are done, attacking is
			// cleared and the rule search below runs in the same tick.
			if (!this.rules[mob.ruleIndex].isFinished(mob))
			{
				this.rules[mob.ruleIndex].step(mob);
				return;
			}

			this.rules[mob.ruleIndex].finish(mob);
			mob.currentAction = -1;
			++mob.stepIndex;
			if (mob.stepIndex < this.rules[mob.ruleIndex].actions.length)
			{
				this.rules[mob.ruleIndex].begin(mob);
				return;
			}

			mob.attacking = false;
		}

		// Rules are tried in array order and the first whose check passes wins, so array order is
		// priority.
		int count = this.rules.length;
		for (int i = 0; i < count; ++i)
		{
			// Cooldowns are consulted only for bosses and typeId 62. Every other monster may retry
			// any rule on every tick.
			if (!this.isBoss && this.typeId != 62 || !Frame.isCoolingDown(mob, i))
			{
				// Cleared before checking so that only a cooldown requested while checking or
				// beginning this rule gets started.
				Frame.pendingCooldown = 0;
				if (this.rules[i].check(mob))
				{
					mob.attacking = true;
					mob.ruleIndex = i;
					mob.stepIndex = 0;
					mob.stepStartTime = GameCanvas.frameTicks;
					this.rules[i].begin(mob);
					if (Frame.pendingCooldown != 0)
					{
						Frame.startCooldown(mob, i, (int) (GameCanvas.frameTicks - GameState.hud.lastSaveTime), Frame.pendingCooldown);
					}
					return;
				}
			}
		}
	}
}
