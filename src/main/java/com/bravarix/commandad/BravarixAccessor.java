package com.bravarix.commandad;

/**
 * Hands the running CommandAd to the plug-ins that build on it.
 */
public class BravarixAccessor {
    private static CommandAd commandAd;

    public static void initialise(CommandAd instance) {
        commandAd = instance;
    }

    public static CommandAd getCommandAd() {
        return commandAd;
    }
}
