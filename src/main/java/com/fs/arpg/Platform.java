package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

import unnamed.Event;

/**
 * Billing adapter (GameState.screen): purchase offers and the pop-up the SDK shows for them.
 * The outside SDK is reached only through the unnamed package (GameState.screenManager); it has no
 * network and never reports a purchase as paid, so every offer is answered unpaid and every flag
 * below stays false. Only a test may set a flag.
 */
public class Platform {
	/** 已购买：全部内容（脚本61代码0） */
	public static boolean gameUnlocked;

	/** 已购买：破宝诀（脚本61代码5） */
	public static boolean chestBreakerUnlocked;

	/** 已购买：杀敌经验 ×3 */
	public static boolean fastMode;

	/** 已购买：药品效果 ×2 */
	public static boolean doubleSpeed;

	/** 已购买：拾取金钱 ×2 */
	public static boolean mode3;

	/** 版本2：可购买金钱 */
	public static boolean paymentEnabled;

	/** 版本2：可购买等级 */
	public static boolean isDemo;

	/** 文字绘制计数 */
	public static int textDrawCount;

	/** 外部请求的派发者（TaskRunner） */
	public static Dispatcher dispatcher;

	public interface Dispatcher {
		void dispatch(Object request, Object options);
	}

	/** 等待购买结果的脚本（脚本61） */
	ScriptRunner subScript;

	/** 脚本61的购买代码 */
	int serial;

	boolean pendingReady, pendingRepaint, pendingLayout, pendingInput;

	/** 购买画面显示中 */
	private boolean showing;

	/** 显示中的购买项，-1 无：关闭时把未付款的答复交给它的对话框 */
	private int offer = -1;

	private static final char[] NOT_PAID = "Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i m\u1ea1ng, mua kh\u00f4ng th\u00e0nh c\u00f4ng".toCharArray();

	/** 新游戏、读档、主角创建、购买同步：外部SDK没有购买记录可同步 */
	public static void init() {
	}

	public static void resume() {
	}

	public static void reset() {
	}

	public static void resetGame() {
	}

	/** 附在购买提示后的价格信息：外部SDK不提供 */
	public static String getPurchaseInfo() {
		return "";
	}

	/** 购买第n项（对话框8、12、13、109、116的"是"） */
	public final void play(int n) {
		// Same as trigger: handleEvent answers either number alike.
		this.offer = n;
		this.showing = true;
	}

	/** 购买脚本61的代码（对话框20的"是"） */
	public final void trigger(int id) {
		this.offer = id;
		this.showing = true;
	}

	/** 打开外部SDK的菜单（场景中的右软键） */
	public final void open() {
		// -1 means no offer, so closing this pop-up does not call hud.onStop.
		this.offer = -1;
		this.showing = true;
	}

	public final void stop() {
		this.offer = -1;
		this.showing = false;
	}

	public final boolean isShowing() {
		return this.showing;
	}

	public final void handleKey(int keyCode) {
		// Any key closes the pop-up with the unpaid answer for the offer shown.
		handleEvent(this.offer, null, keyCode);
	}

	/** 外部SDK对购买项的答复（TaskRunner转来）：从不付款，对话框走未付款（取消）分支 */
	public final int handleEvent(int index, Event event, int extra) {
		this.showing = false;
		this.offer = -1;
		// Only an offer (index 0 or above) hands the unpaid answer to the HUD.
		if (index >= 0) {
			GameState.hud.onStop();
		}
		return 0;
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(20, 120, 200, 70);
		// 16777215 is 0xFFFFFF, white.
		g.setColor(16777215);
		// drawRect covers width+1 by height+1 pixels, so 199×69 outlines exactly the 200×70 fill.
		g.drawRect(20, 120, 199, 69);
		TextRenderer.drawSystemText(g, NOT_PAID, 30, 130, 180);
	}
}
