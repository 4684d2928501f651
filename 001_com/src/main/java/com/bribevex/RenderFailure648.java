/*
 * Appends a diagnostic entry for a rendering exception to render-errors.log under the user's home.
 * The entry holds runtime details, scene state read from private Client fields by reflection, the
 * definition ids of visible NPCs and the stack trace. Every IO or runtime failure while logging is
 * swallowed, so calling record never throws a second exception.
 */
package com.bribevex;

import com.dravatra.hd.HdRuntime;
import com.bribevex.entity.Npc;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public final class RenderFailure648 {
  private RenderFailure648() {}

  /**
   * Reads a field declared on Client from target, making it accessible first so non-public fields
   * can be read.
   */
  private static Object field(Object target, String name) throws ReflectiveOperationException {
    Field field = Client.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /**
   * Synchronized so that entries from concurrent calls in this JVM don't interleave in the file.
   */
  public static synchronized void record(Throwable failure) {
    try {
      Path directory = Paths.get(System.getProperty("user.home"), ".dravatra", "logs");
      Files.createDirectories(directory);
      Path log = directory.resolve("render-errors.log");
      // Once the log exceeds 1,048,576 bytes, it becomes render-errors.previous.log, replacing any
      // older copy, and a fresh log is started.
      if (Files.exists(log) && Files.size(log) > 1_048_576L) Files.move(log, directory.resolve("render-errors.previous.log"), StandardCopyOption.REPLACE_EXISTING);
      try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(log, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
        out.println("\nPlanet Progress v648 rendering failure " + new Date());
        out.println("Java=" + System.getProperty("java.version") + " OS=" + System.getProperty("os.name") + " GPU=" + HdRuntime.gpu + " ready=" + HdRuntime.ready);
        Client client = Client.instance;
        if (client != null) {
          try {
            out.println("base=" + field(client, "regionBaseX") + "," + field(client, "regionBaseY") + " plane=" + field(client, "plane") + " loading=" + field(client, "loadingStage"));
            Npc[] npcs = (Npc[]) field(client, "npcs");
            int[] indices = (int[]) field(client, "npcIndices");
            int count = (Integer) field(client, "npcCount");
            out.print("visible NPC definitions:");
            // Lists the NPCs named by the first 64 entries of npcIndices at most, skipping empty
            // slots and NPCs without a definition.
            for (int i = 0; i < Math.min(count, 64); i++) {
              Npc npc = npcs[indices[i]];
              if (npc != null && npc.desc != null) out.print(" " + npc.desc.id);
            }
            out.println();
          } catch (ReflectiveOperationException | RuntimeException inspectionFailure) { out.println("Scene context unavailable: " + inspectionFailure.getClass().getSimpleName()); }
        }
        failure.printStackTrace(out);
      }
    } catch (IOException | RuntimeException ignored) {}
  }
}
