/*
 * Loads imported NPC definitions, models, animation sequences, frame archives and skeletal pose
 * clips from gzip asset files, and installs them into the client's static Model, Animation and
 * Frame tables. npc(id) reads the npcs.bin manifest once and then registers that NPC's models on
 * demand, while prepare and prepareHead adjust a built model's textures and copy bone weights onto
 * it. installSequences must run before animate, because animate binary-searches the clip tables it
 * fills. animate blends bone matrices from a clip into each weighted vertex, and parsed clips are
 * kept in an access-ordered cache trimmed to a byte budget.
 */
package com.bribevex.expansion;

import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.anim.Frame;
import com.bribevex.cache.anim.FrameBase;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.io.Buffer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NpcAssets443 {
  private NpcAssets443() { }

  /**
   * Definitions keyed by manifest id, filled once by load and handed out as shared instances.
   */
  private static final Map<Integer, NpcDefinition> definitions = new HashMap<>();
  /**
   * Retexture (from, to) pairs per manifest id; an NPC with none maps to an empty array, not null.
   */
  private static final Map<Integer, int[][]> textures = new HashMap<>();
  private static boolean loaded;
  private static boolean sequences;
  /**
   * Parallel clip tables filled by installSequences: clipStarts[i] is the first global frame id of
   * clip clipIds[i], which spans clipCounts[i] ids; animate binary-searches clipStarts, so it must
   * be ascending.
   */
  private static int[] clipIds;
  private static int[] clipStarts;
  private static int[] clipCounts;
  /**
   * Opened on the first lookup that misses both the directory and the classpath, then kept open
   * for later lookups.
   */
  private static ZipFile pack;
  /**
   * Model ids already passed to Model.register; initializeModels clears it so later lookups
   * register them again.
   */
  private static final Set<Integer> loadedModels = new HashSet<>();
  /**
   * Per-thread 4x4 scratch matrix reused for every vertex in animate instead of allocating one
   * each time.
   */
  private static final ThreadLocal<float[]> MATRIX = new ThreadLocal<float[]>() {
    @Override
    protected float[] initialValue() {
      return new float[16];
    }
  };
  /**
   * Access order is on, so get moves an entry to the end and the iterator's first entry is the
   * least recently used clip.
   */
  private static final LinkedHashMap<Integer, Clip> clips = new LinkedHashMap<>(16, .75f, true);
  private static long clipBytes;
  /**
   * 96 MiB, i.e. 96 * 2^20 = 100,663,296 bytes, compared against the running clipBytes total.
   */
  private static final long MAX_POSE_BYTES = 96L << 20;

  /**
   * Tries the directory named by a system property, then the classpath, then the zip pack; the
   * caller must close the stream it gets back.
   */
  private static InputStream raw(String name) throws IOException {
    String dir = System.getProperty("dravatra.npcAssets");
    if (dir != null) {
      File file = new File(dir, name);
      if (file.isFile()) return new FileInputStream(file);
    }
    InputStream in = NpcAssets443.class.getResourceAsStream("/npc231/" + name);
    if (in != null) return in;
    if (pack == null) {
      String path = System.getProperty("dravatra.npcPack");
      // With no pack path configured, a name missing from the first two places ends here.
      if (path == null) throw new FileNotFoundException("NPC asset pack is not installed");
      pack = new ZipFile(path);
    }
    ZipEntry entry = pack.getEntry(name);
    if (entry == null) throw new FileNotFoundException(name);
    return pack.getInputStream(entry);
  }

  static DataInputStream openData(String name) throws IOException {
    DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw(name))));
    // Non-skeletal assets are only gzip-compressed and are returned as a stream over the
    // decompressor.
    if (!name.startsWith("skeletal/")) return input;
    try {
      if (input.readInt() != 0x53483533) throw new IOException("Packed skeletal version");
      int length = input.readInt();
      // Accepts payloads from 4 bytes up to 64 MiB before allocating the buffer.
      if (length < 4 || length > 64 << 20) throw new IOException("Packed skeletal size");
      byte[] buffer = new byte[length];
      // Sized for the largest plane, which is offset 0 whenever the length is not a multiple of 4.
      byte[] section = new byte[(length + 3) / 4];
      // Skeletal payloads are stored as four byte planes, one per offset modulo 4.
      for (int offset = 0; offset < 4; offset++) {
        // Plane sizes for length 10 are 3, 3, 2, 2, filling bytes {0,4,8}, {1,5,9}, {2,6} and
        // {3,7}.
        int count = (length + 3 - offset) / 4;
        input.readFully(section, 0, count);
        for (int i = 0; i < count; i++) buffer[offset + 4 * i] = section[i];
      }
      // Any byte after the last plane rejects the file rather than ignoring it.
      if (input.read() != -1) throw new IOException("Trailing packed skeletal bytes");
      return new DataInputStream(new ByteArrayInputStream(buffer));
    } finally {
      // Closes the gzip stream on both success and failure; the returned stream reads only the
      // in-memory buffer.
      input.close();
    }
  }

  /**
   * Count is an unsigned short, so at most 65,535 ints follow.
   */
  private static int[] array(DataInputStream input) throws IOException {
    int[] values = new int[input.readUnsignedShort()];
    for (int i = 0; i < values.length; i++) values[i] = input.readInt();
    return values;
  }

  private static int[] ints(DataInputStream input) throws IOException {
    int count = input.readInt();
    // Rejects negative or oversized counts before allocating.
    if (count < 0 || count > 200_000) throw new IOException("Invalid array length");
    int[] values = new int[count];
    for (int i = 0; i < count; i++) values[i] = input.readInt();
    return values;
  }

  public static void loadModel(int id) throws IOException {
    models(new int[] { id });
  }

  private static void models(int[] ids) throws IOException {
    for (int id : ids) {
      // The id is recorded only after Model.register returns, so a failed read leaves it to be
      // tried again.
      if (loadedModels.contains(id)) continue;
      InputStream in = raw("models/" + id + ".dat");
      Model.register(bytes(in), id);
      loadedModels.add(id);
    }
  }

  private static byte[] bytes(InputStream input) throws IOException {
    // Closes the supplied stream too, so callers hand over ownership.
    try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16384];
      for (int read; (read = in.read(buffer)) != -1; ) output.write(buffer, 0, read);
      return output.toByteArray();
    }
  }

  public static void initializeModels() {
    loadedModels.clear();
    NpcTextures443.initialize();
    try {
      // Grows Model's private static modelHeader array through reflection to at least 200,000
      // slots; an array already that long is kept as is.
      Field field = Model.class.getDeclaredField("modelHeader");
      field.setAccessible(true);
      Object[] headers = (Object[]) field.get(null);
      if (headers.length < 200_000) {
        field.set(null, Arrays.copyOf(headers, 200_000));
      }
    } catch (Exception exception) {
      // Any reflective failure, such as a renamed field, surfaces as an unchecked exception.
      throw new IllegalStateException("NPC model capacity", exception);
    }
  }

  private static void load() throws Exception {
    if (loaded) return;
    try (DataInputStream input = openData("npcs.bin")) {
      if (input.readInt() != 0x4E503635) throw new IOException("NPC manifest version");
      int count = input.readInt();
      for (int item = 0; item < count; item++) {
        int id = input.readUnsignedShort();
        // An unsigned short the client does not use is skipped to keep the stream aligned.
        input.readUnsignedShort();
        NpcDefinition npc = new NpcDefinition();
        npc.id = id;
        npc.interfaceType = id;
        npc.name = input.readUTF();
        npc.description = ("An imported " + npc.name + ".").getBytes("UTF-8");
        npc.size = input.readUnsignedByte();
        npc.combatLevel = input.readUnsignedShort();
        npc.modelId = array(input);
        npc.additionalModels = array(input);
        // Stored as null when empty, which npc checks before registering extra models.
        if (npc.additionalModels.length == 0) npc.additionalModels = null;
        // At least five ids are expected; a shorter list throws ArrayIndexOutOfBoundsException,
        // which npc wraps.
        int[] animation = array(input);
        npc.standAnim = animation[0];
        npc.walkAnim = animation[1];
        npc.turn180AnimIndex = animation[2];
        npc.turn90CWAnimIndex = animation[3];
        npc.turn90CCWAnimIndex = animation[4];
        npc.scaleXZ = input.readUnsignedShort();
        npc.scaleY = input.readUnsignedShort();
        npc.degreesToTurn = input.readUnsignedShort();
        npc.lightModifier = input.readInt();
        npc.shadowModifier = input.readInt();
        npc.drawMinimapDot = input.readBoolean();
        npc.priorityRender = input.readBoolean();
        npc.clickable = input.readBoolean();
        npc.actions = new String[5];
        for (int i = 0; i < 5; i++) {
          String action = input.readUTF();
          // An empty string marks an absent menu option and becomes null.
          npc.actions[i] = action.length() == 0 ? null : action;
        }
        int recolours = input.readUnsignedShort();
        // With no recolours both arrays stay unset on the definition.
        if (recolours > 0) {
          npc.recolourOriginal = new int[recolours];
          npc.recolourTarget = new int[recolours];
          for (int i = 0; i < recolours; i++) {
            npc.recolourOriginal[i] = input.readUnsignedShort();
            npc.recolourTarget[i] = input.readUnsignedShort();
          }
        }
        int retextures = input.readUnsignedShort();
        int[][] pairs = new int[retextures][2];
        for (int i = 0; i < retextures; i++) {
          pairs[i][0] = input.readUnsignedShort();
          pairs[i][1] = input.readUnsignedShort();
        }
        textures.put(id, pairs);
        definitions.put(id, npc);
      }
    }
    // Set only after every record parsed; a failure part way leaves it false, so the next call
    // re-reads the whole manifest.
    loaded = true;
  }

  public static NpcDefinition npc(int id) {
    // The two other asset sets are consulted first, and a non-null result from either wins.
    NpcDefinition island = Nex719Assets.npc(id);
    if (island != null) return island;
    NpcDefinition casino = Casino473.npc(id);
    if (casino != null) return casino;
    try {
      load();
      // Some requested ids read another manifest entry, e.g. 6504 returns definition 6610; the
      // returned object keeps the manifest's id, not the requested one.
      int actual = id == 11278 ? 11280
          : id == 6504 ? 6610
          : id == 15057 ? 12000
          : id == 6611 ? 12002
          : id == 6612 ? 15240
          : id == 6613 ? 12107
          : id == 6614 ? 12108
          : id;
      NpcDefinition npc = definitions.get(actual);
      if (npc != null) {
        // These overrides write into the shared stored definition, e.g. 6611 resolves to 12002 and
        // leaves it attackable at combat level 454; 6612 also gives 454, 6613 gives 168 and 6614
        // gives 281.
        if (id == 6611 || id == 6612 || id == 6613 || id == 6614) {
          npc.actions = new String[] { null, "Attack", null, null, null };
          npc.clickable = true;
          npc.combatLevel = id == 6613 ? 168 : id == 6614 ? 281 : 454;
        }
        BossPets445.follower(npc);
        // Runs on every lookup, but models skips ids already registered.
        models(npc.modelId);
        if (npc.additionalModels != null) models(npc.additionalModels);
      }
      // Returns null for ids absent from the manifest.
      return npc;
    } catch (Exception exception) {
      throw new IllegalStateException("Imported NPC " + id, exception);
    }
  }

  public static void installSequences() {
    if (sequences) return;
    try (DataInputStream input = openData("sequences.bin")) {
      if (input.readInt() != 0x53513635) throw new IOException("Sequence manifest version");
      int count = input.readInt();
      // Grows the table to at least 65,536 entries; imported sequences are placed at 50,000 plus
      // their id.
      Animation.animations = Arrays.copyOf(Animation.animations, Math.max(Animation.animations.length, 65_536));
      // Animation's no-argument constructor is not public, hence reflection.
      Constructor<Animation> constructor = Animation.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      for (int item = 0; item < count; item++) {
        int id = input.readUnsignedShort();
        // A flag the client does not use is read only to advance the stream.
        input.readBoolean();
        Animation animation = constructor.newInstance();
        animation.primaryFrames = array(input);
        animation.durations = array(input);
        animation.frameCount = animation.primaryFrames.length;
        // Every imported frame has no secondary frame, marked by -1.
        animation.secondaryFrames = new int[animation.frameCount];
        Arrays.fill(animation.secondaryFrames, -1);
        animation.loopOffset = input.readInt();
        animation.forcedPriority = input.readInt();
        animation.playerOffhand = input.readInt();
        animation.playerMainhand = input.readInt();
        animation.maximumLoops = input.readInt();
        animation.animatingPrecedence = input.readInt();
        animation.priority = input.readInt();
        animation.replayMode = input.readInt();
        animation.stretches = input.readBoolean();
        int[] interleave = array(input);
        if (interleave.length > 0) {
          // Appends a 9,999,999 end marker, so [3, 5] becomes [3, 5, 9999999].
          animation.interleaveOrder = Arrays.copyOf(interleave, interleave.length + 1);
          animation.interleaveOrder[interleave.length] = 9_999_999;
        }
        // -1 means unset; the default is 0 without an interleave list and 2 with one, and priority
        // below follows the same rule.
        if (animation.animatingPrecedence == -1) {
          animation.animatingPrecedence = interleave.length == 0 ? 0 : 2;
        }
        if (animation.priority == -1) {
          animation.priority = interleave.length == 0 ? 0 : 2;
        }
        Animation.animations[50_000 + id] = animation;
      }
      // The clip table follows the sequence records in the same stream.
      int clipCount = input.readInt();
      clipIds = new int[clipCount];
      clipStarts = new int[clipCount];
      clipCounts = new int[clipCount];
      for (int i = 0; i < clipCount; i++) {
        clipIds[i] = input.readUnsignedShort();
        clipStarts[i] = input.readInt();
        clipCounts[i] = input.readInt();
      }
      // Set only after the clip table is read, so a failed read is retried on the next call.
      sequences = true;
    } catch (Exception exception) {
      throw new IllegalStateException("Imported NPC sequences", exception);
    }
  }

  public static void frames(int key) {
    // Keys are a 16-bit group in the high half and a frame id in the low half; two groups are
    // delegated elsewhere.
    if ((key >>> 16) == Novelty469.GROUP || (key >>> 16) == 32758) {
      Novelty469.frames(key);
      return;
    }
    int group = key >>> 16;
    // Only groups 25,000 to 29,999 are loaded from frame archives; other groups are ignored here.
    if (group < 25_000 || group >= 30_000) return;
    try {
      if (Frame.animationlist.length <= group) {
        // Grows to at least 32,000 slots, or group + 1 when that is larger.
        Frame.animationlist = Arrays.copyOf(Frame.animationlist, Math.max(32_000, group + 1));
      }
      if (Frame.animationlist[group] != null) return;
      try (DataInputStream input = openData("frames/" + group + ".bin.gz")) {
        if (input.readInt() != 0x46523635) throw new IOException("Frame version");
        int bases = input.readUnsignedShort();
        Map<Integer, FrameBase> baseMap = new HashMap<>();
        for (int i = 0; i < bases; i++) {
          int id = input.readUnsignedShort();
          int points = input.readUnsignedShort();
          // Rebuilds each base in the short-based layout FrameBase reads from a Buffer: point
          // count, one value per point, one length per point, then that many values for each
          // point.
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream data = new DataOutputStream(bytes);
          data.writeShort(points);
          for (int p = 0; p < points; p++) data.writeShort(input.readUnsignedShort());
          int[] edges = new int[points];
          for (int p = 0; p < points; p++) {
            edges[p] = input.readUnsignedShort();
            data.writeShort(edges[p]);
          }
          for (int edge : edges) {
            for (int j = 0; j < edge; j++) data.writeShort(input.readUnsignedShort());
          }
          baseMap.put(id, new FrameBase(new Buffer(bytes.toByteArray())));
        }
        int frameCount = input.readUnsignedShort();
        // Grows to the highest frame id + 1; ids absent from the archive stay null.
        Frame[] sequence = new Frame[1];
        for (int i = 0; i < frameCount; i++) {
          int id = input.readUnsignedShort();
          int baseId = input.readUnsignedShort();
          int transforms = input.readUnsignedShort();
          if (sequence.length <= id) sequence = Arrays.copyOf(sequence, id + 1);
          Frame frame = new Frame();
          // An unknown base id leaves the frame with a null base.
          frame.base = baseMap.get(baseId);
          frame.transformationCount = transforms;
          frame.transformationIndices = new int[transforms];
          frame.transformX = new int[transforms];
          frame.transformY = new int[transforms];
          frame.transformZ = new int[transforms];
          for (int t = 0; t < transforms; t++) {
            frame.transformationIndices[t] = input.readUnsignedShort();
            frame.transformX[t] = input.readInt();
            frame.transformY[t] = input.readInt();
            frame.transformZ[t] = input.readInt();
          }
          sequence[id] = frame;
        }
        // Published only after the whole archive is read, so a failed read leaves the slot null
        // and is retried.
        Frame.animationlist[group] = sequence;
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Imported frame archive " + group, exception);
    }
  }

  public static boolean blend(Model model, int previous, int next) {
    // A skeletal key is applied directly; otherwise, if the previous key was skeletal, next is
    // applied as a plain frame transform.
    if (animate(model, next)) return true;
    if ((previous >>> 16) == 32760) {
      model.applyTransform(next);
      return true;
    }
    // False tells the caller that neither path handled the pair.
    return false;
  }

  public static void ensureEffectFrame(int id) {
    int group = id >>> 16;
    // Grows only to group + 1 here, unlike frames, which grows to at least 32,000.
    if (Frame.animationlist.length <= group) Frame.animationlist = Arrays.copyOf(Frame.animationlist, group + 1);
    if (group == 32_760) {
      // The skeletal group only needs a non-null placeholder, since its poses come from clips
      // rather than frame archives.
      if (Frame.animationlist[group] == null) Frame.animationlist[group] = new Frame[1];
    } else {
      frames(id);
    }
  }

  /**
   * Assigns the same array references, so both models share one set of weight arrays.
   */
  public static void copyWeights(Model target, Model source) {
    target.animayaGroups = source.animayaGroups;
    target.animayaScales = source.animayaScales;
  }

  /**
   * Hash key for an exact integer vertex position, used to match vertices across model parts.
   */
  private static final class Vertex {
    final int x, y, z;

    Vertex(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override
    public int hashCode() {
      return (x * 31 + y) * 31 + z;
    }

    @Override
    public boolean equals(Object object) {
      return object instanceof Vertex
          && ((Vertex) object).x == x && ((Vertex) object).y == y && ((Vertex) object).z == z;
    }
  }

  public static void prepare(NpcDefinition definition, Model model) {
    // Only NPCs from the imported manifest are adjusted.
    if (!definitions.containsKey(definition.id)) return;
    int[][] pairs = textures.get(definition.id);
    if (pairs != null) {
      for (int[] pair : pairs) model.retexture((short) pair[0], (short) pair[1]);
    }
    if (model.texture != null) {
      for (int i = 0; i < model.texture.length; i++) {
        // Runs after retexturing, so retextured targets are shifted too; e.g. 12 becomes 268, and
        // negative entries stay untouched.
        if (model.texture[i] >= 0) model.texture[i] = (short) (model.texture[i] + 256);
      }
    }
    // Skips models that already carry weights and single-part NPCs.
    if (model.animayaGroups != null || definition.modelId.length <= 1) return;
    Map<Vertex, int[][]> lookup = new HashMap<>();
    for (int id : definition.modelId) {
      Model source = Model.getModel(id);
      if (source.animayaGroups == null) continue;
      for (int i = 0; i < source.numVertices; i++) {
        Vertex vertex = new Vertex(source.vertexX[i], source.vertexY[i], source.vertexZ[i]);
        // When parts share a position, the first part's weights win.
        if (!lookup.containsKey(vertex)) {
          lookup.put(vertex, new int[][] { source.animayaGroups[i], source.animayaScales[i] });
        }
      }
    }
    if (lookup.isEmpty()) return;
    // Vertices with no matching position keep null weights, which animate skips.
    model.animayaGroups = new int[model.numVertices][];
    model.animayaScales = new int[model.numVertices][];
    for (int i = 0; i < model.numVertices; i++) {
      int[][] weights = lookup.get(new Vertex(model.vertexX[i], model.vertexY[i], model.vertexZ[i]));
      if (weights != null) {
        model.animayaGroups[i] = weights[0];
        model.animayaScales[i] = weights[1];
      }
    }
  }

  public static void prepareHead(NpcDefinition definition, Model model) {
    // The same texture steps as prepare, without bone weights; a null model is ignored.
    if (!definitions.containsKey(definition.id) || model == null) return;
    int[][] pairs = textures.get(definition.id);
    if (pairs != null) {
      for (int[] pair : pairs) model.retexture((short) pair[0], (short) pair[1]);
    }
    if (model.texture != null) {
      for (int i = 0; i < model.texture.length; i++) {
        if (model.texture[i] >= 0) model.texture[i] = (short) (model.texture[i] + 256);
      }
    }
  }

  private static final class Clip {
    final int frames;
    final int bones;
    final int[][] alphaLabels;
    final float[] matrices;
    final float[] alpha;

    Clip(DataInputStream input) throws IOException {
      // Layout after the version: frame, bone and label counts, then each label's group list, then
      // per frame bones * 16 matrix floats followed by one alpha float per label.
      if (input.readInt() != 0x534B3636) throw new IOException("Skeletal pose version");
      frames = input.readUnsignedShort();
      bones = input.readUnsignedShort();
      int labels = input.readUnsignedShort();
      alphaLabels = new int[labels][];
      for (int i = 0; i < labels; i++) {
        alphaLabels[i] = new int[input.readUnsignedShort()];
        for (int j = 0; j < alphaLabels[i].length; j++) alphaLabels[i][j] = input.readUnsignedShort();
      }
      // multiplyExact throws ArithmeticException on int overflow, e.g. 65,535 frames by 65,535
      // bones, instead of allocating a wrapped size.
      matrices = new float[Math.multiplyExact(Math.multiplyExact(frames, bones), 16)];
      alpha = new float[frames * labels];
      for (int frame = 0; frame < frames; frame++) {
        for (int i = 0; i < bones * 16; i++) matrices[frame * bones * 16 + i] = input.readFloat();
        for (int i = 0; i < labels; i++) alpha[frame * labels + i] = input.readFloat();
      }
    }

    /**
     * Four bytes per float, e.g. 100 frames of 50 bones give 80,000 matrix floats, or 320,000
     * bytes plus alpha.
     */
    long bytes() {
      return 4L * (matrices.length + alpha.length);
    }
  }

  private static Clip clip(int id) {
    // Also refreshes the clip's recency in the access-ordered map.
    Clip cached = clips.get(id);
    if (cached != null) return cached;
    Clip loaded;
    try (DataInputStream input = openData("skeletal/" + id + ".bin.gz")) {
      loaded = new Clip(input);
    } catch (IOException exception) {
      throw new IllegalStateException("Skeletal clip " + id, exception);
    }
    clips.put(id, loaded);
    clipBytes += loaded.bytes();
    // Evicts least recently used clips until under budget, but the size check keeps the newly
    // loaded clip even if it alone exceeds the budget.
    while (clipBytes > MAX_POSE_BYTES && clips.size() > 1) {
      Iterator<Clip> oldest = clips.values().iterator();
      Clip removed = oldest.next();
      oldest.remove();
      clipBytes -= removed.bytes();
    }
    return loaded;
  }

  public static boolean animate(Model model, int key) {
    if ((key >>> 16) != 32_760) return false;
    // 2146959360 is 32,760 << 16, so this leaves the low 16 bits as a global frame id.
    int id = key - 2146959360;
    int index = Arrays.binarySearch(clipStarts, id);
    // A miss returns -(insertion point) - 1, and this maps it to the clip whose start is just
    // below id: with starts [0, 40, 90], id 55 gives -3, index 1 and frame 15.
    if (index < 0) index = -index - 2;
    // An id below the first start, or past its clip's last frame, is not skeletal.
    if (index < 0 || id >= clipStarts[index] + clipCounts[index]) return false;
    Clip clip = clip(clipIds[index]);
    int frame = id - clipStarts[index];
    float[] matrix = MATRIX.get();
    if (model.animayaGroups != null) {
      for (int i = 0; i < model.numVertices; i++) {
        int[] groups = model.animayaGroups[i];
        if (groups == null || groups.length == 0) continue;
        int[] weights = model.animayaScales[i];
        Arrays.fill(matrix, 0f);
        for (int j = 0; j < groups.length; j++) {
          int bone = groups[j];
          // Bone ids outside the clip are skipped, so their weight is simply lost.
          if (bone < 0 || bone >= clip.bones) continue;
          int source = (frame * clip.bones + bone) * 16;
          // Weights are stored out of 255, so 255 applies a bone fully and 128 about half.
          float weight = weights[j] / 255f;
          for (int n = 0; n < 16; n++) matrix[n] += clip.matrices[source + n] * weight;
        }
        // Y and Z are negated into the clip's axes and back again after the transform; positions
        // are overwritten in place, so applying the same key twice poses twice.
        float x = model.vertexX[i], y = -model.vertexY[i], z = -model.vertexZ[i];
        // Column-major matrix: translation sits in elements 12 to 14, and the int cast truncates
        // toward zero.
        model.vertexX[i] = (int) (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]);
        model.vertexY[i] = -(int) (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]);
        model.vertexZ[i] = -(int) (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]);
      }
    }
    if (model.faceGroups != null && model.face_alpha != null) {
      for (int i = 0; i < clip.alphaLabels.length; i++) {
        float alpha = clip.alpha[frame * clip.alphaLabels.length + i];
        for (int group : clip.alphaLabels[i]) {
          if (group >= model.faceGroups.length) continue;
          for (int face : model.faceGroups[group]) {
            // Adds the frame's alpha for each labelled face group and clamps, e.g. 200 + 80 gives
            // 255.
            model.face_alpha[face] = Math.max(0, Math.min(255, (int) (model.face_alpha[face] + alpha)));
          }
        }
      }
    }
    // Returns true once the key resolved to a clip, even if the model had no weights or alphas to
    // change.
    return true;
  }
}
