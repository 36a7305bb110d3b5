/*
 * Describes, validates and builds the task planner action that posts a message to a CoWork team
 * channel. getInformation first probes the configured server: it reads the server and token
 * settings, loads the teams, then loads channels team by team. If any step fails, it shows only a
 * hint with a link to the configuration page instead of the input fields. validate and
 * createInstanceFrom both turn the stored definition into a CoWorkClient through
 * CoWorkClient.fromDefinition. getSupportedFlavors asks for file results only when the
 * addAttachments property is true.
 */
package com.inet.plugin.taskplanner.cowork.server;

import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.COWORK_SERVER;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.COWORK_TOKEN;
import static com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin.MSG;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.taskplanner.cowork.TaskPlannerCoWorkMessageServerPlugin;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkChannels;
import com.inet.plugin.taskplanner.cowork.server.data.CoWorkTeams;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CoWorkMessageActionFactory extends ResultActionFactory<CoWorkMessageAction>
{

    /**
     * Creates a new CoWorkMessageActionFactory
     */
    public CoWorkMessageActionFactory()
    {
        // The action id matches the id passed to ResultActionInfo in getInformation and the plugin
        // id.
        super( "taskplanner.coworkmessage" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // The definition may be null here. Boolean.parseBoolean returns false for a missing
        // property and is true only for "true" in any letter case, so "TRUE" enables files and
        // "yes" does not.
        if( definition != null && Boolean.parseBoolean( definition.getProperties().get( "addAttachments" ) ) )
        {
            // FILE is requested only with attachments on, so that CoWorkClient.sendResults finds
            // FileResult entries to upload.
            return Arrays.asList( ResultFlavor.NONE, ResultFlavor.FILE );
        }
        return Arrays.asList( ResultFlavor.NONE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID jobGUID )
    {
        List<Field> fieldList = new ArrayList<>();
        I18nMessages msg = TaskPlannerCoWorkMessageServerPlugin.MSG;
        // addConnectionFields adds a label and link pair only when something is wrong. An empty
        // list therefore means the settings are filled and at least one team has a channel, and
        // only then are the input fields offered.
        addConnectionFields( fieldList );
        if( fieldList.isEmpty() )
        {
            // The selected value is read by CoWorkClient.fromDefinition, which splits it at the
            // first "-" into team id and channel id. Custom values are disallowed, so only listed
            // entries can be chosen.
            SelectInputField field = new SelectInputField( "teamChannel", msg.getMsg( "taskplanner.action.teamChannel" ), -1 );
            field.setAllowCustomValues( false );
            field.setValue( "" );
            field.setDisplay( "" );
            fieldList.add( field );

            TextAreaField message = new TextAreaField( "message", msg.getMsg( "taskplanner.action.message" ) );
            fieldList.add( message );

            // Stored as the addAttachments property, read both by getSupportedFlavors and by
            // CoWorkClient.fromDefinition.
            BooleanField addFiles = new BooleanField( "addAttachments", "", msg.getMsg( "taskplanner.action.addAttachments" ) );
            fieldList.add( addFiles );
        }

        return new ResultActionInfo( "taskplanner.coworkmessage", //
                                     msg.getMsg( "taskplanner.action.title" ), //
                                     msg.getMsg( "taskplanner.action.description" ), //
                                     getClass().getResource( "/com/inet/plugin/taskplanner/cowork/structure/taskplanner_coworkmessage_32.png" ),
                                     "taskplanner.cowork.message", //
                                     fieldList );
    }

    /**
     * Appends at most one label and link pair, for the first problem found: missing settings, no
     * connection, no teams, a failing channel request, or no team with channels. It adds nothing
     * on success. Every path that adds fields adds exactly two.
     */
    private void addConnectionFields( List<Field> fieldList )
    {
        String server = COWORK_SERVER.get();
        String token = COWORK_TOKEN.get();
        if( StringFunctions.isEmpty( server ) || StringFunctions.isEmpty( token ) )
        {
            fieldList.add( new LabelField( "desclabel2", "", MSG.getMsg( "taskplanner.action.teamsmissing" ) ) );
            fieldList.add( new LinkField( "desclabel3", MSG.getMsg( "taskplanner.action.teamsmissingconfighint" ), getConfigUrl(),
                                          MSG.getMsg( "taskplanner.action.teamsmissingurl" ) ) );
        }
        else
        {
            // test if we can connect and add a error field
            CoWorkTeams teams = null;
            // Any failure, including a CoWorkConfigException or ClientMessageException from the
            // request, is swallowed. teams stays null, and the connection-error hint below is
            // shown instead.
            try
            {
                teams = CoWorkClient.getTeams();
            }
            catch( Throwable e )
            {
                // ignore it
            }
            if( teams == null )
            {
                fieldList.add( new LabelField( "desclabel2", "", MSG.getMsg( "taskplanner.action.teamsconnectionerror" ) ) );
                fieldList.add( new LinkField( "desclabel3", MSG.getMsg( "taskplanner.action.teamsmissingconfighint" ), getConfigUrl(),
                                              MSG.getMsg( "taskplanner.action.teamsconnectionerrorurl" ) ) );
            }
            else if( teams.isEmpty() )
            {
                fieldList.add( new LabelField( "desclabel2", "", MSG.getMsg( "taskplanner.action.teamsnotavailable" ) ) );
                fieldList.add( new LinkField( "desclabel3", MSG.getMsg( "taskplanner.action.teamsmissingconfighint" ), getConfigUrl(),
                                              MSG.getMsg( "taskplanner.action.teamsnotavailableurl" ) ) );
            }
            else
            {
                // test if we can connect to some channel
                boolean success = false;
                // Checks teams in order and stops at the first one with a non-empty channel list,
                // sending one GET per team. For example, if team A has no channels and team B has
                // two, both are queried and no field is added. A team returning null or an empty
                // list is skipped.
                for( CoWorkTeams.CoWorkTeam team : teams )
                {
                    try
                    {
                        CoWorkChannels channels = CoWorkClient.getChannels( team.getId() );
                        if( channels != null && !channels.isEmpty() )
                        {
                            success = true;
                            break;
                        }
                    }
                    catch( Throwable e )
                    {
                        // An exception for any single team aborts the whole probe with the
                        // connection-error hint, even if later teams would work. The return keeps
                        // the no-channels hint below from being added as a second pair.
                        fieldList.add( new LabelField( "desclabel2", "", MSG.getMsg( "taskplanner.action.teamsconnectionerror" ) ) );
                        fieldList.add( new LinkField( "desclabel3", MSG.getMsg( "taskplanner.action.teamsmissingconfighint" ), getConfigUrl(),
                                                      MSG.getMsg( "taskplanner.action.teamsconnectionerrorurl" ) ) );
                        return;
                    }
                }
                // Reached only after every team answered with a null or empty channel list.
                if( !success )
                {
                    fieldList.add( new LabelField( "desclabel2", "", MSG.getMsg( "taskplanner.action.channelsnotavailable" ) ) );
                    fieldList.add( new LinkField( "desclabel3", MSG.getMsg( "taskplanner.action.teamsmissingconfighint" ), getConfigUrl(),
                                                  MSG.getMsg( "taskplanner.action.teamsnotavailableurl" ) ) );
                }
            }
        }
    }

    /**
     * Returns the link to the CoWork configuration, relative to the root URL if one is known.
     * 
     * @return the configuration URL
     */
    private String getConfigUrl()
    {
        String path = "configmanager/page/configuration.server/dialog/category.cowork.taskplanner";
        // The root URL is joined directly to the path, so it must already end with a slash.
        // Without a known root, a relative path one level up is used.
        String rootUrl = SessionStore.getRootURL();
        return rootUrl != null ? rootUrl + path : "../" + path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition dbValue, @Nullable GUID owner ) throws ValidationException
    {
        // A fresh client is built from the stored properties. Its validate rejects a missing team
        // or channel id, then sends a GET to the channel's messages endpoint, turning any failure
        // into a ValidationException.
        CoWorkClient sender = CoWorkClient.fromDefinition( dbValue );
        sender.validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CoWorkMessageAction createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        // Each action gets its own client. This matters because resolvePlaceholders overwrites the
        // client's message before sending, so actions must not share a client.
        CoWorkClient sender = CoWorkClient.fromDefinition( definition );
        return new CoWorkMessageAction( sender );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();

        // Uses the stored display text of the selected entry rather than the raw ids. The entry is
        // skipped when that text is empty or missing.
        String teamsChannel = definition.getProperties().get( "teamChannel.display" );
        if( !StringFunctions.isEmpty( teamsChannel ) )
        {
            entries.add( new SummaryEntry( MSG.getMsg( "taskplanner.action.teamChannel" ), teamsChannel ) );
        }
        // The message row is always added, even when the property is missing and its value is
        // null.
        entries.add( new SummaryEntry( MSG.getMsg( "taskplanner.action.message" ), definition.getProperties().get( "message" ) ) );

        return new SummaryInfo( entries );
    }

}
