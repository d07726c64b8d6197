/*
 * Sends command APDUs to a contactless card over IsoDep. Tag wraps one IsoDep for its instance
 * commands, while its static commands go to the most recently connected card, so connect must run
 * before them. Every send returns a Response, and any transport or parse failure becomes status
 * 6F00 instead of an exception.
 */
package com.lantatix.nfc;

import android.nfc.tech.IsoDep;

/**
 * 卡片指令收发：Tag 包装 IsoDep，Response 为卡片应答（数据+状态字）
 */
public class IsoForBase {

	/**
	 * 卡片应答，末尾两字节为状态字，9000 为成功；收发失败时为 6F00
	 */
	public static final class Response {
		private final byte[] data;

		public Response(byte[] data) {
			// Null or too-short replies become 6F00, so isOkey, size and getBytes never index
			// below zero.
			this.data = (data == null || data.length < 2) ? new byte[] { 0x6F, 0x00 } : data;
		}

		public boolean isOkey() {
			return data[data.length - 2] == (byte) 0x90 && data[data.length - 1] == 0x00;
		}

		// 去掉状态字的数据
		public byte[] getBytes() {
			byte[] ret = new byte[size()];
			System.arraycopy(data, 0, ret, 0, ret.length);
			return ret;
		}

		public int size() {
			return data.length - 2;
		}

		// 大写十六进制，含状态字
		@Override
		public String toString() {
			return DataUtil.toHexString(data, 0, data.length);
		}
	}

	public static final class Tag {
		private static IsoDep last;// 最后连接的卡片，静态指令发往此卡
		private final IsoDep tech;

		public Tag(IsoDep tech) {
			this.tech = tech;
		}

		/**
		 * last is set even if connecting throws, and the error is swallowed, so a failed connect
		 * shows up only as 6F00 replies; a static call before any connect also gets 6F00.
		 */
		public void connect() {
			last = tech;
			try {
				tech.connect();
			} catch (Exception e) {
			}
		}

		// 物理卡号
		public String getID() {
			byte[] id = tech.getTag().getId();
			return DataUtil.toHexString(id, 0, id.length);
		}

		public Response selectByName(byte[] name) {
			// Bytes: class 00, A4, 04, 00, name length, the name, then one zero; a 7-byte name
			// makes a 13-byte command.
			byte[] cmd = new byte[name.length + 6];
			cmd[1] = (byte) 0xA4;
			cmd[2] = 0x04;
			cmd[4] = (byte) name.length;
			System.arraycopy(name, 0, cmd, 5, name.length);
			return transceive(tech, cmd);
		}

		public Response readBinary(int sfi) {
			return transceive(tech, new byte[] { 0x00, (byte) 0xB0, (byte) (0x80 | sfi), 0x00, 0x00 });
		}

		// 从第1条起读全部记录
		public Response readRecord(int sfi) {
			// sfi fills the top five bits of P2, so it must be below 32; sfi 0x18 gives P2 0xC5.
			return transceive(tech, new byte[] { 0x00, (byte) 0xB2, 0x01, (byte) (sfi << 3 | 0x05), 0x00 });
		}

		public Response readRecord(int sfi, int idx) {
			return transceive(tech, new byte[] { 0x00, (byte) 0xB2, (byte) idx, (byte) (sfi << 3 | 0x04), 0x00 });
		}

		// 按23字节记录长度读取
		public Response readRecordForTong(int sfi, int idx) {
			return transceive(tech, new byte[] { 0x00, (byte) 0xB2, (byte) idx, (byte) (sfi << 3 | 0x04), 0x17 });
		}

		// 钱包余额
		public static Response getBalance(boolean isEP) {
			return transceive(last, new byte[] { (byte) 0x80, 0x5C, 0x00, (byte) (isEP ? 0x02 : 0x01), 0x04 });
		}

		public static Response getQY(String apdu) {
			return transceive(last, apdu);
		}

		public static Response getMac(String apdu) {
			return transceive(last, apdu);
		}

		// 选择主目录
		public static Response getRoot() {
			return transceive(last, "00A40000023F00");
		}

		// 读05文件
		public static Response find05() {
			return transceive(last, "00B0850000");
		}

		// 选择15文件
		public static Response selectZFive() {
			return transceive(last, "00A40000020015");
		}

		private static Response transceive(IsoDep tech, String apdu) {
			try {
				// "0A1B" becomes {0x0A, 0x1B}; an odd last digit is dropped, and a non-hex pair is
				// caught and returns 6F00.
				byte[] cmd = new byte[apdu.length() / 2];
				for (int i = 0; i < cmd.length; i++) {
					cmd[i] = (byte) Integer.parseInt(apdu.substring(i * 2, i * 2 + 2), 16);
				}
				return transceive(tech, cmd);
			} catch (Exception e) {
				return new Response(null);
			}
		}

		private static Response transceive(IsoDep tech, byte[] cmd) {
			try {
				return new Response(tech.transceive(cmd));
			} catch (Exception e) {
				return new Response(null);
			}
		}
	}
}
