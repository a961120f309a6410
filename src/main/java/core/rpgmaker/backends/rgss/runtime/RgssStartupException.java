/*
 * Turns a start or prepare report into a checked exception whose message and cause both come from
 * that report.
 */
package core.rpgmaker.backends.rgss.runtime;

/** A failed prepare or start, carrying its report. */
public final class RgssStartupException extends Exception {
    private final RgssStartupReport report;

    public RgssStartupException(RgssStartupReport report) {
        // The message reads as status, a colon, then the report message, for example "TIMEOUT:
        // ..."; the cause is report.failure() and may be null.
        super(report.status() + ": " + report.message(), report.failure());
        this.report = report;
    }

    public RgssStartupReport report() { return report; }
}
