package fr.inria.sedsoft.ispltl;

import java.util.HashSet;

/**
 * A hand-written recursive-descent parser for ispLTL.
 * Errors are reported with line and column numbers.
 */
public final class Parser {

    /**
     * previousToken is the last token consumed. reportError places its messages there, while
     * reportExpected uses currentToken.
     */
    private Token previousToken;
    private Token currentToken;
    /**
     * Errors are recorded only when at least two tokens have been consumed since the last one,
     * which suppresses cascades. Starting at 2 lets the first error through.
     */
    private int recoveryCount = 2;
    private ByteSource lexer;
    public ErrorReporter errors;
    /**
     * Names of the typeFlags bits by bit position: 1 numeric, 2 atomic, 4 temporal, 8 until, 16
     * next, 32 Boolean.
     */
    private static String[] TYPE_NAMES = {
        "numeric", "atomic", "temporal", "until", "next", "Boolean"
    };
    /**
     * Indexed by the relation code chosen in parseNegation; index 0 is never chosen there.
     */
    private static String[] RELATION_STRINGS = {
        "", " <= ", " < ", " = ", " > ", " >= "
    };
    /**
     * typeFlags holds the type bits of the subformula parsed last. Callers copy it right after a
     * parse call, before the next call overwrites it.
     */
    private int typeFlags = 0;
    /**
     * operatorContext records the last temporal operator seen (4 for F/G, 16 for X, 8 for U). The
     * until nesting check reads it.
     */
    private int operatorContext = 0;
    /**
     * depth counts the enclosing temporal operators. Only operators created at depth 0 are marked
     * strict.
     */
    private int depth = 0;

    /**
     * Holds every node that stands on its own. When an operand's text is merged into the left
     * node, the operand is removed.
     */
    HashSet<ObserverNode> nodes = new HashSet<>();
    private int nodeCount = 0;
    /**
     * dummyNode is returned after syntax errors so callers always get a node. It is never added to
     * nodes and shares id 0 with the first node created.
     */
    private ObserverNode dummyNode = new ObserverNode(0, "dummy");

    private ObserverNode newAtom(String expr) {
        ObserverNode node = new ObserverNode(nodeCount++, expr);
        nodes.add(node);
        return node;
    }
    private ObserverNode newOperator(int kind) {
        ObserverNode node = new ObserverNode(nodeCount++, kind);
        if (depth == 0) {
            node.strict = true;
        }
        nodes.add(node);
        return node;
    }

    /**
     * Reports when typeFlags has none of the expected bits, naming both sides. For example,
     * expected 2|32 with typeFlags 1 gives "expecting atomic Boolean, found numeric". An empty set
     * is spelled "numeric".
     */
    private boolean expectType(int expected) {
        if ((typeFlags & expected) == 0) {
            String expectString = (expected == 0)? (" " + TYPE_NAMES[0]) : "";
            String typeString = (typeFlags == 0)? (" " + TYPE_NAMES[0]) : "";
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if ((expected & (1 << i)) > 0) {
                    expectString += " " + TYPE_NAMES[i];
                }
            }
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if ((typeFlags & (1 << i)) > 0) {
                    typeString += " " + TYPE_NAMES[i];
                }
            }
            reportError("expecting" + expectString + ", found" + typeString);
            return false;
        }
        return true;
    }

    /**
     * The union of both sides needs an atomic or temporal bit. Both 0, as after an error, passes
     * silently.
     */
    private void checkLogical(int t1, int t2) {
        if (((t1 | t2) != 0) && ((t1 | t2) & (2 | 4)) == 0) {
            reportError("expecting logical");
        }
    }
    /**
     * Both sides may carry only the numeric and atomic bits, as identifiers, numbers and their
     * products and quotients do: 1 and 2 pass, while 1 and 34 give 35 and fail.
     */
    private void checkNumeric(int t1, int t2) {
        if ((3 | t1 | t2) != 3) {
            reportError("expecting numeric");
        }
    }
    /**
     * A nested operand may be untyped, atomic alone or temporal alone. 6 mixes atomic and
     * temporal, and 8 is a bare until.
     */
    private void checkNesting() {
        switch (typeFlags) {
            case 2: case 4: case 0: break;
            case 6: reportError("nested properties cannot combine temporal and atomic"); break;
            case 8: reportError("until cannot be nested arbitrarily"); break;
            default: reportError("expecting logical"); break;
        }
    }

    /**
     * Parser constructor
     *
     * @param lexer the lexer from which the ispLTL tokens are read
     */
    public Parser(ByteSource lexer) {
        this.lexer = lexer;
        this.errors = new ErrorReporter();
    }
    // Error messages

    private void reportExpected(int firstToken){
        if (this.recoveryCount >= 2) {
            this.errors.addExpected(this.currentToken.line, this.currentToken.column, firstToken);
        }
        this.recoveryCount = 0;
    }
    private void reportError(String message){
        if (this.recoveryCount >= 2) {
            this.errors.addError(this.previousToken.line, this.previousToken.column, message);
        }
        this.recoveryCount = 0;
    }

    /**
     * Tokens of kind above 23 are dropped without shifting previousToken, so it stays the last
     * kept token.
     */
    private void nextToken() {

        for (;;) {
            this.previousToken = this.currentToken;
            this.currentToken = this.lexer.nextToken();

            // tokens with a kind above 23 are skipped
            if (this.currentToken.kind <= 23) {
                break;
            }
            // Restore, so that the next pass moves the last kept token into previousToken instead
            // of the skipped one.
            this.currentToken = this.previousToken;
        }

        // Counts consumed tokens since the last error, for the recovery threshold.
        this.recoveryCount++;
    }

    /**
     * accept(int i) verifies that the kind of the current token corresponds to the argument of accept(...).
     * If that's the case, the next token is read, otherwise an error is caused.
     *
     * @param i the first token expected
     */
    private void accept(int i) {
        if (this.currentToken.kind == i) {
            nextToken();
        } else {
            reportExpected(i);
        }
    }

    // token sets, indexed by set number and token kind
    private static final boolean[][] ACCEPT_TABLE = {
        { true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false },
        { false, true, true, false, false, false, false, false, false, false, false, false, true, false, false, false, false, true, true, false, false, true, false, false, false }, //IDENTIFIER Literal
        { true, false, false, true, false, false, false, false, false, true, true, true, false, false, false, false, false, false, false, false, false, false, true, false, false, },
        { false, false, false, false, true, false, false, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false, false, false, false, },
    };


    /**
     * ACCEPT_TABLE rows: 0 is end of input only. 1 holds tokens that can start an operand
     * (identifier, number, '!', true, false, '('). 2 holds tokens that may follow a conjunction
     * (end, U, =>, |, &, ')'). 3 holds the relations. Kinds must lie in 0..24.
     */
    private boolean inSet(int i) {
        return ACCEPT_TABLE[i][this.currentToken.kind];
    }

    /**
     * Parses an F/G/X prefix or a plain formula, then an optional "U <= # n" suffix. The left side
     * of U becomes secondOperand and the right side firstOperand.
     */
    private ObserverNode parseTemporal() {
        ObserverNode result = dummyNode;
        ObserverNode operand = null;
        int savedDepth = depth, bound;

        // F builds operator 2 and G builds operator 3. Both require "<= # number" before the
        // operand, e.g. "G <= # 5 p".
        if ((currentToken.kind == 6) || (currentToken.kind == 7)) {
            if (currentToken.kind == 6) {
                nextToken();
                result = newOperator(2);
            } else {
                nextToken();
                result = newOperator(3);
            }
            operatorContext = 4;
            accept(4);
            accept(5);
            accept(2);
            // The bound is the text of the token that accept(2) just consumed, if it found a number.
            if (previousToken.kind == 2) {
                result.bound = Integer.parseInt(previousToken.text);
            }
            depth++;
            operand = parseImplication();
            checkNesting();
            result.firstOperand = operand;
            // The result counts as temporal whatever its operand was.
            typeFlags = 4;
            depth--;
        } else if (currentToken.kind == 8) {
            nextToken();
            operatorContext = 16;
            bound = 0;
            if (currentToken.kind == 4) {
                nextToken();
                accept(5);
                accept(2);
                if (previousToken.kind == 2) {
                    bound = Integer.parseInt(previousToken.text);
                }
            }
            else if (inSet(1)) {
                bound = 1;
            }
            else {
                reportExpected(24);
            }
            depth++;
            operand = parseImplication();
            // The X node is created at the enclosing depth, so a top-level X is strict.
            depth--;
            // When the operand is an until, the X bound goes into that until's minBound, no X
            // node is built and the until stands for the X.
            if (typeFlags == 8) {
                operand.minBound = bound;
                result = operand;
            } else {
                result = newOperator(1);
                result.bound = bound;
                result.firstOperand = operand;
            }
            // At top level the operand needs only an atomic, temporal or until bit (14). When
            // nested, it must pass checkNesting.
            if (savedDepth > 0) {
                checkNesting();
            } else {
                if ((typeFlags & 14) == 0) {
                    reportError("expecting logical");
                }
            }
            typeFlags = 4;
        } else if (inSet(1)) {
            result = parseImplication();
        } else {
            reportExpected(25);
        }
        if (currentToken.kind == 3) {
            nextToken();
            // The left side of U must be atomic.
            expectType(2);
            // Depth is restored first, so the check sees the depth of the enclosing operators
            // rather than that of the left operand.
            depth = savedDepth;
            // Until is allowed at top level, or at depth 1 when the last temporal operator was X.
            if ((depth > 1) || ((depth > 0) && (operatorContext != 16))) {
                reportError("invalid nesting of until");
            }
            operand = result;
            // A nested until, which the check above allows only under an X, gets kind 8; a
            // top-level one gets kind 4.
            result = newOperator((depth > 0)? 8 : 4);
            result.secondOperand = operand;
            operatorContext = 8;
            accept(4);
            accept(5);
            accept(2);
            if (previousToken.kind == 2) {
                result.bound = Integer.parseInt(previousToken.text);
            }
            depth++;
            operand = parseImplication();
            expectType(2);
            // Marks the result as until, so an enclosing X folds its bound into minBound and
            // checkNesting rejects it elsewhere.
            typeFlags = 8;
            result.firstOperand = operand;
            depth--;
        }
        return result;
    }

    /**
     * Handles a single "=>" with no chaining. Two sides with no temporal or until bit merge into
     * one atom text, e.g. "a => b" or "false => b"; otherwise operator 5 is built.
     */
    private ObserverNode parseImplication() {
        ObserverNode result = parseDisjunction();
        int type = typeFlags;
        if (currentToken.kind == 9) {
            nextToken();
            ObserverNode operand = parseDisjunction();
            checkLogical(type, typeFlags);
            if (((typeFlags | type) & (4 | 8)) == 0) {
                result.expression += " => " + operand.expression;
                nodes.remove(operand);
                typeFlags = 2;
            } else {
                ObserverNode left = result;
                result = newOperator(5);
                result.secondOperand = left;
                result.firstOperand = operand;
                typeFlags |= type;
            }
        }
        return result;
    }

    private ObserverNode parseDisjunction() {
        ObserverNode result = parseConjunction();
        int type = typeFlags;
        if (currentToken.kind == 10) {
            nextToken();
            ObserverNode operand = parseConjunction();
            checkLogical(type, typeFlags);
            // Merges only when neither side carries the temporal or until bit. For example, 2 and
            // 34 merge, while 2 and 4, or 2 and 6, build operator 7.
            if (((typeFlags | type) & (4 | 8)) == 0) {
                result.expression += " | " + operand.expression;
                nodes.remove(operand);
                typeFlags = 2;
            } else {
                ObserverNode left = result;
                result = newOperator(7);
                result.secondOperand = left;
                result.firstOperand = operand;
                typeFlags |= type;
            }
        }
        return result;
    }

    private ObserverNode parseConjunction() {
        ObserverNode result = parseNegation();
        int type = typeFlags;
        // '&' after a left side with the temporal or until bit builds one operator 6. Other sides
        // are merged textually in the loop below. The test is on the token text.
        if (currentToken.text.equals("&")
                && ((typeFlags & (4 | 8)) != 0)) {
            accept(11);
            ObserverNode operand = parseNegation();
            checkLogical(type, typeFlags);
            ObserverNode left = result;
            result = newOperator(6);
            result.secondOperand = left;
            result.firstOperand = operand;
            typeFlags |= type;
        } else {
                // An atomic chain may only be followed by end, U, =>, |, & or ')'.
                if (inSet(2)) {
                    while (currentToken.kind == 11) {
                        nextToken();
                        ObserverNode operand = parseNegation();
                        // Each merged operand must be atomic or Boolean, with no temporal or until bit.
                        if (expectType(2 | 32) && ((typeFlags & (4 | 8)) != 0)) {
                            reportError("expecting atomic Boolean, found temporal");
                        }
                        result.expression += " & " + operand.expression;
                        nodes.remove(operand);
                    }
                } else {
                    reportExpected(26);
                }
            }
        return result;
    }

    /**
     * '!' is kept only as a text prefix on the result; no node is made for it.
     */
    private ObserverNode parseNegation() {
        boolean hasNot = false;
        if (currentToken.kind == 12) {
            nextToken();
            hasNot = true;
        }

        ObserverNode result = dummyNode;
        ObserverNode operand = null;
        int operator = 0;
        if ((currentToken.kind == 1) || (currentToken.kind == 2) || (currentToken.kind == 21)) {
            result = parseProduct();
            int type = typeFlags;
            // A relation compares two products, and the result is atomic (2).
            if (inSet(3)) {
                if (currentToken.kind == 13) {
                    nextToken();
                    operator = 4;
                } else if (currentToken.kind == 14) {
                    nextToken();
                    operator = 5;
                } else if (currentToken.kind == 15) {
                    nextToken();
                    operator = 3;
                } else if (currentToken.kind == 4) {
                    nextToken();
                    operator = 1;
                } else {
                    nextToken();
                    operator = 2;
                }

                operand = parseProduct();

                // The types must match unless one side is plain atomic; a number (1) matches a
                // product or quotient (3). Every relation except '=' needs numeric operands.
                if ((type != 2) && (typeFlags != 2)) {
                    if ((type != typeFlags) && ((type | typeFlags) != 3)) {
                        reportError("type mismatch");
                    }
                }
                if (operator != 3) {
                    checkNumeric(type, typeFlags);
                }
                result.expression += RELATION_STRINGS[operator];
                result.expression += operand.expression;
                nodes.remove(operand);
                typeFlags = 2;
            }
        } else if (currentToken.kind == 17) {
            nextToken();
            // true and false are both atomic and Boolean (2|32).
            typeFlags = 32 | 2;
            result = newAtom(previousToken.text);
        } else if (currentToken.kind == 18) {
            nextToken();
            typeFlags = 32 | 2;
            result = newAtom(previousToken.text);
        } else {
            reportExpected(27);
        }
        if (hasNot) {
            checkNesting();
            result.expression = " ! " + result.expression;
        }
        return result;
    }

    /**
     * Because each factor is parsed by parseQuotient, '/' binds tighter than '*'. Operands must be
     * numeric expressions (see checkNumeric), and the result is numeric|atomic (3).
     */
    private ObserverNode parseProduct() {
        ObserverNode result = parseQuotient();
        int type = typeFlags;
        while (currentToken.kind == 19) {
            nextToken();
            ObserverNode operand = parseQuotient();
            checkNumeric(type, typeFlags);
            result.expression += " * " + operand.expression;
            nodes.remove(operand);
            typeFlags = 3;
        }
        return result;
    }

    private ObserverNode parseQuotient() {
        ObserverNode result = parsePrimary();
        int type = typeFlags;
        while (currentToken.kind == 20) {
            nextToken();
            ObserverNode operand = parsePrimary();
            checkNumeric(type, typeFlags);
            result.expression += " / " + operand.expression;
            nodes.remove(operand);
            typeFlags = 3;
        }
        return result;
    }

    private ObserverNode parsePrimary() {
        ObserverNode result = dummyNode;

        if (currentToken.kind == 1) {
            nextToken();
            typeFlags = 2;
            result = newAtom(previousToken.text);
        } else if (currentToken.kind == 2) {
            nextToken();
            typeFlags = 1;
            result = newAtom(previousToken.text);
        } else if (currentToken.kind == 21) {
            nextToken();
            result = parseTemporal();
            accept(22);
            // Only kind 0 nodes get their text parenthesized, so text merged later keeps its
            // grouping, e.g. "(a | b) & c".
            if (result.kind == 0) {
                result.expression = "(" + result.expression + ")";
            }
        } else {
            reportExpected(28);
        }
        return result;
    }

    
    /**
     * Parses one formula, then requires end of input.
     */
    public final void parse(){
		// initialize the current token and read the first one
		this.currentToken = new Token();
		// The seed token gives previousToken a non-null value, with empty text, before the first
		// real token.
		this.currentToken.text = "";
		nextToken();
		
		// parse the formula
        parseTemporal();
        
		this.accept(0);
	}
}
