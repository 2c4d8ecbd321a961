/*
 * Stand-in for the maker's app kit library, which is not served. It holds only the two file
 * openers that dtiproc and its readers and writers call.
 */
package cj.appkit;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Opens files as image streams. The callers catch nothing, so an I/O failure prints the
 * exception and ends the program with status -1.
 */
public class AppKit {

    /**
     * Opens an existing file for reading.
     */
    public static ImageInputStream openRead(String filename) {
        try {
            return new FileImageInputStream(new RandomAccessFile(filename, "r"));
        } catch (IOException e) {
            System.out.println(e);
            System.exit(-1);
            return null;
        }
    }

    /**
     * Creates the file anew for writing; an older, longer file is cut to nothing first.
     */
    public static ImageOutputStream openWrite(String filename) {
        try {
            RandomAccessFile		file = new RandomAccessFile(filename, "rw");
            file.setLength(0);
            return new FileImageOutputStream(file);
        } catch (IOException e) {
            System.out.println(e);
            System.exit(-1);
            return null;
        }
    }
}
