/*
 * Collects scanned field values for the current document definition, a RuleStep, and reports them
 * as a field map, as counts and as a completeness state. setDocument must come first: it creates
 * one VoteTally per keyed FieldAction and discards all earlier votes. After that, addValue routes
 * each value to that key's tally, or to a pending tally when the key is not in the document. The
 * reading methods look only at the document's tallies, never at pending ones.
 */
package scan.document;

import java.util.HashMap;

import app.util.StringUtils;
import auth.FieldAction;
import auth.RuleStep;

public class DocumentResultTracker {

    /**
     * One tally per keyed action of the current document; only setDocument rebuilds it, so its key
     * set stays fixed between calls.
     */
    private HashMap<String, VoteTally> fieldTallies = new HashMap<>();
    /**
     * Tallies for keys outside the current document, made by VoteTally.create; setDocument clears
     * them.
     */
    private HashMap<String, VoteTally> pendingTallies = new HashMap<>();
    private RuleStep document;
    private int pageCount;

    public boolean hasDocument() {
        return this.document != null;
    }

    public HashMap<String, String> getFields() {
        HashMap<String, String> results = new HashMap<>();

        if (document != null) {
            if (document.hasCode()) {
                results.put("_doccode", document.getCode());
            }

            if (document.hasType()) {
                results.put("_doctype", document.getType());
            }
            if (document.hasNextCode()) {
                results.put("_docnextcode", document.getNextCode());
            }
        }
        // getWinner falls back to the most-voted candidate, so a field can appear here before it
        // is confirmed, while getFieldValue returns only confirmed values. A field keyed _doccode,
        // _doctype or _docnextcode would replace the document entry.
        for (String key : this.fieldTallies.keySet()) {

            if (!StringUtils.isEmpty(this.fieldTallies.get(key).getWinner())) {
                results.put(key, this.fieldTallies.get(key).getWinner());
            }
        }

        return results;
    }

    public String getFieldValue(FieldAction fieldAction) {
        if (fieldAction != null && fieldAction.hasKey() && fieldTallies.containsKey(fieldAction.getKey())) {
            VoteTally tally = fieldTallies.get(fieldAction.getKey());
            if (tally.hasValue()) {
                return tally.getWinner();
            }
        }

        return null;
    }

    public RuleStep getDocument() {
        return this.document;
    }

    public int countValid() {
        int i = 0;
        // Counts confirmed fields only, and gives 0 when no document is set.
        if (hasDocument() && (this.fieldTallies != null) && (this.fieldTallies.values() != null)) {
            for (VoteTally tally : this.fieldTallies.values()) {
                if (tally.hasValue()) {
                    i++;
                }
            }
        }

        return i;
    }

    public int countRequired() {
        int i = 0;
        if (hasDocument() && (this.fieldTallies != null) && (this.fieldTallies.values() != null)) {
            for (VoteTally tally : this.fieldTallies.values()) {
                if (!tally.isOptional()) {
                    i++;
                }
            }
        }

        return i;
    }

    public int getPageCount() {
        return this.pageCount;
    }


    public boolean isComplete() {
        if (hasDocument() && this.fieldTallies != null) {
            for (VoteTally vote : this.fieldTallies.values()) {
                // Any required field without a confirmed value makes the document incomplete. A
                // document with no keyed fields skips the loop and counts as complete.
                if (!vote.isOptional() && !vote.hasValue()) {
                    // Required field is missing value
                    return false;
                }

                // An optional field becomes required once the field it names has a confirmed
                // value: if B names A, and A is confirmed while B is not, the result is false.
                if (vote.hasOptionalUnless()) {
                    // this is a fixed field
                    vote.getOptionalUnless().equalsIgnoreCase(vote.fieldAction.getKey());
                    if (this.fieldTallies.containsKey(vote.getOptionalUnless()) && this.fieldTallies.get(vote.getOptionalUnless()).hasValue() && !vote.hasValue()) {
                        // the source field has a value but this field has none yet
                        return false;
                    }
                }
            }

            // all required fields have a winner
            return true;
        }
        return false;
    }

    public boolean isFieldValid(FieldAction fieldAction) {
        if (fieldAction != null && fieldAction.hasKey() && fieldTallies.containsKey(fieldAction.getKey())) {
            VoteTally tally = fieldTallies.get(fieldAction.getKey());
            if (tally.hasValue()) {
                return true;
            }
        }

        return false;
    }

    public void addValue(String value, FieldAction fieldAction) {

        // Empty values, null actions and actions without a key are dropped with no effect.
        if ((!StringUtils.isEmpty(value)) && (fieldAction != null) && fieldAction.hasKey()) {
            String key = fieldAction.getKey();

            if (fieldTallies.containsKey(key)) {
                fieldTallies.get(key).addVote(value);
            } else if (pendingTallies.containsKey(key)) {
                pendingTallies.get(key).addVote(value);
            } else {
                // A new pending tally takes this first value as its fixed value, so addVote
                // ignores later values for that key.
                VoteTally tally = VoteTally.create(key, value);
                pendingTallies.put(key, tally);
            }
        }
    }

    public void setDocument(RuleStep newDocument) {
        // newDocument must not be null. When two actions share a key, the tally of the last one
        // replaces the earlier tally.
        this.document = newDocument;
        fieldTallies = new HashMap<>();

        for (FieldAction fieldAction : newDocument.getActions()) {
            if (fieldAction.hasKey()) {
                fieldTallies.put(fieldAction.getKey(), new VoteTally(fieldAction));
            }
        }
        // Pending tallies are dropped, not moved into fieldTallies, even for keys that the new
        // document defines.
        pendingTallies = new HashMap<>();
    }


    public void setPageCount(int pages) {
        this.pageCount = pages;
    }
}
