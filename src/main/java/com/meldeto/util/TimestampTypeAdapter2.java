/*
 * Gson calls serialize to write a Timestamp as text and deserialize to read one back; both methods
 * share one SimpleDateFormat.
 */
package com.meldeto.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gson adapter for java.sql.Timestamp fields, in the pattern every JSON date uses
 * ("yyyy-MM-dd HH:mm:ss", default time zone). Used by GsonWithTime and NoteSet.
 */
public class TimestampTypeAdapter2 implements JsonSerializer<Timestamp>, JsonDeserializer<Timestamp> {

	/**
	 * SimpleDateFormat is not thread-safe, so both methods synchronize on this adapter. Locale.US
	 * keeps the digits ASCII. The pattern has no milliseconds, so 12:30:45.678 is written as
	 * "12:30:45".
	 */
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	@Override
	public synchronized JsonElement serialize(Timestamp src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(mFormat.format(src));
	}

	@Override
	public synchronized Timestamp deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		try {
			return new Timestamp(mFormat.parse(json.getAsString()).getTime());
		} catch (ParseException e) {
			// Text that does not match the pattern is reported to Gson as a JsonParseException
			// wrapping the ParseException.
			throw new JsonParseException(e);
		}
	}
}
