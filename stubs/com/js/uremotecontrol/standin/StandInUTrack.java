// Stand-in for the uTrack recorder (a device): one device that prints each transport command it
// takes on stdout. It is connected unless the system property utrack.connected is "false".
package com.js.uremotecontrol.standin;

import java.util.List;

import com.js.uremotecontrol.RemoteControlBackend;

public class StandInUTrack implements RemoteControlBackend {

    private static final Device DEVICE = new Device("utrack-1", "uTrack", "127.0.0.1");

    @Override
    public State state() {
        boolean connected = !"false".equals(System.getProperty("utrack.connected"));
        return new State(connected, connected ? DEVICE.id() : null);
    }

    @Override
    public List<Device> devices() { return List.of(DEVICE); }

    @Override
    public boolean isConnecting() { return false; }

    @Override
    public boolean isReconnecting() { return false; }

    /** Takes one transport command, such as "play", for the device with this id. */
    public void send(String action, String deviceId) {
        if (!DEVICE.id().equals(deviceId))
            throw new IllegalArgumentException("No uTrack with id " + deviceId);
        System.out.println("uTrack " + deviceId + ": " + action);
    }
}
