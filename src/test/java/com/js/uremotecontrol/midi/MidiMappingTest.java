/*
 * Pins down the MidiMapping rules with events built from javax.sound.midi ShortMessages. It covers
 * constructor range checks, which messages count as the mapped control and which as a press,
 * channel -1 as a wildcard, and what learn makes of a single event.
 */
package com.js.uremotecontrol.midi;

import static org.junit.jupiter.api.Assertions.*;

import com.js.base.midi.MidiInputDevice;
import com.js.base.midi.MidiInputEvent;
import com.js.uremotecontrol.MidiControlBackend;
import com.js.uremotecontrol.midi.MidiMapping.Action;
import com.js.uremotecontrol.midi.MidiMapping.Type;

import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiMappingTest {

    static MidiInputEvent event(int command, int channel, int data1, int data2) throws Exception {
        // ShortMessage takes a 0-based channel, 0 to 15, and throws InvalidMidiDataException for
        // out-of-range data, hence "throws Exception".
        return new MidiInputEvent(new MidiInputDevice("pads", "test"), new ShortMessage(command, channel, data1, data2));
    }

    @Test
    void constructorChecksRanges() {
        // Expected ranges: a non-null action, channel -1 to 15 (-2 and 16 refused), and number at
        // most 127 (128 refused). A NOTE mapping may not carry a fixed value such as 100. from
        // must refuse the unknown action "pause" and accept "Play" with a capital letter.
        assertThrows(IllegalArgumentException.class, () -> new MidiMapping(null, Type.CC, 0, 1, -1));
        assertThrows(IllegalArgumentException.class, () -> new MidiMapping(Action.PLAY, Type.CC, 16, 1, -1));
        assertThrows(IllegalArgumentException.class, () -> new MidiMapping(Action.PLAY, Type.CC, -2, 1, -1));
        assertThrows(IllegalArgumentException.class, () -> new MidiMapping(Action.PLAY, Type.CC, 0, 128, -1));
        assertThrows(IllegalArgumentException.class, () -> new MidiMapping(Action.PLAY, Type.NOTE, 0, 60, 100));
        assertThrows(IllegalArgumentException.class,
                () -> MidiMapping.from(new MidiControlBackend.Mapping("pause", "CC", 0, 1, -1)));
        assertEquals(Action.PLAY, MidiMapping.from(new MidiControlBackend.Mapping("Play", "CC", -1, 1, 127)).action());
    }

    @Test
    void ccThresholdAndExactValue() throws Exception {
        // With value -1, a CC counts as active from 64 up: 63 is not, 64 is. With value 100, only
        // exactly 100 is active, and 127 is not.
        MidiMapping threshold = new MidiMapping(Action.PLAY, Type.CC, 0, 20, -1);
        assertFalse(threshold.active(event(ShortMessage.CONTROL_CHANGE, 0, 20, 63)));
        assertTrue(threshold.active(event(ShortMessage.CONTROL_CHANGE, 0, 20, 64)));
        MidiMapping exact = new MidiMapping(Action.PLAY, Type.CC, 0, 20, 100);
        assertFalse(exact.active(event(ShortMessage.CONTROL_CHANGE, 0, 20, 127)));
        assertTrue(exact.active(event(ShortMessage.CONTROL_CHANGE, 0, 20, 100)));
        // matchesControl looks at the control only, so number 21 fails against a mapping on 20
        // whatever the value.
        assertFalse(threshold.matchesControl(event(ShortMessage.CONTROL_CHANGE, 0, 21, 127)));
    }

    @Test
    void notePressAgainstReleaseAndProgram() throws Exception {
        MidiMapping note = new MidiMapping(Action.STOP, Type.NOTE, 0, 60, -1);
        // A NOTE mapping matches both note-on and note-off on its number. Only a note-on with
        // velocity above 0 is active, so a note-on at velocity 0 counts as a release.
        assertTrue(note.matchesControl(event(ShortMessage.NOTE_OFF, 0, 60, 0)));
        assertTrue(note.active(event(ShortMessage.NOTE_ON, 0, 60, 90)));
        assertFalse(note.active(event(ShortMessage.NOTE_ON, 0, 60, 0)));
        assertFalse(note.active(event(ShortMessage.NOTE_OFF, 0, 60, 0)));
        MidiMapping program = new MidiMapping(Action.NEXT, Type.PROGRAM, 0, 5, -1);
        // A PROGRAM mapping matches only program changes, not a CC with the same number, and any
        // program change on its number is active.
        assertTrue(program.matchesControl(event(ShortMessage.PROGRAM_CHANGE, 0, 5, 0)));
        assertFalse(program.matchesControl(event(ShortMessage.CONTROL_CHANGE, 0, 5, 127)));
        assertTrue(program.active(event(ShortMessage.PROGRAM_CHANGE, 0, 5, 0)));
    }

    @Test
    void channelMatchingAndSameControl() throws Exception {
        MidiMapping any = new MidiMapping(Action.PLAY, Type.CC, -1, 20, -1);
        MidiMapping first = new MidiMapping(Action.STOP, Type.CC, 0, 20, 5);
        // Channel -1 matches an event on channel 9, while a mapping on channel 0 rejects channel
        // 1.
        assertTrue(any.matchesControl(event(ShortMessage.CONTROL_CHANGE, 9, 20, 127)));
        assertFalse(first.matchesControl(event(ShortMessage.CONTROL_CHANGE, 1, 20, 127)));
        // sameControl must be true for mappings with different actions and values when a -1
        // channel overlaps channel 0. A different channel or a different type must make it false.
        assertTrue(any.sameControl(first));
        assertFalse(first.sameControl(new MidiMapping(Action.STOP, Type.CC, 1, 20, -1)));
        assertFalse(first.sameControl(new MidiMapping(Action.STOP, Type.NOTE, 0, 20, -1)));
    }

    @Test
    void learnTakesPressesOnly() throws Exception {
        // learn keeps the CC's channel and value (channel 2, value 127), and gives -1 as the value
        // for notes and program changes. It must return null for a CC at 0, a note-on at velocity
        // 0 and a note-off.
        assertEquals(new MidiMapping(Action.RECORD, Type.CC, 2, 20, 127),
                MidiMapping.learn(Action.RECORD, event(ShortMessage.CONTROL_CHANGE, 2, 20, 127)));
        assertEquals(new MidiMapping(Action.RECORD, Type.NOTE, 0, 61, -1),
                MidiMapping.learn(Action.RECORD, event(ShortMessage.NOTE_ON, 0, 61, 80)));
        assertEquals(new MidiMapping(Action.RECORD, Type.PROGRAM, 0, 3, -1),
                MidiMapping.learn(Action.RECORD, event(ShortMessage.PROGRAM_CHANGE, 0, 3, 0)));
        assertNull(MidiMapping.learn(Action.RECORD, event(ShortMessage.CONTROL_CHANGE, 2, 20, 0)));
        assertNull(MidiMapping.learn(Action.RECORD, event(ShortMessage.NOTE_ON, 0, 61, 0)));
        assertNull(MidiMapping.learn(Action.RECORD, event(ShortMessage.NOTE_OFF, 0, 61, 0)));
    }
}
