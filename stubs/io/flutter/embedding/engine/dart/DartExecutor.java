// Stand-in for the Flutter engine's DartExecutor: no Dart runs here. It holds the two ends of an
// in-process link: the platform's (getBinaryMessenger) and the one that plays the Dart app
// (getDartMessenger), where a test or the start makes the Dart app's calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger platform = new BinaryMessenger();
    private final BinaryMessenger dart = new BinaryMessenger(platform);

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    public BinaryMessenger getDartMessenger() {
        return dart;
    }
}
