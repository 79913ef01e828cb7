/*
 * Captures what a client prints to System.out with debug on and off, over one good handshake and
 * one connection the peer drops at once. With debug on, the output must show sent and received
 * handshake messages as hex dumps, the close alert and the ending code. With debug off, it must be
 * empty.
 */
package com.ibm.sslight;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** SSLContext.debug prints alerts, handshake messages and the codes that end connections. */
class DebugTest {
    static String printed(Executable r) throws Throwable {
        // System.out is swapped for a buffer and restored in finally, so a failing executable
        // still leaves the real stream in place.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            r.execute();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** Each dump holds exactly its message: the 4-byte header and the length it names. */
    static void assertWholeMessages(String text) {
        // The text before the first header is the first piece, so seven messages give eight
        // pieces.
        String[] dumps = text.split("Handshake message (sent|received):\n");
        assertEquals(8, dumps.length, text); // the seven messages of a full handshake
        for (int d = 1; d < dumps.length; d++) {
            StringBuilder hex = new StringBuilder();
            for (String line : dumps[d].split("\n")) {
                // Hex rows contain " |" before their printable column; the first row without it
                // ends the dump.
                if (!line.contains(" |")) break;
                hex.append(line, 0, line.indexOf(" |")).append(' ');
            }
            String[] bytes = hex.toString().trim().split(" +");
            // Bytes 1 to 3 are the 24-bit message length, so a dump starting 01 00 00 4A must hold
            // 4 + 0x4A = 78 bytes.
            int len = Integer.parseInt(bytes[1] + bytes[2] + bytes[3], 16);
            assertEquals(4 + len, bytes.length, dumps[d]);
        }
    }

    @Test
    void debugPrintsHandshakeMessagesAlertsAndEndingCodesOnlyWhenOn() throws Throwable {
        try (Peers.Echo server = new Peers.Echo(Pki.server()); ServerSocket hangUp = new ServerSocket(0)) {
            for (boolean debug : new boolean[] {true, false}) {
                SSLContext c = Pki.client();
                c.debug = debug;
                String text = printed(() -> server.connect(c).close());
                new Thread(() -> {
                    try {
                        // Accepts and closes at once, so the client's handshake reads end of
                        // stream.
                        hangUp.accept().close();
                    } catch (IOException e) {
                        // the client sees it
                    }
                }).start();
                String ended = printed(() -> assertThrows(IOException.class,
                    () -> new SSLSocket("127.0.0.1", hangUp.getLocalPort(), c, SSLSocket.CLIENT, null)));
                if (!debug) {
                    assertEquals("", text + ended);
                    continue;
                }
                assertTrue(text.contains("Handshake message sent:\n01 00 00 "), text); // ClientHello
                assertTrue(text.contains("Handshake message received:\n0B 00 "), text); // Certificate
                assertTrue(text.contains("Alert: Warning, CloseNotify."), text);
                assertWholeMessages(text);
                assertTrue(ended.contains("Exception: EOF."), ended);
            }
        }
    }
}
