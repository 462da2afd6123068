/*
 * Maps resource names from an index file to slices of numbered pack files. The constructor loads
 * the index of names, sizes and packed pack-id/offset words, and swallows any error. readBytes
 * finds a name's entry, skips to its offset in the pack file, reads its bytes, and XORs the first
 * 20 of them with a one-byte key. The key is shared by all instances and is decoded from
 * "/dcn.bin" by the first read from any pack.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.Decoder;
import unnamed.Loader;
import unnamed.Stream;

public final class ResourcePack {

	private String prefix; // 资源包路径，去掉末尾4个字符后加上包id
	private Hashtable index; // 文件名与id的映射
	private int[] offsets; // 高8位为包id，低24位为偏移
	private int[] sizes; // 大小
	private int count; // 资源数量

	private Hashtable cache = new Hashtable();

	private static byte key; // 解密密钥

	/** 初始化一个资源包 */
	public ResourcePack(String indexPath, String prefix) {
		try {
			loadIndex(indexPath);
		} catch (Exception e) {
		}
		this.prefix = prefix;
	}

	/** 判断资源是否存在 */
	public final boolean hasEntry(String name) {
		return index.containsKey(name);
	}

	/** 加载索引 */
	private void loadIndex(String indexPath) throws IOException {
		DataInputStream in;
		in = DrawUtil.openDataStream(indexPath);
		count = in.readShort();
		// The table's capacity is twice the entry count.
		index = new Hashtable(count << 1);

		offsets = new int[count];
		sizes = new int[count];
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			sizes[i] = in.readInt();
			offsets[i] = in.readInt();
			index.put(name, new Integer(i));
		}

		try {
			in.close();
		} catch (Exception e) {
		}
	}

	/** 根据名称读取字节 */
	public final byte[] readBytes(String name) {
		if (key == 0) {
			Decoder decoder = new Decoder();
			InputStream rawIn = null;
			try {
				rawIn = getClass().getResourceAsStream("/dcn.bin");
				Stream bits = Loader.load(rawIn, decoder.state.source);
				rawIn.close();
				key = ((Integer) decoder.decode(bits, null)[1]).byteValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 在映射表中查找
		Integer entry = (Integer) this.index.get(name);
		if (entry == null) {
			// An unknown name throws instead of returning null.
			throw new RuntimeException();
		}
		int id = entry.intValue();

		// For example 0x02001000 gives pack 2 at offset 4096. The file name is the prefix without
		// its last four characters, plus the pack id, plus ".pkg".
		int packId = offsets[id] >>> 24; // 取得包id
		int offset = offsets[id] & 0xFFFFFF; // 取得偏移地址

		byte[] data = null;
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream(
					prefix.substring(0, prefix.length() - 4) + packId + ".pkg");
			long left = offset; // skip may stop short of what it is asked
			while (left > 0) {
				long n = in.skip(left);
				// When skip makes no progress, one byte is read instead, so the loop either moves
				// forward or stops at end of stream.
				if (n <= 0 && in.read() < 0) {
					throw new java.io.EOFException(name); // 包比索引短
				}
				left -= n > 0 ? n : 1;
			}
			// 读取数据
			data = new byte[sizes[id]];
			int done = 0, read, size = data.length;
			// read may return fewer bytes than asked, so it loops until the whole entry is filled.
			while (done < size) {
				read = in.read(data, done, size - done);
				if (read < 0) {
					throw new java.io.EOFException(name); // 包比索引短
				}
				if (read > 0) {
					done += read;
				}
			}
			in.close();
			// 在原数据做解密操作，只处理前20个字节
			byte key = ResourcePack.key;
			// Only the first 20 bytes are XORed, or the whole entry if it is shorter.
			if (size > 20) {
				size = 20;
			}
			for (int i = 0; i < size; i++) {
				data[i] ^= key;
			}
		} catch (Exception e) {
			// On failure the result is null if the array was not yet made, or else a partly filled
			// array.
			e.printStackTrace();
		}

		return data;
	}

	/** 获得一个输入数据流 */
	public final DataInputStream openStream(String name) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(readBytes(name));
		return new DataInputStream(bytes);
	}

}
