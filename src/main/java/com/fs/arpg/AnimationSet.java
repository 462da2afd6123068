package com.fs.arpg;

import java.io.DataInputStream;

public final class AnimationSet
{
	public Instruction idleAnim;
	public Instruction walkAnim;
	private Instruction attackAnim;
	private Instruction hurtAnim;
	private Instruction deathAnim;
	private Instruction jumpAnim;
	public int hp;
	public int mp;
	public int atk;
	public int def;
	public int speed;
	public short[] hitboxes;
	public int offsetX;
	public int offsetY;
	public boolean loopAnim;
	public boolean flipOnMove;
	public boolean fixedSize;
	public boolean interruptible = true;
	public boolean mirror;
	public boolean blocking;
	Frame[] frames;
	int frameWait;
	int pauseStep;
	short lockCode;

	public final Instruction getAnimation(int animType)
	{
		switch (animType)
		{
			case 1:
				return this.idleAnim;
			case 2:
				return this.walkAnim;
			case 3:
				return this.jumpAnim;
			case 4:
				return this.attackAnim;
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
     * flags, hitboxes, frames and tagged timing entries.
     *
     * @param entry the package entry name to load
     */
	final void load(String entry)
	{
		try
		{
			DataInputStream in;
			(in = PackageReader.getInstance().open(entry)).readShort();
			in.readUTF();
			this.idleAnim = Instruction.readInstance(in);
			this.walkAnim = Instruction.readInstance(in);
			this.attackAnim = Instruction.readInstance(in);
			this.hurtAnim = Instruction.readInstance(in);
			this.deathAnim = Instruction.readInstance(in);
			this.hp = in.readShort();
			this.mp = in.readShort();
			this.atk = in.readShort();
			this.def = in.readShort();
			in.readShort();
			in.read();
			this.speed = in.readShort();
			in.read();
			in.readShort();
			this.offsetX = in.readByte();
			this.offsetY = in.readByte();
			this.flipOnMove = in.readBoolean();
			this.loopAnim = in.readBoolean();
			this.fixedSize = in.readBoolean();
			this.interruptible = in.readBoolean();
			this.mirror = in.readBoolean();
			this.blocking = in.readBoolean();
			this.jumpAnim = Instruction.readInstance(in);
			int hitboxCount;
			this.hitboxes = new short[hitboxCount = in.readShort() * 3];

			int i;
			for (i = 0; i < hitboxCount; ++i)
			{
				this.hitboxes[i] = in.readShort();
			}

			int frameCount;
			this.frames = new Frame[frameCount = in.readShort()];

			for (i = 0; i < frameCount; ++i)
			{
				Frame frame;
				(frame = new Frame()).read(in);
				this.frames[i] = frame;
			}

			int entryCount;
			for (entryCount = in.readShort(), i = 0; i < entryCount; ++i)
			{
				switch (in.readShort())
				{
					case 0:
						this.frameWait = in.readShort();
						break;
					case 1:
						in.readShort();
						break;
					case 2:
						this.pauseStep = in.readShort();
						break;
					case 3:
						in.readShort();
						break;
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
     * Otherwise checks all frame conditions to find a matching attack trigger.
     *
     * @param monster the monster being updated
     */
	public final void update(Monster monster)
	{
		Monster mob = monster;
		AnimationSet set = this;
		if (this.frames == null)
		{
			return;
		}

		if (mob.attacking)
		{
			if (!set.frames[mob.attackFrame].isReady(mob))
			{
				set.frames[mob.attackFrame].onWait(mob);
				return;
			}

			set.frames[mob.attackFrame].onFire(mob);
			mob.statusEffect = -1;
			++mob.frameIndex2;
			if (mob.frameIndex2 < set.frames[mob.attackFrame].steps.length)
			{
				set.frames[mob.attackFrame].onStart(mob);
				return;
			}

			mob.attacking = false;
		}

		int count = set.frames.length;
		for (int i = 0; i < count; ++i)
		{
			if (!set.loopAnim && set.lockCode != 62 || !Frame.isBlocked(mob, i))
			{
				Frame.pendingResult = 0;
				if (set.frames[i].matches(mob))
				{
					mob.attacking = true;
					mob.attackFrame = i;
					mob.frameIndex2 = 0;
					mob.lastAttackTime = GameCanvas.spawnCount;
					set.frames[i].onStart(mob);
					if (Frame.pendingResult != 0)
					{
						Frame.dispatch(mob, i, (int) (GameCanvas.spawnCount - GameState.hud.lastSaveTime), Frame.pendingResult);
					}
					return;
				}
			}
		}
	}
}
