/*
 * Stand-in for the user's own disc image, which can't be had here: writes a small 21-track
 * multi-file image (cue sheet plus track files) that the bundled manifest and .dif data describe.
 * It is not a real disc. Track 1 is the same for both versions; the audio track sizes, track 8
 * above all, tell USA from PAL. The same bytes come out on every run.
 *
 * Usage: java stubs/StandInImage.java <folder> USA|PAL
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class StandInImage {

    /** Number of 2352-byte Mode 1 sectors in track 1. */
    static final int SECTORS = 40;

    static int bcd(int n) { return (n / 10) << 4 | (n % 10); }

    /** Sync, BCD MSF header of lba + 150, mode 1, user data from the sector number, zero trailer. */
    static byte[] track1() {
        byte[] t = new byte[SECTORS * 2352];
        for (int lba = 0; lba < SECTORS; lba++) {
            int o = lba * 2352, a = lba + 150;
            for (int i = 1; i <= 10; i++) t[o + i] = (byte) 0xFF;
            t[o + 12] = (byte) bcd(a / 4500);
            t[o + 13] = (byte) bcd(a / 75 % 60);
            t[o + 14] = (byte) bcd(a % 75);
            t[o + 15] = 1;
            for (int i = 0; i < 2048; i++) t[o + 16 + i] = (byte) (lba * 13 + i * 7 + (i >> 8));
        }
        return t;
    }

    /** Size of audio track n (2..21) in the given version. */
    static int audioSize(int n, boolean pal) {
        return 2352 * (n % 5 + 1) + (pal && n % 2 == 0 ? 4704 : 0);
    }

    static void write(File f, byte[] b) throws IOException {
        OutputStream o = new FileOutputStream(f);
        o.write(b);
        o.close();
    }

    /** Writes the image into dir and returns its cue sheet. */
    static File make(File dir, String version) throws IOException {
        boolean pal = version.equals("PAL");
        if (!pal && !version.equals("USA")) throw new IllegalArgumentException("USA ou PAL : " + version);
        dir.mkdirs();
        StringBuilder cue = new StringBuilder();
        for (int n = 1; n <= 21; n++) {
            String name = String.format("Image (Track %02d).bin", n);
            cue.append("FILE \"").append(name).append("\" BINARY\n")
               .append(String.format("  TRACK %02d %s\n", n, n == 1 ? "MODE1/2352" : "AUDIO"))
               .append("    INDEX 01 00:00:00\n");
            byte[] b;
            if (n == 1) b = track1();
            else {
                b = new byte[audioSize(n, pal)];
                for (int i = 0; i < b.length; i++) b[i] = (byte) (n * 31 + i);
            }
            write(new File(dir, name), b);
        }
        File f = new File(dir, "Image (" + version + ").cue");
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
        w.write(cue.toString());
        w.close();
        return f;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage : java stubs/StandInImage.java <dossier> USA|PAL");
            System.exit(2);
        }
        System.out.println(make(new File(args[0]), args[1]));
    }
}
