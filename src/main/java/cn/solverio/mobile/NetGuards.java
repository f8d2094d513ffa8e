/*
 * Stateless checks for network input: byte and hex comparison, hex conversion, header name and
 * value rules, an HTTPS URL shape test, fingerprint parsing and a path containment test. Null
 * input becomes an empty value or false rather than an exception, while hexToBytes itself
 * validates nothing, so its callers check the hex first.
 */
package cn.solverio.mobile;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;

final class NetGuards {
    private NetGuards() {}

    static boolean bytesEqual(byte[] left, byte[] right) {
        return left != null && right != null && MessageDigest.isEqual(left, right);
    }

    static String bytesToHex(byte[] values) {
        StringBuilder out = new StringBuilder();
        byte[] source = values == null ? new byte[0] : values;
        // Each byte prints as two lowercase digits, so -1 prints as ff.
        for (byte value : source) out.append(String.format(Locale.ROOT, "%02x", value));
        return out.toString();
    }

    static boolean headerNameAllowed(String rawName, Set<String> forbidden) {
        String name = rawName == null ? "" : rawName.trim().toLowerCase(Locale.ROOT);
        // The name is trimmed and lowercased before matching, so forbidden entries must be
        // lowercase; a null set forbids nothing.
        return name.matches("[!#$%&'*+.^_`|~0-9a-z-]{1,80}")
            && (forbidden == null || !forbidden.contains(name));
    }

    static boolean headerValueAllowed(String rawValue) {
        String value = rawValue == null ? "" : rawValue;
        return value.length() <= 16_384 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0;
    }

    static boolean hexDigestMatches(String rawHex, byte[] actual) {
        if (actual == null) return false;
        String hex = rawHex == null ? "" : rawHex.toLowerCase(Locale.ROOT);
        // There must be two digits per byte of actual, e.g. 64 digits for a 32-byte digest.
        if (!hex.matches("[0-9a-f]+") || hex.length() != actual.length * 2) return false;
        return MessageDigest.isEqual(hexToBytes(hex), actual);
    }

    static byte[] hexToBytes(String rawHex) {
        String hex = rawHex == null ? "" : rawHex;
        // An odd trailing digit is dropped, and a non-hex pair throws NumberFormatException.
        byte[] output = new byte[hex.length() / 2];
        for (int index = 0; index < output.length; index++) {
            int start = index * 2;
            output[index] = (byte)Integer.parseInt(hex.substring(start, start + 2), 16);
        }
        return output;
    }

    static boolean isLanHttpsUrl(String rawUrl) {
        try {
            URL url = new URL(rawUrl == null ? "" : rawUrl);
            // Only the scheme, a nonempty host, no user info and no fragment are checked; a
            // malformed URL throws and yields false.
            return "https".equalsIgnoreCase(url.getProtocol())
                && url.getHost() != null
                && !url.getHost().isEmpty()
                && url.getUserInfo() == null
                && url.getRef() == null;
        } catch (Exception exception) {
            return false;
        }
    }

    static byte[] normalizeFingerprint(String raw) {
        String value = (raw == null ? "" : raw).toLowerCase(Locale.ROOT).replace(":", "");
        if (!value.matches("[a-f0-9]{64}")) return null;
        return hexToBytes(value);
    }

    static boolean pathInside(File root, File candidate) {
        if (root == null || candidate == null) return false;
        try {
            String parent = root.getCanonicalFile().getPath();
            String child = candidate.getCanonicalFile().getPath();
            // The added separator keeps root /a/b from matching /a/bc and makes the root itself
            // count as outside.
            return child.startsWith(parent + File.separator);
        } catch (Exception ignored) {
            return false;
        }
    }
}
