package com.gallenia.digitaltwin.abstractions;

import java.util.HashMap;

/**
 * An alert raised for a digital twin, handed to an alert provider for delivery.
 */
public class AlertMessage {
    private final String _title;
    private final String _severity;
    private final String _message;
    private final HashMap<String, String> _optionalTwinInstanceProperties;

    /**
     * Creates an alert message.
     * @param title the alert title
     * @param severity the alert severity, sent as text
     * @param message the alert text
     * @param optionalTwinInstanceProperties twin instance properties to attach to the alert, or null for none
     */
    public AlertMessage(String title, String severity, String message, HashMap<String, String> optionalTwinInstanceProperties) {
        this._title = title;
        this._severity = severity;
        this._message = message;
        this._optionalTwinInstanceProperties = optionalTwinInstanceProperties;
    }

    /**
     * Returns the alert title.
     * @return the alert title
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Returns the alert severity.
     * @return the alert severity
     */
    public String getSeverity() {
        return _severity;
    }

    /**
     * Returns the alert text.
     * @return the alert text
     */
    public String getMessage() {
        return _message;
    }

    /**
     * Returns the twin instance properties attached to the alert.
     * @return the properties, or null when none were attached
     */
    public HashMap<String, String> getOptionalTwinInstanceProperties() {
        return _optionalTwinInstanceProperties;
    }
}
