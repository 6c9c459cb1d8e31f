/*
 * Checks the program's rules one case at a time on generated images: each refusal by analyse with
 * its message prefix, the changes it still accepts, and that build deletes its output and closes
 * its streams when it fails. It also checks which lines parseCue takes as FILE entries, and that
 * fixSector writes a valid CRC and Reed-Solomon parity. Each case starts from a fresh image in its
 * own temporary folder, damaged with resize or flip before the call. The EDC and ECC checks are
 * recomputed here without using the program, from a bitwise CRC and a bitwise GF(2^8) product.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that analyse, build, parseCue and fixSector apply. */
public class HeimdallFRRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void manifest() throws Exception { HeimdallFR.loadManifest(); }

    /**
     * Ignores every count; used where progress is not checked.
     */
    static final HeimdallFR.Progress NO_PROGRESS = new HeimdallFR.Progress() { public void add(long n) { } };

    /**
     * Collects each logged line into the given list so that tests can search the build's output.
     */
    static HeimdallFR.Log into(final List<String> lines) {
        return new HeimdallFR.Log() { public void log(String s) { lines.add(s); } };
    }

    File image(String ver) throws IOException { return StandInImage.make(tmp.newFolder(), ver); }

    /**
     * Matches the names make writes; for example, n = 5 gives "Image (Track 05).bin".
     */
    static File track(File cue, int n) {
        return new File(cue.getParentFile(), String.format("Image (Track %02d).bin", n));
    }

    /**
     * A negative delta cuts bytes from the end of the file.
     */
    static void resize(File f, long delta) throws IOException {
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        r.setLength(r.length() + delta);
        r.close();
    }

    /** Flips one user data byte of track 1's sector lba. */
    static void flip(File cue, int lba) throws IOException {
        RandomAccessFile r = new RandomAccessFile(track(cue, 1), "rw");
        // 16 skips the sync and header, so this is user data byte 100; for lba 22 that is byte
        // 51860. XOR with 0x55 always changes the byte.
        r.seek(lba * 2352L + 16 + 100);
        int b = r.read();
        r.seek(lba * 2352L + 16 + 100);
        r.write(b ^ 0x55);
        r.close();
    }

    static void assertRefused(String message, File cue) {
        HeimdallFR.Source s = HeimdallFR.analyse(cue, null);
        assertNull(s.ver);
        // The actual error is the assertion message, so a failure shows the text that was
        // received.
        assertTrue(s.error, s.error.startsWith(message));
    }

    @Test public void analyseRefusals() throws Exception {
        File cue = image("USA");
        assertRefused("Ce n'est pas un fichier .cue.", track(cue, 1));

        cue = image("USA");
        String text = new String(HeimdallFRJobsTest.read(cue), "ISO-8859-1");
        // Cutting at the last "FILE " removes track 21's entry and leaves 20.
        StandInImage.write(cue, text.substring(0, text.lastIndexOf("FILE ")).getBytes("ISO-8859-1"));
        assertRefused("Le .cue contient 20 fichiers au lieu de 21", cue);

        cue = image("USA");
        assertTrue(track(cue, 5).delete());
        assertRefused("Fichier introuvable pour la piste 5 : Image (Track 05).bin", cue);

        cue = image("USA");
        // One extra 2352-byte sector must be refused.
        resize(track(cue, 1), 2352);
        assertRefused("Piste 1 : taille inattendue", cue);

        cue = image("USA");
        // A patched copy built from a valid image is fed back to analyse.
        File out = HeimdallFR.build(HeimdallFR.analyse(cue, null), tmp.newFolder(), NO_PROGRESS,
                into(new ArrayList<String>()));
        assertRefused("Cette image est déjà patchée", out);

        cue = image("USA");
        flip(cue, 22); // a sector that usa.dif rewrites
        assertRefused("Piste 1 non reconnue", cue);

        cue = image("PAL");
        resize(track(cue, 3), 1);
        assertRefused("La piste 3 n'a pas la taille attendue", cue);
    }

    @Test public void analyseAcceptances() throws Exception {
        File cue = image("USA");
        // A flip in a body sector is accepted in tolerant mode, and build then logs that the SHA-1
        // check was skipped.
        flip(cue, 20); // a body sector that no .dif rewrites
        HeimdallFR.Source s = HeimdallFR.analyse(cue, null);
        assertTrue(s.ver == HeimdallFR.USA && s.tolerant);
        List<String> log = new ArrayList<String>();
        HeimdallFR.build(s, tmp.newFolder(), NO_PROGRESS, into(log));
        assertTrue(log.toString(), log.toString().contains("vérification SHA-1 ignorée"));

        cue = image("PAL");
        // 44 bytes too many on track 8 still count as PAL, with no tolerance and no note.
        resize(track(cue, 8), 44);
        s = HeimdallFR.analyse(cue, null);
        assertTrue(s.ver == HeimdallFR.PAL && !s.tolerant && s.note == null);

        cue = image("PAL");
        // 1000 bytes too many give USA together with a note instead.
        resize(track(cue, 8), 1000);
        s = HeimdallFR.analyse(cue, null);
        assertSame(HeimdallFR.USA, s.ver);
        assertTrue(s.note, s.note.startsWith("Voix non reconnues"));
    }

    @Test public void buildRemovesItsOutputOnFailure() throws Exception {
        for (String m : new String[] { "Vérification de la piste 1 échouée (SHA-1 inattendu).", "Piste 1 tronquée." }) {
            File cue = image("USA");
            HeimdallFR.Source s = HeimdallFR.analyse(cue, null);
            // The damage comes after analyse, so build meets files changed since they were
            // accepted: 100 bytes cut give the truncation error, and a flip gives the SHA-1 error.
            if (m.startsWith("Piste")) resize(track(cue, 1), -100);
            else flip(cue, 20);
            File out = new File(tmp.getRoot(), "out");
            try {
                HeimdallFR.build(s, out, NO_PROGRESS, into(new ArrayList<String>()));
                fail();
            } catch (IOException e) {
                assertEquals(m, e.getMessage());
            }
            assertFalse(out.exists());
            // No stream of the failed build stays open (Linux lists them under /proc/self/fd).
            File[] fds = new File("/proc/self/fd").listFiles();
            // fds is null where /proc is absent, and the loop is then skipped; links that cannot
            // be read are ignored.
            for (int i = 0; fds != null && i < fds.length; i++)
                try {
                    String t = Files.readSymbolicLink(fds[i].toPath()).toString();
                    assertFalse(t, t.startsWith(tmp.getRoot().getPath()));
                } catch (IOException e) { }
        }
    }

    @Test public void parseCueFileLines() throws Exception {
        File cue = tmp.newFile("a.cue");
        // The REM line has FILE after line start and must be skipped; lowercase file, unquoted
        // names and indentation are accepted, and line keeps the raw text.
        StandInImage.write(cue, ("REM FILE \"no.bin\"\r\nFILE \"a b.bin\" BINARY\r\n  TRACK 01 MODE1/2352\r\n"
                + "file x.bin binary\n   FILE \"c.wav\" WAVE\n").getBytes("ISO-8859-1"));
        List<HeimdallFR.CueFile> fs = HeimdallFR.parseCue(cue);
        assertEquals(3, fs.size());
        assertEquals("a b.bin", fs.get(0).name);
        assertEquals("x.bin", fs.get(1).name);
        assertEquals("c.wav", fs.get(2).name);
        assertEquals("   FILE \"c.wav\" WAVE", fs.get(2).line);
    }

    /** GF(2^8) product, polynomial x^8 + x^4 + x^3 + x^2 + 1, computed bit by bit. */
    static int mul(int a, int b) {
        int r = 0;
        // Shift-and-add: each bit of b adds the current multiple of a, and a is reduced by 0x11D
        // when it reaches bit 8, so mul(0x80, 2) gives 0x100 ^ 0x11D = 0x1D.
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) r ^= a;
            a <<= 1;
            if ((a & 0x100) != 0) a ^= 0x11D;
        }
        return r;
    }

    /** Byte of plane p (0 low, 1 high) of 16-bit word w, words counted from sector byte 12. */
    static int word(byte[] s, int w, int p) { return s[12 + 2 * w + p] & 0xFF; }

    /** Checks both syndromes of a Reed-Solomon codeword: sum c_m and sum c_m alpha^(L-1-m). */
    static void assertCodeword(int[] c) {
        int s0 = 0, s1 = 0;
        // s1 uses Horner's rule with alpha = 2, so the first entry gets the highest power; a valid
        // codeword gives zero for both sums.
        for (int x : c) { s0 ^= x; s1 = mul(s1, 2) ^ x; }
        assertEquals(0, s0);
        assertEquals(0, s1);
    }

    @Test public void fixSectorWritesValidEdcAndEcc() {
        byte[] s = new byte[2352];
        // A fixed seed makes the random sector the same on every run.
        new Random(7).nextBytes(s);
        HeimdallFR.fixSector(s);
        int crc = 0;
        // The CRC covers bytes 0 to 2063, which are sync, header and user data, using the
        // reflected polynomial 0xD8018001 one bit at a time.
        for (int i = 0; i < 2064; i++) {
            crc ^= s[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xD8018001 : 0);
        }
        // The CRC is stored least significant byte first at bytes 2064 to 2067, followed by 8 zero
        // bytes.
        for (int i = 0; i < 4; i++) assertEquals((byte) (crc >>> 8 * i), s[2064 + i]);
        for (int i = 2068; i < 2076; i++) assertEquals(0, s[i]);
        for (int p = 0; p < 2; p++) {
            for (int n = 0; n < 43; n++) { // P: 43 columns of 26 words
                int[] c = new int[26];
                // Column n takes words n, n + 43, and so on up to n + 1075; its last two words are
                // its P parity.
                for (int m = 0; m < 26; m++) c[m] = word(s, 43 * m + n, p);
                assertCodeword(c);
            }
            for (int n = 0; n < 26; n++) { // Q: 26 diagonals of 43 words plus 2 parity words
                int[] c = new int[45];
                // The diagonal steps 44 words, wrapping at 1118; for n = 1 and m = 1 it takes word
                // 87. Its two parity words sit at 1118 + n and 1144 + n.
                for (int m = 0; m < 43; m++) c[m] = word(s, (44 * m + 43 * n) % 1118, p);
                c[43] = word(s, 1118 + n, p);
                c[44] = word(s, 1144 + n, p);
                assertCodeword(c);
            }
        }
    }
}
