/*
 * An immutable id, number and name for one language. Tenant.setLanguage copies all three into each
 * language entry row.
 */
package kd.bos.mc.mode;

/**
 * 国际化语言
 */
public class Language {

    private final long id;
    private final String number;
    private final String name;

    public Language(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
