package io.selvedex.sdk.data;

/**
 * Compares dotted version numbers such as "2.3.0.0".
 */
public class SdkVersion {

    /**
     * Compares part by part as numbers; a missing part counts as 0, so "2.3" equals "2.3.0.0".
     *
     * @return a negative number, zero or a positive number as the first version is lower than,
     * equal to or higher than the second
     */
    public static int compare(String version1, String version2) {
        // A null version throws NullPointerException. Every part must be an integer, so
        // "2.3.0-beta" or "" throws NumberFormatException.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Compared as numbers, so "2.10" is higher than "2.9", unlike a string comparison.
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }
}
