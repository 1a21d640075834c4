/*
 * Splits a byte array into tokens for the ispLTL parser, one token per nextToken call. The
 * constructor reads the first character and, when the input opens with the UTF-8 byte-order mark,
 * rewraps the reader so later characters are decoded from UTF-8; an opening 0xEF not followed by
 * 0xBB 0xBF throws ParseError. readChar keeps current, position, line, column and index in step
 * with the reader. scanToken skips spaces, newlines, line comments and nested block comments, then
 * runs a small state machine whose start state comes from charClasses. The value 65536 is treated
 * as end of input throughout and yields a kind-0 token with empty text.
 */
package fr.inria.sedsoft.ispltl;

import java.util.HashMap;
import java.util.Map;

/**
 * A lexer for ispLTL formulas.
 */

public final class ByteSource {
	
	/**
	 * Reader the characters come from; it is replaced by a UTF-8 decoding wrapper once a
	 * byte-order mark is seen.
	 */
	private ByteWindowReader input;
	/**
	 * Character under examination, kept as an int so the end marker 65536 fits beside every char
	 * value.
	 */
	private int current;
    /**
     * Reader offset at which current was read; seeking back to it makes the next readChar return
     * current again, which comment backtracking and token rewinding rely on.
     */
    private int position;
	/**
	 * Line is 1-based; column is 1 for the first character of a line because a newline sets it to
	 * 0.
	 */
	private int line;
	private int column;
    /**
     * Zero-based count of characters read, reset after a byte-order mark so the first character
     * after it is 0.
     */
    private int index;
	/**
	 * Newlines that readChar hands out without reading, queued after a comment; they are not
	 * counted in line a second time.
	 */
	private int pendingNewlines;

	// This table associates characters to the start state of the lexer
	private static CharTable charClasses = new CharTable();
    /**
     * An identifier whose whole text matches a key here gets that kind instead of 1; matching is
     * case-sensitive, so "u" stays an identifier.
     */
    private static Map<String, Integer> keywords = new HashMap<>();
    static {
        // Letters start state 1, digits state 2, and each operator character its own state;
        // characters not listed get 0 from CharTable.get.
        charClasses.put('A', 1);
        charClasses.put('B', 1);
        charClasses.put('C', 1);
        charClasses.put('D', 1);
        charClasses.put('E', 1);
        charClasses.put('F', 1);
        charClasses.put('G', 1);
        charClasses.put('H', 1);
        charClasses.put('I', 1);
        charClasses.put('J', 1);
        charClasses.put('K', 1);
        charClasses.put('L', 1);
        charClasses.put('M', 1);
        charClasses.put('N', 1);
        charClasses.put('O', 1);
        charClasses.put('P', 1);
        charClasses.put('Q', 1);
        charClasses.put('R', 1);
        charClasses.put('S', 1);
        charClasses.put('T', 1);
        charClasses.put('U', 1);
        charClasses.put('V', 1);
        charClasses.put('W', 1);
        charClasses.put('X', 1);
        charClasses.put('Y', 1);
        charClasses.put('Z', 1);
        charClasses.put('a', 1);
        charClasses.put('b', 1);
        charClasses.put('c', 1);
        charClasses.put('d', 1);
        charClasses.put('e', 1);
        charClasses.put('f', 1);
        charClasses.put('g', 1);
        charClasses.put('h', 1);
        charClasses.put('i', 1);
        charClasses.put('j', 1);
        charClasses.put('k', 1);
        charClasses.put('l', 1);
        charClasses.put('m', 1);
        charClasses.put('n', 1);
        charClasses.put('o', 1);
        charClasses.put('p', 1);
        charClasses.put('q', 1);
        charClasses.put('r', 1);
        charClasses.put('s', 1);
        charClasses.put('t', 1);
        charClasses.put('u', 1);
        charClasses.put('v', 1);
        charClasses.put('w', 1);
        charClasses.put('x', 1);
        charClasses.put('y', 1);
        charClasses.put('z', 1);
        charClasses.put('0', 2);
        charClasses.put('1', 2);
        charClasses.put('2', 2);
        charClasses.put('3', 2);
        charClasses.put('4', 2);
        charClasses.put('5', 2);
        charClasses.put('6', 2);
        charClasses.put('7', 2);
        charClasses.put('8', 2);
        charClasses.put('9', 2);
        // '<', '=' and '>' start in states that may grow into a two-character operator.
        charClasses.put('<', 14);
        charClasses.put('#', 4);
        charClasses.put('=', 15);
        charClasses.put('|', 6);
        charClasses.put('&', 7);
        charClasses.put('!', 8);
        charClasses.put('>', 16);
        charClasses.put('*', 10);
        charClasses.put('/', 11);
        charClasses.put('(', 12);
        charClasses.put(')', 13);
        // The end marker maps to state -1, which produces the end-of-input token.
        charClasses.put(65536, -1);

        keywords.put("U", 3);
        keywords.put("F", 6);
        keywords.put("G", 7);
        keywords.put("X", 8);
        keywords.put("true", 17);
        keywords.put("false", 18);
        
    }
	
	/**
	 * Constructs a scanner over the given bytes.
	 */ 
	public ByteSource(byte[] data) {
		this.input = new ByteWindowReader(data);
		// index starts at -1 so the first character read gets index 0 and column 1.
		this.position = -1;
		this.line = 1;
		this.column = 0;
        this.index = -1;
		this.pendingNewlines = 0;
		this.readChar();

		// The next two bytes must be 0xBB 0xBF or construction fails.
		if (this.current == 0xEF) {
			// check for the UTF-8 byte-order mark
			this.readChar();
			int c1 = this.current;
			this.readChar();
			int c2 = this.current;
			if (c1 == 0xBB && c2 == 0xBF) {
				// switch to Utf8ByteSource
				this.input = new Utf8ByteSource(this.input);
				this.column = 0;
                this.index = -1;
				this.readChar();
			} else {
				throw new ParseError("Illegal byte order mark at start of file");
			}
		}
	}

	/**
	 * Advances current by one character, or replays a pending newline without touching the reader,
	 * position, line or column. A lone '\r' becomes '\n', while the '\r' of a "\r\n" pair stays
	 * 13, so the pair counts one line, on its '\n'.
	 */
	private void readChar() {
		if (this.pendingNewlines > 0) {
			// replay the newlines counted while skipping a comment
			this.current = 10;
			--this.pendingNewlines;
		} else {
			this.position = this.input.position();
			this.current = this.input.read();
			++this.column;
            ++this.index;
			
			if (this.current == 13) {
				// a '\r' not followed by '\n' counts as a newline
				int next = this.input.peek();
				if (next != 10) {
					this.current = 10;
				}
			}
			// The newline itself gets column 0, so the first character of the next line has column
			// 1.
			if (this.current == 10) {
				// check for new lines
				++this.line;
				this.column = 0;
			}
		}
	}

	private char[] buffer = new char[16];
	private int tokenLength;

	/**
	 * The buffer doubles when full, e.g. from 16 to 32 before the seventeenth character. At end of
	 * input nothing is added and the reader does not advance, so the end token's text stays empty.
	 */
	private void appendChar() {
		if (this.tokenLength >= this.buffer.length) {
			char[] larger = new char[2 * this.buffer.length];
			System.arraycopy(this.buffer, 0, larger, 0, this.buffer.length);
			this.buffer = larger;
		}
		
		if (this.current != 65536) {
			this.buffer[this.tokenLength++] = (char) current;
			this.readChar();
		}
	}

	/**
	 * Loops past whitespace and comments, then builds one new Token. Tabs and other unlisted
	 * characters are not skipped: they get start state 0 and come back as a one-character kind-23
	 * token.
	 */
	private Token scanToken() {

        for (;;) {
            // Only space, '\n' and '\r' are skipped, by the readChar at the bottom of the loop.
            if (current != ' ' && current != '\n' && current != '\r') {

                if (current == '/') {
                    // State is saved so that a lone '/' can be unread when no comment follows.
                    int oldPosition = position;
                    int oldLine = line;
                    int oldColumn = column;
                    int oldIndex = index;

                    readChar();
                    if (current == '/') { // C++ style comment
                        readChar();
                        boolean success = true;

                        // The loop stops on the comment's newline, which readChar has already
                        // counted in line.
                        for (;;) {
                            if (current == '\n') {
                                break;
                            }
                            else if (current == 65536) {
                                // A comment running to end of input leaves current at the end
                                // marker, so the code below returns the end-of-input token.
                                success = false;
                                break;
                            }
                            else {
                                readChar();
                            }
                        }
                        if (success) {
                            // The newlines crossed by the comment are queued so the whitespace
                            // loop sees them, while line already includes them.
                            pendingNewlines = line - oldLine;
                            readChar();
                            continue;
                        }
                    }
                    else {
                        // No second '/': seek back to the first '/' so readChar reads it again,
                        // and restore its line, column and index.
                        input.seek(oldPosition);
                        readChar();
                        this.line = oldLine;
                        this.column = oldColumn;
                        this.index = oldIndex;
                    }
                }

                if (current == '/') {
                    int commentLevel = 1;
                    int oldPosition = position;
                    int oldLine = line;
                    int oldColumn = column;
                    int oldIndex = index;

                    readChar();
                    if (current == '*') { // Pascal style comment
                        readChar();
                        boolean success = true;

                        for (;;) {
                            if (current == '*') {
                                readChar();
                                if (current == '/') {
                                    --commentLevel;
                                    if (commentLevel == 0) {
                                        break;
                                    } else {
                                        readChar();
                                    }
                                }
                            } else if (current == '/') {
                                readChar();
                                if (current == '*') {
                                    ++commentLevel;
                                    readChar();
                                }
                            } else if (current == 65536) {
                                success = false;
                                break;
                            } else {
                                readChar();
                            }
                        }
                        if (success) {
                            pendingNewlines = line - oldLine;
                            readChar();
                            continue;
                        }
                    } else {
                        input.seek(oldPosition);
                        readChar();
                        this.line = oldLine;
                        this.column = oldColumn;
                        this.index = oldIndex;
                    }
                }
		
                // start state for the current character
                int state = ByteSource.charClasses.get(current);
		
                // 23 means no prefix accepted yet; it is also the kind given to a character with
                // no start state.
                int type = 23;
                // The position where the last accepted prefix ends.
                int acceptedEnd = position;
                this.token = new Token();
                // The token records where its first character was read, so it can be rewound to
                // that point.
                token.start = position;
                token.column = this.column;
                token.index = this.index;
                token.line = this.line;
		
                this.tokenLength = 0;
		
                // The first character is consumed before the state machine runs, so every token
                // except end-of-input has non-empty text.
                this.appendChar();

                // Each state tests current, the character after those already appended, and either
                // appends it and continues, or breaks out and the buffer becomes the token text.
                for (;;) {
                    switch (state) {
                    case -1: // end of input
                        {
                            token.kind = 0;
                            break;
                        }

                    case 0: // character without a state
                        {
                            // When a prefix was accepted, the reader seeks to the token start and
                            // rereads acceptedEnd - start characters, restoring line, column and
                            // index from the token.
                            if (type != 23) {
                                this.tokenLength = acceptedEnd - token.start;
                                input.seek(token.start);
                                readChar();
                                this.line = token.line;
                                this.column = token.column;
                                this.index = token.index;
                                for (int i = 0; i < tokenLength; ++i) {
                                    readChar();
                                }
                            }
                            // With no accepted prefix the single unknown character becomes a
                            // kind-23 token.
                            token.kind = type;
                            break;
                        }
			
                    case 1: // identifier or keyword
                        {
                            // Each accepting state records acceptedEnd and type before trying to
                            // extend the token.
                            acceptedEnd = position;
                            type = 1;
				
                            // Identifiers continue with ASCII letters and digits only: "p1_q"
                            // scans as "p1", a kind-23 "_", then "q".
                            if (('0' <= current) && (current <= '9') || 
                                ('A' <= current) && (current <= 'Z') || 
                                ('a' <= current) && (current <= 'z')) {
                                this.appendChar();
                                state = 1;
                                continue;
                            }
                            token.kind = 1;
                            token.text = new String(this.buffer, 0, this.tokenLength);
                            Integer keyword;
                            // "F" alone takes keyword kind 6, while "Fa" stays identifier kind 1.
                            if ((keyword = ByteSource.keywords.get(token.text)) != null) {
                                this.token.kind = keyword;
                            }
                            // Returns directly because the text is already set.
                            return token;
                        }
			
                    case 2: // number
                        {
                            acceptedEnd = position;
                            type = 2;
				
                            // Numbers are digit runs only: "12a" scans as number "12" followed by
                            // identifier "a".
                            if (('0' <= current) && (current <= '9')) {
                                this.appendChar();
                                state = 2;
                                continue;
                            }
                            token.kind = 2;
                            break;
                        }
			
                    case 3: // "<="
                        {
                            token.kind = 4;
                            break;
                        }	

                    case 4: // '#'
                        {
                            token.kind = 5;
                            break;
                        }	

                    case 5: // "=>"
                        {
                            token.kind = 9;
                            break;
                        }	

                    case 6: // '|'
                        {
                            token.kind = 10;
                            break;
                        }	

                    case 7: // '&'
                        {
                            token.kind = 11;
                            break;
                        }	

                    case 8: // '!'
                        {
                            token.kind = 12;
                            break;
                        }	

                    case 9: // ">="
                        {
                            token.kind = 14;
                            break;
                        }	

                    case 10: // '*'
                        {
                            token.kind = 19;
                            break;
                        }	

                    case 11: // '/'
                        {
                            token.kind = 20;
                            break;
                        }	

                    case 12: // '('
                        {
                            token.kind = 21;
                            break;
                        }	

                    case 13: // ')'
                        {
                            token.kind = 22;
                            break;
                        }	

                    case 14: // '<' or "<="
                        {
                            acceptedEnd = position;
                            type = 16;
				
                            // "<=" becomes kind 4 through state 3; a '<' alone is kind 16.
                            if (current == '=') {
                                this.appendChar();
                                state = 3;
                                continue;
                            }
                            token.kind = 16;
                            break;
                        }
			
                    case 15: // '=' or "=>"
                        {
                            acceptedEnd = position;
                            type = 15;
				
                            // "=>" becomes kind 9 through state 5; a '=' alone is kind 15.
                            if (current == '>') {
                                this.appendChar();
                                state = 5;
                                continue;
                            }
                            token.kind = 15;
                            break;
                        }
			
                    case 16: // '>' or ">="
                        {
                            acceptedEnd = position;
                            type = 13;
				
                            // ">=" becomes kind 14 through state 9; a '>' alone is kind 13.
                            if (current == '=') {
                                this.appendChar();
                                state = 9;
                                continue;
                            }
                            token.kind = 13;
                            break;
                        }

                    default:
                        continue;
                    }

                    // The text is exactly the appended characters, e.g. "<=", or "" for end of
                    // input.
                    token.text = new String(this.buffer, 0, this.tokenLength);
                    return token;
                }
            }
            readChar();
        }

	}
	
    /**
     * Token under construction; a new object is created for each scanned token.
     */
    private Token token;
	
	public final Token nextToken(){
		// Kind 0 is returned once input is exhausted.
		return this.scanToken();
	}

}
