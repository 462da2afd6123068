/*
 * Reads a comparison from a byte stream as left operand, a short operator code and right operand,
 * and evaluates it to 1 or 0. Operands are read through readOperand, so comparisons can nest to
 * any depth, and evaluate asks each operand for its value only when the operator needs it.
 */
package com.fs.arpg;

public final class ComparisonExpr implements Loadable {
    private Loadable left;
    private Loadable right;
    private int op;

    public final void readFrom(ByteReader reader) {
        this.left = readOperand(reader);
        this.op = reader.readShort();
        this.right = readOperand(reader);
    }

    public final int evaluate() {
        switch (this.op) {
            case 0:
                return this.left.evaluate() == this.right.evaluate() ? 1 : 0;
            case 1:
                return this.left.evaluate() != this.right.evaluate() ? 1 : 0;
            case 2:
                return this.left.evaluate() < this.right.evaluate() ? 1 : 0;
            case 3:
                return this.left.evaluate() <= this.right.evaluate() ? 1 : 0;
            case 4:
                return this.left.evaluate() > this.right.evaluate() ? 1 : 0;
            case 5:
                return this.left.evaluate() >= this.right.evaluate() ? 1 : 0;
            // Codes 6 and 7 count any value above zero as true, and && and || short-circuit, so
            // the right operand is not evaluated when the left one decides the result; unknown
            // codes give 0.
            case 6:
                return (this.left.evaluate() > 0 && this.right.evaluate() > 0) ? 1 : 0;
            case 7:
                return (this.left.evaluate() > 0 || this.right.evaluate() > 0) ? 1 : 0;
            default:
                return 0;
        }
    }

    // Operand type 2 is a nested comparison, anything else a plain condition
    private static Loadable readOperand(ByteReader reader) {
        short type = reader.readShort();
        // The type short is already consumed here, so a Condition gets it through its constructor
        // and then reads only the rest of its data.
        Loadable operand = type == 2 ? new ComparisonExpr() : new Condition(type);
        operand.readFrom(reader);
        return operand;
    }
}
