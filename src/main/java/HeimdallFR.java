/*
 * Patches a multi-file CD image. The user's data track and audio tracks are first checked against
 * sizes and SHA-1 hashes from a bundled manifest. A new image folder is then written in which
 * chosen sectors of track 1 are overwritten from a compressed difference resource, and their Mode
 * 1 EDC and ECC are recomputed. The flow is loadManifest, then analyse (which fills a Source with
 * the detected version or an error), then build (which writes every track and a rewritten cue
 * sheet, and deletes its output on failure). The static MANIFEST map is shared by both steps, so
 * loadManifest must run first; a Swing window, a screenshot mode and a command-line mode all drive
 * the same analyse and build calls through the Progress and Log callbacks.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Heimdall FR - Patcher de traduction francaise pour Heimdall (Mega-CD / Sega CD).
 *
 * Les donnees du patch sont embarquees dans le JAR.
 *
 * Principe : les secteurs modifies de la piste DATA 1 sont reecrits a partir
 * d'un .dif, puis leurs EDC/ECC sont recalcules. Les pistes audio (2..N) sont
 * copiees a l'octet pres, le .cue est ecrit en CRLF.
 */
public class HeimdallFR {

    // =====================================================================
    //  Constantes et manifeste
    // =====================================================================

    static final String VERSION = "1.0.0";
    /**
     * Charset used when reading the manifest resource.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");

    // Palette
    static final Color BG = new Color(0x0C0C10), GOLD = new Color(0xE6A800),
            RED = new Color(0xD62828), GREEN = new Color(0x1FB34A),
            WHITE = new Color(0xF2F2F2), GREY = new Color(0x9A9AA4),
            YELLOW = new Color(0xFFD800), BANNER_BG = new Color(0x1A1208);

    /**
     * One supported release. key is the manifest key prefix (as in "USA.8" or "PAL.pbody"), difRes
     * names the patch resource, and outName names the output folder, cue and track files. label is
     * shown in the window and shortLabel appears in the build log.
     */
    static class Ver {
        final String key, label, difRes, outName, shortLabel;
        Ver(String k, String l, String d, String o, String s) {
            key = k; label = l; difRes = d; outName = o; shortLabel = s;
        }
    }

    static final Ver USA = new Ver("USA", "Heimdall (USA) \u2013 NTSC 60 Hz",
            "/res/usa.dif", "Heimdall FR (USA)", "USA");
    static final Ver PAL = new Ver("PAL", "Heimdall (Europe) \u2013 PAL 50 Hz",
            "/res/pal.dif", "Heimdall FR (Europe)", "Europe");
    /**
     * Order matters in analyse: when the track 8 size matches both entries, the later one, PAL,
     * wins.
     */
    static final Ver[] VERS = { USA, PAL };

    /**
     * analyse rejects any cue sheet whose FILE line count differs from this, and build relies on
     * exactly this many files for its output names and for the cue rewrite.
     */
    static final int NTRACKS = 21;

    /**
     * Expected byte length and lowercase hex SHA-1 for one manifest key.
     */
    static class Entry { long size; String sha1; }
    static final Map<String, Entry> MANIFEST = new HashMap<String, Entry>();

    /**
     * Reads lines of the form key=size:sha1 and skips blank ones. A line without '=' makes
     * substring throw, and one without ':' leaves p[1] out of range, so a malformed manifest
     * aborts main before any mode starts. A repeated key keeps its last value.
     */
    static void loadManifest() throws IOException {
        InputStream in = HeimdallFR.class.getResourceAsStream("/res/manifest.txt");
        if (in == null) throw new IOException("manifest manquant");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, UTF8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            String key = line.substring(0, eq);
            String[] p = line.substring(eq + 1).split(":");
            Entry e = new Entry();
            e.size = Long.parseLong(p[0]);
            e.sha1 = p[1];
            MANIFEST.put(key, e);
        }
        r.close();
    }

    // =====================================================================
    //  CUE
    // =====================================================================

    static class CueFile { String name; String line; }

    /**
     * Collects only the FILE lines of a cue sheet, in order, keeping each raw line. The file name
     * is the text between the first and last double quote, or the second whitespace-separated
     * token when no quoted pair exists: FILE "a b.bin" BINARY gives a b.bin, and FILE x.bin BINARY
     * gives x.bin. ISO-8859-1 maps every byte to one char, so no line fails to decode.
     */
    static List<CueFile> parseCue(File cue) throws IOException {
        List<CueFile> files = new ArrayList<CueFile>();
        BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(cue), Charset.forName("ISO-8859-1")));
        String line;
        while ((line = r.readLine()) != null) {
            String t = line.trim();
            // The match is case-insensitive and made on the trimmed line, so indented FILE lines
            // count too; build uses the same test when rewriting.
            if (!t.toUpperCase().startsWith("FILE ")) continue;
            int a = t.indexOf('"'), b = t.lastIndexOf('"');
            CueFile cf = new CueFile();
            if (a >= 0 && b > a) cf.name = t.substring(a + 1, b);
            else cf.name = t.split("\\s+")[1];
            cf.line = line;
            files.add(cf);
        }
        r.close();
        return files;
    }

    // =====================================================================
    //  SHA-1
    // =====================================================================

    static String hex(byte[] b) {
        // Lowercase two-digit hex per byte; the & 0xff turns a negative byte such as -1 into 255,
        // so it prints as ff rather than as a sign-extended value.
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Hashes the whole file in 1 MiB reads and reports each chunk's length to prog when one is
     * given.
     */
    static String sha1(File f, Progress prog) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        InputStream in = new FileInputStream(f);
        byte[] buf = new byte[1 << 20];
        int n;
        while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
            if (prog != null) prog.add(n);
        }
        in.close();
        return hex(md.digest());
    }

    // =====================================================================
    //  Secteurs Mode 1 : EDC (CRC-32) + ECC Reed-Solomon
    // =====================================================================

    static final int[] EDC_T = new int[256];
    /**
     * EDC_T is a byte-wise lookup table for a reflected CRC using the constant below. F_LUT[i] is
     * i multiplied by 2 in GF(2^8) reduced by 0x11D. B_LUT inverts the mapping i -> i ^ 2i, so
     * B_LUT[x] divides x by 3 in that field.
     */
    static final int[] F_LUT = new int[256], B_LUT = new int[256];
    static {
        // Both field tables are filled in one pass. For i = 0x80, f = 0x100 ^ 0x11D = 0x1D, so
        // F_LUT[0x80] = 0x1D and B_LUT[0x80 ^ 0x1D] = B_LUT[0x9D] = 0x80.
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++)
                r = (r >>> 1) ^ ((r & 1) != 0 ? 0xD8018001 : 0);
            EDC_T[i] = r;
            int f = (i << 1) ^ ((i & 0x80) != 0 ? 0x11D : 0);
            F_LUT[i] = f & 0xff;
            B_LUT[(i ^ f) & 0xff] = i;
        }
    }

    /**
     * CRC over the first len bytes, starting from 0 with no final inversion, with one table lookup
     * per byte. fixSector calls it with 2064, which covers the sync, the header and the 2048 user
     * bytes.
     */
    static int calcEdc(byte[] b, int len) {
        int r = 0;
        for (int i = 0; i < len; i++)
            r = (r >>> 8) ^ EDC_T[(r ^ b[i]) & 0xff];
        return r;
    }

    // Calcul d'un bloc de parite ECC (P ou Q) sur GF(2^8), polynome 0x11D
    static void eccBlock(byte[] s, int major, int minor, int majInc, int minInc, int outOfs) {
        // Computes major parity pairs over a grid of major*minor bytes that starts at offset 12,
        // just after sync and header, stepping minInc per byte and wrapping at size. For each
        // column it accumulates a plain XOR sum (eccB) and a sum weighted by powers of 2 (eccA).
        // From these it derives two parity bytes: d is stored at outOfs+i and d ^ eccB at
        // outOfs+i+major.
        int size = major * minor;
        for (int i = 0; i < major; i++) {
            // Columns start in pairs, one byte apart. In the Q pass, i = 3 starts at 1*86 + 1 = 87
            // and then reads 87, 175, 263 and so on, wrapping once the position passes 2236.
            int pos = (i >> 1) * majInc + (i & 1), eccA = 0, eccB = 0;
            for (int j = 0; j < minor; j++) {
                int b = s[12 + pos] & 0xff;
                pos += minInc;
                // Only Q wraps: its grid holds 52*43 = 2236 bytes. In P, the last column starts at
                // 42*2+1 = 85, and its 24th byte is 85 + 23*86 = 2063, which stays below 2064.
                if (pos >= size) pos -= size;
                eccA ^= b;
                eccB ^= b;
                eccA = F_LUT[eccA];
            }
            int d = B_LUT[F_LUT[eccA] ^ eccB];
            s[outOfs + i] = (byte) d;
            s[outOfs + i + major] = (byte) (d ^ eccB);
        }
    }

    /**
     * Recomputes the Mode 1 trailer of a full 2352-byte sector after its user data changed. The
     * EDC goes little-endian into 2064..2067, followed by eight zero bytes in 2068..2075. P parity
     * fills 2076..2247 (86 pairs = 172 bytes) and Q parity fills 2248..2351 (52 pairs = 104
     * bytes). Sync and header bytes 0..15 are left as read.
     */
    static void fixSector(byte[] s) {
        int edc = calcEdc(s, 2064);
        s[2064] = (byte) edc; s[2065] = (byte) (edc >>> 8);
        s[2066] = (byte) (edc >>> 16); s[2067] = (byte) (edc >>> 24);
        for (int i = 2068; i < 2076; i++) s[i] = 0; // intermediate = zero
        // Order matters here. The P grid covers bytes 12..2075, so the EDC and the zero bytes must
        // already be in place. The Q grid covers 12..2247, which includes the P parity just
        // written.
        eccBlock(s, 86, 24, 2, 86, 2076); // P
        eccBlock(s, 52, 43, 86, 88, 2248); // Q
    }

    // =====================================================================
    //  Chargement du .dif
    // =====================================================================

    static class Run { int off; byte[] data; }

    /**
     * Reads a deflate-compressed resource. It holds a big-endian int sector count, then for each
     * sector an int LBA and an unsigned short run count, then that many runs of (unsigned short
     * offset into user data, unsigned short length, bytes). Returns LBA -> runs. A repeated LBA
     * replaces the earlier list, and a short stream makes the DataInputStream reads throw
     * EOFException.
     */
    static Map<Integer, List<Run>> loadDif(String res) throws IOException {
        InputStream r = HeimdallFR.class.getResourceAsStream(res);
        if (r == null) throw new IOException("donnees manquantes : " + res);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(r)));
        int nsec = in.readInt();
        Map<Integer, List<Run>> m = new HashMap<Integer, List<Run>>();
        for (int i = 0; i < nsec; i++) {
            int lba = in.readInt(), nruns = in.readUnsignedShort();
            List<Run> runs = new ArrayList<Run>();
            for (int j = 0; j < nruns; j++) {
                Run run = new Run();
                run.off = in.readUnsignedShort();
                run.data = new byte[in.readUnsignedShort()];
                in.readFully(run.data);
                runs.add(run);
            }
            m.put(lba, runs);
        }
        in.close();
        return m;
    }

    // =====================================================================
    //  Analyse de l'image source
    // =====================================================================

    static class Source {
        /**
         * dir is the cue's parent folder; every FILE name is resolved against it.
         */
        File cue, dir;
        List<CueFile> files;
        Ver ver;
        /**
         * Sum of the lengths of all track files; used as the progress denominator and for the disk
         * space estimate.
         */
        long totalSize;
        /**
         * ver is null exactly when analysis failed, and error then holds the message.
         */
        String error;
        /**
         * Set when only the sectors to be patched match the original, which makes build skip its
         * final hash check.
         */
        boolean tolerant;   // piste 1 differente de l'originale (tolerance DIFORIG)
        String note;        // avertissement non bloquant
    }

    /**
     * Fills b completely, looping because a single read may return fewer bytes; reaching end of
     * stream before b is full throws.
     */
    static void readFully(InputStream in, byte[] b) throws IOException {
        int o = 0;
        while (o < b.length) {
            int n = in.read(b, o, b.length - o);
            if (n < 0) throw new IOException("Piste 1 tronquée.");
            o += n;
        }
    }

    /**
     * Validates a cue sheet in a fixed order and never throws. Every failure, including a missing
     * manifest key (a NullPointerException), is caught and returned as s.error with s.ver null.
     * The steps are: extension, 21 FILE entries, each file present, track 1 size, SHA-1 of track 1
     * after its first 16 sectors, then version detection from track 8 and size checks of tracks
     * 2..21.
     */
    static Source analyse(File cue, Progress prog) {
        Source s = new Source();
        s.cue = cue;
        s.dir = cue.getAbsoluteFile().getParentFile();
        try {
            if (!cue.getName().toLowerCase().endsWith(".cue"))
                throw new Exception("Ce n'est pas un fichier .cue.");
            s.files = parseCue(cue);
            if (s.files.size() != NTRACKS)
                throw new Exception("Le .cue contient " + s.files.size() + " fichiers au lieu de "
                        + NTRACKS + " : ce n'est pas Heimdall (USA) ou (Europe) en multi-pistes.");
            for (int i = 0; i < s.files.size(); i++) {
                File f = new File(s.dir, s.files.get(i).name);
                if (!f.isFile())
                    throw new Exception("Fichier introuvable pour la piste " + (i + 1) + " : "
                            + s.files.get(i).name);
                s.totalSize += f.length();
            }
            File b1 = new File(s.dir, s.files.get(0).name);
            // The USA.1 size is the only track 1 size accepted, whatever the version later
            // detected.
            if (b1.length() != MANIFEST.get("USA.1").size)
                throw new Exception("Piste 1 : taille inattendue (" + b1.length()
                        + " octets au lieu de " + MANIFEST.get("USA.1").size + ").");
            // SHA-1 du corps utilisateur
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            InputStream in = new BufferedInputStream(new FileInputStream(b1), 1 << 20);
            // Skips 16 sectors of 2352 bytes. build leaves the same range out of its hash with lba
            // >= 16, so both hashes cover the same bytes.
            readFully(in, new byte[16 * 2352]); // en-tetes
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                if (prog != null) prog.add(n);
            }
            in.close();
            String h1 = hex(md.digest());
            // A body matching either patched hash means this patcher's own output was chosen as
            // the source.
            if (h1.equals(MANIFEST.get("USA.pbody").sha1) || h1.equals(MANIFEST.get("PAL.pbody").sha1))
                throw new Exception("Cette image est déjà patchée : utilise l'image officielle, non modifiée.");
            // BODY is the single unpatched body hash; any other value goes through the narrower
            // check below.
            if (!h1.equals(MANIFEST.get("BODY").sha1)) {
                // Tolerance : l'image est acceptee si les donnees utilisateur
                // des secteurs a patcher sont celles d'origine (SHA-1 DIFORIG).
                Map<Integer, List<Run>> origM = loadDif(USA.difRes);
                List<Integer> olbas = new ArrayList<Integer>(origM.keySet());
                Collections.sort(olbas);
                MessageDigest dmd = MessageDigest.getInstance("SHA-1");
                // raf.readFully throws if a listed sector lies past the end of the file, and that
                // message becomes the error.
                RandomAccessFile raf = new RandomAccessFile(b1, "r");
                byte[] sec = new byte[2048];
                for (int lba : olbas) {
                    raf.seek((long) lba * 2352 + 16);
                    raf.readFully(sec);
                    dmd.update(sec);
                }
                raf.close();
                if (!hex(dmd.digest()).equals(MANIFEST.get("DIFORIG").sha1))
                    throw new Exception("Piste 1 non reconnue : ce n'est pas Heimdall (USA) d'origine (ou une conversion de celui-ci).");
                s.tolerant = true;
            }
            // identification de version par la taille de la piste 8
            File track8 = new File(s.dir, s.files.get(7).name);
            // A length equal to the manifest size, or off by exactly 44 bytes either way, counts
            // as a match. For example, a track 8 that is 44 bytes longer than PAL.8 selects PAL.
            for (Ver v : VERS) {
                long d = track8.length() - MANIFEST.get(v.key + ".8").size;
                if (d == 0 || d == 44 || d == -44) s.ver = v;
            }
            // No match is not an error: USA timing is assumed and note is set.
            if (s.ver == null) {
                s.ver = USA;
                s.note = "Voix non reconnues : minutage des sous-titres USA utilisé (réglé pour les voix USA d'origine).";
            }
            // toutes les pistes audio doivent avoir la bonne taille
            for (int i = 2; i <= NTRACKS && s.note == null; i++) {
                File f = new File(s.dir, s.files.get(i - 1).name);
                long ex = MANIFEST.get(s.ver.key + "." + i).size;
                long d = f.length() - ex;
                if (d != 0 && d != 44 && d != -44)
                    throw new Exception("La piste " + i + " n'a pas la taille attendue ("
                            + f.length() + " au lieu de " + ex + " octets).");
            }
        } catch (Exception e) {
            s.ver = null;
            // Some exceptions carry no message, so their toString, which starts with the class
            // name, is shown instead.
            s.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return s;
    }

    // =====================================================================
    //  Creation de l'image
    // =====================================================================

    static File uniqueDir(File parent, String name) {
        // Returns the first name not yet present: name, then "name (2)", "name (3)" and so on. It
        // only checks existence and creates nothing.
        File d = new File(parent, name);
        int n = 2;
        while (d.exists()) d = new File(parent, name + " (" + (n++) + ")");
        return d;
    }

    /**
     * Extension including the dot, taken from the last dot: "t.01.bin" gives ".bin", and a name
     * with no dot gives "".
     */
    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    /**
     * Writes the patched image into out and returns the new cue file. Track 1 is streamed sector
     * by sector, and each patched sector goes through fixSector. Tracks 2..21 are copied byte for
     * byte, then the cue is rewritten. Every file created is recorded in created and every stream
     * opened in open, so any exception closes the streams, deletes the files and tries to remove
     * out before being rethrown.
     */
    static File build(Source src, File out, Progress prog, Log log) throws Exception {
        Ver v = src.ver;
        // mkdirs returns false when the folder already exists, so the isDirectory test accepts an
        // existing folder.
        if (!out.mkdirs() && !out.isDirectory())
            throw new IOException("Impossible de créer le dossier : " + out);
        List<File> created = new ArrayList<File>();
        List<Closeable> open = new ArrayList<Closeable>();
        try {
            log.log("Lecture des données du patch (" + v.shortLabel + ")...");
            Map<Integer, List<Run>> patch = loadDif(v.difRes);
            log.log(patch.size() + " secteurs à réécrire dans la piste 1.");

            String[] outName = new String[NTRACKS];
            // Track 3 with source name "x.bin" becomes "<outName> (Track 03).bin"; each track
            // keeps its own source extension.
            for (int i = 0; i < NTRACKS; i++)
                outName[i] = v.outName + " (Track " + String.format("%02d", i + 1) + ")"
                        + ext(src.files.get(i).name);

            // piste de donnees
            File b1 = new File(src.dir, src.files.get(0).name);
            File b1out = new File(out, outName[0]);
            created.add(b1out);
            log.log("Piste 1 : patch en cours (données du jeu)...");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            InputStream in = new BufferedInputStream(new FileInputStream(b1), 1 << 20);
            open.add(in);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(b1out), 1 << 20);
            open.add(os);
            byte[] sec = new byte[2352];
            long lba = 0;
            int written = 0;
            // Each pass reads one 2352-byte sector; lba counts sectors from 0 and is the key into
            // the patch map.
            while (true) {
                int n = 0;
                while (n < 2352) {
                    int r = in.read(sec, n, 2352 - n);
                    if (r < 0) break;
                    n += r;
                }
                // Zero bytes at a sector boundary is the normal end of file; a partial sector is
                // rejected.
                if (n == 0) break;
                if (n < 2352) throw new IOException("Piste 1 tronquée.");
                List<Run> runs = patch.get((int) lba);
                if (runs != null) {
                    for (Run run : runs)
                        System.arraycopy(run.data, 0, sec, 16 + run.off, run.data.length);
                    fixSector(sec);
                    written++;
                }
                // Hashes sectors from 16 on, after patching. This is the range analyse hashes, so
                // the digest can be compared with the <version>.pbody entry.
                if (lba >= 16) md.update(sec); // donnees utilisateur du corps
                os.write(sec);
                // Progress counts raw bytes. Whole track 1 sectors plus the copied audio bytes add
                // up to totalSize, so the bar ends at 1000.
                prog.add(2352);
                lba++;
            }
            in.close();
            os.close();
            // A patch LBA at or beyond the end of track 1 is never reached in the loop, and this
            // count comparison detects that.
            if (written != patch.size())
                throw new IOException("Patch incomplet (" + written + "/" + patch.size() + ").");
            String h1 = hex(md.digest());
            if (src.tolerant)
                log.log("Piste 1 : " + written + " secteurs patchés (image légèrement différente de l'originale : vérification SHA-1 ignorée).");
            else {
                if (!h1.equals(MANIFEST.get(v.key + ".pbody").sha1))
                    throw new IOException("Vérification de la piste 1 échouée (SHA-1 inattendu).");
                log.log("Piste 1 : " + written + " secteurs patchés, vérification SHA-1 OK.");
            }

            // pistes audio
            for (int i = 1; i < NTRACKS; i++) {
                File fin = new File(src.dir, src.files.get(i).name);
                File fout = new File(out, outName[i]);
                created.add(fout);
                InputStream fi = new BufferedInputStream(new FileInputStream(fin), 1 << 20);
                open.add(fi);
                OutputStream fo = new BufferedOutputStream(new FileOutputStream(fout), 1 << 20);
                open.add(fo);
                byte[] b = new byte[1 << 20];
                int n;
                while ((n = fi.read(b)) > 0) {
                    fo.write(b, 0, n);
                    prog.add(n);
                }
                fi.close();
                fo.close();
                // Lengths are compared after closing, so all buffered bytes have been flushed to
                // disk.
                if (fout.length() != fin.length())
                    throw new IOException("Copie incomplète de la piste " + (i + 1) + ".");
                // Logs at tracks 5, 10, 15 and 20 and at the last track. i counts the audio tracks
                // copied, so track 5 (i = 4) logs "4/20" and track 21 logs "20/20".
                if ((i + 1) % 5 == 0 || i == NTRACKS - 1)
                    log.log("Pistes audio copiées : " + i + "/" + (NTRACKS - 1));
            }

            // .cue
            File cueOut = new File(out, v.outName + ".cue");
            created.add(cueOut);
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(src.cue), Charset.forName("ISO-8859-1")));
            open.add(r);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(cueOut), Charset.forName("ISO-8859-1")));
            open.add(pw);
            String line;
            int idx = 0;
            // Copies every line of the source cue and replaces only the name of each FILE line with
            // outName[idx], in order. An unquoted name (the token after FILE) is replaced by the
            // quoted new name, since output names hold spaces. The FILE test matches the one in
            // parseCue, so idx never exceeds NTRACKS.
            while ((line = r.readLine()) != null) {
                if (line.trim().toUpperCase().startsWith("FILE ")) {
                    int a = line.indexOf('"'), b = line.lastIndexOf('"');
                    if (a >= 0 && b > a)
                        line = line.substring(0, a + 1) + outName[idx] + line.substring(b);
                    else line = line.replaceFirst("(?i)(FILE\\s+)\\S+",
                            "$1\"" + Matcher.quoteReplacement(outName[idx]) + "\"");
                    idx++;
                }
                // CRLF is written explicitly instead of println, so the line ending does not
                // depend on the platform.
                pw.print(line + "\r\n");
            }
            r.close();
            pw.close();
            // PrintWriter keeps write errors to itself, so a failed write (a full disk) is only
            // seen here.
            if (pw.checkError()) throw new IOException("Écriture du .cue échouée.");
            log.log("Fichier .cue écrit : " + cueOut.getName());
            return cueOut;
        } catch (Exception e) {
            // Streams still open are closed first, so the files can be deleted on every system.
            for (Closeable c : open) try { c.close(); } catch (IOException x) { }
            for (File f : created) f.delete();
            // delete on a directory only succeeds when it is empty, so a folder that already held
            // other files is kept.
            out.delete();
            throw e;
        }
    }

    // =====================================================================
    //  Interface graphique
    // =====================================================================

    interface Progress { void add(long n); }
    /**
     * Progress receives byte counts and Log receives status lines. build calls both on its own
     * thread, so GUI implementations must post their UI work to the event thread.
     */
    interface Log { void log(String s); }

    JFrame frame;
    JButton bPick, bCreate, bFolder;
    JLabel vFile, vSize, vStatus, lSpace;
    JTextArea lFolder;
    JRadioButton rUsa, rPal;
    JTextArea desc;
    JTextArea journal;
    JProgressBar bar;
    BufferedImage banner;

    /**
     * source is the last analysis result. parentDir is the folder in which the output folder is
     * created; it is reset to the cue's folder after each successful load.
     */
    Source source;
    File parentDir;
    /**
     * Set while an analysis or a build runs; choose, chooseFolder, create and a file drop do
     * nothing while it is true.
     */
    boolean busy;

    static JLabel label(String s, int style, float size, Color fg) {
        JLabel l = new JLabel(s);
        l.setFont(l.getFont().deriveFont(style, size));
        l.setForeground(fg);
        return l;
    }

    /**
     * Dark panel with a 2-pixel colored line and inner padding. When a title is given, it takes
     * the NORTH slot in the border's color, leaving CENTER for content.
     */
    static class Pnl extends JPanel {
        Pnl(Color border, String title) {
            setLayout(new BorderLayout(0, 6));
            setBackground(BG);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(border, 2),
                    BorderFactory.createEmptyBorder(10, 14, 10, 14)));
            if (title != null) {
                JLabel t = label(title, Font.BOLD, 12.5f, border);
                add(t, BorderLayout.NORTH);
            }
        }
    }

    /**
     * Made opaque with a filled content area so the given background color is painted behind the
     * text.
     */
    static JButton button(String s, Color bg, Color fg) {
        JButton b = new JButton(s);
        b.setBackground(bg);
        b.setForeground(fg);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 12.5f));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        b.setContentAreaFilled(true);
        b.setOpaque(true);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Read-only, wrapping, transparent text area used as a multi-line label.
     */
    static JTextArea note(String s, Color fg, float size) {
        JTextArea t = new JTextArea(s);
        t.setEditable(false);
        t.setFocusable(false);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setOpaque(false);
        t.setForeground(fg);
        t.setFont(t.getFont().deriveFont(Font.PLAIN, size));
        t.setBorder(null);
        return t;
    }

    /**
     * Builds the whole window content: a banner, the image selection panel, three side-by-side
     * panels (description, version, creation), and the journal beside the credits. Each block gets
     * fixed preferred and maximum heights so the vertical BoxLayout does not stretch it. Also
     * wires the three buttons to choose, chooseFolder and create.
     */
    JComponent buildUI() throws IOException {
        InputStream bi = HeimdallFR.class.getResourceAsStream("/res/banner.png");
        // A missing banner resource leaves banner null; scaled then supplies a blank image of the
        // same size, so the layout does not change.
        banner = bi != null ? ImageIO.read(bi) : null;

        JPanel root = new JPanel();
        root.setBackground(BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

        // --- bandeau
        Pnl ban = new Pnl(GOLD, null);
        ban.setBackground(BANNER_BG);
        ban.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(GOLD, 2),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        ban.setLayout(new BorderLayout());
        JLabel bimg = new JLabel(new ImageIcon(scaled(banner, 300, 167)));
        ban.add(bimg, BorderLayout.WEST);
        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        txt.add(Box.createVerticalGlue());
        JLabel l1 = label("MEGA-CD  \u25cf  SEGA CD", Font.BOLD, 14f, WHITE);
        l1.setAlignmentX(0.5f);
        JLabel l2 = label("TRADUCTION", Font.BOLD | Font.ITALIC, 38f, Color.WHITE);
        l2.setAlignmentX(0.5f);
        JLabel l3 = label("FRAN\u00c7AISE", Font.BOLD | Font.ITALIC, 38f, Color.WHITE);
        l3.setAlignmentX(0.5f);
        JPanel ln = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        ln.setOpaque(false);
        ln.add(label("PATCHER", Font.BOLD, 16f, GOLD));
        ln.add(label("EQUIPE EXEMPLE", Font.BOLD, 16f, Color.WHITE));
        ln.setAlignmentX(0.5f);
        ln.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        txt.add(l1);
        txt.add(l2);
        txt.add(l3);
        txt.add(Box.createVerticalStrut(2));
        txt.add(ln);
        txt.add(Box.createVerticalGlue());
        ban.add(txt, BorderLayout.CENTER);
        ban.add(Box.createHorizontalStrut(0), BorderLayout.EAST);
        ban.setPreferredSize(new Dimension(978, 177));
        ban.setMaximumSize(new Dimension(Integer.MAX_VALUE, 177));
        root.add(ban);

        root.add(Box.createVerticalStrut(10));

        // --- carre 1 : selection de l'image
        Pnl p1 = new Pnl(RED, "1. S\u00c9LECTION DE L'IMAGE OFFICIELLE");
        JPanel pick = new JPanel(new GridBagLayout());
        pick.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        bPick = button("Choisir le .cue de Heimdall (USA / Europe)", RED, Color.WHITE);
        // The pick button spans the three label rows in column 0.
        g.gridx = 0; g.gridy = 0; g.gridheight = 3; g.anchor = GridBagConstraints.NORTHWEST;
        g.insets = new Insets(6, 0, 0, 22);
        pick.add(bPick, g);
        g.gridheight = 1;
        g.insets = new Insets(2, 0, 2, 40);
        String[] keys = { "Fichier s\u00e9lectionn\u00e9 :", "Taille :", "Statut :" };
        vFile = label("\u2014", Font.PLAIN, 12f, GREY);
        vSize = label("\u2014", Font.PLAIN, 12f, GREY);
        vStatus = label("Aucune image s\u00e9lectionn\u00e9e", Font.PLAIN, 12f, GREY);
        JLabel[] vals = { vFile, vSize, vStatus };
        g.fill = GridBagConstraints.HORIZONTAL;
        // Rows 0..2 hold a bold key in column 1 and a value label in column 2, which takes any
        // extra width.
        for (int i = 0; i < 3; i++) {
            g.gridx = 1; g.gridy = i; g.weightx = 0; g.insets = new Insets(5, 0, 5, 30);
            pick.add(label(keys[i], Font.BOLD, 12f, WHITE), g);
            g.gridx = 2; g.weightx = 1; g.insets = new Insets(5, 0, 5, 10);
            pick.add(vals[i], g);
        }
        JLabel thumb = new JLabel(new ImageIcon(scaled(banner, 150, 84)));
        thumb.setBorder(BorderFactory.createLineBorder(RED, 1));
        g.gridx = 3; g.gridy = 0; g.gridheight = 3; g.weightx = 0;
        g.fill = GridBagConstraints.NONE;
        g.anchor = GridBagConstraints.EAST;
        g.insets = new Insets(0, 0, 0, 0);
        pick.add(thumb, g);
        p1.add(pick, BorderLayout.CENTER);
        p1.setPreferredSize(new Dimension(978, 134));
        p1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 134));
        root.add(p1);

        root.add(Box.createVerticalStrut(10));

        // --- rangee 2, 3, 4
        JPanel row = new JPanel(new GridLayout(1, 3, 10, 0));
        row.setOpaque(false);

        // carre 2
        Pnl p2 = new Pnl(GOLD, "2. CE QUI A \u00c9T\u00c9 FAIT");
        JEditorPane ed = new JEditorPane("text/html",
                "<html><body style='font-family:SansSerif;font-size:10px;color:#f2f2f2'>"
                + "<b><font color='#ffd800'>Traduction fran\u00e7aise :</font></b><br>"
                + "\u2022 Tous les textes du jeu (sans accents : la police d'origine n'en a pas)<br>"
                + "\u2022 Images \u00e0 texte redessin\u00e9es : mort, fin, menus, \u00ab Lecture\u2026 \u00bb, \u00ab TRICHE \u00bb<br>"
                + "\u2022 35 sous-titres dans les 13 cin\u00e9matiques, cal\u00e9s sur les voix<br>"
                + "\u2022 \u00c9cran de cr\u00e9dit Equipe Exemple (3 s)<br>"
                + "\u2022 Menu titre : option \u00ab Triche OUI/NON \u00bb (invincibilit\u00e9), active jusqu'\u00e0 l'extinction de la console<br>"
                + "<b><font color='#ffd800'>Versions :</font></b><br>"
                + "\u2022 USA : NTSC 60 Hz, BIOS USA<br>"
                + "\u2022 Europe : PAL 50 Hz, BIOS europ\u00e9en<br>"
                + "<b><font color='#ffd800'>Image de sortie :</font></b><br>"
                + "\u2022 Nouveau .cue + toutes les pistes r\u00e9\u00e9crites"
                + "</body></html>");
        ed.setEditable(false);
        ed.setOpaque(false);
        ed.setFocusable(false);
        ed.setBorder(null);
        p2.add(ed, BorderLayout.CENTER);
        row.add(p2);

        // carre 3
        Pnl p3 = new Pnl(GOLD, "3. VERSION \u00c0 CR\u00c9ER");
        JPanel box3 = new JPanel();
        box3.setOpaque(false);
        box3.setLayout(new BoxLayout(box3, BoxLayout.Y_AXIS));
        box3.add(Box.createVerticalStrut(8));
        JLabel vt = label("Version de jeu", Font.BOLD, 12f, GOLD);
        vt.setAlignmentX(0);
        box3.add(vt);
        box3.add(Box.createVerticalStrut(8));
        // Both radios start disabled. loaded enables and selects only the detected version, and
        // build reads source.ver, not the radio state.
        rUsa = radio("\u00c9tats-Unis \u2013 NTSC 60 Hz (BIOS USA)");
        rPal = radio("Europe \u2013 PAL 50 Hz (BIOS europ\u00e9en)");
        ButtonGroup grp = new ButtonGroup();
        grp.add(rUsa);
        grp.add(rPal);
        box3.add(rUsa);
        box3.add(Box.createVerticalStrut(6));
        box3.add(rPal);
        box3.add(Box.createVerticalStrut(14));
        desc = note("Choisis d'abord ton image officielle : la version (USA ou Europe) est reconnue automatiquement.",
                GREY, 12f);
        desc.setAlignmentX(0);
        box3.add(desc);
        p3.add(box3, BorderLayout.CENTER);
        row.add(p3);

        // carre 4
        Pnl p4 = new Pnl(GREEN, "4. CR\u00c9ATION");
        JPanel box4 = new JPanel();
        box4.setOpaque(false);
        box4.setLayout(new BoxLayout(box4, BoxLayout.Y_AXIS));
        box4.add(Box.createVerticalStrut(14));
        bCreate = button("\u25b6  CR\u00c9ER MON JEU", GREEN, Color.WHITE);
        bCreate.setAlignmentX(0);
        bCreate.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        // Stays disabled until loaded accepts an image.
        bCreate.setEnabled(false);
        box4.add(bCreate);
        box4.add(Box.createVerticalStrut(8));
        // Range 0..1000, so progress is shown in tenths of a percent.
        bar = new JProgressBar(0, 1000);
        bar.setBackground(new Color(0x15151C));
        bar.setForeground(GREEN);
        bar.setBorder(BorderFactory.createLineBorder(new Color(0x7FA6C9), 1));
        bar.setAlignmentX(0);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        bar.setPreferredSize(new Dimension(200, 18));
        box4.add(bar);
        box4.add(Box.createVerticalStrut(8));
        lFolder = note("Dossier de sortie : \u2014", WHITE, 11.5f);
        lFolder.setAlignmentX(0);
        lFolder.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        box4.add(lFolder);
        box4.add(Box.createVerticalStrut(8));
        bFolder = button("Changer le dossier\u2026", new Color(0x2A2A33), WHITE);
        bFolder.setBorder(BorderFactory.createEmptyBorder(7, 16, 7, 16));
        bFolder.setAlignmentX(0);
        bFolder.setEnabled(false);
        box4.add(bFolder);
        box4.add(Box.createVerticalStrut(8));
        // Placeholder figure until loaded replaces it with one computed from the measured size.
        lSpace = label("Espace n\u00e9cessaire : environ 230 Mo", Font.PLAIN, 11.5f, WHITE);
        lSpace.setAlignmentX(0);
        box4.add(lSpace);
        box4.add(Box.createVerticalStrut(8));
        JTextArea nt = note("Une nouvelle image multi-BIN + CUE est cr\u00e9\u00e9e dans un nouveau dossier. "
                + "Ton image officielle n'est jamais modifi\u00e9e.", GREY, 12f);
        nt.setAlignmentX(0);
        box4.add(nt);
        p4.add(box4, BorderLayout.CENTER);
        row.add(p4);
        row.setPreferredSize(new Dimension(978, 427));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 427));
        root.add(row);

        root.add(Box.createVerticalStrut(10));

        // --- rangee 5
        JPanel row5 = new JPanel(new GridLayout(1, 2, 12, 0));
        row5.setOpaque(false);
        Pnl j = new Pnl(RED, "JOURNAL");
        // log compares the text with this placeholder to clear it on the first message.
        journal = new JTextArea("En attente.");
        journal.setEditable(false);
        journal.setOpaque(false);
        journal.setForeground(new Color(0xD0D0D8));
        journal.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        journal.setLineWrap(true);
        journal.setWrapStyleWord(true);
        JScrollPane scroll = new JScrollPane(journal);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        j.add(scroll, BorderLayout.CENTER);
        row5.add(j);
        Pnl cr = new Pnl(RED, "CR\u00c9DITS");
        JEditorPane ecr = new JEditorPane("text/html",
                "<html><body style='font-family:SansSerif;font-size:10px;color:#f2f2f2'>"
                + "Traduction fran\u00e7aise, sous-titrage, portage PAL et patcher :<br>"
                + "<b><font color='#ffd800'>Equipe Exemple</font></b><br><br>"
                + "Le patcher ne contient aucun jeu commercial : il faut ton propre dump de Heimdall (USA) ou (Europe)."
                + "</body></html>");
        ecr.setEditable(false);
        ecr.setOpaque(false);
        ecr.setFocusable(false);
        ecr.setBorder(null);
        cr.add(ecr, BorderLayout.CENTER);
        row5.add(cr);
        row5.setPreferredSize(new Dimension(978, 139));
        row5.setMaximumSize(new Dimension(Integer.MAX_VALUE, 139));
        root.add(row5);

        // actions
        bPick.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { choose(); }
        });
        bFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { chooseFolder(); }
        });
        bCreate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { create(); }
        });
        return root;
    }

    /**
     * Radios start disabled and left-aligned for the vertical box.
     */
    JRadioButton radio(String s) {
        JRadioButton b = new JRadioButton(s);
        b.setOpaque(false);
        b.setForeground(WHITE);
        b.setFont(b.getFont().deriveFont(Font.PLAIN, 12.5f));
        b.setFocusPainted(false);
        b.setEnabled(false);
        b.setAlignmentX(0);
        return b;
    }

    /**
     * Always returns a new RGB image of exactly w x h. The source is stretched with bicubic
     * interpolation and its aspect ratio is not kept. A null source gives a blank black image of
     * that size.
     */
    static Image scaled(BufferedImage img, int w, int h) {
        if (img == null) return new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = o.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return o;
    }

    /**
     * May be called from any thread, because the append is posted to the event thread. The first
     * message replaces the placeholder, and the caret moves to the end so the view scrolls to the
     * latest line.
     */
    void log(final String s) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (journal.getText().equals("En attente.")) journal.setText("");
                journal.append(s + "\n");
                journal.setCaretPosition(journal.getDocument().getLength());
            }
        });
    }

    /**
     * Opens a cue file chooser and passes the chosen file to load.
     */
    void choose() {
        if (busy) return;
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choisir le .cue de Heimdall (USA ou Europe)");
        fc.setFileFilter(new FileNameExtensionFilter("Image CD (*.cue)", "cue"));
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
            load(fc.getSelectedFile());
    }

    void chooseFolder() {
        if (busy) return;
        // Opens in the current parentDir; choosing a folder changes only where the next output
        // folder is created.
        JFileChooser fc = new JFileChooser(parentDir);
        fc.setDialogTitle("Dossier dans lequel cr\u00e9er la nouvelle image");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            parentDir = fc.getSelectedFile();
            updateFolder();
        }
    }

    void updateFolder() {
        // Shows the folder name create would use now, and does nothing until an image is
        // recognized and a folder is known. create calls uniqueDir again, so the name shown and
        // the name used can differ if a folder appears in between.
        if (source == null || source.ver == null || parentDir == null) return;
        lFolder.setText("Dossier de sortie : " + uniqueDir(parentDir, source.ver.outName).getName()
                + "\n(dans " + parentDir.getPath() + ")");
    }

    /**
     * Escapes only & and < before the error text is wrapped in <html> for a JLabel, so file names
     * in messages are not read as markup.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Runs analyse on a new thread so hashing a large track does not freeze the window, then
     * passes the result to loaded on the event thread. busy blocks other actions meanwhile, and no
     * progress callback is passed.
     */
    void load(final File cue) {
        busy = true;
        bCreate.setEnabled(false);
        vFile.setText(cue.getName());
        vSize.setText("\u2014");
        vStatus.setForeground(GREY);
        vStatus.setText("Vérification en cours\u2026");
        log("Analyse de " + cue.getName() + "...");
        new Thread(new Runnable() {
            public void run() {
                final Source s = analyse(cue, null);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { loaded(s); }
                });
            }
        }).start();
    }

    /**
     * Applies an analysis result on the event thread. On failure it clears the version display and
     * disables creation. On success it shows the size and space estimate, selects the detected
     * version, resets parentDir to the cue's folder and enables creation. Called from load, and
     * directly by the screenshot mode.
     */
    void loaded(Source s) {
        busy = false;
        source = s;
        if (s.cue != null) vFile.setText(s.cue.getName());
        bPick.setEnabled(true);
        if (s.ver == null) {
            vStatus.setForeground(new Color(0xFF6060));
            vStatus.setText("<html>" + esc(s.error) + "</html>");
            vSize.setText("\u2014");
            rUsa.setSelected(false);
            rPal.setSelected(false);
            rUsa.setEnabled(false);
            rPal.setEnabled(false);
            bCreate.setEnabled(false);
            bFolder.setEnabled(false);
            desc.setText("Choisis d'abord ton image officielle : la version (USA ou Europe) est reconnue automatiquement.");
            log("ERREUR : " + s.error);
            return;
        }
        vStatus.setForeground(new Color(0x4CD97B));
        vStatus.setText("reconnu \u2714  " + s.ver.label);
        // A totalSize of 241,172,480 bytes is 230 MiB and shows "230 Mo"; the space line adds 5
        // and shows "235".
        vSize.setText(String.format("%.0f Mo (%d pistes)", s.totalSize / 1048576.0, NTRACKS));
        lSpace.setText(String.format("Espace n\u00e9cessaire : environ %.0f Mo", s.totalSize / 1048576.0 + 5));
        rUsa.setEnabled(s.ver == USA);
        rPal.setEnabled(s.ver == PAL);
        rUsa.setSelected(s.ver == USA);
        rPal.setSelected(s.ver == PAL);
        if (s.ver == USA)
            desc.setText("Version am\u00e9ricaine, NTSC 60 Hz. Le jeu d\u00e9marre sur un Sega CD am\u00e9ricain "
                    + "(BIOS USA). Sous-titres cal\u00e9s sur les voix d'origine.");
        else
            desc.setText("Version europ\u00e9enne, PAL 50 Hz. Le jeu d\u00e9marre sur un Mega-CD europ\u00e9en "
                    + "(BIOS europ\u00e9en). Sous-titres recal\u00e9s sur les voix de cette version.");
        desc.setForeground(WHITE);
        parentDir = s.dir;
        bFolder.setEnabled(true);
        bCreate.setEnabled(true);
        updateFolder();
        log("Image reconnue : " + s.ver.label);
        if (s.note != null) log("ATTENTION : " + s.note);
    }

    void create() {
        // Starts build on a SwingWorker, using the output folder picked at this moment. Every
        // button stays disabled until done runs on the event thread.
        if (busy || source == null || source.ver == null) return;
        busy = true;
        bCreate.setEnabled(false);
        bPick.setEnabled(false);
        bFolder.setEnabled(false);
        bar.setValue(0);
        final Source s = source;
        final File out = uniqueDir(parentDir, s.ver.outName);
        final long total = s.totalSize;
        log("Création de l'image dans : " + out.getPath());
        new SwingWorker<File, Void>() {
            long done;
            protected File doInBackground() throws Exception {
                return build(s, out, new Progress() {
                    public void add(long n) {
                        done += n;
                        // Progress in thousandths of totalSize: after 120,586,240 of 241,172,480
                        // bytes, pct is 500. Each call posts a bar update to the event thread.
                        final int pct = (int) (done * 1000 / total);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() { bar.setValue(pct); }
                        });
                    }
                }, new Log() {
                    public void log(String m) { HeimdallFR.this.log(m); }
                });
            }
            // Runs on the event thread and re-enables the buttons first, so they come back
            // whatever the outcome.
            protected void done() {
                busy = false;
                bPick.setEnabled(true);
                bFolder.setEnabled(true);
                bCreate.setEnabled(true);
                try {
                    // get rethrows a failure from doInBackground wrapped in an ExecutionException,
                    // hence the unwrapping of the cause below.
                    File cue = get();
                    bar.setValue(1000);
                    log("TERMIN\u00c9 : charge " + cue.getName() + " dans ton \u00e9mulateur.");
                    JOptionPane.showMessageDialog(frame,
                            "Ton jeu est pr\u00eat !\n\n" + cue.getPath()
                                    + "\n\nCharge ce .cue dans ton \u00e9mulateur (BIOS "
                                    + (s.ver == PAL ? "europ\u00e9en" : "USA") + ").",
                            "Heimdall FR", JOptionPane.INFORMATION_MESSAGE);
                    // The folder just created now exists, so the displayed name moves on to the
                    // next free one.
                    updateFolder();
                } catch (Exception e) {
                    Throwable t = e.getCause() != null ? e.getCause() : e;
                    bar.setValue(0);
                    String m = t.getMessage() != null ? t.getMessage() : t.toString();
                    // A disk-full IOException is recognized only by the word "space" in its
                    // message, which is then replaced with a French one.
                    if (t instanceof IOException && m.toLowerCase().contains("space")) m = "Espace disque insuffisant.";
                    log("ERREUR : " + m);
                    JOptionPane.showMessageDialog(frame, m, "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // =====================================================================
    //  Point d'entree
    // =====================================================================

    void show() throws Exception {
        // Builds and shows the fixed-size window and makes it accept dropped files; must run on
        // the event thread.
        frame = new JFrame("Heimdall FR \u2013 Patcher v" + VERSION + " \u2013 Equipe Exemple");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JComponent root = buildUI();
        frame.setContentPane(root);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        // A drop loads the first file of the list; other files and any exception during the drop
        // are ignored.
        new DropTarget(frame, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent ev) {
                try {
                    ev.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> fs = (List<File>) ev.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    if (!fs.isEmpty() && !busy) load(fs.get(0));
                } catch (Exception e) { }
            }
        });
        frame.setVisible(true);
    }

    /**
     * Selects the cross-platform look and feel and overrides some defaults. It runs before any
     * window is built, so the components pick up these values.
     */
    static void setupLaf() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) { }
        UIManager.put("Button.disabledText", new Color(0x8A8A94));
        UIManager.put("RadioButton.disabledText", new Color(0x6C6C76));
        UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
        UIManager.put("ProgressBar.selectionBackground", Color.WHITE);
        UIManager.put("OptionPane.background", new Color(0x1A1A22));
        UIManager.put("Panel.background", new Color(0x1A1A22));
        UIManager.put("OptionPane.messageForeground", Color.WHITE);
    }

    public static void main(String[] args) throws Exception {
        // The manifest is loaded before any mode, because analyse and build read MANIFEST; a
        // missing or malformed manifest ends the program with that exception.
        loadManifest();
        if (args.length == 0) {
            // ---- mode interface graphique
            setupLaf();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try { new HeimdallFR().show(); } catch (Exception e) { e.printStackTrace(); }
                }
            });
        } else if (args[0].equals("--shot")) {
            // ---- capture d'ecran : --shot out.png [chemin/vers.cue]
            setupLaf();
            final String png = args[1];
            final String cue = args.length > 2 ? args[2] : null;
            // Screenshot mode, taking args[1] as the PNG path. On the event thread it builds the
            // window, optionally analyses the given cue synchronously and applies it through
            // loaded, then paints the content pane into the image. The process exits with 0, or
            // with 1 on any error.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        HeimdallFR h = new HeimdallFR();
                        h.show();
                        if (cue != null) h.loaded(analyse(new File(cue), null));
                        Thread.sleep(300);
                        BufferedImage img = new BufferedImage(
                                h.frame.getContentPane().getWidth(),
                                h.frame.getContentPane().getHeight(),
                                BufferedImage.TYPE_INT_RGB);
                        h.frame.getContentPane().paint(img.getGraphics());
                        ImageIO.write(img, "png", new File(png));
                        System.exit(0);
                    } catch (Exception e) { e.printStackTrace(); System.exit(1); }
                }
            });
        } else {
            // ---- mode ligne de commande : java -jar HeimdallFR.jar [-o out] "x.cue"
            File outDir = null, cue = null;
            // "-o" takes the next argument as the output parent folder; every other argument is
            // taken as the cue, so the last one wins.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") && i + 1 < args.length) outDir = new File(args[++i]);
                else cue = new File(args[i]);
            }
            if (cue == null) {
                System.out.println("Usage : java -jar HeimdallFR.jar [-o dossier] \"Heimdall (USA).cue\"");
                // Exits with 2 when no cue is given and with 1 for an unrecognized image; a build
                // failure leaves main as an exception.
                System.exit(2);
            }
            long t0 = System.currentTimeMillis();
            Source s = analyse(cue, null);
            if (s.ver == null) {
                System.err.println("ERREUR : " + s.error);
                System.exit(1);
            }
            System.out.println("Image reconnue : " + s.ver.label);
            if (s.note != null) System.out.println("ATTENTION : " + s.note);
            // Without -o, the output folder is created next to the cue.
            if (outDir == null) outDir = s.dir;
            File out = uniqueDir(outDir, s.ver.outName);
            final long[] done = { 0 };
            File r = build(s, out, new Progress() {
                public void add(long n) { done[0] += n; }
            }, new Log() {
                public void log(String m) { System.out.println(m); }
            });
            System.out.println("OK : " + r.getPath() + " ("
                    + ((System.currentTimeMillis() - t0) / 1000) + " s)");
        }
    }
}
