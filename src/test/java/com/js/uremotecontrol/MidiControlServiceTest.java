/*
 * Drives MidiControlService end to end the way Main wires it: a StandInUTrack with
 * Main.dispatcher, a real MidiInputManager, and a config file in a JUnit temp directory. The input
 * "pads" is a file in the folder named by the system property midi.controllers, and a press
 * appends one line to it. Sends are counted as "uTrack utrack-1: ACTION" lines in the captured
 * System.out. Saved settings are read back with a fresh MidiConfigurationStore on the same file.
 */
package com.js.uremotecontrol;

import static org.junit.jupiter.api.Assertions.*;

import com.js.base.midi.MidiInputManager;
import com.js.uremotecontrol.MidiControlBackend.Mapping;
import com.js.uremotecontrol.midi.MidiConfigurationStore;
import com.js.uremotecontrol.midi.MidiControlService;
import com.js.uremotecontrol.midi.MidiMapping;
import com.js.uremotecontrol.standin.StandInUTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through MidiControlService as Main joins it, with the stand-in controller and uTrack. */
class MidiControlServiceTest {

    @TempDir Path dir;
    private Path pads;
    private Path config;
    /**
     * Collects everything printed during a test so assertSent can count lines. stdout keeps the
     * real stream so tearDown can restore it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private MidiControlService service;

    @BeforeEach
    void setUp() throws IOException {
        Files.createDirectories(dir.resolve("controllers"));
        pads = Files.createFile(dir.resolve("controllers/pads"));
        config = dir.resolve("midi.json");
        // Set before any service starts, so the inputs listed during the test are the files in
        // this folder.
        System.setProperty("midi.controllers", dir.resolve("controllers").toString());
        // Autoflush makes each println reach out at once, so polling out.toString() sees it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() {
        if (service != null)
            service.close();
        System.setOut(stdout);
        // One test sets utrack.connected to false. Clearing it keeps that setting from leaking
        // into later tests in the same JVM.
        System.clearProperty("utrack.connected");
    }

    private MidiControlService start() {
        StandInUTrack uTrack = new StandInUTrack();
        // The config path given here is the same file that saved() reads back.
        service = new MidiControlService(uTrack, new MidiInputManager(), config);
        service.setTransportDispatcher(Main.dispatcher(uTrack));
        return service;
    }

    private MidiControlService startEnabled() throws IOException {
        start().selectInput("pads");
        // File lines number channels from 1, so "cc 1 20 127" arrives on channel 0 and hits this
        // mapping on channel 0, number 20.
        service.putMapping(new Mapping("play", "CC", 0, 20, -1));
        service.setEnabled(true);
        return service;
    }

    /** Appends one line to the controller's file and waits until the service has seen it. */
    private void press(String line) throws Exception {
        // press returns only after signalAt in the snapshot has grown past its earlier value, so
        // the next step sees the event already handled.
        long before = service.snapshot().getLong("signalAt");
        Thread.sleep(150);
        Files.writeString(pads, line + "\n", StandardOpenOption.APPEND);
        waitFor(() -> service.snapshot().getLong("signalAt") > before);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 5 seconds. After that, assertTrue fails the test with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the uTrack has printed {@code count} commands for {@code action}, and no more. */
    private void assertSent(int count, String action) throws InterruptedException {
        Thread.sleep(100);
        // With limit -1, trailing empty strings are kept, so n matches followed by a line break
        // give n+1 parts. Two "play" lines give 3 parts, which means a count of 2. The earlier 100
        // ms sleep gives queued asynchronous sends time to print, since a count that is already
        // right would otherwise pass before an extra send lands.
        waitFor(() -> out.toString().split("uTrack utrack-1: " + action + "\\R", -1).length - 1 == count);
    }

    private MidiConfigurationStore.Configuration saved() throws IOException {
        return new MidiConfigurationStore(config).load();
    }

    @Test
    void savedInputIsReopenedAtStartAndItsMappingsFire() throws Exception {
        new MidiConfigurationStore(config).save(new MidiConfigurationStore.Configuration("pads", true,
                List.of(new MidiMapping(MidiMapping.Action.PLAY, MidiMapping.Type.CC, 0, 20, -1))));
        // The saved configuration names "pads" as enabled, so start alone must reopen it.
        assertTrue(start().snapshot().getBoolean("inputOpen"));
        press("cc 1 20 127");
        assertSent(1, "play");
    }

    @Test
    void refreshListsControllerAddedLater() throws Exception {
        start();
        Files.createFile(pads.resolveSibling("keys"));
        // The file created after start must not appear until refreshInputs. Checking for
        // "\"keys\"" with quotes matches the id as a JSON string.
        assertFalse(service.snapshot().getJSONArray("inputs").toString().contains("keys"));
        service.refreshInputs();
        assertTrue(service.snapshot().getJSONArray("inputs").toString().contains("\"keys\""));
    }

    @Test
    void useSavesInputAndFailedUseKeepsPrevious() throws Exception {
        start().selectInput("pads");
        assertEquals("pads", saved().inputId());
        // A failed selection throws and must leave both the saved id and the open input on "pads".
        assertThrows(IOException.class, () -> service.selectInput("missing"));
        assertEquals("pads", saved().inputId());
        assertTrue(service.snapshot().getBoolean("inputOpen"));
    }

    @Test
    void enableWithoutInputIsRefused() {
        assertThrows(IllegalStateException.class, () -> start().setEnabled(true));
        assertFalse(service.controlState().enabled());
    }

    @Test
    void putAndClearOfMappingAreSaved() throws Exception {
        start().putMapping(new Mapping("next", "NOTE", -1, 60, -1));
        assertEquals(List.of(new MidiMapping(MidiMapping.Action.NEXT, MidiMapping.Type.NOTE, -1, 60, -1)),
                saved().mappings());
        service.clearMapping("next");
        assertEquals(List.of(), saved().mappings());
    }

    @Test
    void learnSavesPressIgnoresReleaseAndCancelEnds() throws Exception {
        start().selectInput("pads");
        service.startLearn("stop");
        // The note-off is ignored. The note-on on file channel 2 is learned as NOTE channel 1,
        // number 40, value -1, and learning then clears itself.
        press("off 2 41");
        press("on 2 40 100");
        waitFor(() -> service.snapshot().isNull("learning"));
        assertEquals(List.of(new MidiMapping(MidiMapping.Action.STOP, MidiMapping.Type.NOTE, 1, 40, -1)),
                saved().mappings());
        service.startLearn("next");
        service.cancelLearn();
        assertTrue(service.snapshot().isNull("learning"));
        // After cancelLearn, a press adds nothing, so the saved list still has one mapping.
        press("on 2 50 100");
        assertEquals(1, saved().mappings().size());
    }

    @Test
    void pressSendsOneCommandPerPressOnlyWhileEnabledAndConnected() throws Exception {
        startEnabled();
        press("cc 1 20 127");
        // A second 127 with no lower value in between sends nothing. "cc 1 20 0" re-arms the
        // control and the next 127 sends again. After that, a disabled service sends nothing, and
        // neither does one with utrack.connected false, which reports why in lastAction.
        press("cc 1 20 127");
        assertSent(1, "play");
        press("cc 1 20 0");
        press("cc 1 20 127");
        assertSent(2, "play");
        service.setEnabled(false);
        press("cc 1 20 0");
        press("cc 1 20 127");
        assertSent(2, "play");
        System.setProperty("utrack.connected", "false");
        service.setEnabled(true);
        press("cc 1 20 0");
        press("cc 1 20 127");
        assertSent(2, "play");
        assertEquals("Play / Pause / Rec marker not sent: no uTrack connected",
                service.snapshot().getString("lastAction"));
    }

    @Test
    void importRestoresExportDisabledAndRepairsUnreadableFile() throws Exception {
        // The export is taken while enabled, yet the imported configuration must come back saved
        // as disabled, with the input and the mapping restored.
        JSONObject exported = startEnabled().exportConfiguration();
        service.clearMapping("play");
        service.importConfiguration(exported);
        assertEquals(new MidiConfigurationStore.Configuration("pads", false,
                List.of(new MidiMapping(MidiMapping.Action.PLAY, MidiMapping.Type.CC, 0, 20, -1))), saved());
        service.close();
        // With the file made unreadable, putMapping must fail, while importConfiguration must
        // overwrite the file and restore "pads".
        Files.writeString(config, "{not json");
        start();
        assertThrows(IOException.class, () -> service.putMapping(new Mapping("stop", "CC", 0, 21, -1)));
        service.importConfiguration(exported);
        assertEquals("pads", saved().inputId());
    }

    @Test
    void afterClosePressSendsNothing() throws Exception {
        // After close, an appended press must lead to no play line. assertSent(0) then waits and
        // sees a count of zero.
        startEnabled().close();
        Thread.sleep(150);
        Files.writeString(pads, "cc 1 20 127\n", StandardOpenOption.APPEND);
        assertSent(0, "play");
    }
}
