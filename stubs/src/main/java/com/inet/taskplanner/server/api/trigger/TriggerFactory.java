package com.inet.taskplanner.server.api.trigger;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/** Stand-in for the host server (not part of the plug-ins): creates the triggers of one kind. */
public abstract class TriggerFactory<T extends Trigger> implements NamedExtension {

    private final String extensionName;

    protected TriggerFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    public abstract TriggerInfo getInformation( GUID userGUID );

    /** @return the information for an existing definition */
    public TriggerInfo getInformation( TriggerDefinition definition, GUID userGUID ) {
        return getInformation( userGUID );
    }

    public abstract SummaryInfo getSummary( TriggerDefinition definition );

    protected abstract void validate( TriggerDefinition definition, GUID userGUID ) throws ValidationException;

    protected abstract T createInstanceFrom( TriggerDefinition definition, GUID userGUID );

    /** Host part: validates the definition, then creates the trigger. */
    public T createTrigger( TriggerDefinition definition, GUID userGUID ) throws ValidationException {
        validate( definition, userGUID );
        return createInstanceFrom( definition, userGUID );
    }
}
