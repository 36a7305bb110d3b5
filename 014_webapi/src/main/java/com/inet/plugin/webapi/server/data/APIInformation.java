package com.inet.plugin.webapi.server.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * Represents a WebAPIExtension in a JsonData Format
 *
 */
@JsonData
public class APIInformation {

    private String displayName;
    private String description;
    private String api;

    /**
     * Creates an {@link APIInformation} for a {@link WebAPIExtension}
     *
     * @param webAPIExtension
     *            the extension
     * @return the {@link APIInformation} for this extension
     */
    public static APIInformation apiInformationForExtension(WebAPIExtension webAPIExtension) {
        APIInformation apiInformation = new APIInformation();
        // Set before the try block, so the api name is kept even when the calls below throw.
        apiInformation.api = webAPIExtension.getExtensionName();

        // Throwable is caught so one extension cannot break the whole list. If only the
        // description call throws, the display name is reset to the extension name and the
        // description stays null.
        try {
            // if the extension can't provide a display name, fall back to the extension name
            apiInformation.displayName = webAPIExtension.extensionDisplayName();
            apiInformation.description = webAPIExtension.extensionDescription();
        } catch( Throwable e ) {
            apiInformation.displayName = webAPIExtension.getExtensionName();
        }
        return apiInformation;
    }

    /**
     * @return the displayname of the extension
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the description of the extension
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the name of the stub
     */
    public String getApi() {
        return api;
    }

}
