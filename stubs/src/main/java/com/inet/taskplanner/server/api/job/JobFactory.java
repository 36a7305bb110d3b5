package com.inet.taskplanner.server.api.job;

import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/** Stand-in for the host server (not part of the plug-ins): creates the jobs of one kind. */
public abstract class JobFactory<T extends Job> implements NamedExtension {

    private final String extensionName;

    protected JobFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    public boolean isAvailable() {
        return true;
    }

    public abstract JobInfo getInformation( GUID userGUID );

    public abstract JobSummaryInfo getSummary( JobDefinition definition );

    public abstract List<ResultFlavor> getResultFlavors( JobDefinition definition );

    protected abstract void validate( JobDefinition definition, GUID userGUID ) throws ValidationException;

    protected void validateCondition( JobDefinition definition ) throws ValidationException {
    }

    protected abstract T createInstanceFrom( JobDefinition definition, GUID userGUID );

    /**
     * Called when a definition is saved, to derive values of the definition.
     * @return the values to set, null for none
     */
    public Map<String, String> updateValues( JobDefinition definition, JobDefinition newDefinition, SeriesDefinition series, GUID sourceId ) {
        return null;
    }

    /** Host part: validates the definition and its condition, then creates the job. */
    public T createValidatedJob( JobDefinition definition, GUID userGUID ) throws ValidationException {
        validate( definition, userGUID );
        validateCondition( definition );
        return createInstanceFrom( definition, userGUID );
    }
}
