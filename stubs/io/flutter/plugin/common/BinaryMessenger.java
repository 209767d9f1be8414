// Stand-in for the Flutter engine's BinaryMessenger: one end of an in-process link. It keeps the
// handlers set on its channels; a call sent from one end reaches the handler on the other.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    BinaryMessenger peer;

    public BinaryMessenger() {
    }

    public BinaryMessenger(BinaryMessenger peer) {
        this.peer = peer;
        peer.peer = this;
    }
}
