/*
 * Writes a small archive into target/classes before the tests, then opens it with ResourceArchive.
 * The tests check lookup by name, plain and LZSS-packed entries, UTF-8 text, PNG images, and the
 * -1 or null answers for unknown names. The file starts with three ints: the total length, the
 * index length and the entry count. Each index entry is an int length, the ASCII name and a byte
 * 13, and the entries' data follows in index order.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceArchiveTest
{
    static final byte[] PLAIN = "hello, world!".getBytes(StandardCharsets.US_ASCII); // 13 bytes: '\r' in its length
    /**
     * Read from its low bit, the flag 0xF7 gives three literals, one copy, then four literals. The
     * copy of 9 from 4078 starts where abc was just written and rereads its own output, so abc
     * appears three more times. The last copy adds abc once more, 19 bytes in all.
     */
    static final byte[] PACKED = bytes(0x0a, 0x0b, 0x0c, 0x21,
            0xF7, 'a', 'b', 'c', 0xEE, 0xF6, '!', 'x', 'y', 'z', // 3 literals, copy 9 from 4078, 4 literals
            0x00, 0xEE, 0xF0); // second flag byte: copy 3 from 4078
    /**
     * One archive, built once, is shared by every test.
     */
    static ResourceArchive archive;

    static byte[] bytes(int... values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @BeforeAll
    static void writePak() throws Exception
    {
        // A 2 by 1 image, opaque red then opaque blue, is encoded as PNG for d.png.
        BufferedImage picture = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, 0xFFFF0000);
        picture.setRGB(1, 0, 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);

        String[] names = {"a.bin", "b.bin", "c.txt", "d.png"};
        // c.txt starts with U+FEFF, the char that getString is expected to drop.
        byte[][] entries = {PLAIN, PACKED, "\uFEFF\u042f \u6597\u5730\u4e3b".getBytes(StandardCharsets.UTF_8),
                png.toByteArray()};
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        for (int i = 0; i < names.length; i++)
        {
            indexOut.writeInt(entries[i].length);
            indexOut.write(names[i].getBytes(StandardCharsets.US_ASCII));
            indexOut.write(13);
            data.write(entries[i]);
        }
        File file = new File("target/classes/archive-test.pak");
        try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(file)))
        {
            // The 12 counts the three header ints, so this first field equals the whole file's
            // length.
            pak.writeInt(12 + index.size() + data.size());
            pak.writeInt(index.size());
            pak.writeInt(names.length);
            index.writeTo(pak);
            data.writeTo(pak);
        }
        archive = new ResourceArchive("/archive-test.pak");
        file.delete(); // read whole by the constructor; kept out of the jar
    }

    /**
     * Reads as many bytes as available() reports, using a single read call.
     */
    static byte[] readAll(InputStream stream) throws Exception
    {
        byte[] result = new byte[stream.available()];
        stream.read(result);
        return result;
    }

    @Test
    void findsEntriesByNameAfterTheLeadingSlashAndReturnsPlainDataAsIs() throws Exception
    {
        // Entries are numbered from 0 in the order they were written.
        assertEquals(1, archive.indexOf("/b.bin"));
        assertArrayEquals(PLAIN, archive.getBytes("/a.bin"));
        assertArrayEquals(PLAIN, readAll(archive.openStream("/a.bin")));
    }

    @Test
    void unpacksLzssEntriesWithCopiesFromTheRingBuffer() throws Exception
    {
        byte[] expected = "abcabcabcabc!xyzabc".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(expected, archive.getBytes("/b.bin"));
        assertArrayEquals(expected, readAll(archive.openStream("/b.bin")));
    }

    @Test
    void decodesUtf8TextDroppingTheFirstChar()
    {
        assertEquals("\u042f \u6597\u5730\u4e3b", archive.getString("/c.txt"));
    }

    @Test
    void createsImagesFromPngEntries() throws Exception
    {
        Emulator.start();
        Image image = archive.getImage("/d.png");
        int[] rgb = new int[2];
        // This is MIDP getRGB with offset 0, scan length 2, starting at (0,0), for 2 by 1 pixels.
        // The alpha byte is masked off in the check below.
        image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(2, image.getWidth());
        assertArrayEquals(new int[] {0xFF0000, 0x0000FF}, new int[] {rgb[0] & 0xFFFFFF, rgb[1] & 0xFFFFFF});
    }

    @Test
    void answersNothingForMissingNames()
    {
        // Lookup matches the whole name after the slash, so both a longer name and one without the
        // leading slash miss.
        assertEquals(-1, archive.indexOf("/e.bin"));
        assertEquals(-1, archive.indexOf("/a.bin.old"));
        assertEquals(-1, archive.indexOf("a.bin"));
        assertNull(archive.getBytes("/e.bin"));
        assertNull(archive.openStream("/e.bin"));
        assertNull(archive.getString("/e.bin"));
        assertNull(archive.getImage("/e.bin"));
    }
}
