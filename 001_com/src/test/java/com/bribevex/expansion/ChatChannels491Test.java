/*
 * Checks how ChatChannels491.classify picks a channel from a message's text and the channel passed
 * in. A coloured yell on channel 0 goes to 21, and a wilderness hotspot notice on 16 goes to 0.
 * Lower-case yells keep the channel they were given.
 */
package com.bribevex.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChatChannels491Test {
    @Test
    void yellAndWildernessNoticesAreRouted() {
        assertEquals(21, ChatChannels491.classify("<col=ff0000>[Yell] hi", 0));
        assertEquals(0, ChatChannels491.classify("@red@[Wilderness hotspot] east", 16));
        assertEquals(16, ChatChannels491.classify("[yell] from a clan", 16));
        assertEquals(5, ChatChannels491.classify("[yell] other channel", 5));
    }
}
