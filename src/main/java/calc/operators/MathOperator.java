/*
 * Defines the arithmetic operators used with exp4j expressions and returns the one that matches a
 * symbol and an operand count. forSymbol picks entries by fixed position in OPERATORS, so
 * reordering the array changes which operator each symbol gets. Precedence ranks the unary signs
 * above * / % and + -, but below ^, so -2^2 evaluates as -(2^2) = -4.
 */
package calc.operators;

import net.objecthunter.exp4j.operator.Operator;

public abstract class MathOperator {
    /**
     * Each entry gives the symbol, operand count, left-associativity flag and precedence, in that
     * constructor order.
     */
    private final static Operator[] OPERATORS = new Operator[] {
            new Operator("+", 2, true, 500) {
                @Override
                public double apply(double... numbers) {
                    return numbers[0] + numbers[1];
                }
            },
            new Operator("-", 2, true, 500) {
                @Override
                public double apply(double... numbers) {
                    return numbers[0] - numbers[1];
                }
            },
            new Operator("*", 2, true, 1000) {
                @Override
                public double apply(double... numbers) {
                    return numbers[0] * numbers[1];
                }
            },
            new Operator("/", 2, true, 1000) {
                @Override
                public double apply(double... numbers) {
                    // Division and remainder by zero throw ArithmeticException rather than
                    // yielding the Infinity or NaN that double arithmetic would give.
                    if (numbers[1] == 0.0D) {
                        throw new ArithmeticException("Division by zero!");
                    }

                    return numbers[0] / numbers[1];
                }
            },
            new Operator("^", 2, false, 10000) {
                @Override
                public double apply(double... numbers) {
                    // Marked right-associative, so 2^3^2 is 2^(3^2) = 512.
                    return Math.pow(numbers[0], numbers[1]);
                }
            },
            new Operator("%", 2, true, 1000) {
                @Override
                public double apply(double... numbers) {
                    if (numbers[1] == 0.0D) {
                        throw new ArithmeticException("Division by zero!");
                    }

                    // Java's % keeps the sign of the dividend: -7 % 3 gives -1.
                    return numbers[0] % numbers[1];
                }
            },
            new Operator("-", 1, false, 5000) {
                @Override
                public double apply(double... numbers) {
                    return -numbers[0];
                }
            },
            new Operator("+", 1, false, 5000) {
                @Override
                public double apply(double... numbers) {
                    return numbers[0];
                }
            }
    };
    /**
     * An operand count of exactly 1 selects the unary + or -, and any other count selects the
     * binary one. The other symbols ignore the count, and an unknown symbol returns null.
     */
    public static Operator forSymbol(char c, int paramCount) {
        switch(c) {
            case '+':
                return paramCount != 1?OPERATORS[0]:OPERATORS[7];
            case '-':
                return paramCount != 1?OPERATORS[1]:OPERATORS[6];
            case '*':
                return OPERATORS[2];
            case '/':
                return OPERATORS[3];
            case '^':
                return OPERATORS[4];
            case '%':
                return OPERATORS[5];
            default:
                return null;
        }
    }
}
