package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/** Stand-in for the host server (not part of the plug-ins): a job's results and its values for the placeholders. */
public class ResultContainer implements JobResultContainer {

    private final List<? extends Result> results;

    private final Map<String, ?> metaData;

    public ResultContainer( List<? extends Result> results, Map<String, ?> metaData ) {
        this.results = results == null ? new ArrayList<>() : results;
        this.metaData = metaData == null ? new HashMap<>() : metaData;
    }

    @Override
    public List<? extends Result> getResults( ResultFlavor flavor ) {
        List<Result> list = new ArrayList<>();
        for( Result result : results ) {
            if( flavor == null || result.getFlavor() == flavor ) {
                list.add( result );
            }
        }
        return list;
    }

    @Override
    public Map<String, ?> getMetaData() {
        return metaData;
    }

    @Override
    public boolean areResultsProcessable() {
        return true;
    }
}
