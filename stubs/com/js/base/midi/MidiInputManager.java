// Stand-in for the maker's MIDI library (com.js.base.midi), which no registry serves;
// it hands on to the JDK's javax.sound.midi.
package com.js.base.midi;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/** Opens one MIDI input at a time and passes its messages and status to listeners. */
public class MidiInputManager implements AutoCloseable {

    private final List<Consumer<MidiInputEvent>> inputListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<MidiInputStatusEvent>> statusListeners = new CopyOnWriteArrayList<>();
    private MidiDevice device;
    private volatile Receiver receiver;
    private volatile MidiInputDevice active;

    public void addInputListener(Consumer<MidiInputEvent> listener) { inputListeners.add(listener); }

    public void addStatusListener(Consumer<MidiInputStatusEvent> listener) { statusListeners.add(listener); }

    /** Every device that can send, but the JDK's own Sequencer and Synthesizer. */
    public List<MidiInputDevice> getInputDevices() {
        List<MidiInputDevice> list = new ArrayList<>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
            if (sends(info))
                list.add(new MidiInputDevice(info.getName(), info.getVendor()));
        return list;
    }

    private static boolean sends(MidiDevice.Info info) {
        try {
            MidiDevice d = MidiSystem.getMidiDevice(info);
            return d.getMaxTransmitters() != 0 && !(d instanceof Sequencer) && !(d instanceof Synthesizer);
        } catch (MidiUnavailableException | IllegalArgumentException e) {
            return false;
        }
    }

    public void openInput(String id) throws MidiUnavailableException {
        closeInput();
        MidiInputDevice opened;
        synchronized (this) {
            MidiDevice found = null;
            for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
                if (info.getName().equals(id) && sends(info)) {
                    found = MidiSystem.getMidiDevice(info);
                    break;
                }
            if (found == null)
                throw new MidiUnavailableException("MIDI input not found: " + id);
            opened = new MidiInputDevice(found.getDeviceInfo().getName(), found.getDeviceInfo().getVendor());
            found.open();
            try {
                Receiver r = new Forwarder(opened);
                found.getTransmitter().setReceiver(r);
                receiver = r;
            } catch (MidiUnavailableException | RuntimeException e) {
                found.close();
                throw e;
            }
            device = found;
            active = opened;
        }
        status(MidiInputStatusEvent.Status.OPENED, "MIDI input opened: " + opened.getName(), null);
    }

    public void closeInput() {
        MidiInputDevice closed;
        synchronized (this) {
            closed = active;
            if (device != null)
                device.close();
            device = null; receiver = null; active = null;
        }
        if (closed != null)
            status(MidiInputStatusEvent.Status.CLOSED, "MIDI input closed: " + closed.getName(), null);
    }

    public Optional<MidiInputDevice> getActiveInput() { return Optional.ofNullable(active); }

    @Override
    public void close() { closeInput(); }

    private void status(MidiInputStatusEvent.Status status, String message, Throwable cause) {
        MidiInputStatusEvent event = new MidiInputStatusEvent(status, message, cause);
        statusListeners.forEach(l -> l.accept(event));
    }

    /** Turns the open device's short messages into events; its close() means the device went away. */
    private final class Forwarder implements Receiver {
        private final MidiInputDevice source;

        Forwarder(MidiInputDevice source) { this.source = source; }

        @Override
        public void send(MidiMessage message, long timeStamp) {
            if (message instanceof ShortMessage m && receiver == this) {
                MidiInputEvent event = new MidiInputEvent(source, m);
                inputListeners.forEach(l -> l.accept(event));
            }
        }

        @Override
        public void close() {
            MidiDevice gone;
            synchronized (MidiInputManager.this) {
                if (receiver != this)
                    return;
                gone = device;
                device = null; receiver = null; active = null;
            }
            gone.close();
            status(MidiInputStatusEvent.Status.ERROR, "MIDI input disconnected: " + source.getName(), null);
        }
    }
}
