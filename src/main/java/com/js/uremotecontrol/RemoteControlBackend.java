package com.js.uremotecontrol;

import java.util.List;

/** The program's view of its uTrack connection. */
public interface RemoteControlBackend {

    record State(boolean connected, String deviceId) {}

    record Device(String id, String name, String ip) {}

    State state();

    List<Device> devices();

    boolean isConnecting();

    boolean isReconnecting();
}
