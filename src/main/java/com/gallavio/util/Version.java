/*
 * Holds a validated version string, and parse falls back to ZERO for null or malformed input.
 * Comparison, equality and hashing all drop any dash suffix, compare the parts as numbers and
 * treat missing trailing parts as 0, so all three agree.
 */
package com.gallavio.util;

/**
 * Version number such as 2.5.1, compared numerically part by part; a suffix after '-' is ignored.
 */
public class Version implements Comparable<Version> {

    /**
     * Compares equal to "0" and to any other all-zero version.
     */
    public static final Version ZERO = new Version("00.0.0");

    private String value;

    private Version(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Accepts "2.5.1" and "2.5-rc1" but rejects "2.", "v2" and the empty string.
        if (!input.matches("[0-9]+(\\.[0-9]+)*(-.+)?")) {
            throw new IllegalArgumentException("Invalid version format " + input);
        }
        value = input;
    }

    public static Version parse(String input) {
        // A failed construction gives ZERO instead of an exception.
        return JavaUtils.getOrFallback(() -> new Version(input), ZERO);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Equality follows numeric comparison, so "1.0" equals "1". hashCode is overridden to
        // match this.
        return compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        String version = getValue();
        if (version.indexOf("-") != -1) {
            version = version.substring(0, version.indexOf("-"));
        }
        String[] parts = version.split("\\.");
        int end = parts.length;
        // Trailing zero parts are dropped and each part's leading zeros removed, so "1.0" and "01"
        // both hash like "1". An all-zero version hashes to 1.
        while (end > 0 && parts[end - 1].matches("0+")) {
            end--;
        }
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + parts[i].replaceFirst("^0+", "").hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public final String getValue() {
        return value;
    }

    @Override
    public int compareTo(Version other) {
        if (other == null) {
            // Null sorts below any version.
            return 1;
        }

        String myVersion = getValue();
        String otherVersion = other.getValue();

        if (getValue().indexOf("-") != -1) {
            myVersion = getValue().substring(0, getValue().indexOf("-"));
        }
        if (other.getValue().indexOf("-") != -1) {
            otherVersion = other.getValue().substring(0, other.getValue().indexOf("-"));
        }

        String[] myDigits = myVersion.split("\\.");
        String[] otherDigits = otherVersion.split("\\.");
        int max = Math.max(myDigits.length, otherDigits.length);

        for (int i = 0; i < max; i++) {
            // Missing parts count as 0, so "2.5" against "2.5.1" compares 0 with 1 at the third
            // part and returns -1.
            int myDigit = i < myDigits.length ? Integer.parseInt(myDigits[i]) : 0;
            int otherDigit = i < otherDigits.length ? Integer.parseInt(otherDigits[i]) : 0;
            if (myDigit < otherDigit) {
                return -1;
            }
            if (myDigit > otherDigit) {
                return 1;
            }
        }
        return 0;
    }
}
