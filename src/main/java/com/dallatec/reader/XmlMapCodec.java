/*
 * Converts a map of string keys and values to XML bytes and back using the platform pull parser
 * and serializer. encode writes each entry as an element named by its key holding its value as
 * text, and decode turns each element's text back into an entry. The static decoder wraps decode
 * for code that takes a MapFormatter.MapDecoder.
 */
package com.dallatec.reader;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XmlMapCodec {
	/**
	 * Turns the checked IOException from decode into a null result after printing it.
	 */
	static final MapFormatter.MapDecoder decoder = new MapFormatter.MapDecoder() {
		@Override
		public final HashMap decode(byte[] data) {
			try {
				return XmlMapCodec.decode(data);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	};

	private static MapFormatter.MapDecoder getDecoder() {
		return decoder;
	}

	public static byte[] encode(HashMap dataMap) {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			serializer.setOutput(out, "utf-8");
			serializer.startDocument("utf-8", Boolean.valueOf(true));
			Iterator iterator = dataMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				// Keys become element names, so a key that is not a legal name, or a key or value
				// that is not a String, throws and the whole call returns null.
				serializer.startTag(null, key);
				serializer.text(value);
				serializer.endTag(null, key);
			}
			serializer.endDocument();
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads back flat elements into a map; an element that fails to read is printed and skipped,
	 * and a document the parser cannot advance through throws IOException.
	 */
	public static HashMap decode(byte[] data) throws IOException {
		
		XmlPullParser xmlPullParser = Xml.newPullParser();
		
		HashMap hashMap = new HashMap();
		
		try {
			xmlPullParser.setInput(new ByteArrayInputStream(data), "UTF-8");
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		
		// If setInput or getEventType failed, the loop starts from 0, the START_DOCUMENT event.
		int type = 0;
		try {
			type = xmlPullParser.getEventType();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}

		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				String name = xmlPullParser.getName();
				String value = null;
				try {
					// nextText leaves the parser on the matching end tag, so the next() below
					// moves past it; a repeated key overwrites the earlier value.
					value = xmlPullParser.nextText();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				if (value != null)
					hashMap.put(name, value);
			}
			try {
				type = xmlPullParser.next();
			} catch (XmlPullParserException e) {
				throw new IOException(e);
			}
		}
		return hashMap;
	}
}
