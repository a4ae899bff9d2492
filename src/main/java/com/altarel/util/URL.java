package com.altarel.util;

import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class provides a mechanism to handle URL strings, primarily to provide access to the individual parts of a URL
 * (such as what scheme it uses, where it points to, and what path is at that location). When a URL object is
 * constructed, the specified URL string is parsed to create component parts. When performing intent requests, use
 * 'getSpec()' to obtain the entire URL string instead of reconstructing it from the component parts (this is more
 * efficient as well).
 */
public final class URL implements Serializable
{
	private static final long serialVersionUID = 0;
	
	// the scheme for the URL, which tells us the type of resource we're dealing with (e.g. http, https, sip)
	private String m_scheme = "";
	
	// the host for the URL (e.g. "192.168.0.1", "docs.google.com", etc)
	private String m_host;
	
	// the port the resource is at, if one is specified
	private int m_port = -1;
	
	// the path of the URL, which consists of everything that comes after the scheme and host secion
	private String m_path = "";
	
	// the query part of the URL; this is everything that comes after a question mark (?) in a path
	private String m_query = "";
	
	// the index of the first character after the '#' that starts the fragment part of the URL, or -1
	private int m_fragmentIndex = -1;
	
	// the original URL string; this is cached to make operations like getSpec() easier
	private String m_spec;

	/**
	 * Construct a 'URL' object from the specified 'scheme', 'host', and 'path'.
	 * 
	 * @param scheme
	 *            The scheme string; this should contain the protocol type of the URL (e.g. "http" or
	 *            "file").
	 * @param host
	 *            The host string; this is the server name of the URL location.
	 * @param path
	 *            The path string; this is everything after the scheme:// and host(:port), is a
	 *            path on the server (together with the host), and should begin with a /.
	 */
	public URL(String scheme, String host, String path)
	{
		this(scheme, host, -1, path, null, null);
	}

	/**
	 * Construct a URL object from the specified 'scheme', 'host', 'port', 'path', 'params', and 'ref'.
	 * 
	 * @param scheme
	 *            The scheme string; this should contain the protocol type of the URL (e.g. "http" or
	 *            "file").
	 * @param host
	 *            The host string; this is the server name of the URL location and cannot be null or
	 *            zero-length.
	 * @param port
	 *            The port number of the URL (integer); if this component is not supplied set this to -1.
	 * @param path
	 *            The path string; this is everything after the scheme:// and host(:port), is a
	 *            path on the server (together with the host), and should begin with a /.
	 * @param params
	 *            The query parameters of the URL; entries with a null value are skipped.
	 * @param ref
	 *            The fragment part of the URL; this should begin directly after a '#' in the URL
	 *            string.
	 */
	public URL(String scheme, String host, int port, String path, Map<String, String> params, String ref)
	{
		// A port of -1 means no port; 0 to 65535 are accepted. An empty scheme, host or path is
		// rejected.
		if (scheme == null || scheme.length() == 0 || host == null || host.length() == 0 || port < -1 || port > 65535 ||
				path == null || path.length() == 0)
		{
			throw new IllegalArgumentException();
		}

		// The scheme is lowercased, so the scheme checks below compare against lowercase names.
		m_scheme = scheme.toLowerCase();
		m_host = host;
		m_port = port;
		m_path = path;
		
		// build the query string
		if (params != null)
		{
			int count = 0;
			StringBuilder sb = new StringBuilder(64);
		
			// Keys are appended without encoding and only values are encoded. The order follows
			// the map's iteration order.
			for (String key : params.keySet())
			{
				String value = params.get(key);
				if (value != null)
				{
					if (count != 0)
						sb.append('&');
					sb.append(key);
					sb.append('=');
					sb.append(UrlEncoder.encode(value));
					count++;
				}
			}
			
			if (count > 0)
				m_query = sb.toString();
		}

		// now reconstruct the URL string from the supplied parts
		StringBuilder sb = new StringBuilder(128);
		sb.append(m_scheme).append("://").append(m_host);
		if (m_port != -1)
			sb.append(':').append(m_port);
		// A path without a leading slash gets one in the spec, so "a/b" becomes "/a/b", while
		// m_path keeps the value as given.
		if (m_path.charAt(0) != '/')
			sb.append('/');
		sb.append(m_path);
		
		// The '?' is added whenever params is non-empty, even if every value was null and the
		// query is empty.
		if (params != null && params.size() > 0 && sb.charAt(sb.length() - 1) != '?')
		{
			sb.append('?');
		}
		
		sb.append(m_query);
		
		if (ref != null && ref.length() > 0)
		{
			// Index of the character just after '#'. If the spec is 20 characters long, '#' lands
			// at 20 and the fragment starts at 21.
			m_fragmentIndex = sb.length() + 1;
			sb.append('#').append(ref);
		}
		m_spec = sb.toString();		
	}
	
	/**
	 * Construct a URL object given a URL string. Throws IllegalArgumentException if the string is empty,
	 * too long or has no scheme.
	 * @param spec
	 *            spec The string for URL to be parsed.
	 */
	public URL(String spec)
	{
		m_spec = spec;
		parse(spec);
	}

	/**
	 * Constructs an URL from a local path. Makes sure path starts with '/', and scheme is set to 'file'.
	 * 
	 * @param path
	 *            The absolute path.
	 * @return A new URL.
	 */
	public static URL fromLocalPath(String path)
	{
		int len = path.length();
		StringBuilder sb = new StringBuilder(len + 17);
		sb.append("file://localhost");
		if (len > 0 && path.charAt(0) == '/')
		{
			sb.append(path);
		}
		else
		{
			sb.append('/').append(path);
		}
		return new URL(sb.toString());
	}

	private void parse(String spec)
	{
		int spec_length = spec.length();

		// Maximum URL length is 32767 characters.
		if (spec_length > 0x7FFF || spec_length == 0)
		{
			throw new IllegalArgumentException("not an URL");
		}

		int index = 0;

		// parse out the scheme
		String scheme = null;
		// The scheme is the text before the first ':', but only if no '/' comes before it.
		// "/tmp/x" therefore has no scheme and is rejected.
		for (; index < spec_length; ++index)
		{
			char ch = spec.charAt(index);
			if (ch == ':')
			{
				scheme = spec.substring(0, index).toLowerCase();
				++index; // move past the :
				break;
			}

			if (ch == '/')
			{
				break;
			}
		}
		
		m_scheme = scheme;
		
		if (m_scheme == null || m_scheme.length() == 0)
		{
			throw new IllegalArgumentException("missing " + "URL scheme: " + spec);
		}
		
		boolean isFileScheme = m_scheme.equals("file");

		// skip the //
		int slash_count = 0;
		for (; index < spec_length && slash_count < 2; ++index)
		{
			if (spec.charAt(index) == '/')
			{
				++slash_count;
			}
		}

		// a third slash right after the // also counts, so such a string is not scheme://host
		if (index < spec_length && spec.charAt(index) == '/')
		{
			++slash_count;
		}
		
		// For strings without "//", such as "mailto:a", only the scheme is set: host stays null,
		// path stays "" and port stays -1.
		if (slash_count != 2){
			// not a URL
			
			return;
		}
		
		
		
		int end = spec_length;
		
		// File URLs do not split off '#' or '?', so both stay part of the path.
		if (!isFileScheme)
		{
			int fragment_index = spec.indexOf('#', index);
			// A '#' at the very end has no fragment after it and is left in the spec body.
			if (fragment_index >= 0 && fragment_index + 1 < spec_length)
			{
				m_fragmentIndex = fragment_index + 1;
				end = fragment_index;
			}
	
			// Search for the query string
			int query_index = spec.indexOf('?', index);
			if (query_index > 0 && query_index < end)
			{
				m_query = spec.substring(query_index + 1, end);
				end = query_index;
			}
		
		}

		// parse over host information
		int hostStart = index;
		int mark = index;
		for (; index < end; ++index)
		{
			char ch = spec.charAt(index);
			if (ch == ':')
			{
				m_host = spec.substring(hostStart, index);
				mark = index;
			}
			else if (ch == '/')
			{
				break;
			}
		}

		if (m_host != null)
		{
			try
			{
				m_port = Integer.parseInt(spec.substring(mark + 1, index));
			}
			catch (NumberFormatException e)
			{
				m_port = -1;
			}
		}
		else
		{
			// Without a ':', the host is everything up to the first '/'.
			m_host = spec.substring(hostStart, index);
		}

		// now set the path
		m_path = spec.substring(index, end);
	}

	// Gets the host
	public String getHost()
	{
		return m_host;
	}

	// Gets the path
	public String getPath()
	{
		return m_path;
	}

	// Gets the last path component as the file name
	public String getFileName()
	{
		return PathUtils.getFileName(m_path);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof URL)
		{
			// Equality and the hash code use only the full spec string.
			return m_spec.equals(((URL) obj).m_spec);
		}
		return false;
	}

	// Gets the scheme
	public String getScheme()
	{
		return m_scheme;
	}

	// Returns true if URL is file(local)
	public boolean isFile()
	{
		return m_scheme.equals("file");
	}

	// @return true if the URL points to a local resource (file, media store item, etc)
	public boolean isLocal()
	{
		return m_scheme.equals("file") || m_scheme.equals("media-store") ||
				m_scheme.equals("asset") || m_scheme.equals("tth") || m_scheme.equals("res");
	}
	
	public int hashCode()
	{
		return m_spec.hashCode();
	}
	
	public boolean isNetwork()
	{
		return m_scheme.equals("http") || m_scheme.equals("https") || m_scheme.equals("rtsp") ||
				m_scheme.equals("vzw") || m_scheme.equals("gendev") ||
				m_scheme.equals("dbx");
	}
	
	public boolean isResource()
	{
		return m_scheme.equals("res");
	}
	
	public URLConnection openConnection() throws IOException
	{
		return openConnection((Proxy)null);
	}

	public InputStream openInputStream() throws IOException
	{	
		InputStream is = null;
		// File URLs are read straight from the path; every other scheme goes through
		// openConnection.
		if (isFile())
		{
			is = new FileInputStream(m_path);
		}
		else
		{
			is = openConnection().getInputStream();
		}
		return is;
	}
	
	// returns the whole URL string
	public String getSpec()
	{
		return m_spec;
	}
	
	public File toFile()
	{
		File f = null;
		if (isFile())
		{
			f = new File(getPath());
		}
		return f;
	}

	public String toString()
	{
		return m_spec;
	}

	/**
	 * @return a parameter passed on the query in the url, null if not found
	 */
	public String getQueryParameter(String key)
	{
		String query = null;
		
		// search for "key="
		int startIndex = m_query.indexOf(key + "=");
		while (startIndex > 0 && key.length() > 0 && m_query.charAt(startIndex - 1) != '&')
			startIndex = m_query.indexOf(key + "=", startIndex + 1);
		if (startIndex >= 0)
		{
			// skip "key=" section
			startIndex += key.length() + 1;
			
			// search for the '&' that will end the query
			int endIndex = m_query.indexOf('&', startIndex);
			
			// if we didn't find an end point, then the query goes to the end of the entire query string
			if (endIndex < 0)
				endIndex = m_query.length();
			
			// The value runs up to the next '&' or the end of the query, and is URL-decoded.
			query = UrlDecoder.decode(m_query.substring(startIndex, endIndex));
		}
		
		return query;
	}

	/**
	 * Constructs an URL for a file.
	 * 
	 * @param file
	 *            The absolute file.
	 */
	public URL(File file)
	{
		String path = file.getAbsolutePath();

		int len = path.length();
		StringBuilder sb = new StringBuilder(len + 17);
		// getAbsolutePath turns a relative file into an absolute path, so the path always starts
		// with '/'.
		sb.append("file://localhost").append(path);

		m_spec = sb.toString();
		m_scheme = "file";
		m_host = "localhost";
		m_path = path;
	}

	/**
	 * Creates a URL from an absolute or relative path to a file.
	 *
	 * @param file
	 *            A File object.
	 * @return The new URL.
	 */
	public static URL fromFile(File file)
	{
		return new URL(file);
	}

	/**
	 * Creates a URL from an Android (R) resource ID.
	 *
	 * @param resourceId
	 *            The integer Android (R) resource Id.
	 * @return The new URL.
	 */
	public static URL fromResourceId(int resourceId)
	{
		StringBuilder sb = new StringBuilder(32);
		// When parsed, this gives host "localhost" and path "/rid/<id>".
		sb.append("res://localhost/rid/").append(resourceId);
		return new URL(sb.toString());
	}

	/**
	 * Utility routine to get the integer value for a given query parameter.
	 *
	 * @param name
	 *            The name of the parameter to retrieve the value for.
	 * @param defaultValue
	 *            The value to return if no valid value exists for the given name.
	 * @return The integer value associated with the parameter.
	 */
	public int getIntQueryParameter(String name, int defaultValue)
	{
		String value = getQueryParameter(name);

		if (value != null)
		{
			try
			{
				// A value that cannot be parsed leaves defaultValue unchanged.
				defaultValue = Integer.parseInt(value);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		
		return defaultValue;
	}

	/**
	 * Utility routine to get the long value for a given query parameter.
	 *
	 * @param name
	 *            The name of the parameter to retrieve the value for.
	 * @param defaultValue
	 *            The value to return if no valid value exists for the given name.
	 * @return The long integer value associated with the parameter.
	 */
	public long getLongQueryParameter(String name, long defaultValue)
	{
		String value = getQueryParameter(name);

		if (value != null)
		{
			try
			{
				defaultValue = Long.parseLong(value);
			}
			catch (NumberFormatException ignored)
			{
			}
		}

		return defaultValue;
	}

	/**
	 * @return the file name of this URL's path without its extension, as every caller reads it
	 */
	public String getFileNameWithoutExtension()
	{
		return PathUtils.getFileNameWithoutExtension(m_path);
	}

	/**
	 * Performs an openConnection with the given proxy
	 *
	 * @param p 
	 *            - The proxy to use or null of none is needed
	 * @return the URLConnection for this particular url to this server
	 * @throws IOException 
	 *            - on a bad URL, IOException is thrown
	 */
	public URLConnection openConnection(Proxy p) throws IOException
	{
		java.net.URL url = new java.net.URL(m_spec);

		URLConnection conn = null;
		if (p == null)
		{
			// Connections are wrapped by Firebase Performance so their network traffic is
			// measured.
			conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		}
		else
		{
			conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection(p));
		}

		// on KitKat and later, HTTPS connections use a freshly initialised default TLS context
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (conn instanceof HttpsURLConnection) {
				try {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					// The null arguments select the default key managers, trust managers and
					// random source.
					sslContext.init(null, null, null);
					SSLSocketFactory socketFactory = sslContext.getSocketFactory();
					HttpsURLConnection.class.cast(conn).setSSLSocketFactory(socketFactory);
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}

		return conn;
	}

	/**
	 *
	 * @return the file extension
	 */
	public String getExtension()
	{
		return PathUtils.getExtension(m_path);
	}
}
// end of URL.java
