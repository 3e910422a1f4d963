/*
 * Builds one shared instance of each of 21 named functions when the class loads and hands them out
 * by name. The static block fills every slot of the array from 0 to 20, though not in index order,
 * and getFunction maps each name to its slot with a chain of exact, case-sensitive comparisons, so
 * the names and slots in both places must agree.
 */
package app.math;

public class MathFunctions {

    /**
     * Slot numbers mean nothing outside this class; only getFunction reads them, so a new function
     * needs a larger array, a slot in the static block and a branch in getFunction.
     */
    private static final MathFunction[] FUNCTIONS = new MathFunction[21];

    static {
        // Each entry reads v[0], and pow also v[1], without checking the array length, so callers
        // pass getArgCount values; fewer throw ArrayIndexOutOfBoundsException and extra values are
        // ignored.
        FUNCTIONS[0] = new MathFunction("sin") {
            @Override
            public double evaluate(double... v) {
                return Math.sin(v[0]);
            }
        };

        FUNCTIONS[1] = new MathFunction("cos") {
            @Override
            public double evaluate(double... v) {
                return Math.cos(v[0]);
            }
        };

        FUNCTIONS[2] = new MathFunction("tan") {
            @Override
            public double evaluate(double... v) {
                return Math.tan(v[0]);
            }
        };

        FUNCTIONS[3] = new MathFunction("log") {
            @Override
            public double evaluate(double... v) {
                return Math.log(v[0]);
            }
        };

        // Takes the base-2 logarithm as ln(x)/ln(2); for x = 8 that is 2.0794/0.6931, about 3, and
        // the quotient may carry floating-point rounding.
        FUNCTIONS[20] = new MathFunction("log2") {
            @Override
            public double evaluate(double... v) {
                return Math.log(v[0]) / Math.log(2);
            }
        };

        FUNCTIONS[19] = new MathFunction("log10") {
            @Override
            public double evaluate(double... v) {
                return Math.log10(v[0]);
            }
        };

        // Math.log1p gives ln(1 + x) accurately for x near zero, where log(1 + x) would lose
        // digits.
        FUNCTIONS[4] = new MathFunction("log1p") {
            @Override
            public double evaluate(double... v) {
                return Math.log1p(v[0]);
            }
        };

        FUNCTIONS[5] = new MathFunction("abs") {
            @Override
            public double evaluate(double... v) {
                return Math.abs(v[0]);
            }
        };

        FUNCTIONS[6] = new MathFunction("acos") {
            @Override
            public double evaluate(double... v) {
                return Math.acos(v[0]);
            }
        };

        FUNCTIONS[7] = new MathFunction("asin") {
            @Override
            public double evaluate(double... v) {
                return Math.asin(v[0]);
            }
        };

        FUNCTIONS[8] = new MathFunction("atan") {
            @Override
            public double evaluate(double... v) {
                return Math.atan(v[0]);
            }
        };

        FUNCTIONS[9] = new MathFunction("cbrt") {
            @Override
            public double evaluate(double... v) {
                return Math.cbrt(v[0]);
            }
        };

        FUNCTIONS[11] = new MathFunction("floor") {
            @Override
            public double evaluate(double... v) {
                return Math.floor(v[0]);
            }
        };

        FUNCTIONS[12] = new MathFunction("sinh") {
            @Override
            public double evaluate(double... v) {
                return Math.sinh(v[0]);
            }
        };

        FUNCTIONS[13] = new MathFunction("sqrt") {
            @Override
            public double evaluate(double... v) {
                return Math.sqrt(v[0]);
            }
        };

        FUNCTIONS[14] = new MathFunction("tanh") {
            @Override
            public double evaluate(double... v) {
                return Math.tanh(v[0]);
            }
        };

        FUNCTIONS[15] = new MathFunction("cosh") {
            @Override
            public double evaluate(double... v) {
                return Math.cosh(v[0]);
            }
        };

        FUNCTIONS[10] = new MathFunction("ceil") {
            @Override
            public double evaluate(double... v) {
                return Math.ceil(v[0]);
            }
        };

        // The only two-argument entry: evaluate(2, 10) returns 2 to the power 10, that is 1024.
        FUNCTIONS[16] = new MathFunction("pow", 2) {
            @Override
            public double evaluate(double... v) {
                return Math.pow(v[0], v[1]);
            }
        };

        // Passing 1 explicitly gives the same count as the one-argument constructor.
        FUNCTIONS[17] = new MathFunction("exp", 1) {
            @Override
            public double evaluate(double... v) {
                return Math.exp(v[0]);
            }
        };

        // Math.expm1 gives e^x - 1 and stays precise for small x.
        FUNCTIONS[18] = new MathFunction("expm1", 1) {
            @Override
            public double evaluate(double... v) {
                return Math.expm1(v[0]);
            }
        };
    }

    /**
     * Returns the shared instance, not a copy, so every caller evaluates the same object; an
     * unknown or differently cased name such as "Sin" yields null, and a null name throws
     * NullPointerException from fn.equals.
     */
    public static MathFunction getFunction(String fn) {
        if (fn.equals("sin")) {
            return FUNCTIONS[0];
        } else if (fn.equals("cos")) {
            return FUNCTIONS[1];
        } else if (fn.equals("tan")) {
            return FUNCTIONS[2];
        } else if (fn.equals("asin")) {
            return FUNCTIONS[7];
        } else if (fn.equals("acos")) {
            return FUNCTIONS[6];
        } else if (fn.equals("atan")) {
            return FUNCTIONS[8];
        } else if (fn.equals("sinh")) {
            return FUNCTIONS[12];
        } else if (fn.equals("cosh")) {
            return FUNCTIONS[15];
        } else if (fn.equals("tanh")) {
            return FUNCTIONS[14];
        } else if (fn.equals("abs")) {
            return FUNCTIONS[5];
        } else if (fn.equals("log")) {
            return FUNCTIONS[3];
        } else if (fn.equals("log10")) {
            return FUNCTIONS[19];
        } else if (fn.equals("log2")) {
            return FUNCTIONS[20];
        } else if (fn.equals("log1p")) {
            return FUNCTIONS[4];
        } else if (fn.equals("ceil")) {
            return FUNCTIONS[10];
        } else if (fn.equals("floor")) {
            return FUNCTIONS[11];
        } else if (fn.equals("sqrt")) {
            return FUNCTIONS[13];
        } else if (fn.equals("cbrt")) {
            return FUNCTIONS[9];
        } else if (fn.equals("pow")) {
            return FUNCTIONS[16];
        } else if (fn.equals("exp")) {
            return FUNCTIONS[17];
        } else if (fn.equals("expm1")) {
            return FUNCTIONS[18];
        }
        // Callers must check for null before calling evaluate.
        return null;
    }
}
