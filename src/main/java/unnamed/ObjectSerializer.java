package unnamed;

import com.google.gson.Gson;

/**
 * JSON serialization of objects, over Gson.
 */
public class ObjectSerializer {

	private final Gson gson;

	ObjectSerializer(Gson gson) {
		this.gson = gson;
	}

	public String serialize(Object object) {
		return gson.toJson(object);
	}

	public <T> T deserialize(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
