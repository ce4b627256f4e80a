package com.js.uremotecontrol;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** MIDI transport control as the program's screen uses it. */
public interface MidiControlBackend {

    /** One mapping as the screen and the saved file give it; {@code MidiMapping.from} checks it. */
    record Mapping(String action, String type, int channel, int number, int value) {}

    /** Sends a transport command to a uTrack device, asking {@code stillCurrent} right before sending. */
    interface TransportDispatcher {
        CompletableFuture<?> dispatch(String action, String deviceId, BooleanSupplier stillCurrent);
    }

    void setTransportDispatcher(TransportDispatcher dispatcher);

    JSONObject snapshot();

    void refreshInputs() throws IOException;

    void selectInput(String id) throws IOException;

    void setEnabled(boolean enabled) throws IOException;

    void putMapping(Mapping mapping) throws IOException;

    void clearMapping(String action) throws IOException;

    void startLearn(String action) throws IOException;

    void cancelLearn();

    JSONObject exportConfiguration();

    void importConfiguration(JSONObject json) throws IOException;
}
