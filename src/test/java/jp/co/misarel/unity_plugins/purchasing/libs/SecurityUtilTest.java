/*
 * Checks that SecurityUtil's public key decodes as an X.509 RSA public key and that no regular
 * file under the working directory, outside target, contains characters 100 to 140 of its Base64
 * text. A file holding that slice fails the test, named by its path.
 */
package jp.co.misarel.unity_plugins.purchasing.libs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.Test;

public class SecurityUtilTest {

    @Test
    public void keyIsAnRsaPublicKeyWrittenNowhere() throws Exception {
        String key = SecurityUtil.getInstance().getPublicKey();
        assertTrue(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))) instanceof RSAPublicKey);
        // Paths.get("") gives relative paths, so startsWith("target") compares the first name
        // element and skips the build output folder.
        try (Stream<Path> files = Files.walk(Paths.get(""))) {
            files.filter(Files::isRegularFile).filter(file -> !file.startsWith("target")).forEach(file -> {
                try {
                    // ISO-8859-1 maps each byte to one char, so binary files decode without error
                    // and can be searched too.
                    assertFalse(file.toString(), new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(key.substring(100, 140)));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
