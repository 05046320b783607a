/*
 * Small text helpers: random alphanumeric strings from a SecureRandom, lowercase-hex MD5 digests,
 * a null-or-empty check and money formatting for a TextView.
 */
package tw.talmetro.g18sdk.core.util;

import android.widget.TextView;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;

public class TextHelper {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Letters and digits, length characters long.
     */
    public static String random(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits, so length 8 gives
            // 62^8 possible strings and length 0 gives "".
            builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }

    /**
     * The MD5 digest of the UTF-8 text, in lowercase hex.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a", and the 16-byte digest
                // yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * Shows a numeric amount as money, for example "1500.0" as "$1,500".
     */
    public static void setTextCurrencyAmount(TextView textView, String amount) {
        // The pattern groups thousands and keeps at most two decimals, rounding half-even:
        // "1234.5" shows "$1,234.5" and "0.125" shows "$0.12". Text that is not numeric throws
        // NumberFormatException.
        textView.setText("$" + new DecimalFormat("#,##0.##").format(new BigDecimal(amount)));
    }
}
