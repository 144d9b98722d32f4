package unnamed;

import java.io.Serializable;
import java.security.Principal;

/**
 * Identified by name alone: equal names mean equal principals, and hashCode agrees. A null name
 * makes equals and hashCode throw.
 */
public class SubjectPrincipal implements Serializable, Principal {
	private String name;
	
	@Override
	public boolean equals(Object o) {
		boolean result;
		// instanceof also admits subclasses and is false for null.
		if(this==o)
			result = true;
		else if(o instanceof SubjectPrincipal)
			result = name.equals(((SubjectPrincipal)o).getName());
		else
			result = false;
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * This just returns name, as no other properties are supported
	 */
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * This just returns name, as no other properties are supported
	 */
	@Override
	public String toString() {
		return name;
	}
	
}
