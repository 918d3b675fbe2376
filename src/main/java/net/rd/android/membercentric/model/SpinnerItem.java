package net.rd.android.membercentric.model;

/**
 * A label shown in a Spinner and the value it stands for. ArrayAdapter shows toString(), which is
 * the label.
 */
public class SpinnerItem {

    private String label = "";
    private String value = "";

    public SpinnerItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
