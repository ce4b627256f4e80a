/*
 * Keeps the MIDI settings (chosen input id, enabled flag and mapping list) as one JSON file at the
 * path given to the constructor. load reads the file through decode. save writes encode's output
 * to a sibling temporary file and then moves it over the real one. decode is static, so JSON from
 * another source can be checked the same way. Each mapping passes through MidiMapping.from, and
 * any exception it throws makes the whole load fail rather than yield a shorter list.
 */
package com.js.uremotecontrol.midi;

import com.js.uremotecontrol.MidiControlBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved MIDI input, enabled flag and mappings, kept in one JSON file. */
public final class MidiConfigurationStore {

    public record Configuration(String inputId, boolean enabled, List<MidiMapping> mappings) {}

    private final Path path;

    public MidiConfigurationStore(Path path) {
        this.path = Objects.requireNonNull(path);
    }

    public static Path defaultPath() {
        // Resolves to the folder .uremotecontrol under the user's home directory, file midi.json.
        return Path.of(System.getProperty("user.home"), ".uremotecontrol", "midi.json");
    }

    public Path path() { return path; }

    /** No file gives an empty configuration; an unreadable or invalid file throws. */
    public Configuration load() throws IOException {
        // A missing file is not an error: it gives input "", disabled, and no mappings.
        if (!Files.exists(path))
            return new Configuration("", false, List.of());
        try {
            return decode(new JSONObject(Files.readString(path)));
        } catch (IOException | RuntimeException e) {
            throw new IOException("Could not read the MIDI configuration " + path + ": " + e.getMessage(), e);
        }
    }

    /** Writes beside the file and moves it into place, so a failed save keeps the old file. */
    public void save(Configuration configuration) throws IOException {
        // toAbsolutePath comes first because a bare relative name such as "midi.json" has no
        // parent, and getParent would give null.
        Files.createDirectories(path.toAbsolutePath().getParent());
        // "midi.json" becomes "midi.json.tmp" in the same folder, so the move stays within one
        // directory.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, encode(configuration).toString(2));
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public JSONObject encode(Configuration configuration) {
        JSONArray mappings = new JSONArray();
        // The action is lowercased with Locale.ROOT, so PLAY is written as "play" in any default
        // locale. The type keeps its enum name, such as "CC".
        for (MidiMapping m : configuration.mappings())
            mappings.put(new JSONObject().put("action", m.action().name().toLowerCase(Locale.ROOT))
                    .put("type", m.type().name()).put("channel", m.channel())
                    .put("number", m.number()).put("value", m.value()));
        return new JSONObject().put("inputId", configuration.inputId())
                .put("enabled", configuration.enabled()).put("mappings", mappings);
    }

    public static Configuration decode(JSONObject json) {
        List<MidiMapping> mappings = new ArrayList<>();
        JSONArray array = json.getJSONArray("mappings");
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            mappings.add(MidiMapping.from(new MidiControlBackend.Mapping(m.getString("action"),
                    m.getString("type"), m.getInt("channel"), m.getInt("number"), m.getInt("value"))));
        }
        // List.copyOf gives an unmodifiable list whose equals compares contents, so a loaded
        // Configuration can be compared with the one saved.
        return new Configuration(json.getString("inputId"), json.getBoolean("enabled"), List.copyOf(mappings));
    }
}
