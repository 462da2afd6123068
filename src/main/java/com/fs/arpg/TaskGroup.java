/*
 * A quest made of sub-quests. Each sub-quest is read in turn by its type through
 * MissionManager.createMission. Begin, reset, draw and tick pass through to every child. After a
 * tick the group is fulfilled only if each child is, so an empty group counts as fulfilled. The
 * extra lines of all children are joined into one array.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TaskGroup extends Quest {

	private Quest[] subTasks; // 子任务列表

	public final void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		int len = in.readShort();
		this.subTasks = new Quest[len];
		for (int i = 0; i < len; i++) {
			// 读取任务类型
			int type = in.readShort();
			Quest task = MissionManager.createMission(type);
			task.readFrom(in);
			subTasks[i] = task;
		}
	}

	/** 获取当前任务奖励 */
	public final int getReward() {
		// Returns its own amount when there is no next stage or the next stage's amount is 0.
		// While unfinished it returns the first unfinished child's reward, and once fulfilled it
		// returns the next stage's amount.
		if (nextStage == null || nextStage.rewardAmount == 0) {
			return rewardAmount;
		}
		if (fulfilled == false) {
			// 显示第一个未完成的子任务
			for (int i = 0, len = subTasks.length; i < len; i++) {
				if (subTasks[i].fulfilled == false) {
					return subTasks[i].getReward();
				}
			}
			return rewardAmount;
		} else {
			return nextStage.rewardAmount;
		}
	}

	/** 任务开始 */
	public final void onBegin() {
		for (int i = 0, len = subTasks.length; i < len; i++) {
			subTasks[i].onBegin();
		}
	}

	/** 获取当前任务详细内容 */
	public final String[] getExtraLines() {
		String[] lines = new String[20];
		int count = 0;
		for (int i = 0, len = subTasks.length; i < len; i++) {
			String[] subLines = subTasks[i].getExtraLines();
			if (subLines != null) {
				// When a child's lines would overflow, the buffer grows to the needed size plus
				// 20. The result is then trimmed to the exact count.
				if (count + subLines.length > lines.length) {
					String[] grown = new String[count + subLines.length + 20];
					System.arraycopy(lines, 0, grown, 0, count);
					lines = grown;
				}
				System.arraycopy(subLines, 0, lines, count, subLines.length);
				count += subLines.length;
			}
		}
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/** 重置任务 */
	public final void reset() {
		super.reset();
		for (int i = 0, len = subTasks.length; i < len; i++) {
			subTasks[i].reset();
		}
	}

	/** 绘制任务 */
	public final int draw(Graphics g, int x, int y, int w) {
		if (fulfilled && nextStage != null) {
			return nextStage.draw(g, x, y, w);
		}
		int startY = y;
		for (int i = 0, len = subTasks.length; i < len; i++) {
			y += subTasks[i].draw(g, x, y, w);
		}
		// Returns the total height used, the sum of the children's row heights.
		return y - startY;
	}

	/** 任务判断 */
	public final void onTick() {
		// When update reports it has handled the tick, the children are not ticked.
		if (update()) {
			return;
		}
		fulfilled = true;
		// Every child is ticked, even after one is found unfinished, so each one refreshes its own
		// state.
		for (int i = 0, len = subTasks.length; i < len; i++) {
			subTasks[i].onTick();
			if (subTasks[i].fulfilled == false) {
				fulfilled = false;
			}
		}
		update();
	}

}
