package com.bribevex;

public final class TestLauncher368 {

    public static void main(String[] args) {
        Configuration.SERVER_ADDRESS = args.length > 0 ? args[0] : "127.0.0.1";
        Configuration.SERVER_PORT = args.length > 1 ? Integer.parseInt(args[1]) : 25575;
        // A non-numeric port already throws NumberFormatException; this rejects ports outside 1 to
        // 65535.
        if (Configuration.SERVER_PORT < 1 || Configuration.SERVER_PORT > 65535) {
            throw new IllegalArgumentException("Invalid server port");
        }
        Configuration.PRODUCTION_MODE = false;
        GameWindow.main(new String[0]);
    }
}
