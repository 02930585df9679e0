package net.myoji_yurai.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /** True when the text is a non-empty run of digits. */
    public static boolean isNumber(String s) {
        // ASCII digits only: "", "-1" and "1.5" give false. No length limit applies, so a true
        // result can still be too large for a long.
        return s != null && s.matches("[0-9]+");
    }

    /** SHA-256 of the password, as lowercase hex. */
    public static String encryptionPassword(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps each byte's leading zero and prints a negative byte as its unsigned
            // value, for example -1 as "ff". The result is always 64 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
