/*
 * Turns messages from one selected MIDI input into transport commands for a connected uTrack
 * device, and persists the input choice, the enabled flag and the per-action mappings through
 * MidiConfigurationStore. The input listener filters messages and queues them on a single worker
 * thread. There, process either records a Learn result or matches the message against the
 * mappings, then hands a trigger to the TransportDispatcher. Input operations claim the inputBusy
 * flag in beginInputChange, do their blocking native calls outside the monitor, and clear the flag
 * in a finally block. Every configuration or mode change increments epoch, which makes queued
 * messages and pending dispatch rechecks stale.
 */
package com.js.uremotecontrol.midi;

import com.js.base.midi.MidiInputDevice;
import com.js.base.midi.MidiInputEvent;
import com.js.base.midi.MidiInputManager;
import com.js.base.midi.MidiInputStatusEvent;
import com.js.base.midi.MidiMessageType;
import com.js.uremotecontrol.MidiControlBackend;
import com.js.uremotecontrol.RemoteControlBackend;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runtime owner for one MIDI input source, persistent mappings and transport dispatch. */
public final class MidiControlService implements MidiControlBackend, AutoCloseable {

    /** Compact synchronous state snapshot. */
    public record ControlState(boolean enabled, boolean canToggle) {}

    private static final Logger LOG = LoggerFactory.getLogger(MidiControlService.class);
    private final MidiInputManager input;
    private final MidiConfigurationStore store;
    private final RemoteControlBackend remote;
    /**
     * One core and one maximum thread keep messages in arrival order; the 128-slot queue bounds
     * the backlog, and the daemon thread does not keep the JVM alive on its own.
     */
    private final ThreadPoolExecutor messages = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(128),
            r -> Thread.ofPlatform().daemon().name("midi-control").unstarted(r));
    /**
     * Used as-is when loading fails: no input, transport disabled, no mappings.
     */
    private MidiConfigurationStore.Configuration configuration =
            new MidiConfigurationStore.Configuration("", false, List.of());
    private List<MidiInputDevice> ports = List.of();
    /**
     * Last active state per latchKey, so a trigger fires only on an inactive-to-active transition;
     * it is cleared whenever epoch changes so stale state cannot suppress or fire a press.
     */
    private final Map<String, Boolean> pressed = new HashMap<>();
    /**
     * System.nanoTime of the last dispatched command per action, used for the 120 ms repeat guard.
     */
    private final Map<MidiMapping.Action, Long> lastTriggers = new EnumMap<>(MidiMapping.Action.class);
    private volatile TransportDispatcher dispatcher;
    private String error, lastMessage, lastAction, lastActionMessage, learnMessage;
    /**
     * actionSerial tags each trigger so older completion callbacks stop writing status; signalAt
     * and learnUntil are wall-clock millis, quietUntil is a nanoTime deadline.
     */
    private long actionSerial, signalAt, learnUntil, quietUntil;
    /**
     * Volatile because received reads it on the MIDI thread without the monitor.
     */
    private volatile long epoch;
    private MidiMapping.Action learning;
    private volatile boolean disposed;
    /**
     * False after a failed load; persist and startLearn refuse to run until an import succeeds, so
     * an unreadable file is not overwritten.
     */
    private boolean readable = true;
    /** True while an input operation (refresh, select, enable or import) is running. */
    private boolean inputBusy;
    /** Stable synchronous backend snapshot. */
    public synchronized ControlState controlState() {
        // Expiring first keeps canToggle from reporting a Learn that has already timed out.
        expireLearn();
        // Toggling needs an input to enable, but an already enabled configuration can still be
        // disabled without one.
        return new ControlState(configuration.enabled(),
                !disposed && !inputBusy && learning == null
                        && (!configuration.inputId().isBlank() || configuration.enabled()));
    }
    /** Enters an input management operation only if no other one owns the input. */
    private synchronized void beginInputChange() {
        ensureOpen();
        if (inputBusy)
            throw new IllegalStateException("A MIDI input operation is still in progress.");
        if (learning != null)
            throw new IllegalStateException("Cancel Learn before changing the input.");
        inputBusy = true;
        // Incrementing epoch drops messages queued before the operation, and pending dispatch
        // rechecks then fail.
        epoch++;
        pressed.clear();
    }
    /** Rejects configuration edits while an input operation owns the backend. */
    private void ensureInputIdle() {
        if (inputBusy)
            throw new IllegalStateException("Wait until the MIDI input operation finishes.");
    }

    public MidiControlService(RemoteControlBackend remote) {
        this(remote, new MidiInputManager(), MidiConfigurationStore.defaultPath());
    }

    /**
     * Listeners are registered before the saved input is opened, so status errors raised during
     * startup are already recorded in error.
     */
    public MidiControlService(RemoteControlBackend remote, MidiInputManager input, Path path) {
        this.remote = Objects.requireNonNull(remote);
        this.input = Objects.requireNonNull(input);
        this.store = new MidiConfigurationStore(path);
        input.addInputListener(this::received);
        input.addStatusListener(e -> {
            if (e.getStatus() == MidiInputStatusEvent.Status.ERROR) {
                synchronized (this) {
                    error = e.getMessage();
                }
                LOG.warn("MIDI input: {}", e.getMessage(), e.getCause());
            } else
                LOG.info("{}", e.getMessage());
        });
        // On failure the default configuration stays and readable becomes false.
        try {
            configuration = store.load();
        } catch (IOException e) {
            readable = false;
            error = e.getMessage();
            LOG.warn("Could not load MIDI configuration: {}", store.path(), e);
        }
        // The saved input is opened even when transport is disabled, so incoming messages still
        // show in lastMessage.
        try {
            ports = input.getInputDevices();
            if (!configuration.inputId().isBlank())
                input.openInput(configuration.inputId());
        } catch (Exception e) {
            // A load error message is kept instead of being replaced by this one.
            if (readable)
                error = "Saved MIDI input is unavailable. Connect it and choose Refresh / Use input.";
            LOG.warn("MIDI input unavailable at startup", e);
        }
        LOG.info("MIDI configuration: {}", store.path());
    }

    @Override
    public void setTransportDispatcher(TransportDispatcher dispatcher) {
        this.dispatcher = Objects.requireNonNull(dispatcher);
    }

    private void ensureOpen() {
        if (disposed)
            throw new IllegalStateException("MIDI control is closed.");
    }

    private void expireLearn() {
        // Example: Learn started at t ms sets learnUntil to t+15000; the first check at or after
        // that clears learning and starts a 350 ms quiet window.
        if (learning != null && System.currentTimeMillis() >= learnUntil) {
            learning = null;
            epoch++;
            quietUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(350);
            learnMessage = "Learn timed out. Check your input and try again.";
        }
    }

    @Override
    public synchronized JSONObject snapshot() {
        expireLearn();
        JSONArray inputs = new JSONArray();
        for (MidiInputDevice d : ports)
            inputs.put(new JSONObject().put("id", d.getId()).put("name", d.getName())
                    .put("vendor", d.getVendor()));
        // Device details are reported only for the connected uTrack device.
        RemoteControlBackend.State state = remote.state();
        // Only a device whose id equals the connected deviceId is reported; otherwise name and ip
        // become JSON null.
        RemoteControlBackend.Device device = state.connected()
                ? remote.devices().stream().filter(d -> Objects.equals(d.id(), state.deviceId()))
                        .findFirst().orElse(null) : null;
        JSONObject track = new JSONObject()
                .put("connected", state.connected())
                .put("connecting", remote.isConnecting())
                .put("reconnecting", remote.isReconnecting())
                .put("name", nullable(device == null ? null : device.name()))
                .put("ip", nullable(device == null ? null : device.ip()))
                .put("deviceId", nullable(state.connected() ? state.deviceId() : null));
        // learnSeconds rounds the remaining time up: 1200 ms gives (1200+999)/1000 = 2, and a past
        // deadline gives 0.
        return store.encode(configuration)
                .put("available", true).put("inputs", inputs).put("uTrack", track)
                .put("inputOpen", input.getActiveInput()
                        .map(d -> d.getId().equals(configuration.inputId())).orElse(false))
                .put("inputBusy", inputBusy)
                .put("configurationPath", store.path().toString())
                .put("error", nullable(error))
                .put("learning", learning == null ? JSONObject.NULL
                        : learning.name().toLowerCase(Locale.ROOT))
                .put("learnUntil", learnUntil)
                .put("learnSeconds", Math.max(0L, (learnUntil - System.currentTimeMillis() + 999L) / 1000L))
                .put("learnMessage", nullable(learnMessage))
                .put("lastMessage", nullable(lastMessage)).put("signalAt", signalAt)
                .put("lastAction", nullable(lastAction))
                .put("lastActionMessage", nullable(lastActionMessage));
    }

    private static Object nullable(String value) { return value == null ? JSONObject.NULL : value; }

    /**
     * Callers hold the monitor; the file is saved before the in-memory configuration changes, so a
     * failed save leaves the old state in place.
     */
    private void persist(MidiConfigurationStore.Configuration next) throws IOException {
        ensureOpen();
        if (!readable)
            throw new IOException(
                    "The saved MIDI file could not be read. Import a valid backup to replace it, or repair the file first.");
        store.save(next);
        configuration = next; epoch++; pressed.clear(); error = null;
    }

    @Override
    public void refreshInputs() throws IOException {
        // Enumeration may block in the native MIDI layer, so it runs outside the lock.
        beginInputChange();
        LOG.info("Refreshing MIDI inputs");
        try {
            List<MidiInputDevice> refreshed = input.getInputDevices();
            // The device list and error are swapped under the lock only after enumeration
            // succeeds.
            synchronized (this) { ports = refreshed; error = null; }
            LOG.info("MIDI inputs found: {}", refreshed.size());
        } catch (Exception e) {
            synchronized (this) { error = "Could not refresh MIDI inputs: " + e.getMessage(); }
            LOG.warn("Could not refresh MIDI inputs", e);
            throw new IOException("Could not refresh MIDI inputs.", e);
        } finally {
            // The busy flag is released on success and failure alike; otherwise every later input
            // operation would be refused.
            synchronized (this) { inputBusy = false; }
        }
    }

    @Override
    public void selectInput(String id) throws IOException {
        if (id == null || id.isBlank())
            throw new IllegalArgumentException("Select a MIDI input.");
        // Close/open can block on native providers, so they run outside the lock.
        beginInputChange();
        // The currently open input is captured so a failure can restore it.
        String previous = input.getActiveInput().map(MidiInputDevice::getId).orElse("");
        LOG.info("Selecting MIDI input: {}", id);
        try {
            // Reselecting the open input closes it first so openInput starts from a fresh
            // connection.
            if (id.equals(previous))
                input.closeInput();
            input.openInput(id);
            List<MidiInputDevice> refreshed = input.getInputDevices();
            synchronized (this) {
                // Persisting after a successful open means a save failure still goes through the
                // rollback below.
                persist(new MidiConfigurationStore.Configuration(id, configuration.enabled(),
                        configuration.mappings()));
                // Status from the previous input is reset, and the serial bump stops older
                // dispatch callbacks from updating lastAction.
                ports = refreshed; lastMessage = null; signalAt = 0; lastAction = null;
                lastActionMessage = null; actionSerial++;
            }
            LOG.info("MIDI input selected: {}", input.getActiveInput().orElseThrow().getName());
        } catch (Exception e) {
            try {
                // With no earlier input the new one is closed; otherwise the earlier one is
                // reopened, and rollback errors are attached as suppressed.
                if (previous.isBlank()) input.closeInput();
                else input.openInput(previous);
            } catch (Exception rollback) {
                e.addSuppressed(rollback);
            }
            synchronized (this) { error = "Could not select MIDI input: " + e.getMessage(); }
            LOG.warn("Could not select MIDI input: {}", id, e);
            throw new IOException("Could not select/save the MIDI input: " + e.getMessage(), e);
        } finally {
            synchronized (this) { inputBusy = false; }
        }
    }

    @Override
    public void setEnabled(boolean enabled) throws IOException {
        beginInputChange();
        try {
            String id;
            // The id is read under the lock, but openInput runs outside it because it can block.
            synchronized (this) { id = configuration.inputId(); }
            // Only enabling opens the input; disabling just persists the flag and leaves the input
            // open.
            if (enabled) {
                if (id.isBlank())
                    throw new IllegalStateException("Choose a MIDI input first.");
                try {
                    input.openInput(id);
                } catch (Exception e) {
                    throw new IOException(
                            "MIDI input unavailable. Reconnect it and use Refresh / Use input.", e);
                }
            }
            synchronized (this) {
                persist(new MidiConfigurationStore.Configuration(configuration.inputId(), enabled,
                        configuration.mappings()));
            }
            LOG.info("MIDI transport control {}", enabled ? "enabled" : "disabled");
        } finally {
            synchronized (this) { inputBusy = false; }
        }
    }

    @Override
    public synchronized void putMapping(Mapping dto) throws IOException {
        // Mapping edits and Learn share the mapping list, so edits wait for both to finish.
        ensureInputIdle();
        if (learning != null)
            throw new IllegalStateException("Cancel Learn before editing a mapping.");
        saveMapping(MidiMapping.from(dto));
    }

    private void saveMapping(MidiMapping mapping) throws IOException {
        // Any mapping for the same action is replaced, so each action has at most one mapping;
        // sorting follows the enum order PREVIOUS, PLAY, STOP, RECORD, NEXT.
        List<MidiMapping> list = new ArrayList<>(configuration.mappings());
        list.removeIf(m -> m.action() == mapping.action());
        list.add(mapping); list.sort(Comparator.comparing(MidiMapping::action));
        persist(new MidiConfigurationStore.Configuration(configuration.inputId(), configuration.enabled(), list));
        LOG.info("MIDI mapping saved: {} = {} channel {} number {} value {}",
                mapping.action(), mapping.type(), mapping.channel(), mapping.number(), mapping.value());
    }

    @Override
    public synchronized void clearMapping(String actionValue) throws IOException {
        ensureInputIdle();
        if (learning != null)
            throw new IllegalStateException("Cancel Learn before removing a mapping.");
        // Unknown action names fail in Action.valueOf; a known action without a mapping still
        // rewrites the file.
        MidiMapping.Action action = MidiMapping.action(actionValue);
        persist(new MidiConfigurationStore.Configuration(configuration.inputId(), configuration.enabled(),
                configuration.mappings().stream().filter(m -> m.action() != action).toList()));
        LOG.info("MIDI mapping removed: {}", action);
    }

    @Override
    public synchronized void startLearn(String actionValue) throws IOException {
        ensureInputIdle();
        ensureOpen();
        expireLearn();
        if (!readable)
            throw new IOException("Import a valid backup or repair the saved MIDI file before learning.");
        // Learn needs the configured input to be the open one, or its messages would be dropped in
        // process.
        if (input.getActiveInput().isEmpty()
                || !input.getActiveInput().orElseThrow().getId().equals(configuration.inputId()))
            throw new IllegalStateException("Choose an input and click Use input first.");
        if (learning != null)
            throw new IllegalStateException("Finish or cancel the current Learn first.");
        lastAction = null; lastActionMessage = null; actionSerial++;
        learning = MidiMapping.action(actionValue);
        learnUntil = System.currentTimeMillis() + 15_000;
        // Messages queued before Learn started are made stale so an earlier press is not learned.
        epoch++; pressed.clear();
        learnMessage = "Press the controller button for " + actionValue
                + ". Transport is paused while learning.";
    }

    @Override
    public synchronized void cancelLearn() {
        // Not guarded by ensureInputIdle, so it can always leave Learn; the 350 ms quiet window
        // blocks triggers from the same press.
        learning = null; epoch++; pressed.clear();
        quietUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(350);
        learnMessage = "Learn cancelled.";
    }

    @Override
    public synchronized JSONObject exportConfiguration() { return store.encode(configuration); }

    @Override
    public void importConfiguration(JSONObject json) throws IOException {
        beginInputChange();
        try {
            synchronized (this) {
                ensureOpen();
                // Decoding and saving happen before any field changes, so an invalid backup leaves
                // the current configuration and readable flag as they were.
                MidiConfigurationStore.Configuration imported = MidiConfigurationStore.decode(json);
                // An imported backup never activates immediately. The input is closed and
                // transport control must be enabled again before triggers are processed.
                imported = new MidiConfigurationStore.Configuration(imported.inputId(), false,
                        imported.mappings());
                store.save(imported);
                configuration = imported; readable = true; epoch++; pressed.clear();
                error = null;
                LOG.info("MIDI configuration imported (transport disabled): {} mappings",
                        configuration.mappings().size());
            }
            // Closing happens after the monitor is released because it can block in the native
            // layer.
            input.closeInput();
        } finally {
            synchronized (this) { inputBusy = false; }
        }
    }

    /**
     * Runs on the MIDI input thread without the monitor, reading only the volatile disposed and
     * epoch fields.
     */
    private void received(MidiInputEvent event) {
        if (disposed)
            return;
        MidiMessageType type = event.getType();
        if (type != MidiMessageType.CONTROL_CHANGE && type != MidiMessageType.NOTE_ON
                && type != MidiMessageType.NOTE_OFF && type != MidiMessageType.PROGRAM_CHANGE)
            return;
        // Messages are processed on a single worker with a bounded queue; when it is full
        // the message is dropped.
        long generation = epoch;
        // The epoch is captured at receipt, so process ignores the message if a mode change
        // happened while it waited in the queue.
        try { messages.execute(() -> process(event, generation)); }
        catch (RejectedExecutionException ex) {
            LOG.debug("MIDI input backlog: message skipped");
        }
    }

    private static String describe(MidiInputEvent e) {
        // Channels are 0 to 15 in events and are shown as 1 to 16, so channel 0 reads "Ch 1".
        String channel = " · Ch " + (e.getChannel() + 1);
        return switch (e.getType()) {
            case CONTROL_CHANGE -> "CC " + e.getControllerNumber() + " · Value "
                    + e.getControllerValue() + channel;
            case PROGRAM_CHANGE -> "Program " + e.getProgramNumber() + channel;
            // Only NOTE_ON and NOTE_OFF reach this branch, because received queues just four
            // message types.
            default -> e.getNoteName() + " (" + e.getNoteNumber() + ") · "
                    + (e.isNoteOn() ? "Pressed" : "Released") + channel;
        };
    }

    /** Processes one message on the serialized MIDI worker. */
    synchronized void process(MidiInputEvent e, long generation) {
        expireLearn();
        // Messages from any other device, or from before the last epoch change, are discarded.
        if (disposed || inputBusy || generation != epoch
                || !e.getDevice().getId().equals(configuration.inputId()))
            return;
        signalAt = System.currentTimeMillis();
        lastMessage = describe(e);
        if (learning != null) {
            MidiMapping learned = MidiMapping.learn(learning, e);
            // A release (CC value 0 or note-off) returns null and keeps Learn waiting for a press.
            if (learned == null) return;
            try {
                saveMapping(learned);
                learnMessage = "Saved " + learned.action().name().toLowerCase(Locale.ROOT)
                        + ": " + describe(e);
                // A learned note/program may still be held/active. Treat it as already seen
                // so the first matching press is a transition, not accidental transport.
                pressed.put(latchKey(learned, e), true);
                lastActionMessage = describe(e);
                actionSerial++;
                lastAction = "Learned " + actionLabel(learned.action())
                        + " — no transport command sent";
            } catch (IOException | RuntimeException ex) {
                error = ex.getMessage();
                learnMessage = "Could not save Learn: " + ex.getMessage();
            }
            // Learn ends after either a save or a save failure, and its quiet window blocks the
            // same press from firing transport.
            learning = null; epoch++;
            quietUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(350);
            return;
        }
        if (!configuration.enabled()) return;
        // Processing stops at the first mapping whose control matches, whether or not it fires.
        for (MidiMapping mapping : configuration.mappings()) {
            if (!mapping.matchesControl(e)) continue;
            boolean active = mapping.active(e);
            // Example for a NOTE mapping: note-on with no earlier state fires; a second note-on
            // with no note-off between finds previous true and stops. CC values 100 then 110 also
            // fire once, until a value below 64 resets it.
            boolean previous = pressed.getOrDefault(latchKey(mapping, e), false);
            pressed.put(latchKey(mapping, e), active);
            // Program mappings ignore the latch, so each matching program change can fire.
            if (!active || (mapping.type() != MidiMapping.Type.PROGRAM && previous)) return;
            long now = System.nanoTime();
            // Example: two presses of the same action 80 ms apart; the second is below the 120 ms
            // limit and is dropped, although its latch state was already updated.
            if (now < quietUntil
                    || now - lastTriggers.getOrDefault(mapping.action(), 0L)
                    < TimeUnit.MILLISECONDS.toNanos(120)) return;
            String label = actionLabel(mapping.action());
            lastActionMessage = describe(e);
            long serial = ++actionSerial;
            // Only dispatch while a uTrack device is connected.
            RemoteControlBackend.State state = remote.state();
            // The serial is already bumped, so a failure here still replaces any older pending
            // status.
            if (!state.connected()) {
                lastAction = label + " not sent: no uTrack connected";
                return;
            }
            TransportDispatcher dispatcher = this.dispatcher;
            if (dispatcher == null) {
                lastAction = label + " not sent: transport is unavailable";
                return;
            }
            // The repeat guard is recorded only when a command is actually handed to the
            // dispatcher.
            lastTriggers.put(mapping.action(), now);
            long contextEpoch = epoch;
            String apiAction = mapping.action().name().toLowerCase(Locale.ROOT);
            lastAction = "Sending " + label + "…";
            try {
                // The supplier lets the dispatcher recheck against the epoch captured here when it
                // acts later.
                dispatcher.dispatch(apiAction, state.deviceId(),
                        () -> stillCurrent(contextEpoch)).whenComplete((ignored, failure) -> {
                    synchronized (this) {
                        // A result is ignored after any epoch change, after close, or once a newer
                        // trigger has taken the serial.
                        if (epoch != contextEpoch || disposed || actionSerial != serial)
                            return;
                        if (failure == null) {
                            lastAction = label + " command sent";
                            error = null;
                        } else {
                            // Failures wrapped by a CompletableFuture stage are unwrapped so the
                            // message shows the real cause.
                            Throwable cause = failure instanceof CompletionException
                                    ? failure.getCause() : failure;
                            lastAction = label + " not sent: " + cause.getMessage();
                        }
                    }
                });
            } catch (RuntimeException ex) {
                lastAction = label + " not sent: " + ex.getMessage();
            }
            return;
        }
    }
    private static String actionLabel(MidiMapping.Action action) {
        // PLAY has a fixed label; other actions are capitalized, so NEXT becomes "Next".
        if (action == MidiMapping.Action.PLAY)
            return "Play / Pause / Rec marker";
        String name = action.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
    private static String latchKey(MidiMapping mapping, MidiInputEvent event) {
        // Keyed by action and channel, not by control number; for example PLAY on channel 0 gives
        // "PLAY:0".
        return mapping.action() + ":" + event.getChannel();
    }

    /** Rechecks that a queued trigger is still valid before it is sent. */
    private synchronized boolean stillCurrent(long generation) {
        // Expiring here means a Learn that timed out counts as an epoch change for pending
        // triggers.
        expireLearn();
        return !disposed && !inputBusy && configuration.enabled() && learning == null
                && epoch == generation
                && input.getActiveInput().map(d -> d.getId().equals(configuration.inputId()))
                        .orElse(false);
    }

    @Override
    public void close() {
        // Mark closed first so queued or in-flight messages send no new commands.
        synchronized (this) {
            // A second close returns at once.
            if (disposed)
                return;
            disposed = true;
            epoch++;
            learning = null;
        }
        // shutdownNow discards queued messages and interrupts the worker before the input is
        // closed.
        messages.shutdownNow();
        input.close();
    }
}
