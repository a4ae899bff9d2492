package com.gallavio.util;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Static string helpers for splitting, URL parsing, masking values before logging, and formatting
 * sizes and durations.
 */
public class StringUtils {

    /**
     * Splits a string using a set of delimiters. If the delimiters set is empty,
     * an array with the original string is returned.
     *
     * @param string the string to split.
     * @param delimiters the set of delimiters.
     *
     * @return an array with all the splitted string.
     */
    public static String[] splitByDelimiters(String string, String[] delimiters) {
        
        // Collect the position of every delimiter occurrence in the string.
        Vector<Integer> indexesList = new Vector<Integer>(10);
        Vector<String> delimitersList = new Vector<String>(10);
        // Occurrences are gathered one delimiter at a time, so positions are not in text order
        // until the sort below.
        for (int delimitersIndex = 0; delimitersIndex < delimiters.length; delimitersIndex++) {
            String currentDelimiter = delimiters[delimitersIndex];
            int delimiterTokenIndex = string.indexOf(currentDelimiter);
            while (delimiterTokenIndex >= 0) {
                indexesList.addElement(delimiterTokenIndex);
                delimitersList.addElement(currentDelimiter);
                // The search resumes after each match, so occurrences of one delimiter never
                // overlap: "aaa" split by "aa" finds only position 0.
                delimiterTokenIndex = string.indexOf(currentDelimiter,
                        delimiterTokenIndex + currentDelimiter.length());
            }
        }

        /* Sort the list of indexes, keeping each delimiter with its index. */
        int indexesListSize = indexesList.size();
        // This sort swaps both vectors together. Each token start depends on the length of the
        // delimiter found at that position, so index and delimiter must stay paired.
        for (int iteration = 0; iteration < indexesListSize; iteration++) {
            int currentElement = ((Integer) indexesList.elementAt(iteration)).intValue();
            for (int nextElementIndex = iteration + 1; nextElementIndex < indexesListSize; nextElementIndex++) {
                int nextElement = ((Integer) indexesList.elementAt(nextElementIndex)).intValue();
                if (nextElement < currentElement) {
                    Integer co = indexesList.elementAt(iteration);
                    indexesList.setElementAt(indexesList.elementAt(nextElementIndex), iteration);
                    indexesList.setElementAt(co, nextElementIndex);
                    String cd = delimitersList.elementAt(iteration);
                    delimitersList.setElementAt(delimitersList.elementAt(nextElementIndex), iteration);
                    delimitersList.setElementAt(cd, nextElementIndex);
                    // Later comparisons for this slot use the new minimum.
                    currentElement = nextElement;
                }
            }
        }

        // An occurrence that starts inside the previous delimiter is part of it, not a delimiter.
        for (int i = 1; i < indexesList.size(); i++) {
            if (indexesList.elementAt(i) < indexesList.elementAt(i - 1) + delimitersList.elementAt(i - 1).length()) {
                indexesList.removeElementAt(i);
                delimitersList.removeElementAt(i);
                i--;
            }
        }
        indexesListSize = indexesList.size();

        /* Extract the tokens. */
        String[] tokens = new String[indexesListSize + 1];
        if (indexesListSize == 0) {
            tokens[0] = string;
        } else {
            // This token is empty when the string starts with a delimiter.
            tokens[0] = string.substring(0, ((Integer) indexesList.elementAt(0)).intValue());
            int currentTokenIndex;
            for (currentTokenIndex = 1; currentTokenIndex < indexesListSize; currentTokenIndex++) {
                String delimiterC = (String) delimitersList.elementAt(currentTokenIndex - 1);
                tokens[currentTokenIndex] = string.substring(
                        ((Integer) indexesList.elementAt(currentTokenIndex - 1)).intValue() + delimiterC.length(),
                        ((Integer) indexesList.elementAt(currentTokenIndex)).intValue());
            }
            // After the loop, currentTokenIndex equals the number of occurrences, so this is the
            // last delimiter.
            String delimiterC = (String) delimitersList.elementAt(currentTokenIndex - 1);
            int startIndex = ((Integer) indexesList.elementAt(currentTokenIndex - 1)).intValue() + delimiterC.length();
            // A delimiter at the very end yields an empty last token.
            tokens[currentTokenIndex] = (startIndex < string.length()) ? string.substring(startIndex) : "";
        }

        return tokens;
    }
    
    /**
     * Format durations (in millis) as strings like "HH:MM:SS", where the
     * hours are only present when greater than zero
     *
     * @param duration the duration to format
     * @return the duration formatted as [HH:]MM:SS
     */
    public static String formatDuration(long duration) {
        // Example: 3725000 ms is 1 h, 2 min and 5 s, shown as "01:02:05", and 65000 ms is shown as
        // "01:05". Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
        final long seconds = (duration/1000) % 60;
        long minutes = (duration/1000) / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;

        final StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            if (hours < 10) {
                sb.append("0");
            }
            sb.append(hours);
            sb.append(":");
        }
        if (minutes < 10) {
            sb.append("0");
        }

        sb.append(minutes);
        sb.append(":");
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);
        return sb.toString();
    }
    
    /**
     * Extract the host from an URL, dropping the given scheme, the port,
     * the path and the query.
     *
     */
    public static String getHost(String url, String protocol) {
        // The prefix is removed only when it matches protocol exactly, including case.
        final String protocolString = protocol + "://";
        if(url.startsWith(protocolString)) {
            url = url.substring(protocolString.length(),url.length());
        }
        int endHostName = -1;
        if( (endHostName = url.indexOf(':')) >= 0) {
            //skip port section
            url = url.substring(0, endHostName);
        }
        if( (endHostName = url.indexOf('/')) >= 0) {
            //skip path section
            url = url.substring(0, endHostName);
        }
        if( (endHostName = url.indexOf('?')) >= 0) {
            //skip params section
            url = url.substring(0, endHostName);
        }
        return url;
    }
    
    /**
     * Extract the server URL (scheme and host) from the full URL, dropping
     * the path.
     * @param url the full url
     * @return the url up to the first slash after the scheme
     */
    public static String getServerUrl(String url) {
        
        int start_path = 0;

        if (url.startsWith("https://")) {
            start_path = 8;
        } else if (url.startsWith("http://")) {
            start_path = 7;
        }
        
        int index = url.substring(start_path).indexOf('/');
        if (index >= 0) {
            url = url.substring(0, index+start_path);
        }

        return url;
    }
    /**
     * Returns the file extension if available, null otherwise.
     * 
     * @param filename the name of the file
     * 
     * @return the file extension if available, null otherwise.
     */
    public static String getFileExtension(String filename) {
        if(filename == null) {
            return null;
        }

        String extension = null;

        int lastDotPosition = filename.lastIndexOf(".");
        // The result is null when there is no dot or the dot is the last character. Only text
        // after the last dot counts, so "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc".
        if (lastDotPosition + 1 < filename.length() && lastDotPosition > -1) {
            extension = filename.substring(lastDotPosition + 1);
        }

        return extension;
    }

    
    /**
     * Splits a string using a set of chars. If the chars set is empty, an
     * array with the original string is returned.
     *
     * @param string the string to split.
     * @param chars the chars which can be used as delimiter.
     *
     * @return an array with all the splitted strings.
     */
    public static String[] splitByChars(String string, String chars) {
        // Each character becomes a one-character delimiter. An empty chars gives a one-element
        // array holding string.
        String[] delimiters = new String[chars.length()];
        for(int i = 0 ; i < chars.length() ; i ++) {
            delimiters[i] = "" + chars.charAt(i);
        }
        return splitByDelimiters(string, delimiters);
    }

    /**
     * Parses the query parameters of an URL and returns them as a Map from
     * each name to its values
     *
     * @param url the string to parse.
     *
     * @return the Map of query arguments
     */
    public static Map<String, Vector<String>> parseQueryParams(String url) {
        try {
            Map<String, Vector<String>> paramsMap = new HashMap<String, Vector<String>>();
            // Only the text after the first '?' and before any second '?' is parsed.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                String[] params = query.split("&");
                for (String param : params) {
                    String[] keyValue = param.split("=");
                    // URLDecoder also turns '+' into a space. A parameter without '=' maps to an
                    // empty value.
                    String name = URLDecoder.decode(keyValue[0], "UTF-8");
                    String value = "";
                    if (keyValue.length > 1) {
                        value = URLDecoder.decode(keyValue[1], "UTF-8");
                    }
                    // Repeated names collect their values in order of appearance: "?t=1&t=2" maps
                    // t to "1" and "2".
                    Vector<String> paramValues = paramsMap.get(name);
                    if (paramValues == null) {
                        paramValues = new Vector<String>();
                        paramsMap.put(name, paramValues);
                    }
                    paramValues.add(value);
                }
            }
            return paramsMap;
        } catch (UnsupportedEncodingException ex) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new AssertionError(ex);
        }
    }
    
    /**
     * Returns an obscured version of the given VCard, hiding the sensitive fields
     * 
     * @param vcard the vcard 
     * 
     * @return an obscured version of the given VCard
     */
    public static String obscureVCardFields(String vcard) {

        StringBuilder ret = new StringBuilder();
        // Every output line ends in "\n", including the last one.
        String[] lines = vcard.split("\n");
        for (String line : lines) {
            // Any line containing one of these words anywhere is kept whole, which keeps the
            // BEGIN, END and VERSION lines readable.
            if(line.contains("VCARD") || line.contains("VCALENDAR") || line.contains("VERSION")) {
                // let it pass
                ret.append(line + "\n");
            } else {
                // Only the text after the first colon is masked, and the name and its parameters
                // stay. "TEL;TYPE=CELL:123" becomes "TEL;TYPE=CELL:xxxxxxxxx".
                int colonIndex = line.indexOf(":");
                if (colonIndex != -1) {
                    // Obscure the value
                    ret.append(line.substring(0, colonIndex));
                    ret.append(":");
                    ret.append("xxxxxxxxx\n");
                } else {
                    ret.append(line + "\n");
                }
            }
        }
        return ret.toString();
    }
    
    /**
     * Returns an obscured version of the given item xml, hiding the sensitive fields
     * such as credentials
     * 
     * @param xmlString the xml 
     * 
     * @return an obscured version of the given item xml, hiding the sensitive fields
     * such as credentials
     */
    public static String obscureCredentials(String xmlString) {

        boolean obscured = false;
        StringBuffer ret = new StringBuffer();
        // Look for and obscure Cred section        
        int credBeginIndex = xmlString.indexOf("<Cred>");
        if (credBeginIndex != -1) {
            ret.append(xmlString.substring(0, credBeginIndex));
            int credEndIndex = xmlString.indexOf("</Cred>");
            if (credEndIndex != -1) {
                // credSection stops just before "</Cred>", which is appended again below from
                // credEndIndex onward.
                String credSection = xmlString.substring(credBeginIndex, credEndIndex);
                // Find data section
                int dataBeginIndex = credSection.indexOf("<Data>");
                if (dataBeginIndex != -1) {
                    ret.append(credSection.substring(0, dataBeginIndex));
                    int dataEndIndex = credSection.indexOf("</Data>");
                    if (dataEndIndex != -1) {
                        obscured = true;
                        ret.append("<Data>xxxxxxxxx");
                        ret.append(credSection.substring(dataEndIndex));
                        ret.append(xmlString.substring(credEndIndex));
                    }                    
                }
            }
        }
        // ret holds only a partial copy until all four tags are found, so any missing tag returns
        // the input unchanged.
        return obscured ? ret.toString() : xmlString;
    }
    

    /**
     * Masks the first occurrence of each listed key. The key must appear as "key": with no space
     * before the colon. The quotes keep "name" from matching inside "username". Any exception
     * returns a fixed placeholder instead of the text.
     */
    public static String obscureJsonPasswords(String json) {
        try {
            json = obscureJsonField(json, "userid");
            json = obscureJsonField(json, "activationcode");
            json = obscureJsonField(json, "password");
            json = obscureJsonField(json, "oldpassword");
            json = obscureJsonField(json, "name");
        } catch (Exception ex) {
            return "url obscured with error";
        }

        return json;
    }
    
    /**
     * Obscures sensitive query parameters (like login and password) from a URL
     * so data can be used in log (tipically)
     * 
     * @param url the url to obscure
     * @return the obscured url
     */
    public static String obscureUrl(String url) {
        try {
            // Each parameter is masked at its first occurrence only. The search includes the
            // leading separator, so "password" does not match inside "oldpassword".
            url = obscureQueryParam(url, "login");
            url = obscureQueryParam(url, "password");
            url = obscureQueryParam(url, "oldpassword");
            url = obscureQueryParam(url, "validationkey");
            url = obscureQueryParam(url, "AWSAccessKeyId");
            url = obscureQueryParam(url, "Signature");
            url = obscureQueryParam(url, "key");
        } catch (Exception ex) {
            // let's be sure no password is logged
            return "url obscured with error";
        }

        return url;
    }
    
    public static String hideUrls(String text) {
        return text.replaceAll(">http[^<]*<", "> hidden url <");
    }    
    
    /**
     * Returns true if the string contains no upper case letters.
     * @param s
     * @return if the string is all in lower case
     */
    public static boolean isLowerCase(String s) {
        // Lower-casing uses the default locale. Strings without letters count as lower case.
        return (s.equals(s.toLowerCase()));
    }
    

    /**
     * Adds a slash at the end of a url that has none.
     * @param url
     * @return the url ending with a slash, or null for a null url
     */
    public static String ensureTrailingSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    /**
     * Tests if a string is not blank.
     * @param value
     * @return true if the string is neither null nor made only of spaces
     */
    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
    
    /**
     * Tests if a string is blank. It is blank when it is null or made only
     * of spaces.
     * @param value
     * @return true if the string is blank
     */
    public static boolean isBlank(String value) {
        if(value == null) {
            return true;
        } else {
            // trim() strips every character up to ' ', so tabs and newlines also count as blank.
            return value.trim().equals("");
        }
    }
    
    /**
     * @param value a string or null
     * @return the string, or an empty string if it is null
     */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Check if the given email is valid
     * 
     * @param email the email to check
     * @return if the given email is valid
     */
    public static boolean isValidEmail(String email) {
        // The local part has 1 to 256 of the listed characters. The domain needs at least one dot,
        // and each label starts with a letter or digit. matches() requires the whole string to
        // fit. email must not be null, because Pattern.matcher rejects null.
        String patternStr = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
        "\\@" +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
        "(" +
        "\\." +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
        ")+";
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternStr);
        java.util.regex.Matcher matcher = pattern.matcher(email);
        if(matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Check if the given phone number is valid
     * 
     * @param phoneNumber the phone number to check
     * @return if the given phone number is valid
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if(phoneNumber == null) {
            return false;
        }
        
        // Accepts an optional leading '+', then 8 to 20 digits, each with at most one bracket,
        // space or hyphen on either side. "+1 (555) 123-4567" has 11 digits and passes.
        String patternStr = "^\\+?([\\(\\)\\s-]?\\d[\\(\\)\\s-]?){8,20}";
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(patternStr);
        java.util.regex.Matcher matcher = pattern.matcher(phoneNumber);
        if(matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Check if the given string is an HTTP or HTTPS url
     * 
     * @param url the url to check
     * @return {@code true} if the given url is valid HTTP or HTTPS url, 
     * {@code false} otherwise.
     */
    public static boolean isHttpUrl(String url) {
        if (isBlank(url)) {
            return false;
        }
        String scheme = getScheme(url);
        if(scheme==null) { 
            return false; 
        }
        return (scheme.equals("http") || scheme.equals("https"));
    }
    
    /**
     * Remove file extension from a given string if any.
     * 
     * @param string the string from which remove the file extension
     * 
     * @return the given string without file extension
     */
    public static String removeExtension(String string) {
        if(string == null) { return null; }
        
        // Cuts at the last dot: "photo.tar.gz" gives "photo.tar".
        int lastDot = string.lastIndexOf('.');
        return (lastDot != -1) ? string.substring(0, lastDot) : string;
    }
    
    /**
     * Remove the URL scheme (if any) from the given URL.
     * 
     * @param url the URL from which the scheme has to be removed
     * @return the URL without scheme
     */
    public static String removeScheme(String url) {
        // Removes everything up to and including the first "://", whose length is 3.
        int schemaEndIndex = url.indexOf("://");
        if (schemaEndIndex != -1) {
            url = url.substring(schemaEndIndex + 3);
        }
        return url;
    }
    
    /**
     * Parses a comma separated String of integers into a List<Integer>
     * @param string
     * @return The List<Integer> of the parseable values, empty if the string is blank
     */
    public static List<Integer> parseIntegerList(String string){
        List<Integer> integers = new ArrayList<Integer>();
        if(isBlank(string)){
            return integers;
        }
        // Parts are not trimmed, so "1, 2" yields only [1]. Parts that fail to parse are logged
        // and skipped.
        List<String> array = Arrays.asList(string.split(","));
        for(String s : array){
            try{
                integers.add(Integer.parseInt(s));
            }catch(Exception ex){
                //not parseable
                AppLogger.error("StringUtil", "unable to parse string "+s+" into integer");
            }
        }
        return integers;
    }

    private static String obscureQueryParam(String url, String param) {
        StringBuilder obscuredUrl = new StringBuilder();

        String separator = "&";
        // The search includes the separator, so only whole parameter names match. '&' is tried
        // first, then '?' for the first parameter.
        int beginIndex = url.indexOf("&" + param + "=");
        if (beginIndex == -1) {
            // the parameter may also be the first one of the query
            separator = "?";
            beginIndex = url.indexOf("?" + param + "=");
        }
        if (beginIndex != -1) {
            obscuredUrl.append(url.substring(0, beginIndex));
            obscuredUrl.append(separator);
            obscuredUrl.append(param);
            obscuredUrl.append("=");
            obscuredUrl.append("xxxx");
            // This moves past the separator, so the '&' search finds the one ending this value and
            // not the separator that starts it.
            beginIndex++;
            int endIndex = url.indexOf("&", beginIndex);
            // Without a following '&' the value runs to the end, and nothing after it is kept.
            // "?login=bob&x=1" becomes "?login=xxxx&x=1".
            if (endIndex != -1) {
                obscuredUrl.append(url.substring(endIndex));
            }
        } else {
            obscuredUrl.append(url);
        }
        return obscuredUrl.toString();
    }
    
    private static String obscureJsonField(String json, String param) {

        StringBuilder obscuredJson = new StringBuilder();

        int beginIndex = json.indexOf("\"" + param + "\":");
        if (beginIndex != -1) {
            obscuredJson.append(json.substring(0, beginIndex));
            obscuredJson.append("\"");
            obscuredJson.append(param);
            obscuredJson.append("\":");
            obscuredJson.append("\"xxxx\"");
            // The value ends at the first ',' after the key, or else at the first '}', and text
            // from there on is kept. {"password":"abc","a":1} becomes {"password":"xxxx","a":1}.
            beginIndex++;
            int endIndex = json.indexOf(",", beginIndex);
            if (endIndex == -1) {
                endIndex = json.indexOf("}", beginIndex);
            }
            if (endIndex != -1) {
                obscuredJson.append(json.substring(endIndex));
            }
        } else {
            obscuredJson.append(json);
        }
        return obscuredJson.toString();
    }

    /**
     * Extract the scheme section from an URI
     * 
     * @param url the url from which extract the section
     * @return the scheme section of the URL
     */
    public static String getScheme(String url) {
        if (isBlank(url)) {
            return null;
        }
        int indexSections = url.indexOf("://");
        // The index must be greater than 0, so a URL starting with "://" has no scheme. The scheme
        // keeps its original case.
        if (indexSections > 0) {
            return url.substring(0, indexSections);
        } else {
            return null;
        }
    }
    
    /**
     * Format the given number of bytes displaying the value with the unit having
     * the highest size fitting the value with a threshold of 1.
     * The highest size could be "bytes", "kbytes",  "megabytes" and "gigabytes".
     * 
     * @param sizeInBytes the size in bytes
     * @param units the unit for values below one megabyte
     * @param mbString the unit for mb values (like "mb")
     * @param gbString the unit for gb values (like "gb")
     * 
     * @return the formatted size within the right unit
     */
    public static String formatSizeWithUnits(long sizeInBytes, String units, String mbString, String gbString) {
        // Integer division switches units to mbString from 1048576 bytes and to gbString from
        // 1073741824 bytes. These are the same points where formatSizeValue moves to MB and GB.
        // Example: 1572864 bytes gives "1.5" plus mbString.
        long mbSize = sizeInBytes/(1024*1024);
        long gbSize = mbSize/1024;
        
        if (gbSize >= 1) {
            // We are talking about gb here!
            units = gbString;
        } else if (mbSize >= 1) {
            // We are talking about mb here!
            units = mbString;
        }
        
        String size = formatSizeValue(sizeInBytes);
        
        // Blank units leave the number without a trailing space.
        if (!isBlank(units)) {
            size = size + " " + units;
        }
        
        return size;
    }
    
    /**
     * Format the given number of bytes displaying the value with the unit having
     * the highest size fitting the value with a threshold of 1.
     * The highest size could be "bytes", "kbytes",  "megabytes" and "gigabytes".
     * 
     * @param sizeInBytes the size in bytes
     * 
     * @return the formatted size value rounded to the first decimal
     */
    public static String formatSizeValue(long sizeInBytes) {
        // The number is expressed in the largest of bytes, KB, MB or GB that gives a value of at
        // least 1, in steps of 1024.
        double gbSize = sizeInBytes / (1024.0*1024*1024);
        double mbSize = sizeInBytes / (1024.0*1024);
        double kbSize = sizeInBytes / (1024.0);
        
        double sizeToFormat = sizeInBytes;
        if (kbSize < 1) {
            // bytes
            sizeToFormat = sizeInBytes;
        } else if (mbSize < 1) {
            // KB size
            sizeToFormat = kbSize;
        } else if (gbSize < 1) {
            // MB size
            sizeToFormat = mbSize;
        } else {
            sizeToFormat = gbSize;
        }
        
        // Round to the first decimal
        sizeToFormat = Math.rint(sizeToFormat*10)/10;
        
        // "0.#" drops a trailing zero. DecimalFormat uses the default locale, so the decimal
        // separator may be a comma.
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        
        return decimalFormat.format(sizeToFormat);
    }
    
    /**
     * escape LIKE pattern, to be used in query use ESCAPE '\' to select like escape char
     * @param pattern
     * @return escaped pattern
     */
    public static String escapeSqlLike(String pattern) {
        // Example: "50%_off" becomes "50\%\_off".
        return pattern.replace("%", "\\%").replace("_", "\\_");
    }
    
    public static String urlEncode(String url) {
        if (url == null) {
            return null;
        }
        StringBuffer encodedUrl = new StringBuffer();
        try {
            for (int i = 0; i < url.length(); i++) {
                // Only ASCII letters and digits pass unchanged, and a space becomes '+'. Every
                // other char is written as its UTF-8 bytes, each as '%' plus its lower-case hex code,
                // so '.' becomes "%2e".
                char character = url.charAt(i);
                if ((character >= '0' && character <= '9')  // 0-9
                        || (character >= 'A' && character <= 'Z') // A-Z
                        || (character >= 'a' && character <= 'z') // a-z
                        ) {
                    encodedUrl.append((char) character);
                } else if (character == ' ') {
                    encodedUrl.append("+");
                } else {
                    int codePoint = url.codePointAt(i);
                    i += Character.charCount(codePoint) - 1;
                    byte[] bytes = new String(Character.toChars(codePoint)).getBytes("UTF-8");
                    for (byte b : bytes) {
                        encodedUrl.append("%");
                        // Codes below 0x10 are padded to two digits, so a tab becomes "%09".
                        if ((b & 0xFF) <= 0xF) {
                            encodedUrl.append("0");
                        }
                        String charHexCode = Integer.toHexString(b & 0xFF);
                        encodedUrl.append(charHexCode);
                    }
                }
            }
        } catch(Exception e) {
            AppLogger.error("StringUtil", "Cannot encode URL: " + url, e);
        }
        
        return encodedUrl.toString();
    }
    
    /**
     * join lista into a string, ex.: List<String> items; items.add("one"); items.add("two"); items.add("three"); 
     * join(items,"\n"); returns "one\ntwo\nthree"
     * @param items
     * @param separator
     * @return the joined string, empty if there are no items
     */
    public static String join(List<String> items, String separator) {
        // items must not be null. An empty list gives "", not null.
        if (items.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder(items.get(0));
        // The first item is written without a separator, and each later one is preceded by it.
        List<String> tail = items.subList(1, items.size());
        for(String item : tail) {
            result.append(separator);
            result.append(item);
        }
        return result.toString();
    }
    
    /**
     * return concatenation strings or nonempty striing, ex:  concatNonEmpty("prefix.",""); return ""
     * 
     */
    public static String concatNonEmpty(String prefix, String postfix) {
        // When either part is blank, postfix is returned as it is, possibly null. ("a.", "b")
        // gives "a.b" and ("", "b") gives "b".
        if (isBlank(prefix) || isBlank(postfix)) {
            return postfix;
        } else {
            return prefix + postfix;
        }
    }    
    
    /**
     * join a string collection into a coma separated string, ex.: List<String> items; items.add("one"); items.add("two"); items.add("three"); 
     * join(items); returns "one,two,three"; returns null for a null or empty collection
     */
    public static String joinCommaSeparated(Collection<String> items) {
        // Returns null, not "", for null or empty input, unlike join.
        if (items==null || items.isEmpty()) return null;
        StringBuilder result = new StringBuilder();
        for(String item : items) {
            if (result.length()>0) {
                result.append(",");
            }
            result.append(item);
        }
        return result.toString();
    }

    public static boolean equalsNullSafe(String stringA, String stringB){
        // Two nulls count as equal.
        return stringA == null ? stringB == null : stringA.equals(stringB);
    }
    
    /**
     * Compare two Vector element by element
     */
    public static boolean vectorsEqual(Vector vectorA, Vector vectorB){
        // Both null counts as equal, and only one null does not. Otherwise elements are compared
        // in order with equals.
        if (vectorA == null || vectorB == null) {
            return vectorA == vectorB;
        }
        if (vectorA.size() != vectorB.size()) {
            return false;
        }
        for(int i = 0;i < vectorA.size();i++){
            if (!vectorA.get(i).equals(vectorB.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Compare two arrays of string element by element
     */
    public static boolean arraysEqual(String stringA[], String stringB[]){
        if (stringA == null || stringB == null) {
            return stringA == stringB;
        }
        if (stringA.length != stringB.length) {
            return false;
        }
        for(int i = 0;i < stringA.length;i++){
            if (!stringA[i].equals(stringB[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Replace all occurrences of a string into another string
     */
    public static String replaceAllOccurrences(String string, String toBeReplaced, String replacement){
        // The replacement is literal, not regex, and runs left to right without overlap. Replacing
        // "aa" with "b" in "aaa" gives "ba".
        StringBuilder replacedString = new StringBuilder();
        int relativeIndex = 0;
        int absoluteIndex = string.indexOf(toBeReplaced);
        while (absoluteIndex != -1) {
            replacedString.append(string.substring(relativeIndex, absoluteIndex));
            replacedString.append(replacement);
            // When a match ends the string, the search stops instead of running past the end.
            if(toBeReplaced.length()+absoluteIndex < string.length()){
                relativeIndex = toBeReplaced.length()+absoluteIndex;
                absoluteIndex = string.indexOf(toBeReplaced,absoluteIndex+toBeReplaced.length());
            }
            else{
                relativeIndex = string.length();
                absoluteIndex = -1;
            }
        }
        if(relativeIndex < string.length()){
            replacedString.append(string.substring(relativeIndex));
        }
        return replacedString.toString();
    }
    
    public static int lastIndexOfChar(String string, char toLookFor){
        // A null string gives -1. Otherwise this returns the index of the last occurrence.
        if(string == null){
            return -1;
        }
        for(int i=string.length()-1;i>=0;i--){
            if(string.charAt(i) == toLookFor){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the given string where begins of words are capitalized
     * 
     * @param originalString the string
     * 
     * @return a copy of the given string where begins of words are capitalized
     */
    public static String capitalizeWords(String originalString) {
        if(isBlank(originalString)) {
            return originalString;
        }
        // The whole string is lower-cased first, so "McDONALD" becomes "Mcdonald".
        char[] characters = originalString.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < characters.length; i++) {
            if (!found && Character.isLetter(characters[i])) {
                characters[i] = Character.toUpperCase(characters[i]);
                found = true;
            } else if (Character.isWhitespace(characters[i]) || characters[i] == '.' || characters[i] == '\'' ) {
                found = false;
            }
        }
        return String.valueOf(characters);
    }
        
    /**
     * Calculate and return human readable size in units: B, KB, MB, GB 
     * depending of requested size
     */
    public static String formatSize(long sizeInBytes, String units, String mbString, String gbString) {
        return StringUtils.formatSizeWithUnits(sizeInBytes, units, mbString, gbString);
    }
    
    public static String joinObjects(List objects) {
        // Returns "" for null or empty lists, where joinCommaSeparated returns null.
        if (objects != null && !objects.isEmpty()) {
            Collection<String> strings = new ArrayList<String>();
            for (Object object : objects) {
                strings.add(object.toString());
            }
            return StringUtils.joinCommaSeparated(strings);
        } else {
            return "";
        }
    }
    
    public static SpannableStringBuilder highlightSubstring(String fullText, String substring, StyleSpan span) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        // substring must occur in fullText, and only its first occurrence is styled.
        // SPAN_INCLUSIVE_INCLUSIVE makes text later inserted at either edge take the style too.
        final int indexBegin = fullText.indexOf(substring);
        builder.setSpan(span, indexBegin, indexBegin + substring.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }
    
    public static String bundleToString(Bundle bundle) {
        // Gives null for null and "<empty>" for an empty bundle. Otherwise the result looks like
        // "Bundle { a=1; b=x; }".
        if (bundle == null) {
            return null;
        } else if (bundle.isEmpty()) {
            return "<empty>";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("Bundle {");
            for(String key : bundle.keySet()) {
                builder.append(" ");
                builder.append(key);
                builder.append("=");
                builder.append(bundle.get(key));
                builder.append(";");
            }
            builder.append(" }");
            return builder.toString();
        }
    }

    /**
     * Uses the same 1024 steps as formatSizeValue, so the key names the unit of that number. 1536
     * bytes gives the kilobytes key.
     */
    public static String getFileSizeUnitKey( final long fileSize ){
        double byteValue = fileSize;
        byteValue = byteValue / 1024;
        if( byteValue < 1 ) return "open_item_file_size_value_in_bytes";

        byteValue = byteValue / 1024;
        if( byteValue < 1 ) return "open_item_file_size_value_in_kilobytes";

        byteValue = byteValue / 1024;
        if( byteValue < 1 ) return "open_item_file_size_value_in_megabytes";

        return "open_item_file_size_value_in_gigabytes";
    }

}
