/*
 * Loads one resource archive into memory and serves named entries from it as images, strings, raw
 * bytes or streams. The constructor reads a 12-byte header, then an index that parseIndex turns
 * into parallel name, offset and length arrays, then the data blob. Each getter finds the entry
 * with indexOf and slices the blob at its offset and length; getBytes also unpacks entries headed
 * by MODE_PACKED_SIG through the LZSS decompress. The state is set once in the constructor and
 * only read afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {
	// header pattern
	public static final byte[] MODE_PACKED_SIG = {0x0a, 0x0b, 0x0c, 0x21}; // used for test header
	public static final byte[] MODE_PLAIN_SIG  = {0x0a, 0x0b, 0x0c, 0x2e}; // used for test header
	
	private byte[][] names;
	private int[] offsets;
	private int[] lengths;
	private byte[] data;
	private int entryCount;
	private int indexSize;
	private int totalSize;
	public boolean loaded;

    public ResourceArchive(String resourcePath) {
        try {
            // A missing resource leaves stream null; the close below then throws into the outer
            // catch, so loaded stays false.
            InputStream stream = "o".getClass().getResourceAsStream(resourcePath);
            if (stream != null) {
                try {
                    DataInputStream input = new DataInputStream(stream);
                    byte[] intBuffer = new byte[4];
                    input.readFully(intBuffer);
                    // The header is three big-endian ints: the whole archive size, the index size
                    // and the entry count.
                    this.totalSize = readInt(intBuffer);
                    input.readFully(intBuffer);
                    this.indexSize = readInt(intBuffer);
                    input.readFully(intBuffer);
                    this.entryCount = readInt(intBuffer);
                    byte[] index = new byte[this.indexSize];
                    input.readFully(index);
                    this.parseIndex(index);
                    // The blob is what follows the index: total size minus the index and the 12
                    // header bytes. Example: total 1000 and index 88 give 900 data bytes.
                    this.data = new byte[this.totalSize - this.indexSize - 12];
                    input.readFully(this.data);
                    this.loaded = true;
                } catch (IOException e) {
                    this.loaded = false;
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    public final Image getImage(String resource) {
        int index = this.indexOf(resource);
        if (index == -1) return null;
        try {
            // Images are decoded from the stored bytes as they are, without the unpacking getBytes
            // does.
            return Image.createImage(this.data, this.offsets[index], this.lengths[index]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final String getString(String resource) {
        int index = this.indexOf(resource);
        return index == -1 ? null : decodeString(this.data, this.offsets[index], this.lengths[index]);
    }

    public final InputStream openStream(String resource) {
        try {
            // For an unknown name getBytes returns null, the ByteArrayInputStream constructor
            // throws, and the catch turns that into null, which SoundPlayer uses to fall back to
            // the classpath.
            return new ByteArrayInputStream(getBytes(resource));
        } catch (Exception e) {}
        return null;
    }

    public final byte[] getBytes(String resource) {
        int index = this.indexOf(resource);
        if (index == -1) return null;

        byte[] segment = new byte[this.lengths[index]];
        System.arraycopy(this.data, this.offsets[index], segment, 0, segment.length);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(segment);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            byte[] header = new byte[4];
            inputStream.read(header);

            // plain becomes true if any of the first three bytes differs from MODE_PACKED_SIG; the
            // checks below leave it false only when the fourth byte matches too, so only an exact
            // four-byte match is decompressed.
            boolean plain = false;
            int i = 2;
            while (i >= 0) {
                if (header[i] != MODE_PACKED_SIG[i]) {
                    plain = true;
                }
                i--;
            }

            if (plain || header[3] == MODE_PACKED_SIG[3] ? true : false) {
                if (header[3] == MODE_PLAIN_SIG[3]) {
                    plain = true;
                }
            } else {
                plain = true;
            }

            if (!plain) {
                // The four header bytes were already consumed, so decompression starts at the
                // fifth byte. Any other entry is returned as copied, header included.
                decompress(inputStream, outputStream, 0);
                segment = outputStream.toByteArray();
            }

            inputStream.close();
            outputStream.close();
        } catch (Exception e) {}

        return segment;
    }

    /**
     * Unpacks an LZSS stream into output and returns the number of bytes written, or -1 if none. A
     * ring buffer addressed through the 0xFFF mask, so only its first 4096 bytes are used, starts
     * zero-filled with writing at 4078 and holds recent output for back-references. Input ending
     * partway through a token stops decoding.
     */
    public static final int decompress(
            ByteArrayInputStream input,
            ByteArrayOutputStream output,
            int nomeOffset
    ) {
        byte NOT_USE = 0;
        byte buCopy = 1;
        byte modCopy = 2;

        int state = NOT_USE;
        byte length = 0;
        int copyStart = 0;
        int copyIndex = 0;
        int flags = 0;
        byte[] NOMEBUFFER = new byte[0x1011];

        int bufferPos = 4078;
        int totalWritten = 0;

        while (true) {
            // A pending copy emits one byte per pass while copyIndex runs 0 through length, so
            // length+1 bytes come out. Reading the ring while writing it lets a copy repeat bytes
            // it has just produced.
            if (state == modCopy && copyIndex <= length) {
                // Repeated_data
                byte value = NOMEBUFFER[copyStart + copyIndex & 0xFFF];
                NOMEBUFFER[bufferPos++] = value;
                output.write(value);
                bufferPos &= 0xFFF;
                copyIndex++;
                totalWritten++;
                continue;
            }

            // Flag bits are used lowest first. OR-ing 0xFF00 onto each new flag byte turns bit 8
            // into a counter that clears on the eighth shift and triggers the next read. Example:
            // 0x05 becomes 0xFF05, giving literal, copy, literal, then copies. Flags starting at 0
            // force a read on the first pass.
            flags = flags >>> 1;
            if ((flags & 0x100) == 0) {
                int read;
                if ((read = input.read()) == -1) break; // End of stream
                flags = read | 0xFF00;
            }

            if ((flags & 1) == 1) {
                // Literal byte
                int read;
                if ((read = input.read()) != -1) {
                    NOMEBUFFER[bufferPos++] = (byte)read;
                    bufferPos &= 0xFFF;
                    output.write((byte)read);
                    totalWritten++;
                    state = buCopy;
                    continue;
                }
            } else {
                // LZSS copy
                int low;
                int high;
                if ((low = input.read()) != -1 && (high = input.read()) != -1) {
                    // The low byte plus the high nibble of the second byte form a 12-bit ring
                    // position; the low nibble plus 2 is the length. Example: 0x34, 0x52 give
                    // position 0x534 and length 4, so five bytes are copied.
                    copyStart = low | (high & 0x000000F0) << 4;
                    length = (byte)((high & 0x0000000F) + 2);
                    copyIndex = 0;
                    state = modCopy;
                    continue;
                }
            }
            break;
        }

        return totalWritten > 0 ? totalWritten : -1;
    }

    /**
     * Compares the trimmed name minus its first byte against each stored name in index order and
     * returns the first hit, or -1. Example: "/a.png" matches a stored "a.png". The name is
     * encoded with the platform default charset.
     */
    public final int indexOf(String resource) {
        byte[] nameBytes = resource.trim().getBytes();
        boolean matches = false;

        for (int i = 0; i < this.offsets.length; i++) {
            matches = false;
            if (nameBytes.length - 1 == this.names[i].length) {
                matches = true;
                for (int j = 1; j < nameBytes.length; j++) {
                    if (nameBytes[j] != this.names[i][j - 1]) {
                        matches = false;
                        break;
                    }
                }
            }
            if (matches) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A record ends at a byte of 13 or at the last index byte and holds a big-endian four-byte
     * length followed by the name. Offsets are running sums of lengths, so blobs lie back to back
     * in index order: lengths 10 and 20 give offsets 0 and 10. A 13 inside the length bytes gives
     * a name length of zero or less and is passed over without moving offsetStart, so it does not
     * split the record.
     */
    private void parseIndex(byte[] array) {
        this.names = new byte[this.entryCount][];
        this.offsets = new int[this.entryCount];
        this.lengths = new int[this.entryCount];
        int offset = 0;
        int index = 0;
        int offsetStart = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == 13 || i == array.length - 1) {
                int nameLength = i - offsetStart - 4;
                if (nameLength > 0) {
                    this.lengths[index] =
                            (array[offsetStart] & 0xFF) << 24 |
                                    (array[offsetStart + 1] & 0xFF) << 16 |
                                    (array[offsetStart + 2] & 0xFF) << 8 |
                                    array[offsetStart + 3] & 0xFF;
                    this.offsets[index] = offset;
                    offset += this.lengths[index];

                    this.names[index] = new byte[nameLength];
                    for (int nameIndex = 0; nameIndex < nameLength; nameIndex++) {
                        this.names[index][nameIndex] = array[offsetStart + 4 + nameIndex];
                    }

                    offsetStart = i + 1;
                    index++;
                }
            }
        }
    }

	/**
	 * Combines four bytes big-endian, the first byte highest.
	 */
	private static int readInt(byte[] array) {
		return ((((array[0]) & 0xFF) << 24) |
	              ((array[1] & 0xFF) << 16) |
	              ((array[2] & 0xFF) << 8) |
	               (array[3] & 0xFF));
	}

    /**
     * Decodes UTF-8 style sequences by lead byte: top bit clear is one byte, bit 0x20 clear is
     * two, anything else three. A buffer of twice the byte count has room, since each char takes
     * at least one byte. The first decoded char is dropped: bytes x, A, B give "AB".
     */
    public static String decodeString(byte[] data, int start, int length) {
        char[] buffer = new char[length << 1];
        int byteIndex = 0;
        int charIndex = 0;
        while (byteIndex < length) {
            try {
                char ch;
                // 1-byte (ASCII)
                if ((data[byteIndex + start] & 0x80) == 0) {
                    ch = (char)data[byteIndex + start];
                    byteIndex++;
                }
                // 2-bytes
                else if ((data[byteIndex + start] & 0x20) == 0) {
                    ch = (char)((data[byteIndex + start] & 0x1F) << 6);
                    ch = (char)(ch + ((data[byteIndex + 1 + start] & 0x3F)));
                    byteIndex += 2;
                }
                // 3-bytes
                else {
                    ch = (char)((data[byteIndex + start] & 0x0F) << 12);
                    ch = (char)(ch + ((char)(data[byteIndex + 1 + start] & 0x3F) << 6));
                    ch = (char)(ch + ((data[byteIndex + 2 + start] & 0x3F)));
                    byteIndex += 3;
                }
                buffer[charIndex++] = ch;
            }
            catch (Exception e) {}
        }
        return new String(buffer, 1, charIndex - 1);
    }

    /**
     * Runs the same steps as decompress with its own fresh ring buffer, so it gives the same
     * result for the same input.
     */
    public static int decompressAlt(
            ByteArrayInputStream input,
            ByteArrayOutputStream output,
            int nomeOffset
    ) {
        byte NOT_USE = 0;
        byte buCopy = 1;
        byte modCopy = 2;

        int state = NOT_USE;
        byte length = 0;
        int copyStart = 0;
        int copyIndex = 0;
        int flags = 0;
        byte[] NOMEBUFFER = new byte[0x1011];

        int bufferPos = 4078;
        int totalWritten = 0;

        while (true) {
            if (state == modCopy && copyIndex <= length) {
                // Repeated_data
                byte value = NOMEBUFFER[copyStart + copyIndex & 0xFFF];
                NOMEBUFFER[bufferPos++] = value;
                output.write(value);
                bufferPos &= 0xFFF;
                copyIndex++;
                totalWritten++;
                continue;
            }

            flags = flags >>> 1;
            if ((flags & 0x100) == 0) {
                int read;
                if ((read = input.read()) == -1) break; // End of stream
                flags = read | 0xFF00;
            }

            if ((flags & 1) == 1) {
                // Literal byte
                int read;
                if ((read = input.read()) != -1) {
                    NOMEBUFFER[bufferPos++] = (byte)read;
                    bufferPos &= 0xFFF;
                    output.write((byte)read);
                    totalWritten++;
                    state = buCopy;
                    continue;
                }
            } else {
                // LZSS copy
                int low;
                int high;
                if ((low = input.read()) != -1 && (high = input.read()) != -1) {
                    copyStart = low | (high & 0x000000F0) << 4;
                    length = (byte)((high & 0x0000000F) + 2);
                    copyIndex = 0;
                    state = modCopy;
                    continue;
                }
            }
            break;
        }

        return totalWritten > 0 ? totalWritten : -1;
    }

}
