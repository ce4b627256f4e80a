package com.js.uremotecontrol.midi;

import com.js.base.midi.MidiInputEvent;
import com.js.base.midi.MidiMessageType;
import com.js.uremotecontrol.MidiControlBackend;

import java.util.Locale;

/** Identity and value rule extracted from a real MIDI event. */
public record MidiMapping(Action action, Type type, int channel, int number, int value) {

    public enum Action { PREVIOUS, PLAY, STOP, RECORD, NEXT }
    public enum Type { CC, NOTE, PROGRAM }

    public MidiMapping {
        if (action == null || type == null)
            throw new IllegalArgumentException("Choose an action and message type.");
        // Channel -1 means any channel, otherwise 0 to 15; value -1 means no exact CC value.
        if (channel < -1 || channel > 15 || number < 0 || number > 127 || value < -1 || value > 127)
            throw new IllegalArgumentException("Check the MIDI channel, number and value.");
        if (type != Type.CC && value != -1)
            throw new IllegalArgumentException("Only CC mappings have a trigger value.");
    }

    /** Parses persisted action names such as {@code play} into the enum expected by this record. */
    public static Action action(String value) {
        // Case-insensitive; an unknown name throws IllegalArgumentException.
        return Action.valueOf(value.toUpperCase(Locale.ROOT));
    }

    public static MidiMapping from(MidiControlBackend.Mapping dto) {
        // Type names must match exactly: CC, NOTE or PROGRAM.
        return new MidiMapping(action(dto.action()), Type.valueOf(dto.type()),
                dto.channel(), dto.number(), dto.value());
    }

    /** Channel {@code -1} means any; otherwise the explicit channel must match exactly. */
    public boolean sameControl(MidiMapping other) {
        // Compares type, number and channel only; action and value are ignored.
        return type == other.type && number == other.number && (channel == -1 || other.channel == -1
                || channel == other.channel);
    }

    /** True when a MIDI event can change a mapped transport button (controls only; no latching). */
    public boolean matchesControl(MidiInputEvent e) {
        if (channel != -1 && channel != e.getChannel())
            return false;
        return switch (type) {
            case CC -> e.getType() == MidiMessageType.CONTROL_CHANGE && number == e.getControllerNumber();
            case NOTE -> (e.getType() == MidiMessageType.NOTE_ON
                    || e.getType() == MidiMessageType.NOTE_OFF) && number == e.getNoteNumber();
            case PROGRAM -> e.getType() == MidiMessageType.PROGRAM_CHANGE
                    && number == e.getProgramNumber();
        };
    }

    /** CC triggers at 64 or above, or on its exact value if one is set; Note on note-on; Program on every event. */
    public boolean active(MidiInputEvent e) {
        return switch (type) {
            // Threshold rule: 63 is inactive, 64 is active.
            case CC -> value < 0 ? e.getControllerValue() >= 64
                    : e.getControllerValue() == value;
            case NOTE -> e.isNoteOn();
            case PROGRAM -> true;
        };
    }

    /** Learn maps only a pressed control, never its release. */
    public static MidiMapping learn(Action action, MidiInputEvent event) {
        // A learned CC keeps its exact value, so CC 20 learned at 127 later fires only at 127.
        if (event.getType() == MidiMessageType.CONTROL_CHANGE && event.getControllerValue() > 0)
            return new MidiMapping(action, Type.CC, event.getChannel(),
                    event.getControllerNumber(), event.getControllerValue());
        if (event.isNoteOn())
            return new MidiMapping(action, Type.NOTE, event.getChannel(),
                    event.getNoteNumber(), -1);
        if (event.getType() == MidiMessageType.PROGRAM_CHANGE)
            return new MidiMapping(action, Type.PROGRAM, event.getChannel(),
                    event.getProgramNumber(), -1);
        // Releases and other messages yield null, which keeps Learn waiting.
        return null;
    }
}
