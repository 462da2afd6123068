package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The live world of the current map: actors (by name), projectiles and chests/effects,
 * the templates read from the role files, and the blocking tests between them.
 * Role files: ResourcePack /role.idx + /role0.pkg, entry name = file name ("role9.dat").
 */
public final class GameMap2 {
	private static GameMap2 instance;
	private static ResourcePack roles = new ResourcePack("/role.idx", "/role.pkg");

	static boolean dirtyFlag;
	// actors and the hero ride the actor or chest under them (Mover.carrier) while set
	static boolean ridingEnabled;

	/**
	 * actors[0 .. size-1] is dense and matches this table. It holds at most 100 actors, and one
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	Hashtable actorsByLabel = new Hashtable(); // label -> Actor, its size is the actor count
	Actor[] actors = new Actor[100];
	int projectileCount;
	/**
	 * It holds at most 50 projectiles, and addProjectile past that throws.
	 */
	Npc[] projectiles = new Npc[50];
	int[] projectileCustomData = new int[50];
	int spriteCount;
	SpriteEntity[] spriteList = new SpriteEntity[50];

	/**
	 * Templates survive init, so a role file is read once per run.
	 */
	ShortKeyMap actorTemplates = new ShortKeyMap(); // role number -> AnimationSet
	private ShortKeyMap entityTemplates = new ShortKeyMap(); // role number -> EntityTemplate

	/** Killed actors (rewards handed out, Actor.isKilled) -> battle tick at which they come back. */
	private Hashtable respawns = new Hashtable();

	Hero hero;
	Actor mapBoss; // the boss of the map
	Mover currentTarget;
	Image foreground;

	Rect viewRect = new Rect();
	Rect searchRect = new Rect();
	Rect tempRect = new Rect();
	private Rect moveRect = new Rect();

	public static GameMap2 getInstance() {
		if (instance == null) {
			instance = new GameMap2();
		}
		return instance;
	}

	public final void init() {
		actorsByLabel.clear();
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		// Only the filled part is cleared, because slots past the count are already null.
		for (int i = 0; i < projectileCount; i++) {
			projectiles[i] = null;
		}
		for (int i = 0; i < spriteCount; i++) {
			spriteList[i] = null;
		}
		projectileCount = 0;
		spriteCount = 0;
		mapBoss = null;
		currentTarget = null;
		foreground = null;
		respawns.clear();
	}

	/** Puts the actor in the world and in the depth list. */
	public final void addMonster(Actor actor) {
		relink(actor);
		GameState.actorLayer.insertSprite(actor);
	}

	/** Puts the actor (back) under its label, without touching the depth lists. */
	public final void relink(Actor actor) {
		// Reusing a label replaces the old actor in its slot. A new label goes at size-1, since
		// put has already raised the size.
		Actor old = (Actor) actorsByLabel.put(actor.label, actor);
		if (old == null) {
			actors[actorsByLabel.size() - 1] = actor;
		} else {
			actors[indexOf(old)] = actor;
		}
		// The last boss-template actor linked becomes mapBoss.
		if (actor.template != null && actor.template.isBoss) {
			mapBoss = actor;
		}
	}

	private int indexOf(Actor actor) {
		int i = actorsByLabel.size();
		// The actor must be listed. The scan stops at 0 without testing it, so an actor not found
		// further up gives 0.
		while (--i > 0 && actors[i] != actor) {
		}
		return i;
	}

	public final void remove(Actor actor) {
		// Only the actor now under that label is removed, so an actor already replaced by relink
		// leaves its successor in place.
		if (actorsByLabel.get(actor.label) != actor) {
			return;
		}
		int i = indexOf(actor);
		int count = actorsByLabel.size();
		// Later actors shift down one place to keep the array dense.
		System.arraycopy(actors, i + 1, actors, i, count - 1 - i);
		actors[count - 1] = null;
		actorsByLabel.remove(actor.label);
		GameState.actorLayer.removeSprite(actor);
		GameState.topLayer.removeSprite(actor);
		if (mapBoss == actor) {
			mapBoss = null;
		}
	}

	public final Actor findMonster(String name) {
		return (Actor) actorsByLabel.get(name);
	}

	/** Kills every other hostile actor once the boss is dead. */
	public final void onBossDefeated() {
		for (int i = actorsByLabel.size() - 1; i >= 0; i--) {
			Actor actor = actors[i];
			if (actor != mapBoss && actor.enemy && actor.enabled && actor.hp > 0) {
				actor.hp = 0;
				actor.state = 7;
				actor.restartAnimation();
			}
		}
		mapBoss = null;
	}

	public final void addProjectile(Npc npc) {
		projectiles[projectileCount] = npc;
		projectileCustomData[projectileCount++] = 0;
		GameState.topLayer.insertSprite(npc);
	}

	/** Adds a chest or an effect (the caller has placed it in a depth list). */
	public final void attach(SpriteEntity entity) {
		spriteList[spriteCount++] = entity;
	}

	public final void detach(SpriteEntity entity) {
		for (int i = 0; i < spriteCount; i++) {
			if (spriteList[i] == entity) {
				// After the decrement the length is the new count minus i: with 5 entries and i =
				// 1, entries 2..4 move to 1..3 and slot 4 is nulled.
				System.arraycopy(spriteList, i + 1, spriteList, i, --spriteCount - i);
				spriteList[spriteCount] = null;
				return;
			}
		}
	}

	public final SpriteEntity findSprite(String name) {
		for (int i = 0; i < spriteCount; i++) {
			if (name.equals(spriteList[i].label)) {
				return spriteList[i];
			}
		}
		return null;
	}

	/** The chest/effect template of a role file name ("role120.dat"). */
	public final EntityTemplate findTemplate(String name) {
		return loadTemplate(parseRoleNumber(name));
	}

	/** The chest/effect template of role file roleN.dat, read once. */
	public final EntityTemplate loadTemplate(short id) {
		EntityTemplate template = (EntityTemplate) entityTemplates.get(id);
		if (template == null) {
			template = new EntityTemplate();
			template.load("role" + id + ".dat");
			entityTemplates.put(id, template);
		}
		return template;
	}

	/** The NPC template of role file roleN.dat, read once. */
	public final AnimationSet getTemplate(short id) {
		AnimationSet template = (AnimationSet) actorTemplates.get(id);
		if (template == null) {
			template = new AnimationSet();
			// The template is cached before load, so a lookup of the same id during load gets this
			// object rather than reading again.
			actorTemplates.put(id, template);
			template.typeId = id;
			template.load("role" + id + ".dat");
		}
		return template;
	}

	public final void preload(short id) {
		getTemplate(id);
	}

	/** "role92.dat" -> 92. */
	public static short parseRoleNumber(String name) {
		// Skips the four-char "role" prefix and needs a '.'. Otherwise the parse or the substring
		// throws.
		return (short) Integer.parseInt(name.substring(4, name.indexOf('.')));
	}

	public final DataInputStream open(String name) {
		return roles.openStream(name);
	}

	/** True when no actor or chest has its collision box over (x, y). */
	public final boolean isClear(int x, int y) {
		// A one-point box. With a null self, no actor or chest is skipped.
		moveRect.set(x, y, x, y);
		return findOver(null) == null;
	}

	/** True when the mover's collision box at (x, y) meets no actor, chest or the hero. */
	public final boolean canMoveTo(Mover mover, int x, int y) {
		mover.fillBounds(moveRect);
		// Bounds are relative to the mover's position, and they are shifted to the tested spot.
		moveRect.translate(x, y);
		// The hero is not in actors, so it is tested on its own.
		return findOver(mover) == null && !overlaps(GameState.player, mover);
	}

	/** The actor or chest the mover stands on, or null. */
	public final Mover findCarrier(Mover mover) {
		moveRect.set(mover.posX, mover.posY, mover.posX, mover.posY);
		return findOver(mover);
	}

	private Mover findOver(Mover self) {
		// Actors are tested before chests and effects, and the first match is returned.
		for (int i = actorsByLabel.size() - 1; i >= 0; i--) {
			if (overlaps(actors[i], self)) {
				return actors[i];
			}
		}
		for (int i = spriteCount - 1; i >= 0; i--) {
			if (overlaps(spriteList[i], self)) {
				return spriteList[i];
			}
		}
		return null;
	}

	private boolean overlaps(Mover other, Mover self) {
		// The mover itself never blocks, and neither do disabled or hidden ones.
		if (other == null || other == self || !other.enabled || !other.visible) {
			return false;
		}
		other.fillBounds(tempRect);
		tempRect.translate(other.posX, other.posY);
		return tempRect.intersects(moveRect);
	}

	public final void prepare() {
		hero = GameState.player;
		currentTarget = hero;
	}

	/** Forgets what the hero and the actors stand on, so it is looked up again (script op 67, before riding is switched). */
	public final void forgetCarriers() {
		for (int i = actorsByLabel.size() - 1; i >= 0; i--) {
			actors[i].carrier = null;
		}
		if (GameState.player != null) {
			GameState.player.carrier = null;
		}
	}

	/** Ends every projectile; update() drops them (script op 80 for a name that is no actor, chest or hero). */
	public final void endProjectiles() {
		for (int i = 0; i < projectileCount; i++) {
			projectiles[i].alive = false;
		}
	}

	/**
	 * Takes the killed actors out of the scene: an actor whose template has a respawn delay (tag 2, respawnDelay,
	 * in ticks) waits hidden and comes back at its home position with full HP; the others leave the world.
	 */
	final void updateDeaths() {
		// The loop runs backwards because remove shifts later actors down.
		for (int i = actorsByLabel.size() - 1; i >= 0; i--) {
			Actor actor = actors[i];
			Long respawnTick = (Long) respawns.get(actor);
			if (respawnTick != null) {
				if (GameCanvas.frameTicks >= respawnTick.longValue()) {
					respawns.remove(actor);
					actor.enabled = true;
					actor.loadStats();
					actor.respawn();
				}
			} else if (actor.isKilled()) {
				// A boss never respawns, and it leaves the world even with a delay.
				if (actor.template.respawnDelay > 0 && !actor.template.isBoss) {
					actor.onDeath();
					actor.enabled = false;
					// The Hashtable needs an object value, so the tick is boxed.
					respawns.put(actor, new Long(GameCanvas.frameTicks + actor.template.respawnDelay));
				} else {
					remove(actor);
				}
			}
		}
	}

	/** Moves the projectiles and drops those that have ended. */
	public final void update() {
		updateDeaths();
		// The loop runs backwards so that the shift after a drop does not skip the next
		// projectile. The custom data shifts along with it.
		for (int i = projectileCount - 1; i >= 0; i--) {
			Npc npc = projectiles[i];
			npc.onStart(); // the projectile's move for this frame
			if (!npc.alive) {
				GameState.topLayer.removeSprite(npc);
				System.arraycopy(projectiles, i + 1, projectiles, i, projectileCount - 1 - i);
				System.arraycopy(projectileCustomData, i + 1, projectileCustomData, i, projectileCount - 1 - i);
				projectiles[--projectileCount] = null;
			}
		}
	}

	/**
	 * Hits: the hero's blow lands once per attack step, on the first tick of its second frame, on every hostile
	 * actor his attack box (box A of the frame) meets; a live projectile of the hero whose attack box meets a
	 * hostile actor's box hits it once (monster shots home in on the hero, Npc.onStart).
	 */
	public final void updateHits() {
		Hero hero = GameState.player;
		// frameNum 1 with frameTick 0 is true on one tick only, so a swing hits each actor at most
		// once.
		if (hero != null && hero.enabled && hero.isAttacking() && hero.frameNum == 1 && hero.frameTick == 0) {
			hero.fillAttackBox(moveRect);
			moveRect.translate(hero.posX, hero.posY);
			for (int j = actorsByLabel.size() - 1; j >= 0; j--) {
				Actor actor = actors[j];
				// moveRect now holds the attack box. Passing the hero as self keeps it out of the
				// test.
				if (actor.enemy && actor.hp > 0 && overlaps(actor, hero)) {
					actor.onHitByHero(hero);
				}
			}
		}
		for (int i = 0; i < projectileCount; i++) {
			Npc npc = projectiles[i];
			// Homing shots are the monsters' and hit the hero elsewhere. hasHit makes a shot hit
			// only once.
			if (!npc.alive || npc.hasHit || npc.config.homing) {
				continue;
			}
			npc.fillAttackBox(moveRect);
			moveRect.translate(npc.posX, npc.posY);
			for (int j = actorsByLabel.size() - 1; j >= 0; j--) {
				Actor actor = actors[j];
				if (actor.enemy && actor.hp > 0 && overlaps(actor, npc)) {
					actor.onHitByProjectile(npc);
					npc.hasHit = true;
					// onStart runs at once, so the shot reacts to its hit in this frame.
					npc.onStart();
					break;
				}
			}
		}
	}

	public final void enableRegionEffect() {
		foreground = ImageCache.getInstance().loadImage((short) 4);
	}

	public final void disableRegionEffect() {
		ImageCache.getInstance().release((short) 4);
		foreground = null;
	}

	/** Reads what GameScreen.saveState wrote. */
	public final void load(DataInputStream in) throws IOException {
		// Sections are read in the order saveState writes them: flag, actors, projectiles, chests,
		// then a trailing short.
		dirtyFlag = in.readBoolean();
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			Actor actor = new Actor();
			actor.loadState(in);
			relink(actor);
			// Actors out of the scene are listed by label but kept out of the depth list.
			if (actor.inScene) {
				GameState.actorLayer.insertSprite(actor);
			}
		}
		count = in.readShort();
		for (int i = 0; i < count; i++) {
			Npc npc = new Npc();
			npc.loadState(in);
			addProjectile(npc);
			// This comes after addProjectile, which sets the slot to 0.
			projectileCustomData[projectileCount - 1] = in.readInt();
		}
		count = in.readShort();
		for (int i = 0; i < count; i++) {
			EntityTemplate template = loadTemplate(in.readShort());
			byte state = in.readByte();
			SpriteEntity entity = new SpriteEntity(null, in.readShort(), in.readShort());
			entity.propTemplate = template;
			entity.state = state;
			entity.enabled = in.readBoolean();
			entity.direction = in.readByte();
			entity.label = in.readUTF();
			entity.closedScript = readScript(in);
			entity.openedScript = readScript(in);
			ObjectRegistry.getInstance().register(template.id, entity); // as op 32 places a chest
			entity.onPrepare();
			entity.restart();
			GameState.actorLayer.insertSprite(entity);
			attach(entity);
		}
		// The trailing short is read and discarded to stay in step with the writer.
		in.readShort();
	}

	/** A script slot in the save: its name, "" = none. */
	public static void writeScript(DataOutputStream out, ScriptRunner script) throws IOException {
		out.writeUTF(script == null ? "" : script.scriptName);
	}

	public static ScriptRunner readScript(DataInputStream in) throws IOException {
		String name = in.readUTF();
		return name.length() == 0 ? null : new ScriptRunner(name);
	}
}
