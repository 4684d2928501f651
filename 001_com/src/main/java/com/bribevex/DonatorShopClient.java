package com.bribevex;

public class DonatorShopClient {
    public static void panel() {}
}
