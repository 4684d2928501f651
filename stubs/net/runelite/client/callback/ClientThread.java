package net.runelite.client.callback;

public class ClientThread {
    public void drain() {}
}
