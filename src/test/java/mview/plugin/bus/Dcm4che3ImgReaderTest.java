/*
 * Builds a minimal DICOM file in memory, writes it to a temp folder and reads it back with
 * Dcm4che3ImgReader.loadImgs. One DicomImage must come back with its pixels, SOP instance UID and
 * patient name. A file of plain text must give an empty list.
 */
package mview.plugin.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;

class Dcm4che3ImgReaderTest {

    /**
     * Writes one element: group, element and the two-letter VR, then the length. For OB or OW the
     * length is two reserved zero bytes plus a 4-byte length; otherwise it is a 2-byte length. The
     * 12-byte buffer fits the long form, and only b.position() bytes, 8 for the short form, are
     * copied out.
     */
    private static void element(ByteArrayOutputStream out, int group, int elem, String vr, byte[] value) {
        boolean longForm = vr.equals("OB") || vr.equals("OW");
        ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) group).putShort((short) elem).put(vr.getBytes(StandardCharsets.US_ASCII));
        if (longForm) b.putShort((short) 0).putInt(value.length);
        else b.putShort((short) value.length);
        out.write(b.array(), 0, b.position());
        out.write(value, 0, value.length);
    }

    /**
     * Pads odd-length text with a space to an even length, e.g. "0.1\0.2" grows from 7 to 8 bytes.
     * uid pads with a NUL instead, so "1.2.3.4.5" becomes 10 bytes.
     */
    private static byte[] text(String s) {
        return (s.length() % 2 == 0 ? s : s + " ").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] uid(String s) {
        return (s.length() % 2 == 0 ? s : s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * One unsigned 16-bit value, low byte first.
     */
    private static byte[] us(int v) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) v).array();
    }

    /**
     * An uncompressed 8-bit monochrome DICOM file (explicit VR little endian): a 16 x 8 ramp.
     */
    static byte[] smallDicom() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 128 zero bytes of preamble and then the DICM marker precede the elements.
        out.write(new byte[128], 0, 128);
        out.write("DICM".getBytes(StandardCharsets.US_ASCII), 0, 4);
        element(out, 0x0002, 0x0010, "UI", uid("1.2.840.10008.1.2.1"));
        element(out, 0x0008, 0x0018, "UI", uid("1.2.3.4.5"));
        element(out, 0x0008, 0x0060, "CS", text("US"));
        element(out, 0x0010, 0x0010, "PN", text("Test^Patient"));
        element(out, 0x0020, 0x000D, "UI", uid("1.2.3.4"));
        element(out, 0x0028, 0x0002, "US", us(1));
        element(out, 0x0028, 0x0004, "CS", text("MONOCHROME2"));
        element(out, 0x0028, 0x0010, "US", us(8));
        element(out, 0x0028, 0x0011, "US", us(16));
        element(out, 0x0028, 0x0030, "DS", text("0.1\\0.2"));
        element(out, 0x0028, 0x0100, "US", us(8));
        element(out, 0x0028, 0x0101, "US", us(8));
        element(out, 0x0028, 0x0102, "US", us(7));
        element(out, 0x0028, 0x0103, "US", us(0));
        byte[] pixels = new byte[16 * 8];
        // Every row repeats 0, 16, ..., 240, so column x holds x * 16.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) ((i % 16) * 16);
        element(out, 0x7FE0, 0x0010, "OB", pixels);
        return out.toByteArray();
    }

    @Test
    void readsPixelsAndAttributesOfADicomFile(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("img.dcm");
        Files.write(f, smallDicom());

        List<DicomImage> imgs = Dcm4che3ImgReader.loadImgs(f.toFile());

        assertEquals(1, imgs.size());
        DicomImage img = imgs.get(0);
        assertEquals(16, img.getBi().getWidth());
        assertEquals(8, img.getBi().getHeight());
        // On this grey ramp, the low byte of getRGB at column 15 (level 240) must exceed that at
        // column 1 (level 16).
        assertTrue((img.getBi().getRGB(15, 0) & 0xff) > (img.getBi().getRGB(1, 0) & 0xff));
        assertEquals("1.2.3.4.5", img.getSopInstUid());
        assertEquals("Test^Patient", img.getDs().getString("PatientName"));
    }

    @Test
    void aFileThatIsNotDicomGivesNoImage(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("note.dcm");
        Files.writeString(f, "not an image");
        // Plain text must yield an empty list rather than an exception.
        assertTrue(Dcm4che3ImgReader.loadImgs(f.toFile()).isEmpty());
    }
}
