/*
 * Runs the program through its three jobs and compares the results with values the test works out
 * itself. For main, track 1 is rebuilt separately: each version's .dif runs are applied sector by
 * sector and the sector is passed through fixSector, then the output files must match byte for
 * byte, and tracks 2 to 21 must be unchanged copies. Refusals and the --shot screenshot run in a
 * child JVM, so exit codes and streams can be checked. The window test clicks through the UI with
 * find, dialog and chooseWith, which poll from the test thread while the event thread sits in a
 * modal dialog.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test per job of the program: command line, screenshot mode and window. */
public class HeimdallFRJobsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs once before any test of the class, so every test starts with the manifest already
     * loaded.
     */
    @BeforeClass public static void manifest() throws Exception { HeimdallFR.loadManifest(); }

    static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    @Test public void commandLineWritesPatchedImage() throws Exception {
        for (HeimdallFR.Ver v : HeimdallFR.VERS) {
            File cue = StandInImage.make(tmp.newFolder(), v.key), out = tmp.newFolder();
            HeimdallFR.main(new String[] { "-o", out.getPath(), cue.getPath() });
            File dir = new File(out, v.outName);
            // 22 entries means the 21 track files plus the one cue sheet, which are the files
            // checked below.
            assertEquals(22, dir.list().length);
            // Expected track 1: the source with the version's runs applied to the listed sectors.
            byte[] t1 = read(HeimdallFRRulesTest.track(cue, 1));
            for (Map.Entry<Integer, List<HeimdallFR.Run>> e : HeimdallFR.loadDif(v.difRes).entrySet()) {
                byte[] sec = new byte[2352];
                // A key is a sector number within track 1, so its bytes start at key * 2352; for
                // example, sector 22 starts at byte 51744.
                System.arraycopy(t1, e.getKey() * 2352, sec, 0, 2352);
                for (HeimdallFR.Run r : e.getValue())
                    System.arraycopy(r.data, 0, sec, 16 + r.off, r.data.length);
                // A patched sector's EDC and ECC no longer match its data, so they are recomputed
                // before the sector is copied back.
                HeimdallFR.fixSector(sec);
                System.arraycopy(sec, 0, t1, e.getKey() * 2352, 2352);
            }
            assertArrayEquals(t1, read(new File(dir, v.outName + " (Track 01).bin")));
            for (int n = 2; n <= 21; n++)
                assertArrayEquals(read(HeimdallFRRulesTest.track(cue, n)),
                        read(new File(dir, String.format("%s (Track %02d).bin", v.outName, n))));
            String in = new String(read(cue), "ISO-8859-1");
            // The output cue must equal the input except that track file names carry the output
            // name and LF line ends become CRLF.
            assertEquals(in.replace("Image (Track", v.outName + " (Track").replace("\n", "\r\n"),
                    new String(read(new File(dir, v.outName + ".cue")), "ISO-8859-1"));
            // A second run into the same folder must not overwrite the first; it writes to a
            // folder with a " (2)" suffix instead.
            HeimdallFR.main(new String[] { "-o", out.getPath(), cue.getPath() });
            assertTrue(new File(out, v.outName + " (2)/" + v.outName + ".cue").isFile());
        }
        // A cue that names its track files without quotes: the new cue names the written files.
        File cue = StandInImage.make(tmp.newFolder(), "USA"), out = tmp.newFolder();
        // The tracks become t1.bin to t21.bin; the regex drops the quotes and a leading zero, so
        // "Image (Track 05).bin" becomes t5.bin.
        for (int n = 1; n <= 21; n++)
            HeimdallFRRulesTest.track(cue, n).renameTo(new File(cue.getParentFile(), "t" + n + ".bin"));
        StandInImage.write(cue, new String(read(cue), "ISO-8859-1")
                .replaceAll("\"Image \\(Track 0?(\\d+)\\)\\.bin\"", "t$1.bin").getBytes("ISO-8859-1"));
        HeimdallFR.main(new String[] { "-o", out.getPath(), cue.getPath() });
        File dir = new File(out, HeimdallFR.USA.outName);
        List<HeimdallFR.CueFile> fs = HeimdallFR.parseCue(new File(dir, HeimdallFR.USA.outName + ".cue"));
        assertEquals(21, fs.size());
        // Each name in the new cue must resolve to a file written beside it.
        for (HeimdallFR.CueFile f : fs) assertTrue(f.name, new File(dir, f.name).isFile());
    }

    /** Runs the program in a child JVM; returns exit code, stdout and stderr. */
    String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        // The classpath is the location HeimdallFR was loaded from, so the child runs the same
        // compiled classes as this test.
        cmd.add(new File(HeimdallFR.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add("HeimdallFR");
        for (String a : args) cmd.add(a);
        File o = tmp.newFile(), e = tmp.newFile();
        // Output goes to files rather than pipes, so the child can never stall on a full pipe
        // while waitFor waits.
        Process p = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start();
        int rc = p.waitFor();
        return new String[] { "" + rc, new String(read(o), "UTF-8"), new String(read(e), "UTF-8") };
    }

    @Test public void commandLineRefusals() throws Exception {
        // With -o given but no cue, the expected result is exit code 2 and the usage text on
        // stdout.
        String[] r = run("-o", "x");
        assertEquals("2", r[0]);
        assertTrue(r[1], r[1].startsWith("Usage : java -jar HeimdallFR.jar"));
        File cue = StandInImage.make(tmp.newFolder(), "USA");
        // A .bin given in place of a cue must give exit code 1 and an error on stderr.
        r = run(HeimdallFRRulesTest.track(cue, 1).getPath());
        assertEquals("1", r[0]);
        assertTrue(r[2], r[2].startsWith("ERREUR : Ce n'est pas un fichier .cue."));
    }

    @Test public void screenshotOfWindowSize() throws Exception {
        File png = new File(tmp.getRoot(), "shot.png");
        String[] r = run("--shot", png.getPath(), StandInImage.make(tmp.newFolder(), "PAL").getPath());
        assertEquals(r[2], "0", r[0]);
        BufferedImage img = ImageIO.read(png);
        HeimdallFR.setupLaf();
        // The PNG must have the preferred size of the UI built in this JVM after the same
        // look-and-feel setup.
        Dimension d = new HeimdallFR().buildUI().getPreferredSize();
        assertEquals(d, new Dimension(img.getWidth(), img.getHeight()));
    }

    /**
     * Depth-first search that checks c itself first, then returns the first match in child order,
     * or null when none matches.
     */
    static <T> T find(Component c, Class<T> k) {
        if (k.isInstance(c)) return k.cast(c);
        if (c instanceof Container)
            for (Component x : ((Container) c).getComponents()) {
                T t = find(x, k);
                if (t != null) return t;
            }
        return null;
    }

    /** Waits for a shown dialog holding a component of class k. */
    static JDialog dialog(Class<?> k) throws Exception {
        // Polls 200 times at 50 ms intervals, about ten seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(w, k) != null) return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("pas de dialogue " + k.getSimpleName());
    }

    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Clicks b later, since it opens a modal dialog, then approves f in the chooser it shows. */
    static void chooseWith(final JButton b, final File f) throws Exception {
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
        // The dialog is looked up from the test thread while the event thread is inside the
        // button's modal chooser.
        final JFileChooser fc = find(dialog(JFileChooser.class), JFileChooser.class);
        edt(new Runnable() { public void run() { fc.setSelectedFile(f); fc.approveSelection(); } });
    }

    @Test public void windowLoadsAndCreates() throws Exception {
        HeimdallFR.setupLaf();
        final HeimdallFR h = new HeimdallFR();
        edt(new Runnable() { public void run() {
            try { h.show(); } catch (Exception e) { throw new RuntimeException(e); }
        } });
        chooseWith(h.bPick, StandInImage.make(tmp.newFolder(), "USA"));
        // The status text is polled for about ten seconds until it reports that the image was
        // recognized.
        for (int i = 0; i < 200 && !h.vStatus.getText().startsWith("reconnu"); i++) Thread.sleep(50);
        assertEquals("reconnu \u2714  " + HeimdallFR.USA.label, h.vStatus.getText());
        // A USA image must select only the USA button and enable creation.
        assertTrue(h.rUsa.isSelected() && !h.rPal.isSelected() && h.bCreate.isEnabled());
        File parent = tmp.newFolder();
        chooseWith(h.bFolder, parent);
        // An empty invokeAndWait returns only after events queued before it have run, so the label
        // is read after its update.
        edt(new Runnable() { public void run() { } });
        assertEquals("Dossier de sortie : Heimdall FR (USA)\n(dans " + parent.getPath() + ")",
                h.lFolder.getText());
        // invokeLater again, because this click ends in a modal message dialog.
        SwingUtilities.invokeLater(new Runnable() { public void run() { h.bCreate.doClick(); } });
        final JDialog d = dialog(JOptionPane.class);
        assertTrue(String.valueOf(find(d, JOptionPane.class).getMessage()).startsWith("Ton jeu est pr\u00eat"));
        edt(new Runnable() { public void run() { d.dispose(); } });
        // A second empty round lets the work the handler queued before the dialog closed finish
        // before the bar and journal are read.
        edt(new Runnable() { public void run() { } });
        assertEquals(1000, h.bar.getValue());
        String[] lines = h.journal.getText().split("\n");
        assertTrue(lines[lines.length - 1].startsWith("TERMIN\u00c9"));
        assertTrue(new File(parent, "Heimdall FR (USA)/Heimdall FR (USA).cue").isFile());
        // The frame is disposed so that no window stays open for later tests.
        edt(new Runnable() { public void run() { h.frame.dispose(); } });
    }
}
