// Stands in for the game server: logs a client in on 127.0.0.1, prints what it sends, and sends packets typed on the console (no game logic).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Usage: {@code java -cp <classes> standin.GameServer [port]} (default 25575), then type lines such as
 * {@code msg Hello}, {@code text 373 <string>}, {@code npc <id> <x> <y>} (see {@link #command}).
 * Framing both ways after login: opcode byte, two-byte length, body; strings end with byte 10.
 */
public final class GameServer {
    /** The private half of the client's login key (Buffer.RSA_MODULUS / RSA_EXPONENT). */
    public static final BigInteger MODULUS = new BigInteger("99871508305806626686593043960641208126387234020742432146304347154598401022914381671061374132586987194006651120931975987974305213520214740933304290917768122310938765310126769076763213902549750003353651457762895404737303648263721302954349825091282570177797601916068151474197501732125234173650240080480890579357");
    public static final BigInteger PRIVATE_EXPONENT = new BigInteger("5956524682092888781317737470149019977478616674223369724764135022056799975560623607378444941647456950952492448066631996322605024693640834469430293530750966157440588670976427910999721676708459772098390710805605597599547685949055339641114018912089176509163099358917303582032351083688502628523724809804276174193");
    static final int START_X = 3222, START_Y = 3218, LOCAL_INDEX = 1;
    static final int[][] TABS = {{0, 2423}, {1, 3917}, {2, 638}, {3, 3213}, {4, 1644}, {5, 5608}, {6, 1151},
            {8, 5065}, {9, 5715}, {10, 2449}, {11, 904}, {12, 147}, {13, 962}};

    private final Consumer<String> log;
    private ServerSocket server;
    private Thread acceptor;
    private volatile DataOutputStream out;
    private final Map<String, Integer> players = new HashMap<>();
    private int nextNpc = 1;
    /** The local player's worn items by equipment slot (0 = none), echoed in its appearance block. */
    private final int[] worn = new int[12];
    /** The local player's head icon (Client.headIcons index, -1 none), echoed in its appearance block ("headicon <n>"). */
    private int headIcon = -1;
    private String user = "";
    /** NPC type bits: 14, or 16 once "PP_CONTENT:1:NPC16" went to widget 1900639. */
    private int npcBits = 14;
    /** Stored rank sent with the next login, chat and pm lines ("rank <n>"). */
    private int rank;

    public GameServer(Consumer<String> log) {
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(System.out::println);
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 25575);
        System.out.println("Stand-in game server on 127.0.0.1:" + port + "; type commands (msg, text, npc, item, equip, interface, anim, gfx, sound, song, limit, chat, pm, ...)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                if (!line.isBlank()) s.command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and serves one client at a time; returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    if (!server.isClosed()) log.accept("connection closed: " + e.getMessage());
                }
                out = null;
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Closes the listening socket and waits for the accept thread to end. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join(2000);
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream o = new DataOutputStream(socket.getOutputStream());
        if (in.readUnsignedByte() != 16) throw new IOException("not a login request");
        byte[] block = new byte[in.readUnsignedByte()];
        in.readFully(block);
        Reader r = new Reader(new BigInteger(block).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray());
        if (r.u8() != 10) throw new IOException("bad login block");
        user = r.string();
        java.util.Arrays.fill(worn, 0);
        headIcon = -1;
        // The password string is read and dropped, so any name and password are let in, where a
        // game server would check them against an account before accepting.
        r.string();
        StringBuilder extras = new StringBuilder();
        while (r.left() >= 4) {
            int marker = r.i32();
            if (marker == 0x50505631 && r.left() >= 3) extras.append(" version=").append(r.u16()).append(" channel=").append(r.u8());
            else if (marker == 0x50504831 && r.left() >= 32) extras.append(" machine-hash=").append(r.hex(32));
            else if (marker == 0x50504131 && r.left() >= 1) extras.append(" PPA1 flag=").append(r.u8());
            else break;
        }
        log.accept("login: " + user + extras);
        // The reply always accepts the login: byte 2, the stored rank, 0 and player index 1, with
        // no path that refuses a login, unlike a game server, which picks the reply and the index
        // for each account.
        o.writeByte(2);
        o.writeByte(rank);
        o.writeByte(0);
        o.writeShort(LOCAL_INDEX);
        o.flush();
        out = o;
        players.clear();
        npcBits = 14;
        // Every login is placed on the fixed tile (3222, 3218) with the fixed TABS set and an
        // empty worn set, rather than the saved position, interfaces and equipment a game server
        // would load for the account.
        send(73, new Writer().u16(START_X >> 3).u16(START_Y >> 3).u8(0));
        for (int[] tab : TABS) send(71, new Writer().u8(tab[0]).i32(tab[1]));
        send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(1 | 2).u16(START_X).u16(START_Y).u8(1).block(appearance(user, worn, headIcon)));
        send(253, new Writer().str("Welcome to Zenith."));
        // Client packets are only turned into log lines and never answered, so walks, clicks and
        // commands change nothing that is sent next; the loop ends only when a read throws on
        // disconnect.
        while (true) {
            int opcode = in.readUnsignedByte();
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            log.accept(describe(opcode, new Reader(body)));
        }
    }

    private static String describe(int opcode, Reader r) {
        return switch (opcode) {
            case 103 -> "command: " + r.string();
            case 4 -> "public chat (colour " + r.u8() + ", effect " + r.u8() + "): " + r.string();
            case 126 -> "private message to " + r.string() + ": " + r.string();
            case 185 -> "button click: " + r.i32();
            case 2 -> "examine item: " + r.i32() + " tag 0x" + Integer.toHexString(r.i32());
            case 3 -> "examine npc: " + r.i32();
            case 6 -> "examine object: " + r.i32();
            case 145 -> "item option " + r.u8() + ": interface " + r.i32() + " slot " + r.u16() + " item " + r.i32();
            case 214 -> "swap items: interface " + r.i32() + " slot " + r.u16() + " -> " + r.u16();
            case 98 -> "walk to " + r.u16() + "," + r.u16() + (r.u8() == 1 ? " (run)" : "");
            case 72 -> "npc option " + r.u8() + ": index " + r.u16();
            case 128 -> "player option " + r.u8() + ": index " + r.u16();
            case 132 -> "object option " + r.u8() + ": object " + r.i32() + " at " + r.u16() + "," + r.u16();
            case 236 -> "ground item option " + r.u8() + ": item " + r.i32() + " at " + r.u16() + "," + r.u16();
            case 57 -> "use item on target type " + r.u8() + " " + r.i32() + " at " + r.u16() + "," + r.u16() + ": item " + r.i32()
                    + " slot " + r.u16() + " interface " + r.i32();
            case 131 -> "spell on target type " + r.u8() + " " + r.i32() + " at " + r.u16() + "," + r.u16() + ": spell " + r.i32();
            case 208 -> "input dialog " + r.u8() + ": " + r.string();
            case 60 -> "prompt " + r.u8() + ": " + r.string();
            default -> "packet " + opcode + " (" + r.left() + " bytes)";
        };
    }

    /** Appearance block (Player.updateAppearance): gender, head icon, 12 slots (u16, 256+ = body kit), 5 colours, stand and walk animations, name, combat level. */
    private static Writer appearance(String name, int[] worn, int headIcon) {
        Writer w = new Writer().u8(0).u8(headIcon);
        // Body kits, the five colours, the stand and walk animations and combat level 3 are fixed
        // for every player, where a game server would send each player's own look and level.
        int[] kits = {0, 0, 0, 0, 256 + 18, 0, 256 + 26, 256 + 36, 256, 256 + 33, 256 + 42, 256 + 10};
        for (int slot = 0; slot < kits.length; slot++) w.u16(worn[slot] > 0 ? 512 + worn[slot] : kits[slot]);
        for (int i = 0; i < 5; i++) w.u8(0);
        return w.u16(808).u16(819).str(name).u8(3);
    }

    /** Applies one console line; unknown words print the list. */
    public void command(String line) {
        String[] a = line.split(" ", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (a[0]) {
            case "text" -> {
                String text = a.length > 2 ? a[2] : "";
                if (a[1].equals("1900639") && text.equals("PP_CONTENT:1:NPC16")) npcBits = 16;
                send(126, new Writer().i32(Integer.parseInt(a[1])).str(text));
            }
            case "msg" -> send(253, new Writer().str(rest));
            case "npc" -> {
                int id = Integer.parseInt(a[1]);
                String[] xy = a[2].split(" ");
                int x = Integer.parseInt(xy[0]) - ((START_X >> 3) - 6) * 8, y = Integer.parseInt(xy[1]) - ((START_Y >> 3) - 6) * 8;
                // Each npc command adds a new NPC under the next index and nothing ever moves or
                // removes it, since no update cycle runs here as it would on a game server.
                Bits bits = new Bits().put(14, nextNpc++).put(1, 0).put(1, 1).put(npcBits, id).put(7, x).put(7, y).put(1, 1);
                send(65, new Writer().u16(1).bytes(bits.done()).u8(0));
            }
            case "item" -> send(34, new Writer().i32(3214).u16(Integer.parseInt(a[1])).u16(Integer.parseInt(a[2].trim()) + 1).i32(1));
            case "container" -> {
                String[] p = rest.split(" ");
                send(34, new Writer().i32(Integer.parseInt(p[0])).u16(Integer.parseInt(p[1])).u16(Integer.parseInt(p[2]) + 1).i32(1));
            }
            case "equip" -> {
                int slot = Integer.parseInt(a[1]), id = Integer.parseInt(a[2].trim());
                send(34, new Writer().i32(1688).u16(slot).u16(id + 1).i32(1));
                if (slot < worn.length) {
                    worn[slot] = id;
                    send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(2).block(appearance(user, worn, headIcon)));
                }
            }
            case "interface" -> send(97, new Writer().i32(Integer.parseInt(a[1])));
            case "tab" -> send(71, new Writer().u8(Integer.parseInt(a[1])).i32(Integer.parseInt(a[2].trim())));
            case "anim" -> send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(4).u16(Integer.parseInt(a[1])).u8(0));
            case "gfx" -> send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(8).u16(Integer.parseInt(a[1])).u16(100).u16(0));
            case "sound" -> send(174, new Writer().u16(Integer.parseInt(a[1])).u8(0).u16(0).u8(255));
            case "song" -> send(74, new Writer().u16(Integer.parseInt(a[1])));
            case "limit" -> send(243, new Writer().u8(255).u16(Integer.parseInt(a[1])));
            case "chat" -> {
                Writer w = new Writer().u16(1);
                Integer index = players.get(a[1]);
                if (index == null) {
                    players.put(a[1], index = 2 + players.size());
                    w.u16(index).u8(1 | 2 | 16).u16(START_X + index).u16(START_Y).u8(1).block(appearance(a[1], new int[12], -1));
                } else {
                    w.u16(index).u8(16);
                }
                send(81, w.u8(rank).str(a.length > 2 ? a[2] : ""));
            }
            case "say" -> send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(64).str(rest));
            case "forcemove" -> {
                // Local player forced move: from and to local tiles, start and end cycles from now.
                String[] p = rest.split(" ");
                send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(128).u8(Integer.parseInt(p[0])).u8(Integer.parseInt(p[1]))
                        .u8(Integer.parseInt(p[2])).u8(Integer.parseInt(p[3])).u16(Integer.parseInt(p[4])).u16(Integer.parseInt(p[5])));
            }
            case "pm" -> send(196, new Writer().str(a[1]).u8(rank).str(a.length > 2 ? a[2] : ""));
            case "rank" -> rank = Integer.parseInt(a[1]);
            case "region" -> send(73, new Writer().u16(Integer.parseInt(a[1]) >> 3).u16(Integer.parseInt(a[2].trim()) >> 3).u8(0));
            case "instance" -> {
                // Constructed region at (x, y): plane 0 chunks copied from the map around (sourceX, sourceY), turned by rotation.
                String[] p = rest.split(" ");
                int x = Integer.parseInt(p[0]) >> 3, y = Integer.parseInt(p[1]) >> 3, sx = Integer.parseInt(p[2]) >> 3, sy = Integer.parseInt(p[3]) >> 3;
                int rotation = p.length > 4 ? Integer.parseInt(p[4]) & 3 : 0;
                Writer w = new Writer().u16(x).u16(y).u8(0);
                for (int plane = 0; plane < 4; plane++)
                    for (int cx = 0; cx < 13; cx++)
                        for (int cy = 0; cy < 13; cy++) w.i32(plane == 0 ? (sx - 6 + cx) << 14 | (sy - 6 + cy) << 3 | rotation << 1 : -1);
                send(241, w);
            }
            case "object" -> {
                String[] p = rest.split(" ");
                send(151, new Writer().i32(Integer.parseInt(p[0])).u8(Integer.parseInt(p[1]) & 0xff).u8(Integer.parseInt(p[2]) & 0xff)
                        .u8(p.length > 3 ? Integer.parseInt(p[3]) : 10).u8(p.length > 4 ? Integer.parseInt(p[4]) : 0));
            }
            case "projectile" -> {
                // Graphic from local tile (sx, sy) to (ex, ey) or a target, 80 units up to 40, cycles 0..60.
                String[] p = rest.split(" ");
                send(117, new Writer().u8(Integer.parseInt(p[1])).u8(Integer.parseInt(p[2])).u8(Integer.parseInt(p[3])).u8(Integer.parseInt(p[4]))
                        .u16(p.length > 5 ? Integer.parseInt(p[5]) : 0).u16(Integer.parseInt(p[0])).u8(80).u8(40).u16(0).u16(60).u8(16).u8(64));
            }
            case "tilegfx" -> {
                String[] p = rest.split(" ");
                send(4, new Writer().u16(Integer.parseInt(p[0])).u8(Integer.parseInt(p[1])).u8(Integer.parseInt(p[2])).u16(0).u16(0));
            }
            case "ground" -> {
                String[] p = rest.split(" ");
                send(44, new Writer().u16(Integer.parseInt(p[0])).i32(p.length > 3 ? Integer.parseInt(p[3]) : 1)
                        .u8(Integer.parseInt(p[1])).u8(Integer.parseInt(p[2])));
            }
            case "timer" -> send(229, new Writer().u16(Integer.parseInt(a[1])).u16(Integer.parseInt(a[2].trim())));
            case "config" -> {
                // The byte form for values that fit a signed byte, else the int form.
                Writer w = new Writer().u16(Integer.parseInt(a[1]));
                int value = Integer.parseInt(a[2].trim());
                send(value == (byte) value ? 36 : 87, value == (byte) value ? w.u8(value) : w.i32(value));
            }
            case "skill" -> {
                String[] p = rest.split(" ");
                int level = Integer.parseInt(p[1]);
                send(134, new Writer().u8(Integer.parseInt(p[0])).u8(level).i32(p.length > 2 ? Integer.parseInt(p[2]) : experience(level)));
            }
            case "headicon" -> {
                headIcon = Integer.parseInt(a[1]);
                send(81, new Writer().u16(1).u16(LOCAL_INDEX).u8(2).block(appearance(user, worn, headIcon)));
            }
            case "logout" -> send(109, new Writer());
            default -> log.accept("commands: text <widget> <string> | msg <text> | npc <id> <x> <y> | item <slot> <id> | container <widget> <slot> <id> | equip <slot> <id>"
                    + " | interface <id> | tab <n> <id> | anim <id> | gfx <id> | sound <id> | song <id> | limit <n> | chat <name> <text>"
                    + " | say <text> | forcemove <fromX> <fromY> <toX> <toY> <startCycles> <endCycles> | pm <name> <text> | rank <n> | region <x> <y> | instance <x> <y> <sourceX> <sourceY> [rotation] | object <id> <localX> <localY> [type] [face] | ground <id> <localX> <localY> [amount]"
                    + " | tilegfx <id> <localX> <localY> | projectile <gfx> <sx> <sy> <ex> <ey> [target] | timer <sprite> <seconds> | config <id> <value> | skill <id> <level> [xp]"
                    + " | headicon <n> | logout");
        }
    }

    /** Experience at which a level starts (the client takes the base level from it). */
    static int experience(int level) {
        int points = 0;
        for (int l = 1; l < level; l++) points += (int) (l + 300 * Math.pow(2, l / 7.0));
        return points / 4;
    }

    private synchronized void send(int opcode, Writer w) {
        DataOutputStream o = out;
        if (o == null) {
            log.accept("no client logged in");
            return;
        }
        try {
            byte[] body = w.data.toByteArray();
            o.writeByte(opcode);
            o.writeShort(body.length);
            o.write(body);
            o.flush();
        } catch (IOException e) {
            log.accept("send failed: " + e.getMessage());
        }
    }

    static final class Writer {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Writer u8(int v) {
            data.write(v);
            return this;
        }

        Writer u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Writer i32(int v) {
            return u16(v >> 16).u16(v);
        }

        Writer str(String s) {
            return bytes(s.getBytes(StandardCharsets.ISO_8859_1)).u8(10);
        }

        Writer bytes(byte[] b) {
            data.writeBytes(b);
            return this;
        }

        /** A length-prefixed block. */
        Writer block(Writer w) {
            return u16(w.data.size()).bytes(w.data.toByteArray());
        }
    }

    static final class Bits {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private long acc;
        private int count;

        Bits put(int n, int v) {
            acc = acc << n | v & ((1L << n) - 1);
            count += n;
            while (count >= 8) {
                data.write((int) (acc >> (count - 8)));
                count -= 8;
            }
            return this;
        }

        byte[] done() {
            if (count > 0) put(8 - count, 0);
            return data.toByteArray();
        }
    }

    static final class Reader {
        private final byte[] b;
        private int pos;

        Reader(byte[] b) {
            this.b = b;
        }

        int left() {
            return b.length - pos;
        }

        int u8() {
            return b[pos++] & 0xff;
        }

        int u16() {
            return u8() << 8 | u8();
        }

        int i32() {
            return u16() << 16 | u16();
        }

        String string() {
            int start = pos;
            while (b[pos++] != 10) {
            }
            return new String(b, start, pos - start - 1, StandardCharsets.ISO_8859_1);
        }

        String hex(int n) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < n; i++) s.append(String.format("%02x", u8()));
            return s.toString();
        }
    }
}
