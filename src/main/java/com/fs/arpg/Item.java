/*
 * Describes one inventory item loaded from a data stream. read() fills the name, description,
 * type, quality, base price and an opaque data payload, and optionally an icon rectangle within a
 * sprite sheet shared by all items. getPrice() derives shop prices for a few typeIds from purchase
 * counters in Buff, then applies Buff's half-price flag. draw() blits the icon region, and the
 * static helpers turn quality and type codes into display text.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
	public char[] description;
	char[] name;
	public int quality;
	public int type;
	/** Equipment type a gem is limited to (0 = any); items.dat carries none. */
	int requiredType;
	public byte kind = 0;
	public short typeId = 0;

	static Image image;
	static Image borderImage;

	int imageX;
	int imageY;

	private int imageWidth;
	private int imageHeight;

	private int price;
	byte[] data;

	/**
	 * Kinds 1 through 5 count as equipment; 0 and anything from 6 up do not.
	 */
	public final boolean isEquipment() {
		return kind > 0 && kind < 6;
	}

	/**
	 * The result is also stored in price, so for typeIds 13 and 14 a purchase count outside 0–2
	 * returns the last stored price. Example: typeId 15 with 3 attack stones bought gives 500 +
	 * 600 = 1100, and the shift halves that to 550.
	 */
	public final int getPrice() {
		switch (typeId) {
		case 13:
			switch (Buff.maxHpPillsBought) {
			case 0:
				price = 5000;
				break;
			case 1:
				price = 10000;
				break;
			case 2:
				price = 20000;
				break;
			}
			break;
		case 14:
			switch (Buff.maxMpPillsBought) {
			case 0:
				price = 5000;
				break;
			case 1:
				price = 10000;
				break;
			case 2:
				price = 20000;
				break;
			}
			break;
		case 15:
			price = 500 + Buff.attackStonesBought * 200;
			break;
		case 16:
			price = 500 + Buff.defenseStonesBought * 200;
		}
		return Buff.halfPrice ? price >> 1 : price;
	}

	public static final String[] NAMES = new String[] {
			"Trương Giác",// 0
			"Lã Bố", // 1
			"Điêu Thuyền", // 2
			"Đổng Trác", // 3
			"Điển Vi", // 4
			"Viên Thiệu", // 5
			"Hạ Hầu Đôn", // 6
			"Hứa Trử", // 7
			"Trương Hợp",// 8
			"???" // 9
	};

	public static String qualityName(int quality) {
		switch (quality) {
		case 0:
			return "Bình thường";
		case 1:
			return "Lương phẩm";
		case 2:
			return "Tinh phẩm";
		case 3:
			return "Cực phẩm";
		case 4:
			return "Tuyệt phẩm";
		// Values above 4 and negatives all read as the top quality.
		default:
			return "Tuyệt phẩm";
		}
	}

	public final String getRankName() {
		switch (quality) {
		case 0:
			return "Bình thường";
		case 1:
			return "Lương phẩm";
		case 2:
			return "Tinh phẩm";
		case 3:
			return "Cực phẩm";
		case 4:
			return "Tuyệt phẩm";
		default:
			return "Tuyệt phẩm";
		}
	}

	public final int getRankColor() {
		return Buff.getColor(quality);
	}

	/**
	 * Fields must appear in exactly this order; type and quality take one unsigned byte each.
	 */
	public final void read(DataInputStream in) throws IOException {
		typeId = in.readShort();
		name = in.readUTF().toCharArray();
		description = in.readUTF().toCharArray();
		type = in.read();
		price = in.readShort() & 0xFFFF;
		quality = in.read();
		data = new byte[in.readShort()];
		in.readFully(data);

		if (in.readBoolean()) {
			// This short is consumed and ignored. Both shared images are loaded only by the first
			// item that has an icon.
			in.readShort();
			if (image == null) {
				image = ImageCache.getInstance().loadImage((short) 377);
			}
			if (borderImage == null) {
				borderImage = ImageCache.getInstance().loadImage((short) 419);
			}
			imageX = in.readShort();
			imageY = in.readShort();
			imageWidth = in.readShort();
			imageHeight = in.readShort();
		}
	}

	public final void draw(Graphics g, int destX, int destY) {
		if (image == null) {
			return;
		}
		DrawUtil.drawAligned(g, image, imageX, imageY, imageWidth, imageHeight, 0, destX, destY, 20);
	}

	public static String typeName(int type) {
		switch (type) {
		case 0:
			return "Vật phẩm bình thường";
		case 1:
			return "Vũ khí";
		case 2:
			return "Đồ phòng ngự";
		case 3:
			return "Mũ giáp";
		case 4:
			return "Bao tay";
		case 5:
			return "Giày bảo vệ";
		case 6:
			return "Thẻ võ tướng";
		case 8:
			return "Bảo thạch";
		case 9:
			return "Tư liệu";
		case 10:
			return "Bản vẽ";
		default:
			return null;
		}
	}
}
