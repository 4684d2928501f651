package com.bribevex.scene;

public class Projectile {
}
