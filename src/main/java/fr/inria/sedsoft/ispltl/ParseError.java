/*
 * Unchecked exception with a message; the reader throws it for bounds and I/O failures.
 */
package fr.inria.sedsoft.ispltl;

final class ParseError extends RuntimeException {


	public ParseError(final String message) {
		super(message);
	}
}
