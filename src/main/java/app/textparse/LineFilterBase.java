/*
 * Memberless abstract base that line filters extend to implement LineFilter, adding no behaviour.
 */
package app.textparse;

public abstract class LineFilterBase implements LineFilter {
}
