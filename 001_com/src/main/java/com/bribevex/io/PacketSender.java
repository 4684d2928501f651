package com.bribevex.io;

public class PacketSender {
    public void sendCommand(String a0) {}
    public void sendExamineItem(int a0, int a1) {}
    public void sendButtonClick(int a0) {}
    public void sendItemContainerOption4(int a0, int a1, int a2) {}
}
