/*
 * Parses an XML receipt message with SAX into a map from element name to element text, then turns
 * that map into printable receipt text. readXml first clears the map and parses. It then picks a
 * template by testing the rule lines of ocius_receipt.properties in the working folder against the
 * parsed fields. Finally it renders the chosen template line by line, filling in <field> tags and
 * aligning text within a width. With no matching template, the receipt lists every field as "name:
 * value" in sorted key order. The field map and character buffer are instance state shared by the
 * SAX callbacks and the rendering, so an instance handles one parse at a time.
 */
package valrorel.eft.ocius_sentinel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose callbacks fill xmlFields; readXml passes this same object to the parser as its
 * handler.
 */
public class XMLReceiptReader extends DefaultHandler {
    
    /**
     * Element name whose text endElement never stores.
     */
    public static final String VOUCHER_DETAILS = "VoucherDetails";
    
    public static void main( String[] args ) {}

    private static final String XML_READER_LOG_TITLE = "OciusSentinelCore: XML Reader: ";
    private static final EPSLogger log = EPSLogger.getEPSLogger(SentinelProgressSocket.class);

    /**
     * Element name to text. A later element with the same name overwrites an earlier one, and a
     * "message" element holding colon-separated pairs is split into one entry per pair.
     */
    private HashMap<String, String> xmlFields = new HashMap<>();
    /**
     * Text gathered since the most recent start tag. A parent element therefore ends up with its
     * last child's text plus any text after it: <a><b>x</b>y</a> stores b="x" and a="xy".
     */
    private StringBuffer charBuffer = new StringBuffer();
    
    private static final String OCIUS_RECEIPT_PROPERTIES = "ocius_receipt.properties";
    /**
     * Width used for centring and right alignment until a <WIDTH=n> template line changes it.
     */
    private static final int DEFAULT_RECEIPT_WIDTH             = 40;
    
    // tags recognised in the receipt template
    private static final String SUPPRESS = "<SUPPRESS>";
    /**
     * A template line containing "<WIDTH=n>" only sets the width and produces no output line.
     */
    private static final String WIDTH    = "<WIDTH=";
    private static final String CENTRE   = "CENTRE";
    private static final String RIGHT    = "RIGHT";
    /**
     * Match keywords used in the rule values of the properties file, placed straight after a
     * field's closing '>'.
     */
    private static final String PREFIX   = "[PREFIX]";
    private static final String SUFFIX   = "[SUFFIX]";
    private static final String CONTAINS = "[CONTAINS]";
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so they are appended rather than
        // assigned.
        charBuffer.append(ch, start, length);
    }
    
    /**
     * Only the fields are emptied; charBuffer is reset by the next startElement instead.
     */
    public void clear() {
        xmlFields.clear();
    }
    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!VOUCHER_DETAILS.equals(qName)){
            String text = charBuffer.toString(); 
            String divider = ":";
            // Example: message text "AUTH:1234 TID:99" becomes the entries AUTH=1234 and TID=99
            // instead of one "message" entry.
            if ("message".equalsIgnoreCase(qName) && text.contains(divider)) { // if a message element contains multiple field details that have a separator
                log.debug("qName text contains multiple field entries");
                log.debug("ignore qName and parse text data for fields entries");
                Properties fields = parseText(text.trim().toCharArray(),divider);
                // If no pair can be parsed, nothing at all is stored for this message element.
                if (fields.isEmpty()) {
                    log.error("parsing text data");
                }else {//good data so put each entry separately
                    log.info("qName text contains multiple field entries so adding them as seperate lines");
                    // Properties is a Map<Object,Object>, but parseText only puts Strings into it,
                    // so the double cast lets the entries go into the String map.
                    xmlFields.putAll((Map< ? extends String, ? extends String>) (Map<?, ?>) fields);//copy all of the entries of the good data into xmlfields
                }
            }else {//otherwise just fill with qName text data
                log.debug(XML_READER_LOG_TITLE + "read: " + qName + "=" + text);
                xmlFields.put(qName, text);
            }
        }
    }
    /**
     * method to parse key/value data from the text of qName
     * @param array characters of the text to parse
     * @param divider separator between key:value pairs of data contained in text
     * @return the key/value pairs found in the text
     */
    protected Properties parseText(char[] array,String divider) { 
        // Scans character by character. Characters go into key until the divider has been
        // appended, then into value, and a space after a non-empty value closes the pair. Spaces
        // met while value is empty are dropped, so "A B:1" yields key "AB".
        Properties fields = new Properties();
        StringBuilder key = new StringBuilder();//new data key
        StringBuilder value = new StringBuilder();//new data value 
        for(char c : array) {
            if(value.length() == 0 && c == ' ' ) {
               continue;//ignore whitespaces unless its a value element
            }else if(key.toString().endsWith(divider) && value.length() == 0 && c == ' ') {
               continue;
            }else if(key.toString().endsWith(divider) && c == ' ') {//a space after the value ends the entry
                key.deleteCharAt(key.length()-1);//remove the divider from the end of the key
                fields.put(key.toString(), value.toString());//add new key and value to fields
                key.setLength(0);
                value.setLength(0);//reset key and value stringbuilders
            }else if(key.toString().endsWith(divider)) {//key is complete so populates the value
                value.append(c);
            }else {//populates the key
                key.append(c);
            }
            
        }
        //check to see if we just parsed the last one
        if(!Utils.isNullOrEmpty(key.toString()) && !Utils.isNullOrEmpty(value.toString()) ) {
            // Handles the final pair, which has no trailing space. A trailing key with an empty
            // value, such as "B:" in "A:1 B:", is dropped, and so is a trailing key that has no
            // divider.
            if (key.toString().endsWith(divider)) {
                key.deleteCharAt(key.length()-1);
            }
            // A duplicate key replaces the earlier value.
            fields.put(key.toString(), value.toString());
        }
        return fields;
    }
    
    /**
     * Returns null when no element of that name was stored by the latest readXml.
     */
    public String getElement(String name) {
        return xmlFields.get(name);
    }
    
    /**
     * Returns the rendered receipt, or "" for null input. Parse errors are only logged, so
     * rendering continues with whatever fields were stored before the failure.
     */
    public String readXml(String xml, String workingFolderName) {     
        log.debug(XML_READER_LOG_TITLE + "parsing XML data");
        // Cleared before the null check so that a null input also leaves no fields from an earlier
        // call.
        xmlFields.clear();
        
        if (xml == null) {
            return "";
        }
        
        // String.getBytes() encodes with the platform default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Rejects any document containing a DOCTYPE and turns off external entities. If the
            // factory does not support a feature, the configuration exception escapes as a
            // RuntimeException instead of being logged.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        try {
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(in, this);
        } catch (Exception e) {
            log.error(XML_READER_LOG_TITLE + "error parsing XML data", e);
        }
        
        try {
            in.close();
        } catch (IOException e) {
            log.error(XML_READER_LOG_TITLE + "failed to close input stream after parsing XML data", e);
        }
        
        // Must follow parsing, because both template selection and rendering read xmlFields.
        String templateName = getTemplateName(workingFolderName);
        return applyTemplate(templateName, workingFolderName);
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Each element's text starts empty, so characters from before its start tag are not
        // included.
        charBuffer.setLength(0);
    }
    
    /**
     * Pads with spaces up to column posn, then appends. If the line is already at or past posn, or
     * posn is negative, the text is appended directly: line "AB" with posn 5 becomes "AB   "
     * followed by the text.
     */
    private void appendText(StringBuffer line, StringBuffer text, int posn) {
        while (line.length() < posn) {
            line.append(' ');
        }
        line.append(text);
    }
    
    /**
     * Renders the template file, or dumps every field when there is no template. Read or
     * missing-file errors are logged, and whatever was rendered before them is returned.
     */
    private String applyTemplate(String templateName, String workingFolderName) {
        StringBuffer result = new StringBuffer();
        StringBuffer temp = new StringBuffer();
        StringBuffer currentLine = new StringBuffer();
        
        if (templateName == null) {
            log.debug(XML_READER_LOG_TITLE + "no template - returning all XML fields as the receipt");
            
            // TreeMap orders the keys alphabetically, and each line ends in CRLF.
            Map sortedMap = new TreeMap<String, String>(xmlFields);
            Iterator it = sortedMap.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                String value = xmlFields.get(key);
                result.append(key + ": " + value + "\r\n");
            }
        } else {
            log.debug(XML_READER_LOG_TITLE + "generating receipt from template " + templateName);
            Path p = Paths.get(EFTLink.PRIMARY_ROOT.getPath());
            // if null does not get put into path using paths
            if(workingFolderName!= null && !workingFolderName.isEmpty() ) {
                p = Paths.get(p.toString(), workingFolderName);
            }
            p = Paths.get(p.toString(), templateName);
            String fileName = p.normalize().toString();

            FileReader fr = null;
            try {
                int width = DEFAULT_RECEIPT_WIDTH;
                fr = new FileReader(fileName);
                BufferedReader input = new BufferedReader(fr);
                String line;
                int posn;
                
                while((line = input.readLine()) != null) {
                    // Discards all output rendered so far and stops reading, so the receipt
                    // becomes an empty string.
                    if (line.indexOf(SUPPRESS) >= 0) {
                        result.setLength(0);
                        log.debug(XML_READER_LOG_TITLE + "found <SUPPRESS> directive");
                        break;
                    }
                    
                    if ((posn = line.indexOf(WIDTH)) >= 0) {
                        // The width is the text between "<WIDTH=" and the next '>' on that line.
                        width = Integer.parseInt(line.substring(posn + WIDTH.length(), line.indexOf('>', posn)));
                        log.debug(XML_READER_LOG_TITLE + "receipt width=" + width);
                        continue;
                    }
                    
                    temp.setLength(0);
                    currentLine.setLength(0);
                    // Alignment state is per template line. Text before any alignment tag is
                    // left-aligned.
                    boolean centre = false;
                    boolean right  = false;
                    
                    for(int i = 0; i < line.length(); i++) {
                        char chr = line.charAt(i);
                        if (chr != '<') {
                            temp.append(chr);
                        } else if ((posn = line.indexOf('>', i)) < 0) {
                            temp.append(chr);
                        } else {
                            String word = line.substring(i+1, posn);
                            // Jumps to the '>', and the loop's increment then resumes just after
                            // the tag.
                            i = posn;
                            if (word.equals(CENTRE)) {
                                // Text before <CENTRE> is flushed as it stands, so only the text
                                // that follows is centred.
                                if (temp.length() > 0) {
                                    currentLine.append(temp);
                                    temp.setLength(0);
                                }
                                centre = true;
                            } else if (word.equals(RIGHT)) {
                                if (temp.length() > 0) {
                                    // Pending centred text is placed before switching to right
                                    // alignment for the text that follows.
                                    if (centre) {
                                        posn = (width - temp.length()) / 2;
                                        appendText(currentLine, temp, posn);
                                        centre = false;
                                    } else {
                                        currentLine.append(temp);
                                    }
                                    temp.setLength(0);
                                }
                                right = true;
                            } else {
                                // Any other tag is a field name. An unknown name, including a
                                // misspelt alignment tag, adds nothing and only logs a warning.
                                if (xmlFields.containsKey(word)) {
                                    temp.append(xmlFields.get(word));
                                } else {
                                    log.warn(XML_READER_LOG_TITLE + "template specifies " + word + " which was not found in the XML data");
                                }
                            }
                        }
                    }
                    
                    if (temp.length() > 0) {
                        // centre is tested first, so it wins if it is still set. Width 40 and
                        // "TOTAL" give posn (40-5)/2 = 17, so 17 spaces precede it on an empty
                        // line. Positions are measured from the start of the line, not from the
                        // end of earlier text.
                        if (centre) {
                            posn = (width - temp.length()) / 2;
                            appendText(currentLine, temp, posn);
                        } else if (right) {
                            // Width 40 and a 10-character value give posn 30, ending the text at
                            // column 40. Text longer than the width gets no padding.
                            posn = width - temp.length();
                            appendText(currentLine, temp, posn);
                        } else {
                            currentLine.append(temp);
                        }
                    }
                    // Every template line, even an empty one, yields exactly one output line.
                    result.append(currentLine + "\r\n");
                }
                input.close();
            } catch (FileNotFoundException e) {
                log.error(XML_READER_LOG_TITLE + "could not find " + fileName, e);
            } catch (IOException e) {
                log.error(XML_READER_LOG_TITLE + "error reading " + fileName, e);
            } finally {
                // Closes the FileReader on every path, including after an exception.
                safeClose(fr);
            }
        }
        
        return result.toString();
    }
    
    /**
     * Returns the first template whose rule line matches the parsed fields, or null if none
     * matches or the file can't be read. Each rule line has the form
     * "template=<field>value<field>[PREFIX]value...", and every condition on the line must hold.
     */
    private String getTemplateName(String workingFolderName) {
        String templateName = null;
        Path p = Paths.get(EFTLink.PRIMARY_ROOT.getPath());
        // if null then does not get put into path using paths.
        if(workingFolderName!= null && !workingFolderName.isEmpty() ) {
            p = Paths.get(p.toString(), workingFolderName);
        }
        p = Paths.get(p.toString(), OCIUS_RECEIPT_PROPERTIES);//add the property file to the folder path
        String fileName = p.normalize().toString();// normalise 
        
        try(FileReader fr = new FileReader(fileName)) {// added into resources to allow automatic closing of file reader
            try(BufferedReader input = new BufferedReader(fr)) { // added into resources to allow automatic closing of buffer reader          
                String line;
                while( (line = input.readLine()) != null ) {
                    
                    // Only lines that start with '#' or are fully empty are skipped; a line of
                    // spaces is treated as data.
                    if (line.startsWith("#") || line.equals("")) {
                        continue;
                    }
                    
                    // The limit of 2 keeps any later '=' inside the rule value.
                    String[] propertyFields = line.split("=", 2);
                    if (propertyFields.length != 2) { // if propertyfields not properly populated
                        log.warn("invalid data contained in " + OCIUS_RECEIPT_PROPERTIES + " file." + Arrays.toString(propertyFields));// aggregate invalid data for log display purposes
                    }else {//correctly formatted properties file
                        String key   = propertyFields[0];
                        String value = propertyFields[1];
                        log.debug(XML_READER_LOG_TITLE + "checking " + key + "=" + value);

                        // pairs[0] is the text before the first '<' and is ignored. A value with
                        // no '<' leaves the loop empty, so match stays true and that template is
                        // chosen unconditionally.
                        String[] pairs = value.split("<");
                        boolean  match = true;
                        // Evaluation stops at the first failed condition, because match is part of
                        // the loop test.
                        for(int i = 1; match && i < pairs.length; ++i) {
                            // Example: "<type>[PREFIX]SALE" gives xmlName "type" and xmlValue
                            // "[PREFIX]SALE", which requires the type field to start with "SALE".
                            String[] entry = pairs[i].split(">");
                            String xmlName  = entry[0];
                            String xmlValue = entry[1];

                            if (xmlValue.startsWith(PREFIX)) {
                                String prefix = xmlValue.substring(PREFIX.length());
                                match = xmlFields.containsKey(xmlName) && xmlFields.get(xmlName).startsWith(prefix);
                            } else if (xmlValue.startsWith(SUFFIX)) {
                                String suffix = xmlValue.substring(SUFFIX.length());
                                match = xmlFields.containsKey(xmlName) && xmlFields.get(xmlName).endsWith(suffix);
                            } else if (xmlValue.startsWith(CONTAINS)) {
                                String content = xmlValue.substring(CONTAINS.length());
                                match = xmlFields.containsKey(xmlName) && xmlFields.get(xmlName).contains(content);
                            } else {            
                                // With no keyword, the field must equal the value exactly. A field
                                // absent from the XML never matches.
                                match = xmlFields.containsKey(xmlName) && xmlFields.get(xmlName).equals(xmlValue);
                            }

                            if (!match) {
                                log.debug(XML_READER_LOG_TITLE + "template didn't match on " + xmlName + "=" + xmlValue);
                            }
                        }

                        if (match) {
                            // The key is the template file name, which applyTemplate resolves in
                            // the same folder as the properties file.
                            templateName = key; // found template match 
                            break;//break out of main loop, template matching the data identified
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // A missing properties file leaves templateName null, so the receipt falls back to the
            // sorted field dump.
            log.error(XML_READER_LOG_TITLE + "could not find " + fileName, e);
        } catch (IOException e) {
            log.error(XML_READER_LOG_TITLE + "error reading " + fileName, e);
        }
        log.debug(XML_READER_LOG_TITLE + "template match" + (templateName == null ? " not " : " ") + "found");
        return templateName;
    }
    
    /**
     * Skips a null reader, since the FileReader constructor may have failed. A close failure is
     * logged and not thrown.
     */
    private void safeClose(FileReader fr) {
        if (fr != null) {
            try {
                fr.close();
            }catch (IOException e) {
                log.error("failed to close file reader", e);
            }
        }
    }
}
