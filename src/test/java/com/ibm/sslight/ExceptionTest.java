package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The bytes an SSLException keeps of the message that caused it. */
class ExceptionTest {
    @Test
    void detailBytesAreClampedToTheBuffer() {
        byte[] b = Peers.pattern(10);
        assertArrayEquals(Arrays.copyOfRange(b, 2, 6), new SSLException(1, 1015, b, 2, 4).getByte1());
        assertArrayEquals(Arrays.copyOfRange(b, 2, 10), new SSLException(1, 1015, b, 2, 9).getByte1(), "one past the end");
    }
}
