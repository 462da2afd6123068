/*
 * Holds the game's shared static objects and a table of named integer stats. Stats are saved to
 * and restored from a byte stream. It also gives random rolls. The save bytes are kept in record 1
 * of the record store "arpg5.fs". Item, NPC-level, scene-level and title data are read from
 * resource files into static tables. loadItems must run before getItem and loadNpcData before
 * sceneLevels is used.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;

public final class GameState {
	/** 游戏主类 */
	public static GameMidlet midlet;

	/** 显示主场景 */
	public static GameCanvas canvas;

	/** 显示类 */
	public static Display display;

	/** 存档序号 */
	public static int slot;

	/** 主角名称 */
	public static String playerName;

	/** 游戏版本 */
	public static String linkUrl;

	/** 主角 */
	public static Hero player;

	/** 渲染列表 */
	public static DepthSortedList groundLayer, actorLayer, topLayer;

	/** 视图管理，切换画面在这里 */
	public static unnamed.ScreenManager screenManager = new unnamed.ScreenManager();

	/** 强制Roll值 */
	public static boolean forceRoll;

	/** 随机数生成器 */
	private static Random random = new Random(System.currentTimeMillis());

	/** 主菜单脚本 */
	public static ScriptRunner runningScript;

	/** 剧情脚本 */
	public static ScriptRunner itemScript;

	/** 地图配置 */
	public static GameMap map = new GameMap();

	/** 绘制UI */
	public static GameScreen hud;

	/** 保存数据 */
	public static byte[] saveData = new byte[0];

	/** 状态表 */
	private static Hashtable stats = new Hashtable();

	/** 道具列表 */
	private static ShortKeyMap itemTable;

	static {
		// These two stats survive resetStats, which copies them back after clearing the table.
		stats.put("PHONEMODEL", new Integer(7370));
		stats.put("POINTER", new Integer(0));
	}

	/** 画布暂存 */
	static Platform screen = null;

	/** 制造材料买入后置位（无人读取） */
	static boolean dirty;

	/** 待切换画面（返回标题时清空） */
	static BaseScreen pendingScreen;

	/**
	 * forceRoll makes exactly the next roll succeed and then clears itself. Otherwise a roll
	 * succeeds when chance is at least a number from 0 to 100 inclusive. So 100 always succeeds,
	 * and 0 succeeds one time in 101.
	 */
	public static boolean rollChance(int chance) {
		if (forceRoll) {
			forceRoll = false;
			return true;
		}
		return chance >= randomRange(0, 100);
	}

	public static int randomRange(int start, int end) {
		// Both ends are included: the span is end - start + 1, so (3, 5) yields 3, 4 or 5.
		return start + Math.abs(random.nextInt()) % (end - start + 1);
	}

	/** 判断是否第一次游玩 */
	public static boolean hasSave() {
		return (saveData != null && saveData.length > 0);
	}

	/** 重载数据 */
	public static void resetStats() {
		int model = getStat("PHONEMODEL");
		int pointer = getStat("POINTER");
		stats.clear();
		stats.put("PHONEMODEL", new Integer(model));
		stats.put("POINTER", new Integer(pointer));
	}

	/** 设置状态 */
	public static void setStat(String stat, int value) {
		// Names go through ScriptRunner.translate, so script names and stored keys agree.
		stat = ScriptRunner.translate(stat);
		stats.put(stat, new Integer(value));
	}

	/** 获取状态 */
	public static int getStat(String stat) {
		stat = ScriptRunner.translate(stat);
		Integer value = (Integer) stats.get(stat);
		if (value == null) {
			return 0;
		}
		return value.intValue();
	}

	/** 加值 */
	public static void addStat(String stat, int amount) {
		stat = ScriptRunner.translate(stat);
		// A missing stat counts as 0, so adding to an absent name stores the amount itself.
		int current = getStat(stat) + amount;
		setStat(stat, current);
	}

	public static void writeStats(DataOutputStream out) throws IOException {
		Enumeration values = stats.elements();
		// The first pass counts only values above 0, so the header matches what the second pass
		// writes. Zero and negative stats are not saved, and each value is written as a short.
		int positive = 0;
		while (values.hasMoreElements()) {
			int value = ((Integer) values.nextElement()).intValue();
			if (value > 0) {
				positive++;
			}
		}

		out.writeShort(positive);
		Enumeration names = stats.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			int value = ((Integer) stats.get(name)).intValue();
			if (value > 0) {
				out.writeUTF(name);
				out.writeShort(value);
			}
		}
	}

	public static void readStats(DataInputStream in) throws IOException {
		// Clears first, so afterwards the table holds the two seeded stats plus the entries read.
		// The names are stored as read, without translation.
		resetStats();
		// 读取变量名称
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			int value = in.readShort();
			stats.put(name, new Integer(value));
		}
	}

	/** 加载所有道具信息 */
	public static void loadItems() {
		try {
			DataInputStream in;
			in = new DataInputStream(new ByteArrayInputStream(DrawUtil
					.loadEncrypted("/items.dat")));
			// Layout: a short count, then per item a short kind followed by the item's own fields.
			// Items are keyed by their typeId. Any error is swallowed, which leaves the table
			// partly filled or unset.
			int count = in.readShort();
			itemTable = new ShortKeyMap(count);
			for (int i = 0; i < count; i++) {
				short kind = in.readShort();
				Item item = new Item();
				item.kind = (byte) kind;
				item.read(in);
				itemTable.put(item.typeId, item);
			}
		} catch (Exception e) {
		}
	}

	/** 获取道具 */
	public static Item getItem(short itemId) {
		return (Item) itemTable.get(itemId);
	}

	/** 加载游戏存档 */
	public static void loadSave() {
		screenManager.setPlatform(screen);
		RecordStoreWrapper recordStore = null;
		try {
			recordStore = RecordStoreWrapper.open("arpg5.fs", true);
			// A new store gets an empty record, so record 1 exists for writeSave's setRecord.
			// saveData is left empty, so hasSave returns false.
			if (recordStore.getRecordCount() == 0) {
				// 初始化存档数据
				saveData = new byte[0];
				recordStore.addRecord(saveData, 0, 0);
				recordStore.close();
				return;
			}
			saveData = recordStore.decodeRecord(1);
			recordStore.close();
		} catch (Exception e) {
			closeQuietly(recordStore);
		}
	}

	/** 写存档 */
	public static boolean writeSave(byte[] data) {
		// saveData takes the new bytes before the write, so it holds them even when the write
		// fails and false is returned.
		saveData = data;
		RecordStoreWrapper recordStore = null;
		try {
			recordStore = RecordStoreWrapper.open("arpg5.fs", true);
			recordStore.setRecord(1, saveData, 0, saveData.length);
			recordStore.close();
		} catch (Exception e) {
			closeQuietly(recordStore);
			return false;
		}
		return true;
	}

	/** Closes a record store left open by a failed read or write. */
	private static void closeQuietly(RecordStoreWrapper recordStore) {
		try {
			if (recordStore != null) {
				recordStore.close();
			}
		} catch (Exception e) {
		}
	}

	/** 文件名称 */
	static char[] title = null;

	/** 副信息 */
	static char[] subtitle = null;

	/** 加载信息 */
	public static void loadInfo() {
		// The title starts as text entry 72. When info.fs is read, the text before the first '&'
		// is put in front of the title, and the text after it becomes the subtitle.
		title = TextTable.getInstance().getChars((short) 72);
		// 读取文件
		String info = DrawUtil.loadVerifiedText("/info.fs");
		if (info != null) {
			// 切割字符串
			int pos = info.indexOf('&');
			String prefix = info.substring(0, pos);
			String subtitles = info.substring(pos + 1);
			// 添加新的版本信息
			StringBuffer sb = new StringBuffer();
			sb.append(prefix);
			sb.append(title);
			title = sb.toString().toCharArray();
			subtitle = subtitles.toCharArray();
		}
	}

	/** 加载NPC等级设置 */
	public static void loadNpcData() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					DrawUtil.loadEncrypted("/npcdata.dat")));
			// Stats form a flat table with one row of statStride ints per level. For example, 50
			// levels with 8 fields gives 400 ints.
			Actor.levelCount = in.readShort(); // 总共多少等级
			Actor.statStride = in.readShort(); // 间隔，字段数量

			Actor.statTable = new int[Actor.levelCount * Actor.statStride];
			for (int i = 0; i < Actor.levelCount * Actor.statStride; i++) {
				Actor.statTable[i] = in.readInt();
			}

			// the actors' levels per map and story stage
			DataInputStream sceneIn = new DataInputStream(new ByteArrayInputStream(
					DrawUtil.loadEncrypted("/scenelv.dat")));
			int count = sceneIn.readShort();
			// 读取等级
			maxSceneStage = sceneIn.readShort();

			// Each map entry is a short map id and a short length, then that many raw bytes. The
			// bytes are stored under the map id as a string, for example "12".
			sceneLevels = new Hashtable(count);
			for (int i = 0; i < count; i++) {
				int mapId = sceneIn.readShort(); // 地图
				int len = sceneIn.readShort(); // 长度
				byte[] data = new byte[len];
				sceneIn.readFully(data, 0, data.length);
				sceneLevels.put(mapId + "", data);
			}
			sceneIn.close();
		} catch (Exception e) {
		}
	}

	/** 按地图存放的场景数据 */
	public static Hashtable sceneLevels = null;

	/** The last story stage that has levels */
	public static int maxSceneStage = 0;

	/** 特殊脚本缓存 */
	public static Hashtable scriptsByKey = new Hashtable();

	/** 预加载特殊脚本 */
	public static void preloadScripts() {
		// Each script is stored under its own name.
		String[] keys = { "dropbox", "dropkey" };
		for (int i = 0, len = keys.length; i < len; i++) {
			ScriptRunner script = new ScriptRunner(keys[i]);
			scriptsByKey.put(keys[i], script);
		}
	}
}
