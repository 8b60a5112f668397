/**
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex characters. md5Hex builds
 * a fresh instance and feeds the string's bytes through update, which keeps a partial 64-byte
 * block in buffer and passes each full block to transform. It then appends padding and the 64-bit
 * little-endian bit count, which completes the last block. Finally it encodes the four state words
 * little-endian into 16 bytes and turns them into hex. Each 32-bit word is held in a long; the
 * round functions cast to int and encode masks bytes, so only the low 32 bits affect the result.
 */
public final class Md5 {

    /**
     * One 0x80 byte followed by zeros; md5Hex feeds between 1 and 64 bytes of it, so the message
     * gets a single 1 bit followed by zeros up to 56 bytes mod 64.
     */
    private static byte[] PADDING = {
        (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Entries can grow beyond 32 bits through the additions in transform, but only their low four
     * bytes reach the digest.
     */
    private long state[] = new long [4];						// state (ABCD)
    /**
     * count[1] collects a carry and the len >>> 29 part of each update; for inputs under 2^29
     * bytes it stays 0.
     */
    private long count[] = new long [2];					// number of bits, modulo 2^64	(lsb first)
    /**
     * Holds the bytes of an unfinished block between update calls; how many are filled is derived
     * from count rather than stored.
     */
    private byte buffer[] = new byte [64];		// input buffer
    private String hexDigest;
    /**
     * Filled by encode from state at the end of md5Hex; hexDigest is then built from it.
     */
    private byte digestBytes[] = new byte[16];


    /* Constructor */
    public Md5() {
        reset();
    }

    /* Reset state to the default state of this algorithm */
    private void reset() {

        // Zeroing the bit count also marks buffer as empty, since update reads the fill level from
        // count[0].
        count[0] = 0;
        count[1] = 0;

        // Loads magic numbers
        state[0] = (long)1732584193L;
        // The standard MD5 initial chaining values.
        state[1] = (long)4023233417L;
        state[2] = (long)2562383102L;
        state[3] = (long)271733878L;
    }


    /*
     * F, G, H and I are basic MD5 functions
     */
    private long roundF(long a, long b, long c, long d, long x, long s, long t) {

        long temp;

        // Bitwise select: where a bit of b is set the bit comes from c, otherwise from d.
        temp = (b & c) | (~b & d);
        temp += a + x + t;
        // The int casts keep the low 32 bits, so the left shift by s ORed with the unsigned right
        // shift by 32-s forms a 32-bit rotation; for s 7, bit 31 moves to bit 6. The int result is
        // sign-extended back to long, which affects only the upper bits.
        temp = (int)temp << (int)s | ((int)temp >>> (int)(32-s));
        return temp+b;
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long t) {
        long temp;

        // Select keyed on d: bits come from b where d is set and from c elsewhere.
        temp = (b & d) | (c & ~d);
        temp += a + x + t;
        temp = (int)temp << (int)s | ((int)temp >>> (int)(32-s));
        return temp+b;
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long t) {
        long temp;

        // Bitwise parity of the three words.
        temp = (b ^ c ^ d);
        temp += a + x + t;
        temp = (int)temp << (int)s | ((int)temp >>> (int)(32-s));
        return temp+b;
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long t) {
        long temp;

        // ~d also sets the upper 32 bits of the long, but the int cast in the rotation discards
        // them.
        temp = (c ^ (b | ~d));
        temp += a + x + t;
        temp = (int)temp << (int)s | ((int)temp >>> (int)(32-s));
        return temp+b;
    }

    // MD5 blocks update
    // input, contains blocks to be hashed
    // len, input length
    private void update(byte[] input, int len) {
        // Appends len bytes of input to the running message and transforms each 64-byte block as
        // it fills. For example, after 70 bytes index is 6; a 200-byte update completes the buffer
        // with 58 bytes, transforms input blocks at 58 and 122, and leaves input[186..199] as 14
        // buffered bytes, which is 270 mod 64.
        int index, partlen, i, start;
        byte block[] = new byte [64];

        // Compute number of bytes mod 64
        index = (int) ((count[0] >>> 3) & 0x3f);

        // update number of bits
        if ((count[0] += len << 3) < len << 3)
            count[1]++;
        // Carries into the high word the part of len * 8 that overflows 32 bits.
        count[1] += len >>> 29;

        // The number of bytes still needed to complete the buffered block.
        partlen = 64 - index;

        // transform as many times as possible
        if (len >= partlen) {
            // The buffer is completed and transformed before the loop, so the loop can hash the
            // remaining full blocks straight from input without copying them into buffer.
            copyBytes(buffer, input, index, 0, partlen);
            transform(buffer);

            // i+63 < len ensures that a whole 64-byte block remains at i.
            for(i = partlen; i+63 < len; i+=64){
                copyBytes(block, input, 0, i, 64);
                transform(block);
            }

            // The buffer has been consumed, so the leftover bytes go to its start; if no block was
            // completed they are appended at index from input position 0.
            index = 0;
        }
        else
            i = 0;

        // buffer remaining bytes in input
        copyBytes(buffer, input, index, i, len-i);
    }


    // Copies bytes
    // output, target array
    // outPos, position where starts to copy
    // input, source array
    // inpos, position where source copy starts
    // len, length to be copied
    private static void copyBytes(byte[] output, byte[] input,
                                  int outPos, int inPos, int len){
        // No length checks are made; callers keep outPos+len within 64 and inPos+len within the
        // input.
        for(int i = 0; i<len; i++)
            output[outPos+i] = input[inPos+i];
    }

    // MD5 basic transformation. Transforms state based on 64 bytes block.
    private void transform(byte block[]) {
        long a = state[0], b = state[1], c = state[2], d = state[3], x[] = new long[16];

        // Splits the 64-byte block into 16 little-endian 32-bit words.
        decode(x, block, 64);

        /* Round 1 */
        a = roundF (a, b, c, d, x[ 0],  7L, (long)3614090360L); /* 1 */
        d = roundF (d, a, b, c, x[ 1], 12L, (long)3905402710L); /* 2 */
        c = roundF (c, d, a, b, x[ 2], 17L,  (long)606105819L); /* 3 */
        b = roundF (b, c, d, a, x[ 3], 22L, (long)3250441966L); /* 4 */
        a = roundF (a, b, c, d, x[ 4],  7L, (long)4118548399L); /* 5 */
        d = roundF (d, a, b, c, x[ 5], 12L, (long)1200080426L); /* 6 */
        c = roundF (c, d, a, b, x[ 6], 17L, (long)2821735955L); /* 7 */
        b = roundF (b, c, d, a, x[ 7], 22L, (long)4249261313L); /* 8 */
        a = roundF (a, b, c, d, x[ 8],  7L, (long)1770035416L); /* 9 */
        d = roundF (d, a, b, c, x[ 9], 12L, (long)2336552879L); /* 10 */
        c = roundF (c, d, a, b, x[10], 17L, (long)4294925233L); /* 11 */
        b = roundF (b, c, d, a, x[11], 22L, (long)2304563134L); /* 12 */
        a = roundF (a, b, c, d, x[12],  7L, (long)1804603682L); /* 13 */
        d = roundF (d, a, b, c, x[13], 12L, (long)4254626195L); /* 14 */
        c = roundF (c, d, a, b, x[14], 17L, (long)2792965006L); /* 15 */
        b = roundF (b, c, d, a, x[15], 22L, (long)1236535329L); /* 16 */

        /* Round 2 */
        a = roundG (a, b, c, d, x[ 1],  5L, (long)4129170786L); /* 17 */
        d = roundG (d, a, b, c, x[ 6],  9L, (long)3225465664L); /* 18 */
        c = roundG (c, d, a, b, x[11], 14L, (long)643717713L); /* 19 */
        b = roundG (b, c, d, a, x[ 0], 20L, (long)3921069994L); /* 20 */
        a = roundG (a, b, c, d, x[ 5],  5L, (long)3593408605L); /* 21 */
        d = roundG (d, a, b, c, x[10],  9L, (long)38016083L); /* 22 */
        c = roundG (c, d, a, b, x[15], 14L, (long)3634488961L); /* 23 */
        b = roundG (b, c, d, a, x[ 4], 20L, (long)3889429448L); /* 24 */
        a = roundG (a, b, c, d, x[ 9],  5L, (long)568446438L); /* 25 */
        d = roundG (d, a, b, c, x[14],  9L, (long)3275163606L); /* 26 */
        c = roundG (c, d, a, b, x[ 3], 14L, (long)4107603335L); /* 27 */
        b = roundG (b, c, d, a, x[ 8], 20L, (long)1163531501L); /* 28 */
        a = roundG (a, b, c, d, x[13],  5L, (long)2850285829L); /* 29 */
        d = roundG (d, a, b, c, x[ 2],  9L, (long)4243563512L); /* 30 */
        c = roundG (c, d, a, b, x[ 7], 14L, (long)1735328473L); /* 31 */
        b = roundG (b, c, d, a, x[12], 20L, (long)2368359562L); /* 32 */

        /* Round 3 */
        a = roundH (a, b, c, d, x[ 5],  4L, (long)4294588738L); /* 33 */
        d = roundH (d, a, b, c, x[ 8], 11L, (long)2272392833L); /* 34 */
        c = roundH (c, d, a, b, x[11], 16L, (long)1839030562L); /* 35 */
        b = roundH (b, c, d, a, x[14], 23L, (long)4259657740L); /* 36 */
        a = roundH (a, b, c, d, x[ 1],  4L, (long)2763975236L); /* 37 */
        d = roundH (d, a, b, c, x[ 4], 11L, (long)1272893353L); /* 38 */
        c = roundH (c, d, a, b, x[ 7], 16L, (long)4139469664L); /* 39 */
        b = roundH (b, c, d, a, x[10], 23L, (long)3200236656L); /* 40 */
        a = roundH (a, b, c, d, x[13],  4L, (long)681279174L); /* 41 */
        d = roundH (d, a, b, c, x[ 0], 11L, (long)3936430074L); /* 42 */
        c = roundH (c, d, a, b, x[ 3], 16L, (long)3572445317L); /* 43 */
        b = roundH (b, c, d, a, x[ 6], 23L,   (long)76029189L); /* 44 */
        a = roundH (a, b, c, d, x[ 9],  4L, (long)3654602809L); /* 45 */
        d = roundH (d, a, b, c, x[12], 11L, (long)3873151461L); /* 46 */
        c = roundH (c, d, a, b, x[15], 16L,  (long)530742520L); /* 47 */
        b = roundH (b, c, d, a, x[ 2], 23L, (long)3299628645L); /* 48 */

        /* Round 4 */
        a = roundI (a, b, c, d, x[ 0],  6L, (long)4096336452L); /* 49 */
        d = roundI (d, a, b, c, x[ 7], 10L, (long)1126891415L); /* 50 */
        c = roundI (c, d, a, b, x[14], 15L, (long)2878612391L); /* 51 */
        b = roundI (b, c, d, a, x[ 5], 21L, (long)4237533241L); /* 52 */
        a = roundI (a, b, c, d, x[12],  6L, (long)1700485571L); /* 53 */
        d = roundI (d, a, b, c, x[ 3], 10L, (long)2399980690L); /* 54 */
        c = roundI (c, d, a, b, x[10], 15L, (long)4293915773L); /* 55 */
        b = roundI (b, c, d, a, x[ 1], 21L, (long)2240044497L); /* 56 */
        a = roundI (a, b, c, d, x[ 8],  6L, (long)1873313359L); /* 57 */
        d = roundI (d, a, b, c, x[15], 10L, (long)4264355552L); /* 58 */
        c = roundI (c, d, a, b, x[ 6], 15L, (long)2734768916L); /* 59 */
        b = roundI (b, c, d, a, x[13], 21L, (long)1309151649L); /* 60 */
        a = roundI (a, b, c, d, x[ 4],  6L, (long)4149444226L); /* 61 */
        d = roundI (d, a, b, c, x[11], 10L, (long)3174756917L); /* 62 */
        c = roundI (c, d, a, b, x[ 2], 15L,  (long)718787259L); /* 63 */
        b = roundI (b, c, d, a, x[ 9], 21L, (long)3951481745L); /* 64 */

        // Adds the result to the incoming state, so each block chains onto all the blocks before
        // it.
        state[0] += a;
        state[1] += b;
        state[2] +=c;
        state[3] += d;
    }

    // Decodes bytes of input into ints, base 2^8, lsb first
    // output, target array of int
    // input, source array of bytes
    // len, number of bytes to be decoded
    private static void decode(long[] output, byte[] input, int len) {
        int i, output_idx;

        output_idx = 0;

        // Four bytes per word, least significant first; for example the bytes 01 02 03 04 give
        // 0x04030201. len must be a multiple of 4.
        for (i = 0; i < len; i+=4, output_idx++)
            output[output_idx] = ((long) unsignedByte(input[i])) |
                (((long) unsignedByte(input[i+1])) << 8) |
                (((long) unsignedByte(input[i+2])) << 16) |
                (((long) unsignedByte(input[i+3])) << 24);
    }

    // Encodes each int of input using base 2^8
    // output, target array
    // input, source array of int
    // len, length to be encoded
    private static void encode(byte output[], long input[], int len) {
        int i, input_idx;

        input_idx = 0;

        // The inverse of decode; masking with 0xff drops any bits of the long above 32.
        for (i = 0; i < len; i+=4, input_idx++) {
            output[i] = (byte)(input[input_idx] & 0xff);
            output[i+1] = (byte)((input[input_idx] >>> 8) & 0xff);
            output[i+2] = (byte)((input[input_idx] >>> 16) & 0xff);
            output[i+3] = (byte)((input[input_idx] >>> 24) & 0xff);
        }
    }

    // Convert bytes to unsigned values
    // b, byte to be converted
    // Returns unsigned value.
    private static long unsignedByte(byte b) {
        // Stops sign extension, so the byte -1 becomes 255 instead of -1.
        return b < 0 ? (long) b & 0xff : b;
    }

    public static String md5Hex(String input) {
        Md5 r = new Md5();
        r.reset();
        // String.getBytes() uses the platform default character encoding, so non-ASCII input can
        // hash differently on different devices.
        byte[] bytes = input.getBytes();
        r.update(bytes, bytes.length);

        byte bits[] = new byte [8];

        // The bit length is captured before padding because the padding updates change count.
        encode(bits, r.count, 8);

        int index = (int)(r.count[0] >>> 3) & 0x3f;
        // Pads the data to 56 bytes mod 64, leaving 8 bytes for the length: index 10 gives 46
        // bytes, and index 56 gives 64 bytes, a whole extra block. padLen is always between 1 and
        // 64, within PADDING's length.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        r.update(PADDING, padLen);
        // The 8 length bytes complete the final block, so buffer is empty and state holds the
        // finished hash.
        r.update(bits, 8);

        encode(r.digestBytes, r.state, 16);

        r.hexDigest="";

        // Each byte becomes two uppercase hex characters, high nibble first; for example 0xAB
        // gives "AB", so 16 bytes yield 32 characters.
        for(int j= 0; j<16; j++) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                      'A', 'B', 'C', 'D', 'E', 'F'};

        char hexPair[] = new char[2];
        byte temp = r.digestBytes[j];

        // The byte is sign-extended before >>> 4, but masking with 0xf still leaves the correct
        // high nibble.
        hexPair[0] = hexDigits[(temp >>> 4) & 0xf];
        hexPair[1] = hexDigits[temp & 0xf];

        String s = new String(hexPair);
        StringBuffer res = new StringBuffer(r.hexDigest);
        res.append(s);

        r.hexDigest = res.toString();
        }
        return r.hexDigest;
    }
}
