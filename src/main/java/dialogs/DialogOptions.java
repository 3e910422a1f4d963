/*
 * Plain public fields for dialog texts and a nullable icon value.
 */
package dialogs;

public class DialogOptions
{
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public Integer iconRes;
}
