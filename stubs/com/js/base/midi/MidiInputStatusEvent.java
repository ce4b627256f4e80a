// Stand-in for the maker's MIDI library (com.js.base.midi), which no registry serves.
package com.js.base.midi;

/** An input opened, closed or failed; the cause may be null. */
public final class MidiInputStatusEvent {

    public enum Status { OPENED, CLOSED, ERROR }

    private final Status status;
    private final String message;
    private final Throwable cause;

    public MidiInputStatusEvent(Status status, String message, Throwable cause) {
        this.status = status;
        this.message = message;
        this.cause = cause;
    }

    public Status getStatus() { return status; }

    public String getMessage() { return message; }

    public Throwable getCause() { return cause; }
}
