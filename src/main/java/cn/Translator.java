/*
 * Looks up display texts per language from JSON files, with one lazily created instance per
 * supported language. getInstance lowercases the code, switches to the configured fallback when
 * the code is unsupported, and caches the instance in an array slot parallel to validLanguages.
 * English instances never read a file and return texts unchanged; other languages load
 * CN/L10N/translations_<code>.json into a flat key to text map.
 */
package cn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Translator {
    private static final String[] validLanguages = new String[] {"da", "de", "en", "fr", "tr"};
    /**
     * Slot i holds the instance for validLanguages[i], filled on first request.
     */
    private static final Translator[] currentTranslators = new Translator[validLanguages.length];
    public static Translator getInstance(String languageISOcode) {
        languageISOcode = languageISOcode.toLowerCase();
        // The fallback code must itself be listed in validLanguages; otherwise getIndex returns -1
        // and the array access throws ArrayIndexOutOfBoundsException.
        languageISOcode = (isLanguageAvailable(languageISOcode)) ? languageISOcode : Config.getFallbackLanguageISO();
        int index = getIndex(languageISOcode);
        if (currentTranslators[index] == null) {
            currentTranslators[index] = new Translator(languageISOcode);
        }
        return currentTranslators[index];
    }

    private final String languageISOcode;
    private final Map<String, String> translation = new HashMap<>();
    private final boolean notEnglish;

    private Translator(String languageISOcode) {
        this.languageISOcode = languageISOcode;
        if (this.languageISOcode.contentEquals("en")) {
            notEnglish = false;
        } else {
            notEnglish = true;
            readFile();
        }
    }

    /**
     * The input comes back unchanged for English, for null or empty text, and for keys missing
     * from the file.
     */
    public String getText(String text) {
        if (notEnglish && text != null && text.length() > 0 && translation.containsKey(text)) {
            return translation.get(text);    
        } else {
            return text;
        }
    }
    /**
     * Placeholders are numbered from 1; example: "Found {1} of {2}" with ["3", "10"] becomes
     * "Found 3 of 10" when no translation replaces the text.
     */
    public String getText(String text, String[] replacementValues) {
        String translation = getText(text);

        for (int i = 0; i < replacementValues.length; i++) {
            // Replace the placeholders {1}, {2}, etc., with the corresponding values
            translation = translation.replace("{" + (i + 1) + "}", replacementValues[i]);
        }

        return translation;
    }
    public Language getLanguage() {
        return Language.getLanguage(this.languageISOcode);
    }

    private static int getIndex(String languageISOcode) {
        int index = -1;
        for ( int i = 0 ; i < validLanguages.length ; i++ ) {
            if ( validLanguages[i].equals(languageISOcode) ) {
                index = i;
                break;
            }
        }
        return index;
    }
    private void readFile() {
        if (!languageISOcode.equals("en")) {
            String filename = "CN" + File.separator + "L10N" + File.separator + "translations_" + languageISOcode + ".json";
            File f = new File(filename);

            Log.log(f.getAbsolutePath());
            try {
                String jsonString = new String(Files.readAllBytes(Path.of(f.toURI())), StandardCharsets.UTF_8);
                // Comments are stripped only from the Danish file; other files must be plain JSON
                // or parsing fails and the map stays empty.
                jsonString = ((languageISOcode.equals("da")) ? removeComments(jsonString) : jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                traverseAndMapJson(jsonObject);
            } catch (Exception e) {
                Log.log("Translator.readFile Exception while reading translation or parsing JSON file: " + filename);
                Log.logException(e);
            }
        } else {
            Log.log("Not reading translation file as the language is English.");
        }
    }

    private String removeComments(String jsonString) {
        return  jsonString.replaceAll("/\\*(.|[\\r\\n])*?\\*/|//.*", "");
    }

    /**
     * Only top-level keys are read; a nested value is stored as its JSON text. putIfAbsent keeps
     * the first value for a key, and an exception stops the loop while keeping the keys already
     * added.
     */
    private void traverseAndMapJson(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        String key = "not set yet";
        try {
            while (keys.hasNext()) {
                key = keys.next();
                Object value = jsonObject.get(key);
                String stringValue = value.toString();
                translation.putIfAbsent(key, stringValue);
            }
        } catch (Exception e) {
            Log.log("Translating JSON failed at key: " + key); 
        }
    }

    public static boolean isLanguageAvailable(String languageISOcode) {
        return Arrays.stream(validLanguages).anyMatch(s -> s.equals(languageISOcode));
    }
}
