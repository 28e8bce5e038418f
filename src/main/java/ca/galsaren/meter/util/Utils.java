package ca.galsaren.meter.util;

import java.util.LinkedList;

public class Utils {

	public static final boolean D = false;

	/**
	 * Parses the bytes as decimal text in the platform charset. Text that is not a number gives 0,
	 * the same result as "0".
	 */
	public static int byteArrayToInt(byte[] b) {
		int val = 0;
		try {
			val = Integer.parseInt(new String(b));
		} catch (NumberFormatException ex) {

		}
		return val;
	}

	protected static final char[] hexDigits = "0123456789abcdef".toCharArray();

	/**
	 * Convert byte to hex String
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// The mask maps negative bytes to 0..255, so the nibble shift cannot give a negative
			// index. For example, -1 becomes "ff".
			int ch = bytes[j] & 0xFF;
			chars[j * 2] = hexDigits[ch >>> 4];
			chars[j * 2 + 1] = hexDigits[ch & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * STX cmd len data BCC ETX 1 1 1 N 1 1
	 * 
	 * @cmd: ma message
	 * @data: tham so submit theo cmd
	 */
	public static byte[] buildCommand(byte cmd, byte[] data) {
		// The frame adds 5 bytes around the data. The length field is a single byte, so it can
		// only hold 0..255.
		byte[] sendData = new byte[5 + data.length];
		sendData[0] = (byte) 0x02;// Ky tu STX
		sendData[1] = cmd; // Ky tu CMD
		sendData[2] = (byte) data.length; // so ky tu data
		int i = 3;
		if (data.length > 0) {
			for (int j = 0; j < data.length; j++, i++) {
				sendData[i] = data[j];
			}
		}
		// BCC is the XOR of every byte before it, including STX, cmd and length. For example, cmd
		// 0x10 with no data gives 0x02^0x10^0x00 = 0x12.
		sendData[i + 0] = generateBcc(sendData, i); // ^BCC
		sendData[i + 1] = (byte) 0x03; // Ky tu ETX
		return sendData;
	}

	/**
	 * Convert LinkedList to byte array
	 */
	public static byte[] convertToByteArray(LinkedList<Byte> value) {
		byte[] array = new byte[value.size()];
		for (int i = 0; i < value.size(); i++) {
			array[i] = value.get(i);
		}
		return array;
	}

	/**
	 * Convert byte array to string
	 */
	public static String convertToString(byte[] a) {
		if (a == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			sb.append(String.format("%02x", a[i]));
		}
		return sb.substring(0).trim();
	}

	/**
	 * Here `length` is a count of bytes, not an end index. The result is empty when the count is
	 * negative or when from+length exceeds the array.
	 */
	public static byte[] copyRange(byte[] original, int from, int length) {
		if (length < 0) {
			return new byte[0];
		}
		if (original.length < from + length) {
			return new byte[0];
		}
		byte[] copy = new byte[length];
		System.arraycopy(original, from, copy, 0, length);
		return copy;
	}

	/**
	 * Covers only the first len bytes. A len of 0 gives 0.
	 */
	public static byte generateBcc(byte[] data, int len) {
		int bcc = 0;
		for (int i = 0; i < len; i++)
			bcc ^= data[i];
		return (byte) bcc;
	}

	public static String getTextBlock(String payload) {
		StringBuilder tb = new StringBuilder(1 + payload.length());
		tb.append((char) 0x32);
		tb.append(payload);
		return tb.toString();
	}

	/**
	 * Chuyen string thanh mang cac string co do dai limit
	 */
	public static String[] SplitIntoChunks(String text, int limit) {
		int chunkCount;
		int length = text.length();

		/* Calculate number of chunks needed to hold the text */
		if (length % limit != 0) {
			chunkCount = (length / limit) + 1;
		} else {
			chunkCount = length / limit;
		}

		int stringIndex = 0;
		String[] chunkedStrings = new String[chunkCount];
		for (int index = 0; index < chunkCount; index++) {
			/*
			 * Calculate chunk endpoint and make sure to not read out of bounds for the last chunk
			 */
			int lengthToRead = Math.min(length, limit);

			chunkedStrings[index] = text.substring(stringIndex*limit, stringIndex*limit + lengthToRead);
			length -= lengthToRead;
			stringIndex++;
		}
		return chunkedStrings;
	}
}
