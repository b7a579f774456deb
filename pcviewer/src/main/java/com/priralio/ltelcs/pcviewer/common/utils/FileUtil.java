/*
 * Reads a stream fully into a byte array and always closes it, even when reading fails.
 */
package com.priralio.ltelcs.pcviewer.common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 파일 유틸
 */
public class FileUtil {

	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
