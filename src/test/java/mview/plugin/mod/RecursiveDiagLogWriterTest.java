/*
 * Checks that RecursiveDiagLogWriter writes each line to the file it opened, creating the logs
 * folder inside a fresh temporary directory, and that a line written after closing goes nowhere.
 */
package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecursiveDiagLogWriterTest {

    @Test
    void writesEachLineToTheOpenFile(@TempDir Path dir) throws Exception {
        RecursiveDiagLogWriter writer = new RecursiveDiagLogWriter();
        writer.openWriteStream(dir + "/logs/", "diag.txt");
        writer.writeLineStream("first");
        writer.writeLineStream("second");
        writer.closeWriteStream();
        // Writing after the stream is closed is expected to drop the line quietly, because the
        // test goes on to read the file without any exception.
        writer.writeLineStream("dropped");

        assertEquals(List.of("first", "second"), Files.readAllLines(dir.resolve("logs/diag.txt")));
    }
}
