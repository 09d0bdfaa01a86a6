/*
 * Static, stateless checks for form input plus one display helper; every method takes null input
 * without throwing.
 */
package com.quavivio.app.all.patternlock;

/**
 * Checks of the fields of a form, and the masking of an account number for display.
 */
public class FieldValidator {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A bank card number: 16 to 19 digits that pass the Luhn check. */
    public static boolean isBankCard(String s) {
        if (s == null || !s.matches("\\d{16,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            // Walks the digits from the right; every second one (i odd) is doubled, with 9 taken
            // off when the double passes 9, e.g. 7 gives 14 then 5. For 4111111111111111 the sum
            // is 8 + 14 + 8 = 30, so it passes.
            int d = s.charAt(s.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isPhoneNumber(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    /**
     * An account (WeChat id or card number) with all but its first 3 and last 4 characters masked,
     * e.g. "6222021234567890123" as "622************0123"; a shorter one keeps only its first.
     */
    public static String maskWechatId(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        // Seven characters or fewer keep only the first and mask the rest, e.g. "abc" gives "a**";
        // eight characters show 3 and 4 around one star, "abc*efgh".
        int head = id.length() > 7 ? 3 : 1, tail = id.length() > 7 ? 4 : 0;
        StringBuilder sb = new StringBuilder(id.substring(0, head));
        for (int i = head; i < id.length() - tail; i++) {
            sb.append('*');
        }
        return sb.append(id.substring(id.length() - tail)).toString();
    }
}
