package com.xuggle.xuggler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avutil.AVDictionary;

import static org.bytedeco.ffmpeg.global.avutil.av_dict_set;

/**
 * Stands in for the Xuggler API: options handed to FFmpeg when a container opens.
 */
public class IMetaData {

	private final Map<String, String> values = new LinkedHashMap<>();

	public static IMetaData make() {
		return new IMetaData();
	}

	/**
	 * This always answers 0, whereas Xuggler answers a negative value on error.
	 */
	public int setValue(String key, String value) {
		values.put(key, value);
		return 0;
	}

	AVDictionary toDictionary() {
		AVDictionary dictionary = new AVDictionary(null);
		values.forEach((key, value) -> av_dict_set(dictionary, key, value, 0));
		return dictionary;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
