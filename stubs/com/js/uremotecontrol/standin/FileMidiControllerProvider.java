// Stand-in for a MIDI controller (a device): each regular file in the folder named by the system
// property midi.controllers is one MIDI input, and each line appended to it is one message.
package com.js.uremotecontrol.standin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Lines: {@code cc CHANNEL NUMBER VALUE}, {@code on CHANNEL NOTE VELOCITY}, {@code off CHANNEL NOTE},
 * {@code program CHANNEL NUMBER}, channels 1 to 16. Deleting the file while it is open unplugs it.
 */
public class FileMidiControllerProvider extends MidiDeviceProvider {

    // MidiSystem matches devices by Info identity, so each file keeps one Info and one device.
    private static final Map<Path, FileInfo> INFOS = new ConcurrentHashMap<>();
    private static final Map<MidiDevice.Info, FileController> DEVICES = new ConcurrentHashMap<>();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        String folder = System.getProperty("midi.controllers");
        if (folder == null)
            return new MidiDevice.Info[0];
        List<MidiDevice.Info> list = new ArrayList<>();
        try (Stream<Path> files = Files.list(Path.of(folder))) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> list.add(INFOS.computeIfAbsent(
                    file.toAbsolutePath(), FileInfo::new)));
        } catch (IOException e) {
            System.err.println("MIDI controllers folder unreadable: " + folder);
        }
        return list.toArray(new MidiDevice.Info[0]);
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (!(info instanceof FileInfo file))
            throw new IllegalArgumentException("Not a stand-in MIDI controller: " + info);
        return DEVICES.computeIfAbsent(file, i -> new FileController(file));
    }

    private static final class FileInfo extends MidiDevice.Info {
        private final Path file;

        FileInfo(Path file) {
            super(file.getFileName().toString(), "Stand-in", "MIDI controller that follows a file", "1.0");
            this.file = file;
        }
    }

    /** Parses one line into a message, with the channel shown as 1 to 16. */
    private static ShortMessage parse(String line) throws InvalidMidiDataException {
        String[] p = line.trim().split("\\s+");
        int command = switch (p[0]) {
            case "cc" -> ShortMessage.CONTROL_CHANGE;
            case "on" -> ShortMessage.NOTE_ON;
            case "off" -> ShortMessage.NOTE_OFF;
            case "program" -> ShortMessage.PROGRAM_CHANGE;
            default -> -1;
        };
        // cc and on carry a value or velocity; off and program do not.
        int words = command == ShortMessage.CONTROL_CHANGE || command == ShortMessage.NOTE_ON ? 4 : 3;
        try {
            if (command >= 0 && p.length == words)
                return new ShortMessage(command, Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]),
                        words == 4 ? Integer.parseInt(p[3]) : 0);
        } catch (NumberFormatException | InvalidMidiDataException e) {
            // Reported with the whole line below.
        }
        throw new InvalidMidiDataException("Unreadable MIDI line: " + line);
    }

    private static final class FileController implements MidiDevice {
        private final FileInfo info;
        private volatile Receiver receiver;
        private volatile Thread follower;

        FileController(FileInfo info) { this.info = info; }

        @Override public MidiDevice.Info getDeviceInfo() { return info; }
        @Override public boolean isOpen() { return follower != null; }
        @Override public long getMicrosecondPosition() { return -1; }
        @Override public int getMaxReceivers() { return 0; }
        @Override public int getMaxTransmitters() { return -1; }
        @Override public Receiver getReceiver() throws MidiUnavailableException {
            throw new MidiUnavailableException("A MIDI controller takes no input.");
        }
        @Override public List<Receiver> getReceivers() { return List.of(); }
        @Override public List<Transmitter> getTransmitters() { return List.of(); }

        @Override
        public synchronized void open() throws MidiUnavailableException {
            if (follower != null)
                return;
            long start;
            try {
                start = Files.size(info.file);
            } catch (IOException e) {
                throw new MidiUnavailableException("MIDI controller unplugged: " + info.getName());
            }
            // Assigned before it starts, since the thread runs only while it is the follower.
            follower = Thread.ofPlatform().daemon().name("midi-" + info.getName()).unstarted(() -> follow(start));
            follower.start();
        }

        @Override
        public synchronized void close() {
            Thread t = follower;
            follower = null;
            if (t != null)
                t.interrupt();
        }

        /** Sends each complete line appended after {@code position}; ends when closed or deleted. */
        private void follow(long position) {
            StringBuilder partial = new StringBuilder();
            while (follower == Thread.currentThread()) {
                try (RandomAccessFile in = new RandomAccessFile(info.file.toFile(), "r")) {
                    if (in.length() > position) {
                        byte[] bytes = new byte[(int) (in.length() - position)];
                        in.seek(position);
                        in.readFully(bytes);
                        position += bytes.length;
                        partial.append(new String(bytes, StandardCharsets.UTF_8));
                        for (int nl; (nl = partial.indexOf("\n")) >= 0; partial.delete(0, nl + 1))
                            send(partial.substring(0, nl));
                    }
                } catch (IOException e) {
                    // The file is gone: the controller was unplugged.
                    Receiver r = receiver;
                    if (follower == Thread.currentThread() && r != null)
                        r.close();
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void send(String line) {
            if (line.isBlank())
                return;
            try {
                Receiver r = receiver;
                ShortMessage message = parse(line);
                if (r != null)
                    r.send(message, -1);
            } catch (InvalidMidiDataException e) {
                System.err.println(info.getName() + ": " + e.getMessage());
            }
        }

        @Override
        public Transmitter getTransmitter() {
            return new Transmitter() {
                @Override public void setReceiver(Receiver r) { receiver = r; }
                @Override public Receiver getReceiver() { return receiver; }
                @Override public void close() { }
            };
        }
    }
}
