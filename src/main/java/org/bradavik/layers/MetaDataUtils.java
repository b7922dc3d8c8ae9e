package org.bradavik.layers;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class MetaDataUtils {

	/**
	 *  Concatenates a String array of MetaData and returns a String
	 *
	 * @param  s  String array of MetaData
	 * @return    Concatenated String
	 */
	public static String concatMetaData(String[] s) {
		// Cells are joined with no separator, so "ab" and "c" give the same result as "a" and
		// "bc".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			sb.append(s[i]);
		}
		return sb.toString();
	}

	/**
	 *  Gets the metaData cells given an index in the file
	 *
	 * @param  bb              Buffer holding the meta data
	 * @param  metaDataPointer Position of the record in the buffer
	 * @return                 String[] of values to parse
	 */
	public static String[] decodeMetaData(ByteBuffer bb, int metaDataPointer) {
		bb.position(metaDataPointer);
		short cols = bb.getShort();
		String[] results = new String[cols];
		for (int i = 0; i < cols; i++) {
			short size = bb.getShort();
			byte[] text = new byte[size];
			bb.get(text);
			// Bytes are decoded with the platform default charset.
			results[i] = new String(text);
		}
		return results;
	}

	/**
	 *  Utility to get the column index given a name
	 *
	 * @param  lookup  Column name to index lookup
	 * @param  hash    Column name
	 * @return         Column index, or -1 if not found
	 */
	public static int getColByName(Hashtable lookup, String hash) {
		Integer i = (Integer) lookup.get(hash);
		if (i != null) {
			return i.intValue();
		} else {
			return -1;
		}
	}
}
