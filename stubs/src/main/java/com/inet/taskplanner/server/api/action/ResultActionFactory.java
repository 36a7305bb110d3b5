package com.inet.taskplanner.server.api.action;

import java.util.List;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Stand-in for the host server (not part of the plug-ins): creates the result actions of one kind. The plug-ins override either the generic form (definition of a result
 * action, with or without the owner) or the general form (any definition); the host calls the general form, which hands on to
 * the others.
 */
public abstract class ResultActionFactory<T extends ResultAction> implements NamedExtension {

    private final String extensionName;

    protected ResultActionFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    public boolean isAvailable() {
        return true;
    }

    public abstract AbstractInfo getInformation( GUID userGUID );

    public abstract List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition );

    public SummaryInfo getSummary( AbstractDefinition definition ) {
        return getSummary( (ResultActionDefinition)definition );
    }

    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        return null;
    }

    protected void validate( AbstractDefinition definition, GUID userGUID ) throws ValidationException {
        validate( (ResultActionDefinition)definition, userGUID );
    }

    protected void validate( ResultActionDefinition definition, GUID userGUID ) throws ValidationException {
    }

    protected Object createInstanceFrom( AbstractDefinition definition, GUID userGUID ) {
        return createInstanceFrom( (ResultActionDefinition)definition, userGUID );
    }

    protected T createInstanceFrom( ResultActionDefinition definition, GUID userGUID ) {
        return createInstanceFrom( definition );
    }

    protected T createInstanceFrom( ResultActionDefinition definition ) {
        throw new UnsupportedOperationException( getExtensionName() );
    }

    /** Host part: validates the definition, then creates the action. */
    public ResultAction createValidatedAction( ResultActionDefinition definition, GUID userGUID ) throws ValidationException {
        validate( (AbstractDefinition)definition, userGUID );
        return (ResultAction)createInstanceFrom( (AbstractDefinition)definition, userGUID );
    }
}
