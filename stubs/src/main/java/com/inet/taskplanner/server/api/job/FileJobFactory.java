package com.inet.taskplanner.server.api.job;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Stand-in for the host server (not part of the plug-ins): the task planner's own job "FileJob", which hands on the files at
 * the paths of its property "filejob.paths" (one a line) as file results, named by their file names.
 */
public class FileJobFactory extends JobFactory<Job> {

    public static final String PROPERTY_PATHS = "filejob.paths";

    public FileJobFactory() {
        super( "FileJob" );
    }

    @Override
    public JobInfo getInformation( GUID userGUID ) {
        return new JobInfo( getExtensionName(), "Files", "Hands on files as file results", null, "file", null, List.of( new TextAreaField( PROPERTY_PATHS, "Paths" ) ),
                            List.of() );
    }

    @Override
    public JobSummaryInfo getSummary( JobDefinition definition ) {
        return new JobSummaryInfo( List.of( new SummaryEntry( "Paths", String.join( ", ", paths( definition ).stream().map( Path::toString ).toList() ) ) ), List.of() );
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition ) {
        return List.of( ResultFlavor.FILE );
    }

    @Override
    protected void validate( JobDefinition definition, GUID userGUID ) throws ValidationException {
        List<Path> paths = paths( definition );
        if( paths.isEmpty() ) {
            throw new ValidationException( "No file given in " + PROPERTY_PATHS );
        }
        for( Path path : paths ) {
            if( !Files.isRegularFile( path ) ) {
                throw new ValidationException( "No file: " + path );
            }
        }
    }

    @Override
    protected Job createInstanceFrom( JobDefinition definition, GUID userGUID ) {
        List<Path> paths = paths( definition );
        return new Job( null ) {
            @Override
            protected JobResultContainer run() throws TaskExecutionException {
                List<FileResult> files = new ArrayList<>();
                for( Path path : paths ) {
                    try {
                        files.add( new FileResult( path.getFileName().toString(), Files.readAllBytes( path ) ) );
                    } catch( IOException e ) {
                        throw new TaskExecutionException( e );
                    }
                }
                return new ResultContainer( files, null );
            }

            /** The job offers no condition. */
            @Override
            protected boolean evaluateCondition( ConditionDefinition conditionDefinition ) {
                return true;
            }
        };
    }

    /** @return the paths of the definition, one a line, blank lines left out */
    private static List<Path> paths( JobDefinition definition ) {
        String value = definition.getProperty( PROPERTY_PATHS );
        return value == null ? List.of() : value.lines().map( String::trim ).filter( line -> !line.isEmpty() ).map( Path::of ).toList();
    }
}
