// Stand-in for the store's web API: the images and audio its answers point at, made at run time
// (a one-colour PNG per image id, a short WAV tone per track), and the frame of its web pages.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Generated media and page markup. */
final class Media {
    static final int RATE = 8000;
    static final int HQ_RATE = 16000;
    static final float MAX_SECONDS = 30;

    private Media() {
    }

    /** A square PNG of one colour, the colour taken from the id. */
    static byte[] png(long id, int size) {
        int rgb = (int) ((id * 2654435761L) & 0xffffff) | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        ByteBuffer header = ByteBuffer.allocate(13);
        header.putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Bytes of the WAV a track of this many seconds is served as. */
    static long wavSize(float seconds, boolean hq) {
        return 44 + 2L * samples(seconds, hq ? HQ_RATE : RATE);
    }

    private static int samples(float seconds, int rate) {
        return (int) (Math.min(Math.max(seconds, 1), MAX_SECONDS) * rate);
    }

    /** 16-bit mono PCM: a soft tone whose pitch comes from the id, faded in and out. */
    static byte[] wav(long id, float seconds, boolean hq) {
        int rate = hq ? HQ_RATE : RATE;
        int n = samples(seconds, rate);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        double freq = 196 + (id % 12) * 24;
        int fade = rate / 4;
        for (int i = 0; i < n; i++) {
            double envelope = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 6000 * envelope));
        }
        return b.array();
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The plain frame of every page. */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title><style>body{font-family:sans-serif;margin:16px}"
                + "label{display:block;margin-top:8px}input,select{font-size:16px;width:100%}.error{color:#b00}</style></head>"
                + "<body><h3>" + escape(title) + "</h3>" + body + "</body></html>";
    }

    static String field(String label, String name, String value, String error) {
        return "<label>" + escape(label) + "<input name=\"" + name + "\" value=\"" + escape(value) + "\"></label>"
                + (error == null ? "" : "<div class=\"error\" id=\"" + name + "_error\">" + escape(error) + "</div>");
    }
}
