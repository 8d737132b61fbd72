// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit;

/**
 * Chat colours and formats, written into text as the section sign followed by a code character.
 */
public enum ChatColor {
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    GREEN('a'),
    GOLD('6'),
    GRAY('7'),
    UNDERLINE('n');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }

    /**
     * Turns altColorChar followed by a colour code, as in "&a", into the section sign form.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && ALL_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
