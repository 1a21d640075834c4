/*
 * Holds one lexed token: kind code, start byte offset, character index, line, column and text.
 */
package fr.inria.sedsoft.ispltl;

final class Token {

    public int kind;
    public int start;
    public int index;
    public int column;
    public int line;
    public String text;

    @Override
    public final String toString() {
        return ("line " + this.line + " col " + this.column + ": " + this.text);
    }
}
