package app.sync;

/** A form control that asked the inspection for a sync and carries on once it has succeeded. */
public interface FormControl {
    void execute();
}
