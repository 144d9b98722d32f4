/*
 * Serializable description of an application, identified by its applicationRef; equality and
 * hashing use only that reference, so changing the name or description keeps an instance in the
 * same hash set slot.
 */
package ch.soltelin.sense.common.model;

import java.io.Serializable;

public class ApplicationMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String applicationRef;

	private String name;

	private String description;

	public ApplicationMetadata() {
		// empty constructor
	}

	/**
	 * Copy constructor that copies the three string references of the given instance, which must
	 * not be null.
	 */
	public ApplicationMetadata(ApplicationMetadata applicationMetadata) {
		this.applicationRef = applicationMetadata.getApplicationRef();
		this.name = applicationMetadata.getName();
		this.description = applicationMetadata.getDescription();
	}

	public ApplicationMetadata(String applicationRef, String name, String description) {
		this.applicationRef = applicationRef;
		this.name = name;
		this.description = description;
	}

	public String getApplicationRef() {
		return this.applicationRef;
	}

	public void setApplicationRef(String applicationRef) {
		this.applicationRef = applicationRef;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object object) {
		// Only applicationRef is compared; if this instance's ref is null the result is false,
		// even when the instance is compared with itself.
		return object != null && object instanceof ApplicationMetadata && getApplicationRef() != null
				&& this.applicationRef.equals(((ApplicationMetadata)object).applicationRef);
	}
	
	@Override
	public int hashCode() {
		// Matches equals by hashing applicationRef alone; a null ref hashes to -1.
		return this.applicationRef != null ? this.applicationRef.hashCode() : -1;
	}

	@Override
	public String toString() {
		return "ApplicationMetadata[applicationRef=\"" + this.applicationRef + "\", name=\"" + this.name + 
				"\", description=\"" + this.description + "\"]";
	}
}
