// Stand-in for the maker's MIDI library (com.js.base.midi), which no registry serves.
package com.js.base.midi;

/** Kind of a received MIDI message; OTHER covers every message the service drops. */
public enum MidiMessageType { CONTROL_CHANGE, NOTE_ON, NOTE_OFF, PROGRAM_CHANGE, OTHER }
