package app.smarttime;

/**
 * An entry of the smart date and time spinners of the reminder editor: a label and the id that
 * the editor selects it by.
 */
public interface SmartTime {

    int getId();

    String getLabel();
}
