/*
 * Runs a console loop that reads one command per line from stdin, turns it into a call on a
 * MidiControlService built around a StandInUTrack, and prints the result or the exception's
 * message. The service gets a dispatcher that sends transport actions to the same uTrack on
 * another thread. It re-checks, just before sending, that the trigger still holds.
 * Try-with-resources closes the service when stdin ends or "quit" is read.
 */
package com.js.uremotecontrol;

import com.js.uremotecontrol.MidiControlBackend.Mapping;
import com.js.uremotecontrol.MidiControlBackend.TransportDispatcher;
import com.js.uremotecontrol.midi.MidiControlService;
import com.js.uremotecontrol.standin.StandInUTrack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/** Console start: joins the MIDI control to the uTrack and reads one command a line from stdin. */
public final class Main {

    private static final String COMMANDS = "Commands: status, refresh, use ID, enable, disable, "
            + "map ACTION TYPE CHANNEL NUMBER VALUE, clear ACTION, learn ACTION, cancel, "
            + "export FILE, import FILE, quit";

    private Main() {}

    /** Sends asynchronously, and only while the trigger is still current. */
    static TransportDispatcher dispatcher(StandInUTrack uTrack) {
        // runAsync with no executor runs on the common ForkJoinPool, so the caller's thread does
        // not wait for the send. The stillCurrent check runs on the pool thread right before the
        // send, so a trigger that went stale while the task was queued sends nothing. An exception
        // from send completes the returned future exceptionally instead of reaching the caller.
        return (action, deviceId, stillCurrent) -> CompletableFuture.runAsync(() -> {
            if (stillCurrent.getAsBoolean())
                uTrack.send(action, deviceId);
        });
    }

    public static void main(String[] args) throws Exception {
        StandInUTrack uTrack = new StandInUTrack();
        try (MidiControlService service = new MidiControlService(uTrack)) {
            service.setTransportDispatcher(dispatcher(uTrack));
            System.out.println(COMMANDS);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // The loop ends when readLine gives null at end of input, or when a line trims to
            // exactly "quit". "quit now" is not a quit: it reaches run, matches no case and prints
            // the command list.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.isBlank())
                    continue;
                // Any exception from one command is printed and the loop goes on, including a
                // NumberFormatException from map or a file error from export. Only a failure
                // outside run, such as a read error on stdin, leaves main.
                try {
                    // The limit of 2 keeps everything after the first run of whitespace as one
                    // argument, so "map play CC 0 20 -1" gives "map" and "play CC 0 20 -1".
                    System.out.println(run(service, line.trim().split("\\s+", 2)));
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    private static String run(MidiControlService service, String[] command) throws Exception {
        // A command typed without an argument passes "" to the service, so "use" alone asks for an
        // input with id "".
        String arg = command.length > 1 ? command[1] : "";
        switch (command[0]) {
            case "status" -> {
                return service.snapshot().toString(2) + System.lineSeparator() + service.controlState();
            }
            case "refresh" -> service.refreshInputs();
            case "use" -> service.selectInput(arg);
            case "enable" -> service.setEnabled(true);
            case "disable" -> service.setEnabled(false);
            case "map" -> {
                // "play CC 0 20 -1" splits into five words, and the last three go through
                // parseInt. A word that is not a number throws NumberFormatException, which main
                // prints. Range checks are left to the service.
                String[] v = arg.split("\\s+");
                if (v.length != 5)
                    return "Usage: map ACTION TYPE CHANNEL NUMBER VALUE";
                service.putMapping(new Mapping(v[0], v[1], Integer.parseInt(v[2]),
                        Integer.parseInt(v[3]), Integer.parseInt(v[4])));
            }
            case "clear" -> service.clearMapping(arg);
            case "learn" -> service.startLearn(arg);
            case "cancel" -> service.cancelLearn();
            // Export overwrites FILE with the configuration indented by 2. Import reads the whole
            // file as one JSON object, so malformed JSON throws before the service is called.
            case "export" -> Files.writeString(Path.of(arg), service.exportConfiguration().toString(2));
            case "import" -> service.importConfiguration(new JSONObject(Files.readString(Path.of(arg))));
            default -> {
                return COMMANDS;
            }
        }
        // Each command that has no text of its own to return answers "ok".
        return "ok";
    }
}
