/*
 * Checked IOException carrying a Reason, letting callers tell malformed patches, unsupported
 * formats, wrong source ROMs, exceeded limits and cancellation apart.
 */
package com.pelririo.nelkano.rompatch;

import java.io.IOException;

public final class PatchException extends IOException {
    public enum Reason {
        INVALID_PATCH,
        UNSUPPORTED_FORMAT,
        UNVERIFIABLE_PATCH,
        SOURCE_MISMATCH,
        LIMIT_EXCEEDED,
        CANCELLED
    }

    private final Reason reason;

    public PatchException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() { return reason; }
}
