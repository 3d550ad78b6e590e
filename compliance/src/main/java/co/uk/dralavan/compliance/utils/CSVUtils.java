package co.uk.dralavan.compliance.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Holds one file and printer at a time in static fields, so a second createCSVFile replaces the
 * first pair and all callers share the same output.
 */
public class CSVUtils {

    private static File file = null;
    private static CSVPrinter printer = null;

    /**
     * Creates a file and csv printer with given filename
     * @param filenamePrefix
     * @throws IOException
     */
    public static void createCSVFile(String filenamePrefix) throws IOException {
        // A null or empty prefix throws. The file is created in the system temp directory with a
        // generated name ending ".csv".
        if(filenamePrefix != null && !filenamePrefix.isEmpty()) {
            // A printer an earlier export left open is closed before it is replaced.
            if(printer != null) {printer.close();}
            file = File.createTempFile(filenamePrefix, ".csv");
            printer =  new CSVPrinter(new FileWriter(file), CSVFormat.DEFAULT);
        }
        else {
            throw new IOException("Invalid file name.");
        }
    }

    /**
     * Writes headers to csv printer if valid and flushes to csv file
     * @param headers
     * @throws IOException
     */
    public static void writeHeaders(ArrayList<String> headers) throws IOException{
        // Requires createCSVFile to have run first. Empty or null headers throw rather than
        // writing a blank line.
        if(headers != null && !headers.isEmpty()) {
            printer.printRecord(headers);
            printer.flush();
        }
        else {
            throw new IOException("Invalid headers");
        }
    }

    /**
     * Writes row to csv printer if valid and flushes to csv file
     * @param record
     * @throws IOException
     */
    public static void writeRow(ArrayList<Object> record) throws IOException {
        // Each row is flushed straight away, so the file on disk holds every row written so far.
        if(record != null && !record.isEmpty()) {
            printer.printRecord(record);
            printer.flush();
        }
        else {
            throw new IOException("Invalid row.");
        }
    }

    /**
     * Close printer and return the file object
     * @return
     * @throws IOException
     */
    public static File getFile() throws IOException {
        // Closes the printer, so no more rows can be written until createCSVFile runs again.
        if(printer != null) {printer.close();}
        return file;
    }
}
