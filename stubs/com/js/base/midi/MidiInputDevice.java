// Stand-in for the maker's MIDI library (com.js.base.midi), which no registry serves.
package com.js.base.midi;

/** A MIDI input port; its id is its name, so a saved id finds the port again after a restart. */
public final class MidiInputDevice {

    private final String name, vendor;

    public MidiInputDevice(String name, String vendor) {
        this.name = name;
        this.vendor = vendor;
    }

    public String getId() { return name; }

    public String getName() { return name; }

    public String getVendor() { return vendor; }
}
