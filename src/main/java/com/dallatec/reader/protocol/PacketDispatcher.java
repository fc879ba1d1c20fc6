/*
 * Routes each parsed packet to a typed listener by its type byte, serving as the PacketListener
 * that PacketParser feeds. The three array types are split here into fixed-size groups of shorts.
 * Short, triple, profile and settings payloads go to their static decoders, which return early on
 * a null listener. The listener fields are public and are read at dispatch time, so assigning one
 * takes effect from the next packet. Types that match no case, such as TYPE_RESERVED, are dropped
 * silently.
 */
package com.dallatec.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketDispatcher implements PacketListener {

	public ShortArrayListener shortArrayListener;
	public ShortListener shortListener;
	public TripleListener tripleListener;
	public ProfileListener profileListener;
	public SettingsListener settingsListener;

	/**
	 * 设置心电记录监听器
	 */
	private void setProfileListener(ProfileListener profileListener) {
		this.profileListener = profileListener;
	}

	/**
	 * 设置3个短整型监听器
	 */
	private void setTripleListener(TripleListener listener) {
		this.tripleListener = listener;
	}

	/**
	 * 设置短整型阵列监听器
	 */
	private void setShortArrayListener(ShortArrayListener shortArrayListener) {
		this.shortArrayListener = shortArrayListener;
	}

	/**
	 * 设置短整型监听器
	 */
	private void setShortListener(ShortListener shortListener) {
		this.shortListener = shortListener;
	}

	/**
	 * 设置设置命令监听器
	 */
	private void setSettingsListener(SettingsListener settingsListener) {
		this.settingsListener = settingsListener;
	}

	@Override
	public final void handlePacket(byte type, byte[] data) {
		switch (type) {
		case PacketTypes.TYPE_ARRAY_1:
		case PacketTypes.TYPE_ARRAY_3:
		case PacketTypes.TYPE_ARRAY_8: {
			// 按类型决定每组短整型个数
			ShortArrayListener listener = this.shortArrayListener;
			if (listener == null) {
				break;
			}
			ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(inBytes);
			int count;

			switch (type) {
			case PacketTypes.TYPE_ARRAY_1:
				count = 1;
				break;
			case PacketTypes.TYPE_ARRAY_3:
				count = 3;
				break;
			case PacketTypes.TYPE_ARRAY_8:
				count = 8;
				break;
			default:
				return;
			}

			try {
				// Each pass reads count big-endian shorts; for example, a 12-byte TYPE_ARRAY_3
				// payload yields two onShorts calls of three values each. If the length is not a
				// multiple of 2*count, readShort hits end of data and the IOException lands in the
				// catch, but groups already delivered stay delivered.
				while (in.available() > 0) {
					short[] datas = new short[count];
					for (int i = 0; i < count; i++) {
						datas[i] = in.readShort();
					}

					listener.onShorts(datas);
				}
			} catch (IOException e) {
				System.out.println("EcgPackageDecode --- addpack() IOException="
						+ e);
				e.printStackTrace();
			}

			break;
		}
		case PacketTypes.TYPE_SHORT:
			ShortDecoder.decode(this.shortListener, data);
			break;
		case PacketTypes.TYPE_TRIPLE:
			TripleDecoder.decode(this.tripleListener, data);
			break;
		case PacketTypes.TYPE_PROFILE:
			ProfileDecoder.decode(this.profileListener, data);
			break;
		case PacketTypes.TYPE_SETTINGS:
			SettingsDecoder.decode(this.settingsListener, data);
			break;
		}
	}

}
