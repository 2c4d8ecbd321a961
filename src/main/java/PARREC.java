import cj.appkit.AppKit;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;

/**
 * Reads a Philips PAR/REC acquisition: the PAR header beside the REC file describes each image,
 * and the REC file holds the pixels. Within each slice the first num_b_zeros images are the b=0
 * images and the next num_gradients the diffusion weighted ones, in the order of the gradients.
 */
public class PARREC {

    private		int								rows = 0;			// recon resolution y
    private		int								cols = 0;			// recon resolution x
    private		int								num_b_zeros = 0;
    private		int								num_gradients = 0;
    private		boolean							do_scaling = true;
    private		short[]							pixels = null;		// all of the REC file's pixels
    // Per slice, in PAR order, one row per image: index in REC file, RI, RS, SS, b factor.
    private		ArrayList<ArrayList<double[]>>	slices = new ArrayList<ArrayList<double[]>>();

    /**
     * Reads the PAR header (extension .PAR or .par, following the case of the REC file's) and then
     * every pixel of the REC file.
     */
    public PARREC(String rec_file, int num_b_zeros, int num_gradients, boolean do_scaling) {
        this.num_b_zeros = num_b_zeros;
        this.num_gradients = num_gradients;
        this.do_scaling = do_scaling;
        String		par_file = rec_file.substring(0, rec_file.length() - 4) + (rec_file.endsWith(".rec") ? ".par" : ".PAR");

        try {
            ImageInputStream	par = AppKit.openRead(par_file);
            String				line;
            while ((line = par.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#") || line.startsWith(".")) {
                    continue;
                }
                // Zero-based fields: 0 slice number (from 1), 6 index in REC file, 9 and 10 recon
                // resolution x and y, 11 rescale intercept, 12 rescale slope, 13 scale slope,
                // 33 diffusion b factor.
                String[]	f = line.split("\\s+");
                int			slice = Integer.parseInt(f[0]);
                cols = Integer.parseInt(f[9]);
                rows = Integer.parseInt(f[10]);
                while (slices.size() < slice) {
                    slices.add(new ArrayList<double[]>());
                }
                slices.get(slice - 1).add(new double[] { Double.parseDouble(f[6]), Double.parseDouble(f[11]),
                        Double.parseDouble(f[12]), Double.parseDouble(f[13]), Double.parseDouble(f[33]) });
            }
            par.close();

            ImageInputStream	rec = AppKit.openRead(rec_file);
            rec.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            pixels = new short[(int)(rec.length() / 2)];
            rec.readFully(pixels, 0, pixels.length);
            rec.close();
        }
        catch (IOException e) {
            System.out.println(e);
            System.exit(-1);
        }
    }

    /**
     * Returns the number of rows (recon resolution y).
     */
    public int getNRows() {
        return rows;
    }

    /**
     * Returns the number of columns (recon resolution x).
     */
    public int getNCols() {
        return cols;
    }

    /**
     * Returns the number of slices.
     */
    public int getNSlices() {
        return slices.size();
    }

    /**
     * Returns the value of row i, column j of the n'th image of slice k, scaled to
     * (PV * RS + RI) / (RS * SS) unless scaling is off.
     */
    private double getValue(int i, int j, int k, int n) {
        double[]	image = slices.get(k).get(n);
        double		pv = pixels[(int)image[0] * rows * cols + i * cols + j] & 0xffff;
        if (!do_scaling) {
            return pv;
        }
        return (pv * image[2] + image[1]) / (image[2] * image[3]);
    }

    /**
     * Returns the mean of the b=0 values of voxel (i, j, k).
     */
    public double getReference(int i, int j, int k) {
        double		sum = 0;
        for (int n = 0; n < num_b_zeros; n++) {
            sum += getValue(i, j, k, n);
        }
        return sum / num_b_zeros;
    }

    /**
     * Returns the diffusion weighted values of voxel (i, j, k), each divided by its reference.
     */
    public double[] getData(int i, int j, int k) {
        double		reference = getReference(i, j, k);
        double[]	data = new double[num_gradients];
        for (int n = 0; n < num_gradients; n++) {
            data[n] = getValue(i, j, k, num_b_zeros + n) / reference;
        }
        return data;
    }

    /**
     * Returns the b factor of each diffusion weighted image, as the first slice lists them.
     */
    public double[] getBValues() {
        double[]	b_values = new double[num_gradients];
        for (int n = 0; n < num_gradients; n++) {
            b_values[n] = slices.get(0).get(num_b_zeros + n)[4];
        }
        return b_values;
    }

    /**
     * Returns the reference value below which p percent of the volume's reference values lie.
     */
    public double getPercentileThreshold(double p) {
        double[]	references = new double[rows * cols * slices.size()];
        int			index = 0;
        for (int k = 0; k < slices.size(); k++) {
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    references[index++] = getReference(i, j, k);
                }
            }
        }
        Arrays.sort(references);
        return references[Math.min((int)(p / 100 * references.length), references.length - 1)];
    }
}
