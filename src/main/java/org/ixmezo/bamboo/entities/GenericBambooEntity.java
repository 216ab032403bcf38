package org.ixmezo.bamboo.entities;

/**
 * An entry offered by a form: the value the form submits and the label shown for it.
 */
public class GenericBambooEntity {

    private final String value;
    private final String label;

    public GenericBambooEntity(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
