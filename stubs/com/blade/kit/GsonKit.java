package com.blade.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web kit's JSON helper, over Gson. Whole numbers in parsed maps and lists come back as Integer
 * (Long when too large), others as Double.
 */
public class GsonKit {

	private static final ToNumberStrategy NUMBERS = in -> {
		BigDecimal number = new BigDecimal(in.nextString());
		try {
			long value = number.longValueExact();
			return value == (int) value ? (Number) (int) value : (Number) value;
		} catch (ArithmeticException e) {
			return number.doubleValue();
		}
	};

	private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(NUMBERS).create();

	public static <T> T parse(String content, Class<T> type) {
		return gson.fromJson(content, type);
	}

	public static <T> List<T> parseList(String content, Class<T> type) {
		return gson.fromJson(content, TypeToken.getParameterized(List.class, type).getType());
	}

	public static Map<String, Object> parseMap(String content) {
		return gson.fromJson(content, new TypeToken<Map<String, Object>>() {}.getType());
	}

	public static List<Map<String, Object>> parseListMap(String content) {
		return gson.fromJson(content, new TypeToken<List<Map<String, Object>>>() {}.getType());
	}

	public static String stringify(Object data) {
		return gson.toJson(data);
	}
}
