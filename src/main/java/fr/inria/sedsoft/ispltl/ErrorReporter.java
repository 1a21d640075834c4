/*
 * Every message, whether built from the expected-names table or given whole, goes through one
 * method that bumps the count before printing. Callers can therefore test count after parsing to
 * learn whether anything was reported.
 */
package fr.inria.sedsoft.ispltl;

/**
 * Counts the parser's errors and prints each at once, naming its line and column.
 */
final class ErrorReporter {
	/**
	 * Names of what was expected, indexed by token kind (0 to 23), then by the places 24 to 28
	 * where Parser found nothing valid to start with.
	 */
	private static final String[] EXPECTED_NAMES = {
		"end of input", "identifier", "number", "\"U\"", "\"<=\"", "\"#\"", "\"F\"", "\"G\"", "\"X\"",
		"\"=>\"", "\"|\"", "\"&\"", "\"!\"", "\">\"", "\">=\"", "\"=\"", "\"<\"", "\"true\"", "\"false\"",
		"\"*\"", "\"/\"", "\"(\"", "\")\"", "character",
		"\"<=\" or formula after X", "formula", "end, U, =>, |, & or \")\" after conjunction", "operand",
		"identifier, number or \"(\""
	};

	/**
	 * Only ever incremented, never reset, so it holds the total over the reporter's whole life.
	 */
	public int count = 0;

	public void addExpected(int line, int column, int kind) {
		// A kind outside 0 to 28 indexes past the table and throws instead of reporting.
		addError(line, column, "expecting " + EXPECTED_NAMES[kind]);
	}

	public void addError(int line, int column, String message) {
		count++;
		// The message goes to standard output, which is why tests capture it by swapping
		// System.out.
		System.out.println("-- line " + line + " col " + column + ": " + message);
	}
}
