// Stand-in for the maker's MIDI library (com.js.base.midi), which no registry serves.
package com.js.base.midi;

import javax.sound.midi.ShortMessage;

/** One short MIDI message received from an input device. */
public final class MidiInputEvent {

    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private final MidiInputDevice device;
    private final MidiMessageType type;
    private final int channel, data1, data2;

    public MidiInputEvent(MidiInputDevice device, ShortMessage message) {
        this.device = device;
        this.type = switch (message.getCommand()) {
            case ShortMessage.CONTROL_CHANGE -> MidiMessageType.CONTROL_CHANGE;
            case ShortMessage.NOTE_ON -> MidiMessageType.NOTE_ON;
            case ShortMessage.NOTE_OFF -> MidiMessageType.NOTE_OFF;
            case ShortMessage.PROGRAM_CHANGE -> MidiMessageType.PROGRAM_CHANGE;
            default -> MidiMessageType.OTHER;
        };
        this.channel = message.getChannel();
        this.data1 = message.getData1();
        this.data2 = message.getData2();
    }

    public MidiMessageType getType() { return type; }

    public MidiInputDevice getDevice() { return device; }

    public int getChannel() { return channel; }

    public int getControllerNumber() { return data1; }

    public int getControllerValue() { return data2; }

    public int getProgramNumber() { return data1; }

    public int getNoteNumber() { return data1; }

    /** Note 60 is "C4". */
    public String getNoteName() { return NOTES[data1 % 12] + (data1 / 12 - 1); }

    /** A note-on at velocity 0 is a release. */
    public boolean isNoteOn() { return type == MidiMessageType.NOTE_ON && data2 > 0; }
}
