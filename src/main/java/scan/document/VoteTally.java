/*
 * Settles a field's value from repeated reads: each distinct candidate is counted until one
 * reaches the FieldAction's verify count, which fixes it as the value. Once a value is fixed,
 * later votes are ignored. getWinner returns the fixed value or, before that, the candidate with
 * the most votes.
 */
package scan.document;

import java.util.HashMap;

import app.util.StringUtils;
import auth.FieldAction;

public class VoteTally {
    /**
     * With a verify count of 0 this keeps at most one entry, the latest vote, and value is never
     * set.
     */
    HashMap<String, Integer> counts = new HashMap<>();
    String value;
    String key;

    FieldAction fieldAction;

    private VoteTally() {
        // disable default constructor
    }

    public VoteTally(FieldAction fieldAction) {
        this.fieldAction = fieldAction;
    }

    /**
     * Tallies made here have no FieldAction, so the first non-empty vote fixes the value, and
     * getOptionalUnless, hasOptionalUnless and isOptional can't be used.
     */
    public static VoteTally create(String key, String value) {
        VoteTally tally = new VoteTally();
        tally.key = StringUtils.isEmpty(key) ? "unknown" : key;

        if (!StringUtils.isEmpty(value)) {
            tally.addVote(value);
        }
        return tally;
    }

    public void addVote(String vote) {
        if (!StringUtils.isEmpty(this.value)) {
            return;
        }

        // With no fieldAction even an empty vote is stored, and hasValue stays false.
        if (fieldAction == null) {
            // no field definition: the first vote wins
            value = vote;
            return;
        }

        if (!StringUtils.isEmpty(vote)) {
            // With a verify count of 3, the votes A, B, A, A go A→1, B→1, A→2, and then the third
            // A reaches 3 and becomes the value.
            if (fieldAction.getVerifyCount() != 0) {
                if (counts.containsKey(vote)) {
                    int newValue = counts.get(vote) + 1;

                    if (newValue < fieldAction.getVerifyCount()) {
                        counts.put(vote, newValue);
                        return;
                    }

                    value = vote;
                    return;
                } else if (fieldAction.getVerifyCount() < 2) {
                    value = vote;
                    return;
                }
            } else {
                counts.clear();
            }
            counts.put(vote, 1);
        }
    }

    public String getWinner() {

        // Only null is checked, so an empty value stored by a tally without a FieldAction is still
        // returned.
        if (value != null) {
            return value;
        }

        Integer bestValue = 0;
        String bestKey = null;

        for (String key : counts.keySet()) {

            // Ties go to whichever candidate HashMap iteration visits last, an order that is not
            // fixed; with no counts the result is null.
            if (counts.get(key) >= bestValue) {
                bestValue = counts.get(key);
                bestKey = key;
            }
        }

        return bestKey;
    }

    public String getOptionalUnless() {

        return this.fieldAction.getOptionalUnless();
    }

    public boolean hasValue() {
        return !StringUtils.isEmpty(value);
    }

    public boolean hasOptionalUnless() {
        return this.fieldAction.hasOptionalUnless();
    }

    public boolean isOptional() {
        return this.fieldAction.isOptional();
    }
}
