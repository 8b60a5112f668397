/*
 * Checks Md5.md5Hex, which returns 32 uppercase hex digits, against the RFC 1321 test suite and
 * against the platform's MessageDigest MD5 for multi-byte text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class Md5Test
{
    @Test
    void matchesTheRfc1321TestSuite()
    {
        // The inputs run from empty to 80 bytes, so messages of one 64-byte block and of two
        // blocks are both hashed.
        String[][] suite = {
            {"", "D41D8CD98F00B204E9800998ECF8427E"},
            {"a", "0CC175B9C0F1B6A831C399E269772661"},
            {"abc", "900150983CD24FB0D6963F7D28E17F72"},
            {"message digest", "F96B697D7CB7938D525A2F31AAF161D0"},
            {"abcdefghijklmnopqrstuvwxyz", "C3FCD3D76192E4007DFB496CCA67E13B"},
            {"12345678901234567890123456789012345678901234567890123456789012345678901234567890",
                "57EDF4A22BE3C955AC49DA2E2107B67A"},
        };
        for (String[] test : suite)
        {
            // The input is the failure message, so a failure names the case.
            assertEquals(test[1], Md5.md5Hex(test[0]), test[0]);
        }
    }

    @Test
    void hashesEveryByteOfMultiByteText() throws Exception
    {
        // 60 bytes in UTF-8: 20 characters, and a last block that needs a second one for the length
        String text = "\u6597\u5730\u4e3b\u662f\u4e00\u79cd\u6251\u514b\u724c\u6e38"
                + "\u620f\uff0c\u4e09\u4e2a\u4eba\u5feb\u6765\u73a9\u5427\u3002";
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // Signum 1 keeps the digest positive, and %032X pads it with leading zeros to the 32
        // uppercase digits that md5Hex returns.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), Md5.md5Hex(text));
    }
}
