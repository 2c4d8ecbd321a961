import Jama.EigenvalueDecomposition;
import Jama.Matrix;

/**
 * The tensor math: fits the diffusion tensor to the normalised signals of one voxel by least
 * squares and derives FA, ADC, the principal eigenvector and its colour.
 */
public class DTITensor {

    private		Matrix					inverse = null;		// least-squares inverse of the design matrix
    private		double[]				b_values = null;		// one b value per direction
    private		Matrix					tensor = null;		// 6 by 1: xx, yy, zz, xy, xz, yz

    /**
     * Builds the design matrix, one row gx², gy², gz², 2gxgy, 2gxgz, 2gygz per direction taken at
     * unit length, and keeps its least-squares inverse.
     */
    public DTITensor(Matrix gradients) {
        Matrix		design = new Matrix(gradients.getRowDimension(), 6);
        for (int i = 0; i < gradients.getRowDimension(); i++) {
            double	gx = gradients.get(i, 0);
            double	gy = gradients.get(i, 1);
            double	gz = gradients.get(i, 2);
            double	length = Math.sqrt(gx * gx + gy * gy + gz * gz);
            gx /= length;
            gy /= length;
            gz /= length;
            design.set(i, 0, gx * gx);
            design.set(i, 1, gy * gy);
            design.set(i, 2, gz * gz);
            design.set(i, 3, 2 * gx * gy);
            design.set(i, 4, 2 * gx * gz);
            design.set(i, 5, 2 * gy * gz);
        }
        inverse = design.inverse();
    }

    /**
     * Sets the b value of each direction.
     */
    public void setBValues(double[] b_values) {
        this.b_values = b_values;
    }

    /**
     * Fits the tensor to s, where s[i] is S/S0 for direction i.
     */
    public void setData(double[] s) {
        Matrix		y = new Matrix(s.length, 1);
        for (int i = 0; i < s.length; i++) {
            y.set(i, 0, -Math.log(s[i]) / b_values[i]);
        }
        tensor = inverse.times(y);
    }

    /**
     * Returns the tensor, a 6 by 1 Matrix in the order xx, yy, zz, xy, xz, yz.
     */
    public Matrix getTensor() {
        return tensor;
    }

    /**
     * Returns the mean diffusivity, (Dxx + Dyy + Dzz) / 3.
     */
    public double getADC() {
        return (tensor.get(0, 0) + tensor.get(1, 0) + tensor.get(2, 0)) / 3;
    }

    /**
     * Returns sqrt(3/2) |D - ADC I| / |D| in Frobenius norms; a non-finite tensor gives a
     * non-finite FA.
     */
    public double getFA() {
        double		adc = getADC();
        double		off_diagonal = 2 * (Math.pow(tensor.get(3, 0), 2) + Math.pow(tensor.get(4, 0), 2) + Math.pow(tensor.get(5, 0), 2));
        double		deviation = off_diagonal;
        double		norm = off_diagonal;
        for (int i = 0; i < 3; i++) {
            deviation += Math.pow(tensor.get(i, 0) - adc, 2);
            norm += Math.pow(tensor.get(i, 0), 2);
        }
        return Math.sqrt(1.5 * deviation / norm);
    }

    /**
     * Returns the eigenvector of the largest eigenvalue.
     */
    public double[] getVec() {
        double		xx = tensor.get(0, 0), yy = tensor.get(1, 0), zz = tensor.get(2, 0);
        double		xy = tensor.get(3, 0), xz = tensor.get(4, 0), yz = tensor.get(5, 0);
        EigenvalueDecomposition	eig = new Matrix(new double[][] { { xx, xy, xz }, { xy, yy, yz }, { xz, yz, zz } }).eig();
        double[]	values = eig.getRealEigenvalues();
        int			largest = 0;
        for (int i = 1; i < 3; i++) {
            if (values[i] > values[largest]) {
                largest = i;
            }
        }
        Matrix		vectors = eig.getV();
        return new double[] { vectors.get(0, largest), vectors.get(1, largest), vectors.get(2, largest) };
    }

    /**
     * Returns red, green and blue, 255 * FA * |x|, |y|, |z| of the principal eigenvector, as
     * unsigned bytes; an FA above 1 counts as 1.
     */
    public byte[] getCMAP() {
        double		fa = Math.min(getFA(), 1);
        double[]	vec = getVec();
        byte[]		rgb = new byte[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = (byte)Math.round(255 * fa * Math.abs(vec[i]));
        }
        return rgb;
    }
}
