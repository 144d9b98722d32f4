/*
 * Checked exception with no message or cause; its type alone signals the condition.
 */
package ch.soltelin.sense.android.core.utils.exception;

public class SolutionOutdatedException extends Exception {

}
