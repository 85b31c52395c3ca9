/*
 * Writes text lines to one file at a time through a buffered writer. openWriteStream closes any
 * earlier stream, creates the directory and opens the file, writeLineStream adds a line followed
 * by the platform separator, and closeWriteStream flushes and closes. Every I/O error is printed
 * rather than thrown.
 */
package mview.plugin.mod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RecursiveDiagLogWriter {
    public static final String NEWLINE = System.lineSeparator();
    private BufferedWriter _bufWriter = null;
    private String _strDir = null;

    public String getDir() {
        return _strDir;
    }


    public void openWriteStream(String strDir, String strFilePath) {
        if (_bufWriter != null) closeWriteStream();
        _strDir = strDir;
        try {
            Files.createDirectories(Paths.get(_strDir));
        }catch (IOException e1) {
            e1.printStackTrace();
        }
        // The path is built by plain concatenation, so strDir must end with a separator; for
        // example "logs/" + "a.txt". FileWriter truncates a file that already exists.
        File file = new File(_strDir + strFilePath);
        try {
            _bufWriter = new BufferedWriter(new FileWriter(file));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public void writeLineStream(String strLine) {
        // Lines written while no stream is open are dropped silently.
        if (_bufWriter == null) return;

        try {
            _bufWriter.write(strLine);
            _bufWriter.write(NEWLINE);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public void closeWriteStream() {
        // The directory is cleared even when no writer is open, so getDir returns null after any
        // close.
        _strDir = null;
        if (_bufWriter == null) return;
        
        try {
            _bufWriter.flush();
            _bufWriter.close();
            _bufWriter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 }
