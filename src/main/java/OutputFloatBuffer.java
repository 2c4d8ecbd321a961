import cj.appkit.AppKit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageOutputStream;

/**
 * Holds one float per voxel of a volume and writes them, little endian, to a file named after
 * the REC file with the given suffix (scan.REC gives ./scan.fa).
 */
public class OutputFloatBuffer {

    private		String					filename = "";
    private		float[]					values = null;
    private		int						position = 0;		// where the next value goes

    /**
     * Sizes the buffer for rows * cols * slices values and names its file.
     */
    public OutputFloatBuffer(String rec_file, String output_directory, int rows, int cols, int slices, String suffix) {
        String name = (new File(rec_file)).getName();
        filename = output_directory + File.separator + name.substring(0, name.length() - 4) + "." + suffix;
        values = new float[rows * cols * slices];
    }

    /**
     * Stores the next value in order.
     */
    public void put(float value) {
        values[position++] = value;
    }

    /**
     * Returns the name of the output file.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Writes all of the values, little endian, and closes the file.
     */
    public void close() throws IOException {
        ImageOutputStream	out = AppKit.openWrite(filename);
        out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        out.writeFloats(values, 0, values.length);
        out.close();
    }
}
