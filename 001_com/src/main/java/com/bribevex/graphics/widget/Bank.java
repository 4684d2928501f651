package com.bribevex.graphics.widget;

/** The bank interface 5292: its item grid 50300 (the first tab grid, as BankMenuGuard705 knows it) inside the scroll pane 5385, and the tab grids. */
public class Bank {
    public static final int INTERFACE = 5292, GRID = 50300, SIDE_INVENTORY = 5064;

    /** Item containers holding bank items: the main grid and the tab grids 50300-50310. */
    public static boolean isBankContainer(int id) {
        return id == GRID || id >= 50300 && id <= 50310;
    }
}
