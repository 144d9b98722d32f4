package ch.soltelin.sense.common.model;

public enum OperatingSystem {
	NONE("Choose one...", ""), 
	IPHONE3("iOS", "ip3"), 
	ANDROID("Android", "ANDROID");

	private String code;
	private String name;

	private OperatingSystem(String name, String code) {
		this.name = name;
		this.code = code;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Returns the operating system matching the given code, i.e. <b>ip3</b>
	 * for <i>iOS</i>, falling back to the enum constant of that name.
	 * 
	 * @param code
	 *            the operating system code or constant name
	 * @return the operating system, or {@link #NONE} for a null or blank code
	 */
	public static OperatingSystem getOperatingSystemWithCode(String code) {
		// Blank codes return NONE before the loop, so NONE's empty code is never matched there. A
		// value matching neither a code nor a constant name makes Enum.valueOf throw
		// IllegalArgumentException.
		if (code == null || code.trim().equals("")) {
			return NONE;
		}
		
		// Codes are compared exactly, so case and surrounding spaces matter: "IP3" or " ip3" fail
		// here.
		for (OperatingSystem value : OperatingSystem.values()) {
			if (value.code.equals(code)) {
				return value;
			}
		}
		
		// no code matched, treat the value as the enum constant name
		return Enum.valueOf(OperatingSystem.class, code); 
	}
}
