/*
 * A quest stage that asks the player to give up a number of one item. readFrom reads the item id,
 * the target count and the level after the base quest fields. onBegin takes the target count out
 * of the inventory. onTick counts the item on each call, keeps the last count in collected, and
 * sets fulfilled from it. It then calls update or showRewards. draw shows the item icon and its
 * progress, or hands off to the next stage once fulfilled.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CollectTask extends Quest {
	private int collected; // 已经收集数量
	private int itemId; // 道具类型
	private int targetCount; // 目标数量
	private int minLevel; // 道具阶

	public final void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		itemId = in.readInt(); // 道具类型
		targetCount = in.readInt();
		minLevel = in.readByte(); // 对应阶

	}

	/**
	 * Builds one line with no separators: a fixed prefix, the item name, the target count, then
	 * one trailing character.
	 */
	public final String[] getExtraLines() {
		String[] lines = new String[1];
		Item item = GameState.getItem((short) itemId);
		StringBuffer sb = new StringBuffer();
		sb.append("M\u1ea5t \u0111i");
		sb.append(item.name);
		sb.append(targetCount);
		sb.append('\u4e2a');
		lines[0] = sb.toString();
		return lines;
	}

	public final void onBegin() {
		// Removes targetCount of the item, then refreshes the potions, since the removal may
		// change them.
		GameState.player.removeItemCount((short) itemId, targetCount);
		GameState.player.refreshPotions();
	}

	/** 绘制任务 */
	public final int draw(Graphics g, int x, int y, int w) {
		if (fulfilled && nextStage != null) {
			return nextStage.draw(g, x, y, w);
		}
		y += 3;

		StringBuffer sb = new StringBuffer();
		Item item = GameState.getItem((short) itemId);
		int count = GameState.player.getItemCount((short) itemId);
		Image cell = GameState.hud.cellImage;
		g.drawImage(cell, x, y, 0);
		// 绘制道具
		item.draw(g, x + 2, y + 2);

		// Progress is capped at the target. With a target of 5, holding 7 shows "(5/5)" and
		// holding 3 shows "(3/5)". An equipped copy is not counted here, unlike in onTick.
		if (count >= targetCount) {
			// 完成收集
			sb.append(item.name).append(" (").append(targetCount).append('/')
					.append(targetCount).append(')');
		} else {
			sb.append(item.name).append(" (").append(count).append('/')
					.append(targetCount).append(')');
		}
		TextRenderer.getInstance().drawTextAt(g,
				sb.toString().toCharArray(), x + cell.getWidth() + 3, y + 3);
		// Each row is a fixed 21 pixels high, whatever the text; TaskGroup adds these heights to
		// stack its rows.
		return 21;
	}

	/** 新的收集数量，变化则重新刷新 */
	public final void onTick() {
		Item item = GameState.getItem((short) itemId);
		// 获取已收集数量
		int newCollected = GameState.player.getItemCount((short) itemId);
		// An equipped copy at minLevel counts as one more, so 2 held plus 1 equipped gives 3.
		if (GameState.player.hasEquipped(item, minLevel)) {
			// 目标道具已装备
			newCollected++;
		}

		// When the count is unchanged and at or above the target, and no next stage exists,
		// showRewards runs on every such tick.
		if (newCollected == collected) {
			// 表示无变化
			if (collected >= targetCount) {
				// 已收集足够
				fulfilled = true;
				if (nextStage == null) {
					showRewards();
				} else if (update()) {
					return;
				}
				return;
			} else {
				fulfilled = false;
			}
		} else {
			// When the count changes but the old and new counts both meet the target, for example
			// 6 to 5 with a target of 5, the stage stays fulfilled. No message is posted and
			// collected keeps its old value.
			if (collected >= targetCount && newCollected >= targetCount) {
				fulfilled = true;
				update();
				return;
			}
			collected = (byte) newCollected;
			GameState.hud.addMessage((new String(GameState.getItem((short) itemId).name)
					+ newCollected + "/" + targetCount).toCharArray());
			// The dialog only opens while hud.screenState is 2. Otherwise fulfilled stays false
			// for this tick, and the next unchanged tick sets it.
			if (collected >= targetCount && GameState.hud.screenState == 2) {
				StringBuffer sb = new StringBuffer();
				sb.append("V\u1eadt ph\u1ea9m: ").append(item.name).append(
						"Thu th\u1eadp \u0111\u1ee7!");
				GameState.hud.dialogBox.show(sb.toString());
				fulfilled = true;
				update();
				return;
			}
			fulfilled = false;
		}

		if (update()) {
			return;
		}
	}

}
