package com.unicom.push.shell.model;

/**
 * Base for models rebuilt from a "key:value" text form; subclasses fill their fields in generator.
 */
public abstract class BasicInfo {

    public BasicInfo() {
    }

    /**
     * generator runs from the super constructor, before subclass field initializers, so a field
     * that generator sets must have no initializer or it would be overwritten.
     */
    public BasicInfo(String value) {
        generator(value);
    }

    protected abstract void generator(String value);

    protected String getValue(String value, String key) {
        return getValue(value, key, ";");
    }

    /**
     * Returns the text after the first "key:" up to the next splitWord, or up to ")" if there is
     * none; null if the key or both ends are missing.
     */
    private String getValue(String value, String key, String splitWord) {
        String returnValue = null;
        // Matches the first occurrence anywhere, so a key that ends another key's name, such as
        // "name" inside "packageName", can match the wrong field.
        int pos = value.indexOf(key + ":");
        if (pos > -1) {
            // The +1 skips the colon. For key "delay" found at 10, the value starts at 16.
            int posStart = pos + key.length() + 1;
            int posEnd = getEndPosition(value, posStart, splitWord);
            if (posEnd > -1) {
                returnValue = value.substring(posStart, posEnd);
            }
        }
        return returnValue;
    }

    private int getEndPosition(String value, int posStart, String splitWord) {
        int pos = value.indexOf(splitWord, posStart);
        if (pos == -1) {
            pos = value.indexOf(")", posStart);
        }
        return pos;
    }

}
