package driver.insoftdev.androidpassenger.managers.commander;

import driver.insoftdev.androidpassenger.interfaces.MultiDialogCallback;

import java.util.ArrayList;

/**
 * Description of a dialog for GlobalNotifier.displayUIDialog, built with chained setters: title,
 * message, two buttons, named input fields with optional prefilled values, and the callback that
 * gets the tapped button title and the input values.
 */
public class MultiDialogMessage {
    public String title;
    public String message;
    public String positiveButtonTitle;
    public String negativeButtonTitle;
    public ArrayList<String> inputFieldsNames;
    public ArrayList<String> inputFieldsData;
    public MultiDialogCallback callback;

    public MultiDialogMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public MultiDialogMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public MultiDialogMessage setPositiveButtonTitle(String title) {
        this.positiveButtonTitle = title;
        return this;
    }

    public MultiDialogMessage setNegativeButtonTitle(String title) {
        this.negativeButtonTitle = title;
        return this;
    }

    public MultiDialogMessage setInputFieldsNames(ArrayList<String> names) {
        this.inputFieldsNames = names;
        return this;
    }

    public MultiDialogMessage setInputFieldsData(ArrayList<String> data) {
        this.inputFieldsData = data;
        return this;
    }

    public MultiDialogMessage setCallback(MultiDialogCallback callback) {
        this.callback = callback;
        return this;
    }
}
