/*
 * Swaps the first abbr element in a help page document whose first child is the text
 * WEB-API-EXTENSIONS-LIST for an HTML listing built from the servlet's API information, or for a
 * not-available message in help center mode. The servlet given to the constructor is the source of
 * that listing. registerProcessor wraps it in a new instance and passes that to
 * HelpPageContentProcessor.register.
 */
package com.inet.plugin.webapi.server.data;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.webapi.WebAPICoreServerPlugin;
import com.inet.plugin.webapi.server.WebApiServlet2;

import java.util.List;
import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Replaces the abbr tag 'WEB-API-EXTENSIONS-LIST' with the {@link APIInformationList} and registers it to the {@link HelpPageContentProcessor}
 */
public class APIExtensionHelpProcessor implements HelpPageContentProcessor {
	
	private WebApiServlet2 servlet;

	/**
	 * Create a new instance of the Help-Processor
	 * 
	 * @param servlet the plugin servlet
	 */
    public APIExtensionHelpProcessor(WebApiServlet2 servlet){
    	this.servlet = servlet;
    }
    
	@Override
	public void process(String key, Document doc, List<HelpPage> helpPageHierarchy, Locale locale){
		Elements elements = doc.getElementsByTag("abbr");
		for( Element element : elements ) {
		    // An abbr with no child nodes cannot hold the marker, and childNode(0) would fail on
		    // it, so it is skipped.
		    if( element.childNodeSize() == 0 ) {
		        continue;
		    }
		    Node tn = element.childNode(0);
		    // Only a plain TextNode as the first child matches; surrounding whitespace is ignored
		    // because of trim.
		    if(tn.getClass().equals( TextNode.class ) && ((TextNode) tn).text().trim().equals( "WEB-API-EXTENSIONS-LIST" )){
		    	if(ConfigurationManager.isHelpCenterMode()){
					element.replaceWith(new TextNode(WebAPICoreServerPlugin.MSG.getMsg("plugin.notAvailableInHelpCenter")));
					// Only the first marker is replaced; stopping here also avoids iterating
					// further after the element has been detached.
					break;
		    	}
		        // The current thread's request is handed to the servlet, so the listing is
		        // computed for that request.
		        HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
		        StringBuilder builder = new StringBuilder();
		        builder.append("<div class='apiextensions'>");
		        builder.append(servlet.getApiInformation(httpServletRequest, new NopHttpServletResponse()).toString());
		        builder.append("</div>");
		        // Jsoup.parse wraps the fragment in html and body, so the first child of body is
		        // the div built above, which replaces the abbr.
		        element.replaceWith(Jsoup.parse(builder.toString()).getElementsByTag("body").first().childNode(0));
		        break;
		    }
		}
	}
	
	/**
	 * Creates an instance and registers it to the {@link HelpPageContentProcessor}
	 * @param servlet the plugin servlet
	 */
	public static void registerProcessor(WebApiServlet2 servlet){
    	HelpPageContentProcessor.register(new APIExtensionHelpProcessor(servlet));
	}

}
