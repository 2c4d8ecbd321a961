/*
 * Reads pairs of REC and gradient (dpf) files named on the command line, fits a DTITensor at every
 * voxel of the requested slices, and writes whichever per-voxel outputs were asked for. The
 * constructor runs processOptions to fill the file arrays, flags and thresholds. It then calls
 * either processEach, which fits each pair on its own, or processTogether, which joins the
 * gradients, b values and signals of all pairs into one fit. readGradients adds to the shared
 * num_b_zeros counter, so each caller zeroes it first and hands the count to PARREC.
 * openOutputFiles sets up the output fields, and processNormalizedData appends one entry per voxel
 * to each of them, so the slice, row, column loop order fixes the order of values in every file.
 */
import cj.appkit.AppKit;
import Jama.Matrix;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A class to read PAR/REC files and process them with the tensor
 * math class to produce either a fractional anisotropy volume or
 * tensor volume.
 */
public class dtiproc {

    private		double					sqrt3 = StrictMath.sqrt(3);
    /**
     * Signal a voxel's reference value must exceed to be fitted. -t replaces it, and a percentile
     * threshold, when set, overwrites it during a run.
     */
    private		double					threshold = 10;
    /**
     * -1 means no percentile threshold. processOptions only accepts 0 to 100, and the runs apply
     * it only when it is above 0.
     */
    private		double					percentile_threshold = -1;
    private		double					b = 700;		// b value (should be around 700)
    Matrix									Ginv = null;		// The inverse of the gradient matrix



    // Output file names and directory:
    String							output_directory = ".";
    /**
     * rec_files and dpf_files are parallel arrays: index z pairs a REC file with its gradient
     * file.
     */
    String[]						rec_files = null;		// These are the PARREC_files
    boolean							do_scaling = true;		// If set to false, will turn off intensity scaling
    /**
     * If it is still empty after parsing, processOptions fills it with one 1.0 per REC file.
     */
    ArrayList<Double>				scalars = new ArrayList<Double>(10);	// A list of keyboard scaling values
    String[]						dpf_files = null;		// These are the gradient information filenames (e.g., 14 dir)
    int								gradients_in_rec = 0;		// Number of gradients in a .REC file
    private DTITensor				dtitensor = null;
    /**
     * -p sets this to false, which makes the constructor call processTogether instead of
     * processEach.
     */
    boolean							process_separately = true;	// separately or combined



    /**
     * Each flag is set by its long option and controls two things: which outputs openOutputFiles
     * creates and which values processNormalizedData writes. Any mix, including none, is allowed.
     */
    private		boolean							do_fa = false;
    private		boolean							do_cmap = false;
    private		boolean							do_adc = false;
    private		boolean							do_tensor = false;
    private		boolean							do_vec = false;

    /**
     * These buffers stay null until openOutputFiles creates them, and they are only touched when
     * the matching flag is set.
     */
    private		OutputFloatBuffer				ofb_fa = null;	// THIS IS FA
    private		OutputFloatBuffer				ofb_adc = null;
    private		OutputFloatBuffer				ofb_dxx = null;
    private		OutputFloatBuffer				ofb_dyy = null;
    private		OutputFloatBuffer				ofb_dzz = null;
    private		OutputFloatBuffer				ofb_dxy = null;
    private		OutputFloatBuffer				ofb_dxz = null;
    private		OutputFloatBuffer				ofb_dyz = null;
    /**
     * Built by openOutputFiles from the first REC name and the output directory; also printed in
     * verbose mode.
     */
    private		String							cmap_filename = "";
    private		ImageOutputStream				cmap_out = null;

    private		String							vec_filename = "";
    private		ImageOutputStream				ev_out = null;

    /**
     * One row per non-zero gradient direction, with columns gx, gy, gz. In processTogether it
     * holds every file's rows stacked in file order.
     */
    private		Matrix							gradients = null;		// the gradients read in from the DPF

    /**
     * readGradients only ever increments this, so each caller resets it to 0 before reading a
     * gradient file.
     */
    private		int								num_b_zeros = 0;		// the number of data points with gx = gy = gz = 0, regardless of threshold
    /**
     * start_slice is inclusive and end_slice exclusive. For example, --start-slice 2 --end-slice 5
     * processes slices 2, 3 and 4.
     */
    private		int								start_slice = 0;		// start slice is generally = 0
    private		int								end_slice = 0;			// zero value means do all

    /**
     * Each -v adds one. Above 0 it prints run details, above 2 the gradient table, and above 3 a
     * trace for every voxel.
     */
    private		int								verbose = 0;			// be loud or not loud

    /**
     * The constructor does all the processing, so the exit with status 0 happens only after every
     * run finishes. Errors inside exit earlier with their own status.
     */
    public static void main(String [] args) {
        new dtiproc(args);
        System.exit(0);
    }


    /**
     * Called by -h, but parsing and processing go on afterward, so -h alone does not stop the
     * program.
     */
    private void showOptions() {
        System.out.println("dtiproc [options] <REC file> <dpf file> [<REC file> <dpf file>]...");
        System.out.println("");
        System.out.println("options:");
        System.out.println("  -h | --help\t\t\tThis help");
        System.out.println("  -v \t\t\t\tIncrease the verbosity of output");
        System.out.println("  -o | --outputdir <dir>\tDefine a different output directory");
        System.out.println("  -t | --threshold <num> \tProcess data with b=0 SI greater than <num>");
        System.out.println("  --percentile-threshold <num> \tProcess data with b=0 SI greater than <num>'th percentile (e.g., 80");
        System.out.println("  --no-scaling \t\t\t\tDon't scale the input data.");
        System.out.println("  --fa \t\t\t\tOutput FA");
        System.out.println("  --adc \t\t\tOutput ADC");
        System.out.println("  --tensor \t\t\tOutput tensor");
        System.out.println("  --cmap \t\t\tOutput colormap");
        System.out.println("  --vec \t\t\tOutput eigenvector file");
        System.out.println("  --start-slice <num> \t\tStart processing on slice <num>");
        System.out.println("  --end-slice <num> \t\tStop processing on slice <num>");
        System.out.println("  -p \t\t\t\tProcess multiple REC files together.");
        System.out.println("");
        System.out.println("Notes:");
        System.out.println(" - By default, the REC files will be processed separately, as if the program was run");
        System.out.println("   once for each REC file.");
        System.out.println(" - If the -p option is used, the SI vector and gradient matrix will be N times longer");
        System.out.println("   where N is the number of REC file/dpf file pairs");
        System.out.println(" - Should always use some threshold value to get around low signal data outside the head.");
        System.out.println(" - All data is output in little endian floating point data except tensor and color map.");
        System.out.println(" - The FA and VEC output may be loaded directly into DTIStudio to create fiber tracks.");
        System.out.println("");
        System.out.println("   Written by A. Developer (developer@lab.example).");
        System.out.println("   Use at your own risk!!");
    }



    /**
     * Parses options in getopt style. v, h and p take no argument, while s, t and o take one, and
     * "W;" lets -W name a long option. Long options without a short letter return the integer
     * codes 2 to 11 used in the switch. When the loop ends, getOptind points at the first
     * non-option argument, and the rest are read as REC/dpf pairs.
     */
    private void processOptions(String [] args) {
        int						c;

        LongOpt[] longopts = new LongOpt[12];

        // The buffer starts as the default directory, so output goes to "." unless -o or
        // --outputdir is given.
        StringBuffer			outputdir_handle = new StringBuffer(output_directory);

        longopts[0] = new LongOpt("help", 			LongOpt.NO_ARGUMENT, 		null, 'h');
        longopts[1] = new LongOpt("outputdir", 		LongOpt.REQUIRED_ARGUMENT, 	null, 'o');
        longopts[2] = new LongOpt("fa", 			LongOpt.NO_ARGUMENT, 		null, 2);
        longopts[3] = new LongOpt("adc", 			LongOpt.NO_ARGUMENT, 		null, 3);
        longopts[4] = new LongOpt("tensor", 		LongOpt.NO_ARGUMENT, 		null, 4);
        longopts[5] = new LongOpt("cmap", 			LongOpt.NO_ARGUMENT, 		null, 5);
        longopts[6] = new LongOpt("start-slice", 	LongOpt.REQUIRED_ARGUMENT, 	null, 6);
        longopts[7] = new LongOpt("end-slice", 		LongOpt.REQUIRED_ARGUMENT, 	null, 7);
        longopts[8] = new LongOpt("vec", 			LongOpt.NO_ARGUMENT, 		null, 8);
        longopts[9] = new LongOpt("threshold", 		LongOpt.REQUIRED_ARGUMENT, 	null, 't');
        longopts[10] = new LongOpt("no-scaling",		LongOpt.NO_ARGUMENT, 		null, 10);
        longopts[11] = new LongOpt("percentile-threshold",	LongOpt.REQUIRED_ARGUMENT, 	null, 11);

        // 's' is declared with an argument, but the switch has no case for it, so it falls to
        // default and is ignored.
        Getopt g = new Getopt("dtiproc", args, "vhs:t:o:pW;", longopts);
        while ((c = g.getopt()) != -1) {
            switch (c)
            {
                case 0:
                    break;
                case 'h':
                    showOptions();
                    break;
                case 'o':
                    // -o and --outputdir replace the buffer, and its contents become
                    // output_directory once parsing ends.
                    outputdir_handle = new StringBuffer(g.getOptarg());
                    break;
                case 'p':
                    process_separately = false;
                    break;
                case 't':
                    // Takes effect for every later run unless a percentile threshold overrides it.
                    threshold = Double.parseDouble(g.getOptarg());
                    System.out.println("threshold is " + threshold);
                    break;
                case 2:
                    do_fa = true;
                    break;
                case 3:
                    do_adc = true;
                    break;
                case 4:
                    do_tensor = true;
                    break;
                case 5:
                    do_cmap = true;
                    break;
                case 6:
                    // If the value is not a number, a message is printed and start_slice keeps its
                    // previous value of 0.
                    try {
                        start_slice = Integer.parseInt(g.getOptarg());
                    } catch (NumberFormatException e) {
                        System.out.println("For start-slice " + g.getOptarg() + " is not a number");
                    }
                    break;
                case 7:
                    // If the value is not a number, end_slice stays 0, which the runs treat as
                    // "all slices".
                    try {
                        end_slice = Integer.parseInt(g.getOptarg());
                    } catch (NumberFormatException e) {
                        System.out.println("For end-slice " + g.getOptarg() + " is not a number");
                    }
                    break;
                case 8:
                    do_vec = true;
                    break;
                case 10:
                    do_scaling = false;
                    break;
                case 11:
                    // A value that is not a number, or one outside 0 to 100, ends the program with
                    // status 0 before any file is read.
                    try {
                        percentile_threshold = Double.parseDouble(g.getOptarg());
                    }
                    catch (NumberFormatException e) {
                        System.out.println("percentile-threshold " + g.getOptarg() + " is not a number");
                        System.exit(0);
                    }
                    if ((percentile_threshold < 0) || (percentile_threshold > 100)) {
                        System.out.println("percentile-threshold " + g.getOptarg() + " must be between 0 and 100 (%)");
                        System.exit(0);
                    }
                    break;

                case 'v':
                    verbose++;
                    break;
                // Getopt's missing-argument and unknown-option results only print a message;
                // parsing continues.
                case ':':
                    System.out.println("Doh! You need an argument for option "+(char)g.getOptopt());
                    break;
                case '?':
                    System.out.println("The option '"+(char)g.getOptopt()+"' is not valid");
                    break;
                default:
                    break;
            }
        }

        // Did the user give us pairs of PARREC files and dpf files?
        rec_files = new String[(args.length - g.getOptind()) / 2];	// size it accordingly
        dpf_files = new String[(args.length - g.getOptind()) / 2];	// size it accordingly
        int file_index = 0;
        // The i + 1 < args.length test stops before a lone last argument, so the loop never
        // indexes past the end.
        for(int i = g.getOptind(); i + 1 < args.length; i+=2) {
            rec_files[file_index] = args[i];
            dpf_files[file_index] = args[i+1];
            if (verbose > 0) {
                System.out.println("rec/dpf = " + rec_files[file_index] + " " + dpf_files[file_index]);
            }
            file_index++;
        }

        // A count mismatch is reported but does not stop the run.
        if (scalars.size() > 0) {			// did the user keyboard enter any?
            if (scalars.size() != rec_files.length) {
                System.out.println("dtiproc: There are " + scalars.size() + " scaling factors, but " + rec_files.length + " REC files - the number must match.");
            }
        } else {				// none were given return a default array of ones
            int z;
            for(z = 0; z < rec_files.length; z++) {
                scalars.add(1.0);
            }
        }

        // Copied only after the loop, so if -o is given more than once, the last one wins.
        output_directory = outputdir_handle.toString();
        if (verbose > 0) {
            System.out.println("output directory = " + output_directory);
        }


    }


    /**
     * Options must be parsed first, because both processing paths read the file arrays, flags and
     * thresholds it sets.
     */
    public dtiproc(String[] args) {

        processOptions(args);


        if (process_separately) {
            processEach();
        } else {
            processTogether();
        }

    }


    /**
     * Creates one output for each enabled flag, replacing whatever the fields held before, so each
     * run writes to a fresh set. The colormap and eigenvector names drop the last four characters
     * of the REC base name. For example, "scan.REC" gives "scan.cmap" and "scan.vec". Both streams
     * are set to little-endian before any value is written.
     */
    private void openOutputFiles(String rec_file, int rows, int cols, int slices) {

        // Create the float buffers for output (if requested).
        if (do_fa) {
            ofb_fa = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "fa");
        }

        if (do_tensor) {
            ofb_dxz = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dxz");
            ofb_dxy = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dxy");
            ofb_dyz = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dyz");
            ofb_dxx = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dxx");
            ofb_dyy = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dyy");
            ofb_dzz = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "dzz");

        }


        if (do_adc) {
            ofb_adc = new OutputFloatBuffer(rec_file, output_directory, rows, cols, slices, "adc");
        }

        if (do_cmap) {
            String name = (new File(rec_file)).getName();
            cmap_filename = output_directory + File.separator + name.substring(0, name.length() - 4) + ".cmap";
            cmap_out = AppKit.openWrite(cmap_filename);
            cmap_out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }

        if (do_vec) {
            String name = (new File(rec_file)).getName();
            vec_filename = output_directory + File.separator + name.substring(0, name.length() - 4) + ".vec";
            ev_out = AppKit.openWrite(vec_filename);
            ev_out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }


    }

    /**
     * Runs the full pipeline once per REC/dpf pair, in array order. Each pair gets fresh
     * gradients, tensor, outputs and threshold, so no voxel data carries over between files.
     */
    public void processEach() {
        int				z;

        // Loop through the rec_files vector and get the gradients and process
        for(z = 0; z < rec_files.length; z++) {
            String				rec_file = rec_files[z];
            String				dpf_file = dpf_files[z];

            // Read the gradients and setup the DTITensor class; readGradients adds to
            // num_b_zeros, so it is zeroed first to give this file's own count.
            num_b_zeros = 0;
            // readGradients also adds this file's zero-gradient rows to num_b_zeros, which the
            // PARREC constructor below needs.
            gradients = readGradients(dpf_file);
            dtitensor = new DTITensor(gradients);

            // Open the PAR/REC file
            System.out.println(rec_file);
            // PARREC receives the zero-gradient count, the number of non-zero directions, and
            // whether to scale intensities, all taken from this file's gradient table.
            PARREC		lparrec = new PARREC(rec_file, num_b_zeros, gradients.getRowDimension(), do_scaling);
            System.out.println("Going to set b values");
            // The tensor gets the b values before any setData call in the voxel loop.
            dtitensor.setBValues(lparrec.getBValues());

            // if user did not request specific slices, process all of this file's slices
            int last_slice = end_slice;
            if (end_slice == 0) {
                last_slice = lparrec.getNSlices();
            }

            // If requested, open the output files for writing
            openOutputFiles(rec_file, lparrec.getNRows(), lparrec.getNCols(), lparrec.getNSlices());

            if (verbose > 0) {
                System.out.println("Information:");
                System.out.println("Data file " + rec_file);
                System.out.println("Gradient file " + dpf_file);
                if (do_fa) {
                    System.out.println("FA filename " + ofb_fa.getFilename());
                }
                if (do_adc) {
                    System.out.println("ADC filename " + ofb_adc.getFilename());
                }
                if (do_tensor) {
                    System.out.println("Dxx filename " + ofb_dxx.getFilename());
                    System.out.println("Dyy filename " + ofb_dyy.getFilename());
                    System.out.println("Dzz filename " + ofb_dzz.getFilename());
                    System.out.println("Dxy filename " + ofb_dxy.getFilename());
                    System.out.println("Dxz filename " + ofb_dxz.getFilename());
                    System.out.println("Dyz filename " + ofb_dyz.getFilename());
                }
                if (do_cmap) {
                    System.out.println("Colormap filename " + cmap_filename);
                }
                if (do_vec) {
                    System.out.println("Eigenvector filename " + vec_filename);
                }
                System.out.println("Rows, columns and slices = " + lparrec.getNRows() + ", " + lparrec.getNCols() + ", " +
                        lparrec.getNSlices());
                System.out.println("Gradient directions = " + gradients.getRowDimension());
            }

            // Setup the progress bar and then dive into the data
            CJProgressBar bar = new CJProgressBar("Processing " + (new File(rec_file)).getName() + "...", lparrec.getNSlices());
            if (percentile_threshold > 0) {
                // Recomputed from each file, so every REC gets its own signal threshold, and the
                // result stays in the threshold field afterward.
                threshold = lparrec.getPercentileThreshold(percentile_threshold);
                System.out.println("percentile threshold is " + percentile_threshold + " which results in a SI threshold of " + threshold);
            }

            // Only slices from start_slice up to last_slice are written, although the outputs are
            // sized for every slice.
            for (int k = start_slice; k < last_slice; k++) {
                bar.update(k);

                // This next loop get's really tight, so let's optimize where we can
                for (int i = 0; i < lparrec.getNRows(); i++) {
                    for (int j = 0; j < lparrec.getNCols(); j++) {
                        // The test is strict: with threshold 10, a reference of exactly 10 writes
                        // zeros instead of a fit.
                        processNormalizedData(lparrec.getData(i,j,k), (lparrec.getReference(i, j, k) > threshold));
                    }
                }
            }
            bar.close();

            try {
                // Each output is closed only if its flag is set, since the others were never
                // opened. An IOException here ends the program with status -1.
                if (do_vec) { ev_out.close(); }
                if (do_fa) { ofb_fa.close(); }
                if (do_cmap) { cmap_out.close(); }
                if (do_adc) { ofb_adc.close(); }
                if (do_tensor) {
                    ofb_dxx.close();
                    ofb_dyy.close();
                    ofb_dzz.close();
                    ofb_dxy.close();
                    ofb_dxz.close();
                    ofb_dyz.close();
                }
            }
            catch (IOException e) {
                System.out.println(e);
                System.exit(-1);
            }



        }	// end REC loop


    }

    /**
     * Treats all pairs as one acquisition. Gradient rows, b values and per-voxel signals are
     * joined in file order, so row n of the stacked gradient matrix lines up with entry n of the
     * signal vector. Output names, volume size, reference signal and percentile threshold come
     * from the first file only.
     */
    public void processTogether() {

        System.out.println("Procesing together");
        int[]				b_zeros = new int[rec_files.length];
        Matrix[]			gmats = new Matrix[rec_files.length];

        // Read all the gradients (there may be more than one)
        int z;
        for(z = 0; z < rec_files.length; z++) {
            num_b_zeros = 0;		// reset with this round (call to readGradients increments when it finds relaxation data)
            gmats[z] = readGradients(dpf_files[z]);
            // The count is saved per file because each PARREC needs its own zero-gradient count.
            b_zeros[z] = num_b_zeros;
        }


        // Setup the PAR/REC files and compute reference slices.
        PARREC[]		parrecs = new PARREC[rec_files.length];
        for(z = 0; z < parrecs.length; z++) {
            parrecs[z] = new PARREC(rec_files[z], b_zeros[z], gmats[z].getRowDimension(), do_scaling);
        }


        // Determine how many b values we should have.
        int number_of_bvalues = 0;
        // The total decides the combined array's length. For example, two files with 7 b values
        // each give 14 entries, with file 0 in entries 0 to 6.
        for(int q = 0; q < parrecs.length; q++) {
            number_of_bvalues = number_of_bvalues + parrecs[q].getBValues().length;
        }

        // Read all of the b values from the PAR/REC files
        double[] b_values = new double[number_of_bvalues];
        int index = 0;
        for(int q = 0; q < parrecs.length; q++) {
            // System.arraycopy places each file's b values right after the previous file's.
            System.arraycopy(parrecs[q].getBValues(), 0, b_values, index, parrecs[q].getBValues().length);
            index += parrecs[q].getBValues().length;
        }
        System.out.println("B values are ");
        for(int q = 0; q < b_values.length; q++) {
            System.out.println(b_values[q]);
        }


        // Combine the gradient matricies into one big matrix
        int larger_dimension = 0;
        // Row counts are summed first so the stacked matrix can be allocated once. For example,
        // two tables with 6 rows each give a 12 by 3 matrix.
        for(z = 0; z < gmats.length; z++) {
            larger_dimension += gmats[z].getRowDimension();
        }
        gradients = new Matrix(larger_dimension, 3);
        int larger_matrix_index = 0;
        for(z = 0; z < gmats.length; z++) {
            int z1 = 0;
            for(z1 = 0; z1 < gmats[z].getRowDimension(); z1++) {
                gradients.set(larger_matrix_index, 0, gmats[z].get(z1, 0));
                gradients.set(larger_matrix_index, 1, gmats[z].get(z1, 1));
                gradients.set(larger_matrix_index, 2, gmats[z].get(z1, 2));

                larger_matrix_index++;
            }
        }


        // If requested, open the output files for writing
        openOutputFiles(rec_files[0], parrecs[0].getNRows(), parrecs[0].getNCols(), parrecs[0].getNSlices());

        dtitensor = new DTITensor(gradients);
        dtitensor.setBValues(b_values);

        // if user did not request specific slices, process all
        if (end_slice == 0) {
            // Unlike processEach, this writes the field itself. That is safe here because there is
            // only one run.
            end_slice = parrecs[0].getNSlices();
        }

        if (verbose > 0) {
            System.out.println("Information:");
            System.out.println("Data file " + rec_files[0]);
            System.out.println("Gradient file " + dpf_files[0]);
            if (do_fa) {
                System.out.println("FA filename " + ofb_fa.getFilename());
            }
            if (do_adc) {
                System.out.println("ADC filename " + ofb_adc.getFilename());
            }
            if (do_tensor) {
                System.out.println("Dxx filename " + ofb_dxx.getFilename());
                System.out.println("Dyy filename " + ofb_dyy.getFilename());
                System.out.println("Dzz filename " + ofb_dzz.getFilename());
                System.out.println("Dxy filename " + ofb_dxy.getFilename());
                System.out.println("Dxz filename " + ofb_dxz.getFilename());
                System.out.println("Dyz filename " + ofb_dyz.getFilename());
            }
            if (do_cmap) {
                System.out.println("Colormap filename " + cmap_filename);
            }
            if (do_vec) {
                System.out.println("Eigenvector filename " + vec_filename);
            }
            System.out.println("Rows, columns and slices = " + parrecs[0].getNRows() + ", " + parrecs[0].getNCols() + ", " +
                    parrecs[0].getNSlices());
            System.out.println("Gradient directions = " + gradients.getRowDimension());
        }

        // Setup the progress bar and then dive into the data
        CJProgressBar bar = new CJProgressBar("Processing " + (new File(rec_files[0])).getName() + "...", parrecs[0].getNSlices());
        if (percentile_threshold > 0) {
            threshold = parrecs[0].getPercentileThreshold(percentile_threshold);
            System.out.println("percentile threshold is " + percentile_threshold + " which results in a SI threshold of " + threshold);
        }

        // Every file is indexed with the first file's row, column and slice counts.
        for (int k = start_slice; k < end_slice; k++) {
            bar.update(k);

            // This next loop get's really tight, so let's optimize where we can
            for (int i = 0; i < parrecs[0].getNRows(); i++) {
                for (int j = 0; j < parrecs[0].getNCols(); j++) {
                    // Get the data and process it, concatenated over all PARREC objects.
                    double[] temp_data = new double[gradients.getRowDimension()];
                    int temp_data_index = 0;
                    for(int q = 0; q < parrecs.length; q++) {
                        double[] d = parrecs[q].getData(i,j,k);
                        System.arraycopy(d, 0, temp_data, temp_data_index, d.length);
                        temp_data_index += d.length;

                    }
                    // Only the first file's reference signal decides whether the voxel is fitted.
                    processNormalizedData(temp_data, (parrecs[0].getReference(i, j, k) > threshold));
                }
            }
        }
        bar.close();

        try {
            if (do_vec) { ev_out.close(); }
            if (do_fa) { ofb_fa.close(); }
            if (do_cmap) { cmap_out.close(); }
            if (do_adc) { ofb_adc.close(); }
            if (do_tensor) {
                ofb_dxx.close();
                ofb_dyy.close();
                ofb_dzz.close();
                ofb_dxy.close();
                ofb_dxz.close();
                ofb_dyz.close();
            }
        }
        catch (IOException e) {
            System.out.println(e);
            System.exit(-1);
        }



    }



    /**
     * Writes one entry per voxel to every open output: a value or three for a fitted voxel, and
     * zeros of the same size otherwise. This keeps all outputs in step voxel by voxel. When
     * process is true, setData has to come before any getter, because the getters read the fit for
     * this voxel.
     */
    private final void processNormalizedData(double[] data, boolean process) {

        if (verbose > 3) 	{ System.out.println("In processNormalizedData"); }
        if (process) {
            if (verbose > 3) { System.out.println("Going to set the normalized vector"); }
            dtitensor.setData(data);

            // Calculate and save any value that we were asked to
            if (do_fa) {
                double fa = dtitensor.getFA();
                // An infinite or NaN FA is written as 0, so the file always holds finite values.
                if (Double.isInfinite(fa) || Double.isNaN(fa)) {
                    ofb_fa.put((float)0.0);
                } else {
                    ofb_fa.put((float)fa);
                }
            }
            if (do_tensor) {
                // Rows 0 to 5 of the tensor vector go to the xx, yy, zz, xy, xz and yz buffers, in
                // that order.
                Matrix		md = dtitensor.getTensor();
                ofb_dxx.put((float)md.get(0,0));
                ofb_dyy.put((float)md.get(1,0));
                ofb_dzz.put((float)md.get(2,0));
                ofb_dxy.put((float)md.get(3,0));
                ofb_dxz.put((float)md.get(4,0));
                ofb_dyz.put((float)md.get(5,0));
            }
            if (do_adc) {
                // The ADC is written as returned, with no check for infinite or NaN values.
                ofb_adc.put((float)dtitensor.getADC());
            }
            if (do_vec) {
                try {
                    double[] ev1 = dtitensor.getVec();
                    // Unlike FA, a non-finite eigenvector component ends the program with status
                    // -1 instead of being zeroed.
                    if (Double.isInfinite(ev1[0]) || Double.isNaN(ev1[0]) || Double.isInfinite(ev1[1]) || Double.isNaN(ev1[1]) ||
                            Double.isInfinite(ev1[2]) || Double.isNaN(ev1[2])) {
                        System.out.println("Problem with VEC value.");
                        System.exit(-1);
                    } else {
                        ev_out.writeFloat((float)ev1[0]);
                        ev_out.writeFloat((float)ev1[1]);
                        ev_out.writeFloat((float)ev1[2]);
                    }
                }
                catch (Exception e) {
                    System.out.println(e);
                    System.exit(-1);
                }
            }
            if (do_cmap) {
                try {
                    // Only the first three bytes of the colormap entry are written for each voxel.
                    byte[] cmptemp = dtitensor.getCMAP();
                    cmap_out.writeByte(cmptemp[0]);
                    cmap_out.writeByte(cmptemp[1]);
                    cmap_out.writeByte(cmptemp[2]);
                }
                catch (Exception e) {
                    System.out.println(e);
                    System.exit(-1);
                }
            }
        } else {			// not supposed to process this data point
            // Skipped voxels still get zeros in every enabled output, so each file keeps one entry
            // per voxel in the loop.
            if (do_fa) { ofb_fa.put((float)0.0); }
            if (do_adc) { ofb_adc.put((float)0.0); }
            if (do_vec) { try { ev_out.writeFloat(0); ev_out.writeFloat(0); ev_out.writeFloat(0); } catch (Exception e){ System.out.println(e); System.exit(-1); }}
            if (do_tensor) {
                ofb_dxx.put((float)0.0);
                ofb_dyy.put((float)0.0);
                ofb_dzz.put((float)0.0);
                ofb_dxy.put((float)0.0);
                ofb_dxz.put((float)0.0);
                ofb_dyz.put((float)0.0);
            }
            if (do_cmap) {
                try {
                    cmap_out.writeByte(0);
                    cmap_out.writeByte(0);
                    cmap_out.writeByte(0);
                }
                catch (Exception e) { System.out.println(e); System.exit(-1); }
            }
        }

    }


    /**
     * sets the threshold above which the evalue is calculated.
     * @param threshold the threshold to set.
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Collects gradient directions from lines shaped like "index: gx, gy, gz"; lines that do not
     * match are skipped. For example, "3: 0.707, 0.707, 0" gives the row (0.707, 0.707, 0).
     * All-zero rows only increase num_b_zeros and are never stored. Non-zero rows are kept only
     * when gx + gy + gz is below 4: "1: 1, 1, 1" is kept (sum 3), but "2: 2, 2, 1" is dropped (sum
     * 5).
     */
    public Matrix readGradients(String filename) {
        String					line = new String();
        ImageInputStream		iis = AppKit.openRead(filename);		//  open it
        boolean					end_of_file = false;
        String			filter = "\\s*\\d+:\\s*([\\-0-9\\.]*)\\s*,\\s*([\\-0-9\\.]*)\\s*,\\s*([\\-0-9\\.]*).*";
        Pattern			p = Pattern.compile(filter);
        Matcher			m;
        ArrayList<Double>	x = new ArrayList<Double>();
        ArrayList<Double>	y = new ArrayList<Double>();
        ArrayList<Double>	z = new ArrayList<Double>();

        // The loop ends when readLine returns null or when an EOFException or other IOException is
        // thrown.
        do {
            try {
                line = iis.readLine();
                if (line != null) {
                    m = p.matcher(line);
                    if (m.matches()) {
                        double gx = Double.parseDouble(m.group(1));
                        double gy = Double.parseDouble(m.group(2));
                        double gz = Double.parseDouble(m.group(3));
                        if ((gx == 0) && (gy == 0) && (gz == 0)) {
                            num_b_zeros++;
                        }
                        if ((gx != 0) || (gy != 0) || (gz != 0)) {	// must be some non-zero value
                            if ((gx + gy + gz) < 4)	{
                                x.add(gx);
                                y.add(gy);
                                z.add(gz);
                            }
                        }
                    }
                }
            }
            catch (EOFException e) {
                end_of_file = true;
            }
            catch (IOException e) {
                end_of_file = true;
            }
        }	while((end_of_file == false) && (line != null));
        // A failure to close is printed, but the rows already read are still returned.
        try {
            iis.close();
        }
        catch (IOException e) {
            System.out.println(e);
        }



        // The matrix has exactly as many rows as kept directions, in file order. If none were
        // kept, it has zero rows.
        Matrix	gradients = new Matrix(x.size(), 3);
        for(int i = 0; i < x.size(); i++) {
            gradients.set(i, 0, x.get(i));
            gradients.set(i, 1, y.get(i));
            gradients.set(i, 2, z.get(i));
        }

        if (verbose > 2) {
            System.out.println("Gradient table");
            gradients.print(3,3);
        }
        return gradients;

    }


}
