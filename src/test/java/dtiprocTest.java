import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each of dtiproc's jobs through new dtiproc(args) on acquisitions made here from one known
 * tensor: eigenvalues 1.6, 0.6 and 0.2 (x 1e-3 mm²/s) along (1,2,2)/3, (2,1,-2)/3 and
 * (2,-2,1)/3, so ADC 0.8e-3 and FA 0.72597. Slice k holds that tensor divided by k + 1.
 */
public class dtiprocTest {

    @Rule
    public		TemporaryFolder			folder = new TemporaryFolder();

    // xx, yy, zz, xy, xz, yz of the tensor, in 1e-3 mm²/s.
    private		static final double[]	TENSOR = { 4.8 / 9, 7.8 / 9, 1.0, 0.4, 1.2 / 9, 4.8 / 9 };
    private		static final double		FA = 0.72597;
    private		static final double		ADC = 0.8e-3;
    private		static final double[][]	DIRECTIONS = { {1, 0, 1}, {-1, 0, 1}, {0, 1, 1}, {0, 1, -1}, {1, 1, 0}, {-1, 1, 0} };

    /**
     * Writes name.PAR, name.REC and name.dpf: slices of 3 rows by 4 columns, voxel (i, j) with
     * b=0 signal 1000 (1 + 4i + j); per slice b_zeros b=0 images (RI 100, RS 2, SS 1), one image
     * per direction at b = 1000 (RI 0, RS 2, SS 4) and an isotropic image, listed image by image
     * with the slices inside. Returns the REC and dpf paths.
     */
    private String[] acquisition(String name, int slices, int b_zeros, double[][] directions) throws IOException {
        StringBuilder	par = new StringBuilder("# made by the test\n.    Max. number of slices/locations : " + slices + "\n");
        StringBuilder	dpf = new StringBuilder();
        int				images = b_zeros + directions.length + 1;
        ByteBuffer		rec = ByteBuffer.allocate(images * slices * 12 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int n = 0; n < images; n++) {
            boolean		b_zero = n < b_zeros;
            double[]	g = b_zero ? new double[3] : (n - b_zeros < directions.length ? directions[n - b_zeros] : null);
            if (g != null) {
                dpf.append(n + ": " + g[0] + ", " + g[1] + ", " + g[2] + "\n");
            }
            double		ri = b_zero ? 100 : 0, ss = b_zero ? 1 : 4, b = b_zero ? 0 : 1000;
            for (int k = 0; k < slices; k++) {
                par.append(String.format(" %d 1 1 1 0 2 %d 16 100 4 3 %.1f 2.0 %.1f 500 1000 0 0 0 0 0 0 2.0 0.0 0 1 0 2"
                        + " 1.75 1.75 60.0 0.0 0.0 %.1f 1 90.0 0 0 0 51 0.0 1 1 2 0 0.0 0.0 0.0 1\n", k + 1, n * slices + k, ri, ss, b));
                double	d = (TENSOR[0] + TENSOR[1] + TENSOR[2]) / 3;
                if (g != null && !b_zero) {
                    d = (g[0] * g[0] * TENSOR[0] + g[1] * g[1] * TENSOR[1] + g[2] * g[2] * TENSOR[2] + 2 * g[0] * g[1] * TENSOR[3]
                            + 2 * g[0] * g[2] * TENSOR[4] + 2 * g[1] * g[2] * TENSOR[5]) / (g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
                }
                for (int v = 0; v < 12; v++) {
                    double	s = 1000 * (1 + v) * Math.exp(-b * d * 1e-3 / (k + 1));
                    rec.putShort((short)Math.round((s * 2 * ss - ri) / 2));
                }
            }
        }
        File			base = new File(folder.getRoot(), name);
        Files.writeString(new File(base + ".PAR").toPath(), par);
        Files.write(new File(base + ".REC").toPath(), rec.array());
        Files.writeString(new File(base + ".dpf").toPath(), dpf);
        return new String[] { base + ".REC", base + ".dpf" };
    }

    /**
     * Runs the program in this JVM and returns what it printed.
     */
    private String run(String... args) {
        PrintStream				console = System.out;
        ByteArrayOutputStream	printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            new dtiproc(args);
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    /**
     * Runs the options, then the REC and dpf files, with the test folder as output directory.
     */
    private String run(String[] options, String[]... pairs) {
        List<String>	args = new ArrayList<String>(Arrays.asList("-o", folder.getRoot().getPath()));
        args.addAll(Arrays.asList(options));
        for (String[] pair : pairs) {
            args.addAll(Arrays.asList(pair));
        }
        return run(args.toArray(new String[0]));
    }

    /**
     * Reads the little-endian floats of an output file in the test folder.
     */
    private float[] floats(String name) throws IOException {
        ByteBuffer		bytes = ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
        float[]			values = new float[bytes.capacity() / 4];
        bytes.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }

    /**
     * Checks that each slice's twelve values of a volume are expected / (k + 1).
     */
    private void assertSlices(float[] values, double expected, int slices) {
        assertEquals(12 * slices, values.length);
        for (int v = 0; v < values.length; v++) {
            assertEquals("voxel " + v, expected / (v / 12 + 1), values[v], Math.abs(expected) * 0.01);
        }
    }

    /**
     * -h prints the usage and the options.
     */
    @Test
    public void helpListsTheOptions() {
        String		printed = run("-h");
        assertTrue(printed.contains("dtiproc [options] <REC file> <dpf file>"));
        assertTrue(printed.contains("--percentile-threshold <num>"));
    }

    /**
     * --fa writes the fractional anisotropy of every voxel; it does not change with the scale of
     * the tensor.
     */
    @Test
    public void faIsWorkedFromTheTensor() throws IOException {
        run(new String[] {"--fa"}, acquisition("scan", 2, 1, DIRECTIONS));
        float[]		fa = floats("scan.fa");
        assertEquals(24, fa.length);
        for (float value : fa) {
            assertEquals(FA, value, 0.001);
        }
    }

    /**
     * --adc writes the mean diffusivity of every voxel, slice by slice.
     */
    @Test
    public void adcIsTheMeanDiffusivity() throws IOException {
        run(new String[] {"--adc"}, acquisition("scan", 2, 1, DIRECTIONS));
        assertSlices(floats("scan.adc"), ADC, 2);
    }

    /**
     * --tensor writes each of the six components to its own file.
     */
    @Test
    public void tensorComponentsGoToTheirFiles() throws IOException {
        run(new String[] {"--tensor"}, acquisition("scan", 2, 1, DIRECTIONS));
        String[]	suffixes = { "dxx", "dyy", "dzz", "dxy", "dxz", "dyz" };
        for (int c = 0; c < 6; c++) {
            assertSlices(floats("scan." + suffixes[c]), TENSOR[c] * 1e-3, 2);
        }
    }

    /**
     * --cmap writes 255 FA |x|, |y|, |z| of the principal direction (1,2,2)/3 as three bytes per
     * voxel.
     */
    @Test
    public void cmapColoursThePrincipalDirection() throws IOException {
        run(new String[] {"--cmap"}, acquisition("scan", 2, 1, DIRECTIONS));
        byte[]		cmap = Files.readAllBytes(new File(folder.getRoot(), "scan.cmap").toPath());
        assertEquals(24 * 3, cmap.length);
        for (int v = 0; v < 24; v++) {
            assertArrayEquals(new byte[] {62, 123, 123}, Arrays.copyOfRange(cmap, 3 * v, 3 * v + 3));
        }
    }

    /**
     * --vec writes the principal eigenvector, (1,2,2)/3 up to its sign, as three floats per voxel.
     */
    @Test
    public void vecIsThePrincipalEigenvector() throws IOException {
        run(new String[] {"--vec"}, acquisition("scan", 2, 1, DIRECTIONS));
        float[]		vec = floats("scan.vec");
        assertEquals(24 * 3, vec.length);
        for (int v = 0; v < 24; v++) {
            float	sign = Math.signum(vec[3 * v]);
            assertArrayEquals(new float[] {1f / 3, 2f / 3, 2f / 3}, new float[] {sign * vec[3 * v], sign * vec[3 * v + 1], sign * vec[3 * v + 2]}, 0.001f);
        }
    }

    /**
     * -t processes only voxels whose b=0 signal is above the threshold; the rest are written as 0.
     */
    @Test
    public void thresholdSkipsVoxelsAtOrBelowIt() throws IOException {
        run(new String[] {"-t", "3000", "--fa"}, acquisition("scan", 1, 1, DIRECTIONS));
        float[]		fa = floats("scan.fa");
        assertEquals(0, fa[2], 0);
        assertEquals(FA, fa[3], 0.001);
    }

    /**
     * --percentile-threshold 50 sets the threshold to the b=0 signal below which half of the
     * volume's lie: 7000 of 1000 to 12000 over two slices.
     */
    @Test
    public void percentileThresholdComesFromTheReferenceSignals() throws IOException {
        run(new String[] {"--percentile-threshold", "50", "--fa"}, acquisition("scan", 2, 1, DIRECTIONS));
        float[]		fa = floats("scan.fa");
        assertEquals(0, fa[18], 0);
        assertEquals(FA, fa[19], 0.001);
    }

    /**
     * --no-scaling fits the raw pixel values: b=0 pixels hold S0 - 50 and the others 4 S, which
     * lowers every ln(S0/S) / b, and the ADC with it, by ln(4 S0 / (S0 - 50)) / b.
     */
    @Test
    public void noScalingFitsTheRawPixelValues() throws IOException {
        run(new String[] {"--no-scaling", "--adc"}, acquisition("scan", 1, 1, DIRECTIONS));
        float[]		adc = floats("scan.adc");
        for (int v = 0; v < 12; v++) {
            double	s0 = 1000 * (1 + v);
            assertEquals(ADC - Math.log(4 * s0 / (s0 - 50)) / 1000, adc[v], 1e-5);
        }
    }

    /**
     * --start-slice 1 --end-slice 2 processes slice 1 alone; its values come first in a file sized
     * for every slice.
     */
    @Test
    public void sliceRangeProcessesOnlyThoseSlices() throws IOException {
        run(new String[] {"--start-slice", "1", "--end-slice", "2", "--adc"}, acquisition("scan", 3, 1, DIRECTIONS));
        float[]		adc = floats("scan.adc");
        assertEquals(36, adc.length);
        assertEquals(ADC / 2, adc[0], ADC * 0.01);
        assertEquals(0, adc[12], 0);
    }

    /**
     * --outputdir DIR writes into DIR, as -o DIR does. It runs in its own JVM, since a directory
     * that can't be written ends the program.
     */
    @Test
    public void outputdirWritesIntoTheDirectory() throws Exception {
        String[]	pair = acquisition("scan", 1, 1, DIRECTIONS);
        File		directory = folder.newFolder("out");
        assertTrue(child("--outputdir", "out", "--fa", pair[0], pair[1]).startsWith("0 "));
        assertTrue(new File(directory, "scan.fa").exists());
    }

    /**
     * Pairs processed separately each take their own number of b=0 images.
     */
    @Test
    public void separatePairsTakeTheirOwnBZeros() throws IOException {
        run(new String[] {"--adc"}, acquisition("one", 1, 1, DIRECTIONS), acquisition("two", 1, 2, DIRECTIONS));
        assertSlices(floats("two.adc"), ADC, 1);
    }

    /**
     * Pairs processed separately each process all of their own slices.
     */
    @Test
    public void separatePairsProcessTheirOwnSlices() throws IOException {
        run(new String[] {"--adc"}, acquisition("one", 1, 1, DIRECTIONS), acquisition("two", 2, 1, DIRECTIONS));
        assertSlices(floats("two.adc"), ADC, 2);
    }

    /**
     * With -p two pairs of three directions each, too few to fit alone, are fitted together into
     * outputs named after the first REC file.
     */
    @Test
    public void pairsTogetherShareOneFit() throws IOException {
        String[]	first = acquisition("one", 1, 1, Arrays.copyOfRange(DIRECTIONS, 0, 3));
        String[]	second = acquisition("two", 1, 2, Arrays.copyOfRange(DIRECTIONS, 3, 6));
        run(new String[] {"-p", "--adc", "--fa"}, first, second);
        assertSlices(floats("one.adc"), ADC, 1);
        assertEquals(FA, floats("one.fa")[11], 0.001);
        assertFalse(new File(folder.getRoot(), "two.adc").exists());
    }

    /**
     * -v reports the files, the output names and the size of the data.
     */
    @Test
    public void verboseReportsTheRun() throws IOException {
        String[]	pair = acquisition("scan", 2, 1, DIRECTIONS);
        String		printed = run(new String[] {"-v", "--fa"}, pair);
        assertTrue(printed.contains("rec/dpf = " + pair[0] + " " + pair[1]));
        assertTrue(printed.contains("FA filename " + folder.getRoot() + File.separator + "scan.fa"));
        assertTrue(printed.contains("Rows, columns and slices = 3, 4, 2"));
    }

    /**
     * Starts the program in its own JVM and returns its exit status and what it printed.
     */
    private String child(String... args) throws Exception {
        List<String>	command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "dtiproc"));
        command.addAll(Arrays.asList(args));
        Process			process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
        String			printed = new String(process.getInputStream().readAllBytes());
        return process.waitFor() + " " + printed;
    }

    /**
     * A percentile outside 0 to 100 ends the program before any processing; a file that can't be
     * read ends it with status -1.
     */
    @Test
    public void badInputEndsTheProgram() throws Exception {
        String[]	pair = acquisition("scan", 1, 1, DIRECTIONS);
        String		printed = child("--percentile-threshold", "150", "--fa", pair[0], pair[1]);
        assertTrue(printed, printed.startsWith("0 percentile-threshold 150 must be between 0 and 100"));
        assertFalse(new File(folder.getRoot(), "scan.fa").exists());
        assertTrue(child("--fa", pair[0], "missing.dpf").startsWith("255 "));
    }
}
