package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Casino models registered from /casino714/&lt;model id&gt;.dat under MODEL_BASE + kind. Kinds: 0-5
 * flying balls (six colours), 6-11 the same colours on the board, 12 loot key, 13 loot chest, 14
 * peg, 15 Plinko hopper, 16-21 marquee sign phases 0-5.
 */
public final class CasinoModels714 {
    public static final int MODEL_BASE = 299700;
    public static final int BALLS = 12, KEY = 12, CHEST = 13, PEG = 14, HOPPER = 15, SIGN = 16, SIGNS = 6, KINDS = SIGN + SIGNS;

    /** Lit models shared by every scene insertion, so balls are recognised by identity. */
    private static final Model[] models = new Model[KINDS];

    private CasinoModels714() {
    }

    /** Registers the model of a kind (once) and returns its model id. */
    public static synchronized int install(int kind) {
        if (kind < 0 || kind >= KINDS) throw new IllegalArgumentException("Casino model kind " + kind);
        int id = MODEL_BASE + kind;
        if (Model.modelHeader != null && id < Model.modelHeader.length && Model.modelHeader[id] != null) return id;
        try (InputStream in = CasinoModels714.class.getResourceAsStream("/casino714/" + id + ".dat")) {
            if (in == null) throw new FileNotFoundException("Casino model " + id);
            Model.register(in.readAllBytes(), id);
            return id;
        } catch (IOException e) {
            throw new IllegalStateException("Casino model " + id, e);
        }
    }

    private static synchronized Model model(int kind) {
        if (models[kind] != null) return models[kind];
        Model model = Model.getModel(install(kind));
        if (model == null) throw new IllegalStateException("Casino model kind " + kind);
        model.light(64, 768, -50, -10, -50, true);
        return models[kind] = model;
    }

    /** Ball of colour i % 6; i 6..11 is the board variant. */
    public static Model ball(int i) {
        if (i < 0 || i >= BALLS) throw new IllegalArgumentException("Casino ball " + i);
        return model(i);
    }

    public static boolean isBall(Model model) {
        return indexOf(model) >= 0;
    }

    public static boolean isBoardBall(Model model) {
        return indexOf(model) >= 6;
    }

    private static int indexOf(Model model) {
        if (model != null) for (int i = 0; i < BALLS; i++) if (models[i] == model) return i;
        return -1;
    }

    public static Model peg() {
        return model(PEG);
    }

    public static Object hopper() {
        return model(HOPPER);
    }

    /** Marquee sign lit for phase 0..5. */
    public static Object sign(int phase) {
        if (phase < 0 || phase >= SIGNS) throw new IllegalArgumentException("Casino sign phase " + phase);
        return model(SIGN + phase);
    }
}
