package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Class to handle paths to API extensions and handlers
 */
@InternalApi
public class PathTokenizer
{
    /**
     * Helper function to convert a path to a list of path tokens.
     * /user/ID =&gt; ["user","ID"]
     * 
     * @param path to preprocess
     * @return a List of path parts
     */
    public static List<String> convertPathToTokens(String path)
    {
        // A null path gives an empty, modifiable list.
        if( path == null )
        {
            return new ArrayList<>();
        }
        // For example, " //user//ID/ " becomes "/user/ID/" after collapsing and trimming, and then
        // ["user", "ID"].
        path = path.replaceAll( "/+", "/" ).trim(); //collapse repeated slashes
        if(path.startsWith( "/" )) {
            path = path.substring(1);
        }
        // A trailing "swagger.json" is removed, so "/user/swagger.json" gives ["user"].
        if(path.endsWith( "swagger.json" )) {
            path = path.substring(0, path.length() - "swagger.json".length());
        }
        List<String> splitPath = new ArrayList<>();
        for( String pathStep : path.split( "/" ) )
        {
            // Drops the empty segment that a trailing slash would produce.
            if(!pathStep.isEmpty()) {
                splitPath.add( pathStep );
            }
        }

        return splitPath;
    }

    /**
     * Returns the items specified by the parameter {@code originalPath}. The difficulty with this is that
     * the originalPath can have extra slashes, whitespaces, etc. This would cause the tokens to differ from the
     * tokens in the path if they were just taken out of the path and split by the slash. Therefore, a more robust
     * method is used here that converts the path into usable tokens.
     * <p>
     * This method can return the same as {@code pathTokens} if the number of tokens in {@code pathTokens} is
     * greater than the number of tokens in {@code path}. This should only be used to map a generic type, for example,
     * the userID.
     *
     * @param originalPath path to be tokenized
     * @param pathTokens tokens to use in path
     * @return identified tokens
     */
    public static List<String> originalTokensFor( String originalPath, @Nonnull List<String> pathTokens )
    {
        // Returns the last N original tokens, where N is the size of pathTokens. "/api/user/42"
        // with ["user", "{id}"] gives ["user", "42"].
        List<String> tokens = convertPathToTokens( originalPath );
        if( pathTokens.size() > tokens.size() )
        {
            return pathTokens;
        }
        return tokens.subList( tokens.size() - pathTokens.size(), tokens.size() );
    }
}
