package com.dravatra.hd;

public class SkyCycleMenu {
    public static void install(javax.swing.JDialog a0) {}
}
