/*
 * Starts a launcher host on a free port with admin credentials and calls its api/scim/v2 path over
 * HTTP the way a SCIM client would. The calls cover user and group create, read, filtering,
 * attribute selection, patch, replace and delete, as well as Me, discovery, .search and error
 * answers. The send helper builds every request with SCIM JSON headers and an optional
 * Authorization header, and json parses the answer body into a map. Users created in one test stay
 * in the shared host, so counts are checked through filters or ids. The last test runs
 * FilterCommandBuilder directly on in-memory maps, without the host.
 */
package com.inet.plugin.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.lib.json.Json;
import com.inet.plugin.scim.webapi.util.filter.FilterCommandBuilder;
import com.inet.plugin.scim.webapi.util.filter.FilterException;
import com.inet.stub.Launcher;

/** SCIM through /api/scim/v2 of the started host, as a SCIM client calls it; then the filter rules. */
public class ScimTest {

    /**
     * Host shared by all tests; its url() is the base for every request that send builds.
     */
    static Launcher.Host host;

    /**
     * Basic credentials for the admin user and password that start configures.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString( "admin:pw".getBytes() );

    /**
     * Core User schema URN, listed in the schemas of each user body.
     */
    static final String USER = "urn:ietf:params:scim:schemas:core:2.0:User";

    /**
     * PatchOp message URN, which every PATCH body names in its schemas.
     */
    static final String PATCH = "urn:ietf:params:scim:api:messages:2.0:PatchOp";

    @BeforeAll
    static void start() throws Exception {
        // Port "0" lets the system choose a free port, and the admin user and password given here
        // must match ADMIN.
        host = Launcher.start( Map.of( "host.port", "0", "host.admin.user", "admin", "host.admin.password", "pw" ) );
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    static HttpResponse<String> send( String method, String path, String auth, String body ) throws Exception {
        // The path is appended to host.url() and api/scim/v2/, so it can carry a query string; a
        // null body sends no body, as the GET and DELETE calls need.
        HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( host.url() + "api/scim/v2/" + path ) ).header( "Accept", "application/scim+json" )
                        .header( "Content-Type", "application/scim+json" )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        // A null auth leaves out the Authorization header, which is how the guest discovery and
        // 401 checks are made.
        if( auth != null ) {
            builder.header( "Authorization", auth );
        }
        return HttpClient.newHttpClient().send( builder.build(), HttpResponse.BodyHandlers.ofString() );
    }

    @SuppressWarnings( "unchecked" )
    static Map<String, Object> json( HttpResponse<String> answer ) {
        return new Json().fromJson( answer.body(), Map.class );
    }

    /**
     * The body uses single-quoted JSON strings, and the 201 assertion requires the endpoint to
     * accept them; the method returns the id the server assigned.
     */
    static String createUser( String userName, String mail ) throws Exception {
        HttpResponse<String> answer = send( "POST", "Users", ADMIN, "{'schemas':['" + USER + "'],'userName':'" + userName
                        + "','name':{'givenName':'" + userName + "','familyName':'Test'},'emails':[{'value':'" + mail + "'}]}" );
        assertEquals( 201, answer.statusCode(), answer.body() );
        return (String)json( answer ).get( "id" );
    }

    /**
     * Encodes filter expressions in UTF-8 for the query string, so their spaces and quotes reach
     * the server intact.
     */
    static String q( String value ) {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    void users() throws Exception {
        String id = createUser( "carol", "carol@example.org" );
        String dave = createUser( "dave", "dave@sample.net" );
        assertEquals( "carol", json( send( "GET", "Users/" + id, ADMIN, null ) ).get( "userName" ) );
        // The filter matches dave by email domain and carol by user name, so totalResults is 2.
        Map<String, Object> list = json( send( "GET", "Users?filter=" + q( "emails co \"sample.net\" or userName eq \"carol\"" ), ADMIN, null ) );
        assertEquals( 2, list.get( "totalResults" ) );
        // With attributes and excludedAttributes together, the answer keeps userName but not name.
        list = json( send( "GET", "Users?filter=" + q( "emails co \"sample\"" ) + "&attributes=userName,emails&excludedAttributes=name", ADMIN, null ) );
        List<Map<String, Object>> resources = (List<Map<String, Object>>)list.get( "Resources" );
        assertEquals( "dave", resources.get( 0 ).get( "userName" ) );
        assertFalse( resources.get( 0 ).containsKey( "name" ) );
        // a sub-attribute path selects or excludes below its parent; a selected parent keeps its sub-attributes
        assertEquals( Map.of( "givenName", "carol" ), json( send( "GET", "Users/" + id + "?attributes=name.givenName", ADMIN, null ) ).get( "name" ) );
        assertEquals( "Test", ((Map<String, Object>)json( send( "GET", "Users/" + id + "?attributes=name", ADMIN, null ) ).get( "name" )).get( "familyName" ) );
        assertFalse( ((Map<String, Object>)json( send( "GET", "Users/" + id + "?excludedAttributes=name.familyName", ADMIN, null ) ).get( "name" )).containsKey( "familyName" ) );
        // startIndex counts from 1, so startIndex 2 with count 1 returns exactly one resource when
        // at least two users exist, as carol and dave do.
        list = json( send( "GET", "Users?startIndex=2&count=1", ADMIN, null ) );
        assertEquals( 1, ((List<?>)list.get( "Resources" )).size() );
        // One PATCH carries three operations: replace a sub-attribute, add an enterprise extension
        // attribute addressed by its full URN path, and remove emails; the answer is the patched
        // user.
        Map<String, Object> patched = json( send( "PATCH", "Users/" + id, ADMIN, "{'schemas':['" + PATCH + "'],'Operations':[{'op':'replace','path':'name.givenName','value':'Caro'},"
                        + "{'op':'add','path':'urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:department','value':'Sales'},{'op':'remove','path':'emails'}]}" ) );
        assertEquals( "Caro", ((Map<String, Object>)patched.get( "name" )).get( "givenName" ) );
        // The department is found in the map's text form, wherever the extension nests it.
        assertTrue( patched.toString().contains( "department=Sales" ) && !patched.containsKey( "emails" ), patched.toString() );
        Map<String, Object> replaced = json( send( "PUT", "Users/" + id, ADMIN, "{'schemas':['" + USER + "'],'userName':'carol','name':{'givenName':'C','familyName':'New'}}" ) );
        // PUT replaces the user, and the expected displayName joins given and family name with a
        // space: "C New".
        assertEquals( "C New", replaced.get( "displayName" ) );
        assertEquals( 409, send( "POST", "Users", ADMIN, "{'schemas':['" + USER + "'],'userName':'carol'}" ).statusCode() );
        // The second operation would give dave the taken name carol, so the whole request is
        // refused with 400, and the next line checks that the first replace was not applied
        // either.
        assertEquals( 400, send( "PATCH", "Users/" + dave, ADMIN, "{'schemas':['" + PATCH + "'],'Operations':[{'op':'replace','path':'name.givenName','value':'Dan'},"
                        + "{'op':'replace','path':'userName','value':'carol'}]}" ).statusCode() );
        assertEquals( "dave", ((Map<String, Object>)json( send( "GET", "Users/" + dave, ADMIN, null ) ).get( "name" )).get( "givenName" ) );
        send( "DELETE", "Users/" + id, ADMIN, null );
        assertEquals( 404, send( "GET", "Users/" + id, ADMIN, null ).statusCode() );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    void groups() throws Exception {
        String erin = createUser( "erin", "erin@example.org" );
        String frank = createUser( "frank", "frank@example.org" );
        // The group starts with erin as its only member.
        HttpResponse<String> created = send( "POST", "Groups", ADMIN, "{'schemas':['urn:ietf:params:scim:schemas:core:2.0:Group'],'displayName':'Ops','members':[{'value':'" + erin + "'}]}" );
        assertEquals( 201, created.statusCode(), created.body() );
        String group = (String)json( created ).get( "id" );
        send( "PATCH", "Groups/" + group, ADMIN, "{'schemas':['" + PATCH + "'],'Operations':[{'op':'add','path':'members','value':[{'value':'" + frank + "'}]}]}" );
        // The Java escapes produce \" inside the single-quoted JSON string, which becomes a double
        // quote in the filter path members[value eq "<id>"].
        Map<String, Object> patched = json( send( "PATCH", "Groups/" + group, ADMIN,
                                                  "{'schemas':['" + PATCH + "'],'Operations':[{'op':'remove','path':'members[value eq \\\"" + erin + "\\\"]'}]}" ) );
        List<Map<String, Object>> members = (List<Map<String, Object>>)patched.get( "members" );
        // After the add and the filtered remove, only frank is left.
        assertEquals( List.of( frank ), members.stream().map( m -> m.get( "value" ) ).toList() );
        assertEquals( "Ops2", json( send( "PUT", "Groups/" + group, ADMIN, "{'schemas':['urn:ietf:params:scim:schemas:core:2.0:Group'],'displayName':'Ops2'}" ) ).get( "displayName" ) );
        assertTrue( send( "GET", "Groups", ADMIN, null ).body().contains( "Ops2" ) );
        send( "DELETE", "Groups/" + group, ADMIN, null );
        assertEquals( 404, send( "GET", "Groups/" + group, ADMIN, null ).statusCode() );
    }

    @Test
    void me() throws Exception {
        HttpResponse<String> me = send( "GET", "Me", ADMIN, null );
        assertEquals( "admin", json( me ).get( "displayName" ) );
        // The Location header of Me points to the same user under /Users/ plus the id from the
        // body.
        assertTrue( me.headers().firstValue( "Location" ).get().endsWith( "/Users/" + json( me ).get( "id" ) ) );
    }

    @Test
    void discoveryRunsAsGuest() throws Exception {
        // Discovery endpoints answer without any Authorization header.
        assertTrue( send( "GET", "ServiceProviderConfig", null, null ).body().contains( "\"patch\":{\"supported\":true}" ) );
        assertTrue( send( "GET", "ResourceTypes", null, null ).body().contains( "\"endpoint\":\"/Users\"" ) );
        assertTrue( send( "GET", "Schemas/urn:ietf:params:scim:schemas:core:2.0:Group", null, null ).body().contains( "displayName" ) );
    }

    @Test
    void searchAnswersAListResponse() throws Exception {
        createUser( "gina", "gina@example.org" );
        Map<String, Object> users = json( send( "POST", "Users/.search", ADMIN, "{'filter':'userName eq \"gina\"'}" ) );
        assertEquals( 1, users.get( "totalResults" ) );
        createUser( "hank", "hank@example.org" );
        // Both users match, so totalResults is 2, while startIndex 2 with count 1 returns only the
        // second match, hank.
        users = json( send( "POST", "Users/.search", ADMIN, "{'filter':'userName eq \"gina\" or userName eq \"hank\"','startIndex':2,'count':1}" ) );
        assertEquals( 2, users.get( "totalResults" ) );
        assertTrue( users.get( "Resources" ).toString().contains( "userName=hank" ), users.toString() );
        assertTrue( json( send( "POST", "Groups/.search", ADMIN, "{}" ) ).containsKey( "Resources" ) );
        String search = "urn:ietf:params:scim:api:messages:2.0:SearchRequest";
        // A search at the root takes its request nested under the SearchRequest URN key.
        Map<String, Object> all = json( send( "POST", ".search", ADMIN, "{'schemas':['" + search + "'],'" + search + "':{'filter':'userName eq \"gina\"'}}" ) );
        assertEquals( 1, all.get( "totalResults" ) );
    }

    @Test
    void errors() throws Exception {
        // An unknown id gives 404 with a SCIM JSON content type.
        HttpResponse<String> unknown = send( "GET", "Users/0000000000000000000000000000abcd", ADMIN, null );
        assertEquals( 404, unknown.statusCode() );
        assertTrue( unknown.headers().firstValue( "Content-Type" ).get().startsWith( "application/scim+json" ) );
        // An incomplete filter gives 400 with scimType invalidFilter.
        HttpResponse<String> badFilter = send( "GET", "Users?filter=" + q( "userName eq" ), ADMIN, null );
        assertEquals( 400, badFilter.statusCode() );
        assertEquals( "invalidFilter", json( badFilter ).get( "scimType" ) );
        assertEquals( 401, send( "GET", "Users", null, null ).statusCode() );
    }

    /**
     * Parses the filter and applies it to the given maps, returning the ones that match.
     */
    static List<Map<String, Object>> filter( String filter, List<Map<String, Object>> data ) {
        return new FilterCommandBuilder( filter ).build().applyFilters( data );
    }

    @Test
    void filterOperatorsPrecedenceAndValuePaths() {
        // ann is 30 and has a work email at x.org; ben is 20 and has no emails.
        List<Map<String, Object>> data = List.of( Map.of( "userName", "ann", "age", 30, "emails", List.of( Map.of( "value", "ann@x.org", "type", "work" ) ) ),
                                                  Map.of( "userName", "ben", "age", 20 ) );
        assertEquals( 1, filter( "userName sw \"a\"", data ).size() );
        assertEquals( 1, filter( "userName co \"n\" and age gt 25", data ).size() );
        assertEquals( 2, filter( "age ge 20", data ).size() );
        assertEquals( 1, filter( "age lt 25 or userName eq \"none\"", data ).size() );
        assertEquals( 1, filter( "userName ne \"ann\"", data ).size() );
        assertEquals( 1, filter( "emails.value co \"x.org\" and emails.type eq \"work\"", data ).size() );
        // The parentheses group the or, so ben and (false or false) matches nobody.
        assertEquals( 0, filter( "userName eq \"ben\" and (age gt 25 or userName eq \"ann\")", data ).size() );
        // and binds tighter than or: ben matches by the first term, while ann fails the age test,
        // so the result is 1.
        assertEquals( 1, filter( "userName eq \"ben\" or userName eq \"ann\" and age lt 25", data ).size() );
        assertEquals( 1, filter( "not (userName eq \"ann\")", data ).size() );
        assertEquals( 1, filter( "userName eq \"ben\" and not (userName eq \"none\")", data ).size() );
        assertEquals( 0, filter( "(userName eq \"ben\") and age gt 25", data ).size() );
        // not applies only to its parenthesized group, so (not ann) and ann matches nobody.
        assertEquals( 0, filter( "not (userName eq \"ann\") and userName eq \"ann\"", data ).size() );
        // The operator ew, emails with pr, and a comparison without a value are all rejected with
        // FilterException.
        assertThrows( FilterException.class, () -> filter( "userName ew \"n\"", data ) );
        assertThrows( FilterException.class, () -> filter( "emails pr", data ) );
        assertThrows( FilterException.class, () -> filter( "userName eq", data ) );
    }
}
