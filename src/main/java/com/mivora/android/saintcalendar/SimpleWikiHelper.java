/*
 * Base for the saint-page helpers: subclasses supply getPageContent, formatWikiText and
 * getTitoloSanto, and this class gives them HTTP fetching and a one-day cache. prepareUserAgent
 * must run first, since it stores both the User-Agent that getUrlContent demands and the Context
 * that getPageContentCached needs for SharedPreferences. getUrlContent downloads a URL with that
 * header, requires status 200 and returns the body with JavaScript escapes undone.
 * getPageContentCached calls the subclass's getPageContent and keeps only today's result, tagged
 * with the subclass name.
 */
package com.mivora.android.saintcalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public abstract class SimpleWikiHelper {
    protected final String LOG_TAG = "Dario ";
    private final String TAG = "SimpleWikiHelper";
    private static final String CONTENTCACHE = "contenuti";
    /**
     * Subclasses compare this to pick their content source; as a final constant it always selects
     * SantiBeati.
     */
    public final String TIPOURL = "SantiBeati";
  	protected final String WIKTIONARY_EXPAND_TEMPLATES = "&rvexpandtemplates=true";
  	/**
  	 * Static, so a subclass field with the same name hides it instead of overriding it;
  	 * getTitoloSanto is the overridable way to read the title.
  	 */
  	public static final String TITOLO_NOME_SANTO = "Santo del Giorno";
  	private final int HTTP_STATUS_OK = 200;
	private String locale;
	public final String WIKI_AUTHORITY = "wiktionary";
	public final String WIKI_LOOKUP_HOST = "lookup";
	/**
	 * A subclass's static MIME_TYPE and ENCODING hide these null instance fields, so the value
	 * read depends on the declared type of the reference.
	 */
	public final String MIME_TYPE = null;
    public final String ENCODING = null;
  	

    
    public static class ApiException extends Exception {
        public ApiException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class ParseException extends Exception {
        public ParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Read buffer reused across calls on this instance; getUrlContent is synchronized, so two
     * threads never fill it at the same time.
     */
    private char[] sBuffer = new char[512];
    private String sUserAgent = null;
    private Context sContext;

    /**
     * Prepare the User-Agent string for upcoming API calls.
     */
    public void prepareUserAgent(Context context) {
        // If the package lookup fails, the error is only logged and neither the User-Agent nor the
        // Context is set.
        try {
            // Read package name and version number from manifest
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            sUserAgent = String.format(context
                    .getString(R.string.template_user_agent), info.packageName,
                    info.versionName);
            sContext = context;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't find package information in PackageManager",
                    e);
        }
    }

    /**
     * Creates a new client for each call and shuts down its connection manager in finally, whether
     * the read succeeds or throws. A non-200 status and any IOException both become ApiException.
     */
    protected synchronized String getUrlContent(String url)
            throws ApiException {
        if (sUserAgent == null) {
            throw new ApiException(
                    "User-Agent string must be prepared");
        }

        // Create client and set our specific user-agent string
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
        request.setHeader(HTTP.USER_AGENT, sUserAgent);

        try {
            HttpResponse response = client.execute(request);

            // Check if server response is valid
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HTTP_STATUS_OK) {
                throw new ApiException("Invalid response from server: "
                        + status.toString());
            }

            // Pull content stream from response
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            Reader contentStream = new InputStreamReader(inputStream,
                    "ISO-8859-1");
            CharArrayWriter contentBuffer = new CharArrayWriter();
            int readCount = 0;
            while ((readCount = contentStream.read(sBuffer)) != -1) {
                contentBuffer.write(sBuffer, 0, readCount);
            }

            // Return result from buffered stream
            return StringEscapeUtils.unescapeJavaScript(contentBuffer.toString());

        } catch (IOException e) {
            throw new ApiException("Problem communicating with API", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    

    
    
    public String getDataOggi() throws ApiException, ParseException {
        String giorno = (String) DateFormat.format("dd/MM/yyyy", new Date());
      return giorno;
    }
        
    /**
     * The stored entry is used only when its date is today, pageName is today's dd/MM/yyyy string,
     * its tag equals this object's runtime class simple name and its content is non-empty; any
     * mismatch fetches afresh. Only today's result is written back, replacing the single stored
     * entry, so other dates are fetched every time.
     */
    public String getPageContentCached(String pageName,
            boolean expandTemplates) throws ApiException, ParseException {
    	boolean cached=false;
    	SharedPreferences settings = sContext.getSharedPreferences(CONTENTCACHE, Context.MODE_PRIVATE);
    	
    	String locale=settings.getString("locale", "");
    	String contenuto=settings.getString("contenuto", "");
    	String data=settings.getString("data", "");
    	String giorno =(String) DateFormat.format("dd/MM/yyyy", new java.util.Date());
    	if (data!=""){
    	cached = giorno.equalsIgnoreCase(data);
    	if(cached){
    		cached = giorno.equalsIgnoreCase(pageName);
    		if(cached){
    			// The locale key holds the helper's class name, so switching to another helper
    			// class makes the entry miss.
    			cached = locale.equalsIgnoreCase(this.getClass().getSimpleName());
    			if (cached){
    				cached = (contenuto!="");  
    	   		}

        	  }
    		}
    	}
    	
    	if (cached==false){
    		contenuto=getPageContent(pageName, expandTemplates);
    		boolean isOggi = (pageName.equalsIgnoreCase(giorno));
    		if (isOggi==false) return contenuto;

        	if (isOggi){ // è data corrente
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putString("locale", this.getClass().getSimpleName());
        		editor.putString("contenuto", contenuto);	    
        		editor.putString("data", giorno);
        		// commit writes synchronously before the content is returned.
        		editor.commit();	
    	}
    		
    	}
    	
		return contenuto;

}


	/**
	 * Plain holder; the cache above never reads it.
	 */
	public String getLocale() {
		return locale;
	}


	public void setLocale(String locale) {
		this.locale = locale;
	}
	public abstract String formatWikiText(String wikiText);
	public abstract String getPageContent(String pageName,
            boolean expandTemplates) throws ApiException, ParseException;
	public abstract String getTitoloSanto();
}
