/*
 * Checks CryptUtils.main against CryptUtils.decrypt. Given a key and a 120-character text, main
 * prints ten lines, and decrypting each line with the same key and joining them in printed order
 * gives the text back.
 */
package jp.co.misarel.dummy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptUtilsTest {

    @Test
    public void mainHidesTextInTenPiecesThatJoinBack() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 120; i++) {
            text.append((char) ('A' + i % 26));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures main's output; the finally block restores the real stream even if main throws.
        System.setOut(new PrintStream(out));
        try {
            CryptUtils.main(new String[] {"Ab3dE6gH", text.toString()});
        } finally {
            System.setOut(stdout);
        }
        String[] pieces = out.toString().trim().split("\n");
        assertEquals(10, pieces.length);
        StringBuilder joined = new StringBuilder();
        for (String piece : pieces) {
            joined.append(CryptUtils.decrypt(piece.trim(), "Ab3dE6gH"));
        }
        assertEquals(text.toString(), joined.toString());
    }
}
