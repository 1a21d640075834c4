/*
 * Turns one formula node into the text of an observer module: a bool output and, for operators, a
 * bool decided flag and bounded counters, updated by guarded commands with primed assignments.
 * kind selects the operator, from 0 atomic to 8 X(until), and strict selects rules that never undo
 * a decision, while the non-strict next, finally and globally rules can reset decided. Operand
 * observers are referenced by name, so ids and names must be final before toString, and rank must
 * run before sorting because compareTo reads the cached rank.
 */
package fr.inria.sedsoft.ispltl;

/**
 * Represents a node in an AST
 */

public final class ObserverNode implements Comparable<ObserverNode> {
	/**
	 * Indexed by kind for the header comment, so kind must lie in 0 to 8 before toString is
	 * called.
	 */
	private static String[] operatorNames = new String[] { "atomic", "next", "finally", "globally", "until", "implies", "and", "or", "X(until)" };
	/**
	 * -1 means not yet computed; once set, rank returns it even if the operands change later.
	 */
	private int cachedRank = -1;

	int id = -1; // observer ID
	int kind = -1; // operator type
	int bound; // X, F and G operators
	int minBound; // X(U, min, max) operator
	boolean strict; // strict variant of the operator
	private String name;
	private String outputName;
	private String decidedName;
	// additional state variables
	private String countName; // X, F, G operators
	private String repeatName; // F, G operators
	String expression = "expression?"; // atom operator
	ObserverNode secondOperand; // binary operators
	ObserverNode firstOperand; // unary and binary operators

	/**
	 * initNames only reads id, so calling it before kind is set gives the same names.
	 */
	public ObserverNode(int id, int kind) {
		this.id = id;
		initNames();
		this.kind = kind;
	}

	public ObserverNode(int id, String expression) {
		this.kind = 0;
		this.id = id;
		initNames();
		this.expression = expression;
	}

	/**
	 * Example: id 3 gives obs3, obs3_count, obs3_repeat, obs3_output and obs3_decided; id 0 uses
	 * the bare name decided.
	 */
	final void initNames() {
		this.name = "obs" + this.id;
		this.countName = this.name + "_count";
		this.repeatName = this.name + "_repeat";
		this.outputName = this.name + "_output";
		this.decidedName = this.id == 0 ? "decided" : this.name + "_decided";
	}

	/**
	 * Height of the subtree: a leaf is 0 and a parent is one more than its tallest operand, e.g.
	 * an atom is 0, finally over it 1, and that combined with another atom 2. Caching means shared
	 * operands are computed once.
	 */
	public final static int rank(ObserverNode node) {
		if (node.cachedRank >= 0) {
			return node.cachedRank;
		}
		node.cachedRank = Math.max((node.firstOperand == null ? -1 : rank(node.firstOperand)),
				(node.secondOperand == null ? -1 : rank(node.secondOperand))) + 1;
		return node.cachedRank;
	}

	@Override
	public final String toString() {
		String str = "observer " + this.name + "\t// " + operatorNames[this.kind] + "\r\n";
		str += this.outputName + " : bool;\r\n";
		// Atomic observers copy the expression into output each step and declare no decided flag,
		// which is why the operand guards skip them.
		if (this.kind == 0) {
			return str + "[] true -> (" + this.outputName + "' = " + this.expression + ");\r\nendobserver";
		}
		str += this.decidedName + " : bool;\r\n";
		// constraints for child nodes after their decided value is made
		String firstGuard = this.firstOperand.kind == 0 ? "" : " & " + this.firstOperand.decidedName;
		// Atomic operands add no guard because they lack a decided flag. secondGuard stays null
		// without a second operand and is used only by binary kinds.
		String secondGuard = this.secondOperand == null ? null : (this.secondOperand.kind == 0 ? "" : " & " + this.secondOperand.decidedName);
		// Kinds without a case in the chosen branch emit only the output and decided declarations:
		// strict handles 1 to 7, non-strict 1, 2, 3 and 8.
		if (this.strict) {
			switch (this.kind) {
			// With bound 2 the count goes 0, 1, 2 over two steps, then the third step copies the
			// operand's output and sets decided.
			case 1: // next
				str += this.countName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.countName + " < " + this.bound + " -> (" + this.countName + "' = "
						+ this.countName + " + 1);\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.countName + " = " + this.bound + " -> (" + this.outputName + "' = "
						+ this.firstOperand.outputName + ") & (" + this.decidedName + "' = true);\r\n";
				break;
			// Counts steps where the operand is false; a true operand decides true at once, and
			// reaching bound while still false decides false.
			case 2: // finally (strict)
				str += this.countName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " & " + this.countName + " < " + this.bound
						+ " -> (" + this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " -> (" + this.decidedName + "' = true) & ("
						+ this.outputName + "' = true);\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " & " + this.countName + " = " + this.bound
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";
				break;
			// Mirror of strict finally: counts true steps, a false operand decides false, and
			// reaching bound while true decides true.
			case 3: // globally (strict)
				str += this.countName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " & " + this.countName + " < " + this.bound
						+ " -> (" + this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " -> (" + this.decidedName + "' = true) & ("
						+ this.outputName + "' = false);\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " & " + this.countName + " = " + this.bound
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true);\r\n";
				break;
			// These rules carry no child decided guards. The result is true once the first operand
			// holds; counting needs the second true and the first false; the second going false,
			// or reaching bound, decides false.
			case 4: // until (strict)
				str += this.countName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + " & !" + this.firstOperand.outputName + " & " + this.secondOperand.outputName + " & "
						+ this.countName + " < " + this.bound + " -> (" + this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] !" + this.decidedName + " & " + this.firstOperand.outputName + " -> (" + this.decidedName + "' = true) & ("
						+ this.outputName + "' = true);\r\n";

				str += "[] !" + this.decidedName + " & !" + this.firstOperand.outputName + " & (!" + this.secondOperand.outputName + " | "
						+ this.secondOperand.outputName + " & " + this.countName + " = " + this.bound + ") -> (" + this.decidedName
						+ "' = true) & (" + this.outputName + "' = false);\r\n";
				break;
			// The first rule updates nothing and only waits while a non-atomic operand is
			// undecided; the result is true when the second operand is false or the first is true,
			// and false when the second is true and the first false.
			case 5: // implies (strict)
				str += "[] !" + this.decidedName + " & ";
				if (this.secondOperand.kind == 0) {
					str += this.secondOperand.outputName + " & !" + this.firstOperand.decidedName;
				} else if (this.firstOperand.kind == 0) {
					str += " !" + this.secondOperand.decidedName + " & !" + this.firstOperand.outputName;
				} else {
					str += "(!" + this.secondOperand.decidedName + " & !(" + this.firstOperand.outputName + firstGuard + ") | "
							+ this.secondOperand.outputName + secondGuard + " & !" + this.firstOperand.decidedName + ")";
				}
				str += " -> true;\r\n";

				str += "[] !" + this.decidedName + " & (!" + this.secondOperand.outputName + secondGuard + " | " + this.firstOperand.outputName + firstGuard
						+ ") -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true);\r\n";

				str += "[] !" + this.decidedName + secondGuard + " & " + this.secondOperand.outputName + firstGuard + " & !" + this.firstOperand.outputName
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";
				break;
			// Waits as in implies, then decides true only when both outputs are true and false
			// when either is false.
			case 6: // and (strict)
				str += "[] !" + this.decidedName + " & ";
				if (this.secondOperand.kind == 0) {
					str += "!" + this.firstOperand.decidedName + " & " + this.secondOperand.outputName;
				} else if (this.firstOperand.kind == 0) {
					str += "!" + this.secondOperand.decidedName + " & " + this.firstOperand.outputName;
				} else {
					str += "(!" + this.firstOperand.decidedName + " | !" + this.secondOperand.decidedName + ") & !(!" + this.secondOperand.outputName
							+ secondGuard + " | !" + this.firstOperand.outputName + firstGuard + ")";
				}
				str += " -> true;\r\n";

				str += "[] !" + this.decidedName + secondGuard + " & " + this.secondOperand.outputName + firstGuard + " & " + this.firstOperand.outputName
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true);\r\n";

				str += "[] !" + this.decidedName + " & (!" + this.secondOperand.outputName + secondGuard + " | !" + this.firstOperand.outputName + firstGuard
						+ ") -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";
				break;
			// Dual of and: false only when both outputs are false, true when either is true.
			case 7: // or (strict)
				str += "[] !" + this.decidedName + " & ";
				if (this.secondOperand.kind == 0) {
					str += "!" + this.firstOperand.decidedName + " & !" + this.secondOperand.outputName;
				} else if (this.firstOperand.kind == 0) {
					str += "!" + this.secondOperand.decidedName + " & !" + this.firstOperand.outputName;
				} else {
					str += "(!" + this.firstOperand.decidedName + " | !" + this.secondOperand.decidedName + ") & !(" + this.secondOperand.outputName
							+ secondGuard + " | " + this.firstOperand.outputName + firstGuard + ")";
				}
				str += " -> true;\r\n";

				str += "[] !" + this.decidedName + secondGuard + " & !" + this.secondOperand.outputName + firstGuard + " & !" + this.firstOperand.outputName
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";

				str += "[] !" + this.decidedName + " & (" + this.secondOperand.outputName + secondGuard + " | " + this.firstOperand.outputName + firstGuard
						+ ") -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true);\r\n";
				break;
			}
		} else {
			switch (this.kind) {
			// Unlike strict next, the output rule has no !decided guard, so it recomputes at every
			// step once the count is at bound, and the last rule clears decided when the operand
			// loses its own.
			case 1: // next
				str += this.countName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.countName + " < " + this.bound + " -> (" + this.countName + "' = "
						+ this.countName + " + 1);\r\n";

				str += "[] " + this.countName + " = " + this.bound + firstGuard + " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = "
						+ this.firstOperand.outputName + ");\r\n";

				if (this.firstOperand.kind != 0) {
					str += "[] " + this.decidedName + " & !" + this.firstOperand.decidedName + " -> (" + this.decidedName + "' = false);\r\n";
				}
				break;
			// repeat records the count when the operand turns true; later false steps decrement
			// it, and when it is 0 below bound decided is cleared so evaluation resumes. Example:
			// the operand true at count 2 sets repeat to 2, so two false steps bring it to 0.
			case 2: // finally
				str += this.countName + " : [0.." + this.bound + "];\r\n";
				str += this.repeatName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " & " + this.countName + " < " + this.bound
						+ " -> (" + this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] " + this.firstOperand.outputName + firstGuard + " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true) & ("
						+ this.repeatName + "' = " + this.countName + ");\r\n";

				str += "[] !" + this.firstOperand.outputName + firstGuard + " & " + this.repeatName + " = 0 & " + this.countName + " = " + this.bound
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";

				str += "[] " + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " & " + this.repeatName + " = 0 & " + this.countName
						+ " < " + this.bound + " -> (" + this.decidedName + "' = false);\r\n";

				str += "[] " + this.decidedName + firstGuard + " & !" + this.firstOperand.outputName + " & " + this.repeatName + " > 0 -> (" + this.repeatName
						+ "' = " + this.repeatName + " - 1);\r\n";

				if (this.firstOperand.kind != 0) {
					str += "[] " + this.decidedName + " & !" + this.firstOperand.decidedName + " -> (" + this.decidedName + "' = false);\r\n";
				}
				break;
			// Same scheme as finally with the operand's truth values swapped: repeat is stored
			// when the operand turns false.
			case 3: // globally
				str += this.countName + " : [0.." + this.bound + "];\r\n";
				str += this.repeatName + " : [0.." + this.bound + "];\r\n";

				str += "[] !" + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " & " + this.countName + " < " + this.bound + " -> ("
						+ this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] !" + this.firstOperand.outputName + firstGuard + " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false) & ("
						+ this.repeatName + "' = " + this.countName + ");\r\n";

				str += "[] " + this.firstOperand.outputName + firstGuard + " & " + this.repeatName + " = 0 & " + this.countName + " = " + this.bound
						+ " -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = true);\r\n";

				str += "[] " + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " & " + this.repeatName + " = 0 & " + this.countName
						+ " < " + this.bound + " -> (" + this.decidedName + "' = false);\r\n";

				str += "[] " + this.decidedName + firstGuard + " & " + this.firstOperand.outputName + " & " + this.repeatName + " > 0 -> (" + this.repeatName
						+ "' = " + this.repeatName + " - 1);\r\n";

				if (this.firstOperand.kind != 0) {
					str += "[] " + this.decidedName + " & !" + this.firstOperand.decidedName + " -> (" + this.decidedName + "' = false);\r\n";
				}
				break;
			// count's range starts at -minBound; while it is negative only the first rule, which
			// increments it, is enabled, so from -2 two steps pass before the until rules apply.
			// Those rules match strict until.
			case 8: // X(until)
				str += this.countName + " : [-" + this.minBound + ".." + this.bound + "];\r\n";

				str += "[] " + this.countName + " < 0 -> (" + this.countName + "' = " + this.countName + " + 1);\r\n";

				str += "[] " + this.countName + " >= 0 & !" + this.decidedName + " & !" + this.firstOperand.outputName + " & "
						+ this.secondOperand.outputName + " & " + this.countName + " < " + this.bound + " -> (" + this.countName + "' = "
						+ this.countName + " + 1);\r\n";

				str += "[] " + this.countName + " >= 0 & !" + this.decidedName + " & " + this.firstOperand.outputName + " -> (" + this.decidedName
						+ "' = true) & (" + this.outputName + "' = true);\r\n";

				str += "[] " + this.countName + " >= 0 & !" + this.decidedName + " & !" + this.firstOperand.outputName + " & (!"
						+ this.secondOperand.outputName + " | " + this.secondOperand.outputName + " & " + this.countName + " = " + this.bound
						+ ") -> (" + this.decidedName + "' = true) & (" + this.outputName + "' = false);\r\n";
				break;
			}
		}
		return str + "endobserver";
	}
	
	/**
	 * Ascending by cached rank; never-ranked nodes hold -1 and sort first, and equal ranks return
	 * 0, which Arrays.sort keeps in their existing order.
	 */
	@Override
	public final int compareTo(final ObserverNode node) {
		if (node.cachedRank > this.cachedRank) {
	        return -1;
	    }
	    if (node.cachedRank < this.cachedRank) {
	        return 1;
	    }
	    return 0;
	}

}
