package ch.soltelin.sense.common.model;

import java.io.Serializable;

/**
 * One named piece of information about the device, sent to the server with the session context
 * request.
 */
public class DeviceInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Name {
		Model, SystemName, SystemVersion, Name
	}

	private Name name;
	private String value;

	public DeviceInformation(Name name, String value) {
		this.name = name;
		this.value = value;
	}

	public Name getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
