/*
 * Checks MidiConfigurationStore on its own against files in a JUnit temp directory: a missing
 * file, a save-and-load round trip, and files that must fail to load.
 */
package com.js.uremotecontrol.midi;

import static org.junit.jupiter.api.Assertions.*;

import com.js.uremotecontrol.midi.MidiMapping.Action;
import com.js.uremotecontrol.midi.MidiMapping.Type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiConfigurationStoreTest {

    @TempDir Path dir;

    @Test
    void noFileGivesEmptyConfiguration() throws IOException {
        assertEquals(new MidiConfigurationStore.Configuration("", false, List.of()),
                new MidiConfigurationStore(dir.resolve("midi.json")).load());
    }

    @Test
    void saveThenLoadRoundTrip() throws IOException {
        // The folder "new" does not exist yet, so this also checks that save creates the missing
        // parent.
        MidiConfigurationStore store = new MidiConfigurationStore(dir.resolve("new/midi.json"));
        MidiConfigurationStore.Configuration saved = new MidiConfigurationStore.Configuration("pads", true,
                List.of(new MidiMapping(Action.PLAY, Type.CC, 0, 20, -1), new MidiMapping(Action.STOP, Type.NOTE, -1, 60, -1)));
        store.save(saved);
        assertEquals(saved, store.load());
        // encode must write the action lowercased, and decode(encode(x)) must equal x without any
        // file involved.
        assertEquals("play", store.encode(saved).getJSONArray("mappings").getJSONObject(0).getString("action"));
        assertEquals(saved, MidiConfigurationStore.decode(store.encode(saved)));
    }

    @Test
    void corruptFileThrowsAndStays() throws IOException {
        Path file = dir.resolve("midi.json");
        // Two cases are tried. One is malformed JSON. The other is well-formed JSON whose mapping
        // has channel 20, which MidiMapping rejects (MidiMappingTest expects channel 16 to be
        // refused). Both must throw an IOException that names the path and leave the file's
        // content unchanged.
        for (String content : List.of("{not json", "{\"inputId\":\"\",\"enabled\":false,\"mappings\":"
                + "[{\"action\":\"play\",\"type\":\"CC\",\"channel\":20,\"number\":1,\"value\":-1}]}")) {
            Files.writeString(file, content);
            IOException e = assertThrows(IOException.class, () -> new MidiConfigurationStore(file).load());
            assertTrue(e.getMessage().contains(file.toString()));
            assertEquals(content, Files.readString(file));
        }
    }
}
