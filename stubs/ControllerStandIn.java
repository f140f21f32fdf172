// Stand-in for the sauna controller (a device): keeps a controller's state and answers the
// app's frames over TCP and UDP on this machine. Not the real firmware.
//
// Usage: java stubs/ControllerStandIn.java [--tcp <port>] [--udp <port>]
//                                          [--announce <host:port>] [--mac <text>]
// All sockets bind to 127.0.0.1; announce and set-up targets must be addresses of this machine.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.HexFormat;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class ControllerStandIn {
    static final Object lock = new Object();
    static int setTemp = 104, evTemp = 80, hour = 1, min = 30, colour = 0, control = 0, tempBits = 0;
    static int r = 0, g = 0, b = 0, right = 0, left = 0;
    static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    static void log(String s) { System.out.println(s); }
    static void pause(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) { } }

    /** Expected total length of an app frame with this start code, or -1 if unknown. */
    static int appFrameLength(int start) {
        // The UDP control screen sends the same frames under the start codes 0x55, 0x56, 0x57.
        return switch (start) { case 0x65, 0x55 -> 12; case 0x66, 0x56 -> 7; case 0x67, 0x57 -> 6; default -> -1; };
    }

    /** Low byte of the sum of bytes from the length byte up to the byte before the checksum. */
    static int checksum(byte[] f) {
        return IntStream.range(1, f.length - 2).map(i -> f[i] & 0xff).sum() & 0xff;
    }

    static byte[] frame(int start, int... data) {
        byte[] f = new byte[data.length + 4];
        f[0] = (byte) start;
        f[1] = (byte) f.length;
        for (int i = 0; i < data.length; i++) f[i + 2] = (byte) data[i];
        f[f.length - 2] = (byte) checksum(f);
        f[f.length - 1] = (byte) (0xff - start);
        return f;
    }

    static boolean valid(byte[] f) {
        return (f[1] & 0xff) == f.length && (f[f.length - 2] & 0xff) == checksum(f)
                && ((f[f.length - 1] & 0xff) == 0xff - (f[0] & 0xff)
                    || (f[0] & 0xff) == 0x57 && (f[f.length - 1] & 0xff) == 0xa9); // UDP screen's front frame
    }

    /** Applies a whole app frame to the state; returns the answer, or null if the frame is ignored. */
    static byte[] handle(byte[] f) {
        if (!valid(f)) return null;
        synchronized (lock) {
            switch ((f[0] & 0xff) < 0x60 ? (f[0] & 0xff) + 0x10 : f[0] & 0xff) {
                case 0x66 -> { r = f[2] & 0xff; g = f[3] & 0xff; b = f[4] & 0xff; return frame(0x56, r, g, b); }
                case 0x67 -> { right = f[2] & 0xff; left = f[3] & 0xff; return frame(0x57, right, left); }
                case 0x65 -> {
                    int key = f[9] & 0xff, col = f[6] & 0xff;
                    switch (key) {
                        case 1 -> control ^= 0x40;    // power
                        case 3 -> control ^= 0x10;    // outside light
                        case 4 -> control ^= 0x08;    // inside light
                        case 15 -> control ^= 0x04;   // reservation
                        case 5 -> { if (col <= 8) colour = col; }
                        case 6 -> setTemp = Math.min(160, setTemp + 1);
                        case 7 -> setTemp = Math.max(0, setTemp - 1);
                        case 8 -> tempBits ^= 0x80;   // unit
                        case 9 -> min = Math.min(59, min + 1);
                        case 10 -> min = Math.max(0, min - 1);
                        case 11 -> hour = Math.min(99, hour + 1);
                        case 12 -> hour = Math.max(0, hour - 1);
                        default -> { } // 0 = key release, others: change nothing
                    }
                    return frame(0x55, setTemp, evTemp, min, hour, colour, control, tempBits);
                }
                default -> { return null; }
            }
        }
    }

    /** Buffers a byte stream, cuts it into frames / set-up text, and sends answers to reply. */
    static class Parser {
        final String who; final Consumer<byte[]> reply;
        byte[] buf = new byte[0];
        Parser(String who, Consumer<byte[]> reply) { this.who = who; this.reply = reply; }

        void feed(byte[] data, int n) {
            buf = Arrays.copyOf(buf, buf.length + n);
            System.arraycopy(data, 0, buf, buf.length - n, n);
            int pos = 0;
            while (pos < buf.length) {
                int start = buf[pos] & 0xff;
                if (start == '{') {
                    int end = pos;
                    while (end < buf.length && buf[end] != '}') end++;
                    if (end == buf.length) {     // wait for the rest; drop runaway text
                        if (buf.length - pos > 1024) { pos++; continue; } else break;
                    }
                    setupText(new String(buf, pos, end - pos + 1, StandardCharsets.US_ASCII));
                    pos = end + 1;
                    continue;
                }
                int len = appFrameLength(start);
                if (len < 0) { pos++; continue; }               // not a known frame start: skip
                if (buf.length - pos < 2) break;                 // need the length byte
                if ((buf[pos + 1] & 0xff) != len) { pos++; continue; }
                if (buf.length - pos < len) break;               // wait for the whole frame
                byte[] f = Arrays.copyOfRange(buf, pos, pos + len);
                byte[] answer = handle(f);
                if (answer == null) {   // ignored; resync on the next byte
                    log(who + " ignored (bad checksum/end): " + HEX.formatHex(f)); pos++; continue;
                }
                log(who + " <- " + HEX.formatHex(f));
                log(who + " -> " + HEX.formatHex(answer));
                reply.accept(answer);
                pos += len;
            }
            buf = Arrays.copyOfRange(buf, pos, buf.length);
        }
    }

    /** An IP literal that is loopback or belongs to a local network interface; null otherwise. */
    static InetAddress localAddress(String ip) {
        if (!ip.matches("[0-9.]+") && !ip.contains(":")) return null; // literals only, no DNS
        try {
            InetAddress a = InetAddress.getByName(ip);
            return (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null) ? a : null;
        } catch (IOException e) { return null; }
    }

    static int parsePort(String s) {
        try { int p = Integer.parseInt(s); return p > 0 && p < 65536 ? p : -1; } catch (RuntimeException e) { return -1; }
    }

    static void setupText(String text) {
        log("set-up text: " + text);
        String[] p = text.substring(1, text.length() - 1).split(",", -1);
        if (p.length != 4) { log("set-up text: expected {ssid,password,ip,port}"); return; }
        InetAddress a = localAddress(p[2].trim());
        int fport = parsePort(p[3].trim());
        if (a == null || fport < 0) { log("set-up text: not a local ip/port; not connecting"); return; }
        new Thread(() -> {
            for (int i = 0; i < 20; i++) {   // the app opens its port just after sending
                try (Socket s = new Socket(a, fport)) {
                    log("connected to app at " + a.getHostAddress() + ":" + fport);
                    serve(s, "tcp-client " + a.getHostAddress() + ":" + fport);
                    return;
                } catch (IOException e) { pause(250); }
            }
            log("could not connect to " + a.getHostAddress() + ":" + fport + " after 20 tries");
        }).start();
    }

    static void serve(Socket s, String who) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            Parser parser = new Parser(who, f -> {
                try { out.write(f); out.flush(); } catch (IOException e) { log(who + " write failed: " + e); }
            });
            byte[] chunk = new byte[1024]; int n;
            while ((n = in.read(chunk)) > 0) parser.feed(chunk, n);
        } catch (IOException e) {
            log(who + " error: " + e.getMessage());
        }
        log(who + " closed");
    }

    static void fail(String msg) { System.err.println(msg); System.exit(2); }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>(Map.of("--mac", "A0:B1:C2:D3:E4:F5"));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        String usage = "usage: java stubs/ControllerStandIn.java [--tcp <port>] [--udp <port>]"
                + " [--announce <host:port>] [--mac <text>]";
        boolean known = opt.keySet().stream().allMatch(k -> k.matches("--(tcp|udp|announce|mac)"));
        boolean any = opt.containsKey("--tcp") || opt.containsKey("--udp") || opt.containsKey("--announce");
        if (args.length % 2 != 0 || !known || !any) fail(usage);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int tcp = opt.containsKey("--tcp") ? parsePort(opt.get("--tcp")) : 0;
        int udp = opt.containsKey("--udp") ? parsePort(opt.get("--udp")) : 0;
        if (tcp < 0 || udp < 0) fail(usage);

        InetSocketAddress announceTo = null;
        String announce = opt.get("--announce");
        if (announce != null) {
            int c = announce.lastIndexOf(':');
            InetAddress a = c > 0 ? localAddress(announce.substring(0, c).replaceAll("^\\[|\\]$", "")) : null;
            int port = parsePort(announce.substring(c + 1));
            if (a == null || port < 0) fail("refusing --announce " + announce + ": not a local host:port");
            announceTo = new InetSocketAddress(a, port);
        }

        DatagramSocket udpSocket = udp > 0 ? new DatagramSocket(udp, loopback) : null;
        if (tcp > 0) {
            ServerSocket server = new ServerSocket(tcp, 50, loopback);
            log("listening TCP 127.0.0.1:" + tcp);
            new Thread(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        String who = "tcp " + s.getRemoteSocketAddress();
                        log(who + " accepted");
                        new Thread(() -> serve(s, who)).start();
                    } catch (IOException e) { log("accept failed: " + e); pause(250); }
                }
            }).start();
        }
        if (udpSocket != null) {
            log("listening UDP 127.0.0.1:" + udp);
            new Thread(() -> {
                byte[] data = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket p = new DatagramPacket(data, data.length); udpSocket.receive(p);
                        SocketAddress from = p.getSocketAddress();
                        new Parser("udp " + from, f -> {   // each datagram holds whole frames
                            try { udpSocket.send(new DatagramPacket(f, f.length, from)); }
                            catch (IOException e) { log("udp send failed: " + e); }
                        }).feed(p.getData(), p.getLength());
                    } catch (IOException e) { log("udp receive failed: " + e); pause(250); }
                }
            }).start();
        }
        if (announceTo != null) {
            DatagramSocket sock = udpSocket != null ? udpSocket : new DatagramSocket(0, loopback);
            byte[] payload = opt.get("--mac").getBytes(StandardCharsets.US_ASCII);
            InetSocketAddress to = announceTo;
            log("announcing \"" + opt.get("--mac") + "\" to " + to + " every 2 s");
            new Thread(() -> {
                while (true) {
                    try { sock.send(new DatagramPacket(payload, payload.length, to)); }
                    catch (IOException e) { log("announce failed: " + e); }
                    pause(2000);
                }
            }).start();
        }
    }
}
