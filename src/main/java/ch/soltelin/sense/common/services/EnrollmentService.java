/*
 * Fetches an existing enrollment code or generates a new one for a security group principal;
 * EnrollmentCode is an empty serializable type.
 */
package ch.soltelin.sense.common.services;

import java.io.Serializable;
import java.security.Principal;

public interface EnrollmentService {

	EnrollmentCode getEnrollmentCode(final Principal securityGroupSubject);

	EnrollmentCode generateEnrollmentCode(final Principal securityGroupSubject);
	
	static class EnrollmentCode implements Serializable {
	}
}
