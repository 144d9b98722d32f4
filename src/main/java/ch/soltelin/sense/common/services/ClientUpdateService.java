/*
 * Updates a solution given its id and returns a string; SERVICE_NAME holds the service name.
 */
package ch.soltelin.sense.common.services;

public interface ClientUpdateService {
	
	String SERVICE_NAME = "ClientUpdateService";
	
	String updateSolution(final String solutionId);
	
}
