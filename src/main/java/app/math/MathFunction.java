/*
 * Base for named numeric functions: a subclass supplies evaluate, while the constructor fixes a
 * name and an argument count after checking both, with one argument as the default.
 */
package app.math;

public abstract class MathFunction {

    protected final String name;
    protected final int argCount;

    public MathFunction(final String name) {
        this(name, 1);
    }

    public MathFunction(final String name, final int argCount) {
        // The count is checked before the name, so a negative count paired with a bad name reports
        // the count error.
        if (argCount < 0) {
            throw new IllegalArgumentException("The number of function arguments can not be less than 0 for '" + name + "'");
        }
        if (!isValidName(name)) {
            throw new IllegalArgumentException("The function name '" + name + "' is invalid");
        }
        this.name = name;
        this.argCount = argCount;
    }

    /**
     * Accepts only ASCII letters, digits and underscores, with no leading digit; null or empty
     * fails. For example "log10" passes, while "10log" and "log-2" fail.
     */
    public static boolean isValidName(final String name) {
        if (name == null) {
            return false;
        }
        int len = name.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            char c = name.charAt(i);
            if (c == '_' || c > '/' && c < ':' || c > '@' && c < '[' || c > '`' && c < '{') {
                // 'a-z','A-Z','0-9','_'
                if (i == 0 && ((c > '/' && c < ':') /* '0-9' */)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public abstract double evaluate(double... args);

    public int getArgCount() {
        return argCount;
    }
}
