package driver.insoftdev.androidpassenger.managers;

/**
 * Localized strings by R.string id: as written, with every word capitalized, or with the first
 * letter capitalized.
 */
public class LocalizationManager {
    public static String getLocalizedString(int resId) {
        return AppSettings.getDefaultContext().getResources().getString(resId);
    }

    /** "pickup date and time" gives "Pickup Date And Time". */
    public static String getLocalizedStringCapitalized(int resId) {
        String text = getLocalizedString(resId);
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    /** "pickup date and time" gives "Pickup date and time". */
    public static String getLocalizedStringCapitalizedSentence(int resId) {
        String text = getLocalizedString(resId);
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
