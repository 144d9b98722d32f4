package unnamed;

import com.google.gson.GsonBuilder;

/**
 * Builds an ObjectSerializer.
 */
public class SerializerBuilder {

	private final GsonBuilder builder = new GsonBuilder();

	/**
	 * The default settings: null fields are written too.
	 */
	public SerializerBuilder withDefaults() {
		builder.serializeNulls();
		return this;
	}

	public ObjectSerializer build() {
		return new ObjectSerializer(builder.create());
	}
}
