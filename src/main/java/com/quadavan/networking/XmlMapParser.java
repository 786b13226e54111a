package com.quadavan.networking;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * This class is used to parse Xml and return HashMap
 * 
 */
class   XmlMapParser {

    /**
     * Each instance has its own stacks, so parses running at once on different instances stay
     * apart.
     */
    private Stack<HashMap<String, Object>> nodeStack;
    private Stack<String> nameStack;

    private HashMap<String, Object> result;
    private HashMap<String, Object> currentMap;
    private XmlPullParser parser = null;
    private String elementName, elementText, currentTag;

    /**
     * Returns HashMap of parsed Xml stream.
     * 
     * @param is the stream to parse
     * @return HashMap
     * @throws IOException if the stream is null or cannot be read
     * @throws XmlPullParserException if the Xml is malformed
     * */
    public HashMap<String, Object> parse(InputStream is) throws IOException, XmlPullParserException {
	if (is == null) {
	    throw new IOException("Inputstream is null from the server");
	}
	XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
	xmlFactoryObject.setNamespaceAware(true);
	parser = xmlFactoryObject.newPullParser();

	parser.setInput(is, "UTF-8");
	parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, true);
	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

	int event = parser.getEventType();
	while (event != XmlPullParser.END_DOCUMENT) {
	    switch (event) {
	    case XmlPullParser.START_DOCUMENT:
		// The stacks are created only on START_DOCUMENT, which nextToken() reports first; a fresh
		// parse always resets them.
		nodeStack = new Stack<HashMap<String, Object>>();
		nameStack = new Stack<String>();

		break;
	    case XmlPullParser.START_TAG:

		handleStartTag();

		break;
	    case XmlPullParser.END_TAG:
		handleEndTag();

		break;

	    // An entity reference's text is joined to the element's text like a text run, so a leading,
	    // lone or repeated entity is kept.
	    case XmlPullParser.ENTITY_REF:
		handleText();

		break;
	    case XmlPullParser.TEXT:
		handleText();

		break;
	    case XmlPullParser.CDSECT:
		handleCData();
		break;
	    default:
		break;
	    }
	    // nextToken() reports CDATA, entity references and comments as separate events, which is
	    // why CDSECT and ENTITY_REF need their own cases.
	    event = parser.nextToken();
	}
	/** Return the result. */
	return result;
    }

    // CDATA
    private void handleCData() {
	String temp = parser.getText();
	// add cdata property to object
	if (currentMap != null && currentMap.size() > 0) {
	    // CDATA is stored under "cdata" on the element opened most recently, even when that
	    // element has already closed.
	    HashMap<String, Object> elementMap = (HashMap<String, Object>) currentMap.get(currentTag);
	    if (elementMap != null) {
		elementMap.put("cdata", temp);
	    }
	}
    }

    // reached text
    private void handleText() throws XmlPullParserException {

	elementName = parser.getName();
	elementText = parser.getText();

	if (currentMap != null && currentMap.size() > 0) {
	    // if the current tag is not a whitespace (isWhitespace only applies to text events)
	    if (parser.getEventType() == XmlPullParser.ENTITY_REF || !parser.isWhitespace()) {
		HashMap<String, Object> elementMap = (HashMap<String, Object>) currentMap.get(currentTag);
		if (elementMap != null)// if currentMap has initilaised element
		{
		    // Text broken up by entity references arrives in several TEXT and ENTITY_REF events;
		    // they are joined into one "char" value.
		    if (elementMap.containsKey("char")) {
			StringBuilder sb = new StringBuilder(elementMap.get("char").toString());
			sb.append(elementText);
			elementText = sb.toString();

		    }
		    elementMap.put("char", elementText);
		}
	    }
	}
    }

    // reached end of tag
    private void handleEndTag() {
	elementName = parser.getName();
	// Both stacks are pushed and popped together, so their sizes always match.
	nameStack.pop();
	HashMap<String, Object> popMap = nodeStack.pop();

	boolean existMap = false;
	// An empty stack means the root element has just closed, and its wrapper map becomes the
	// result.
	if (nodeStack.size() == 0) // the root element has been closed
	{
	    result = popMap;
	} else // when aggregating finished objects
	{
	    // The parent's wrapper map holds one key, the parent name, and it maps to the parent's
	    // body map.
	    String tempName = nameStack.get(nameStack.size() - 1);
	    HashMap<String, Object> tempMap = nodeStack.get(nodeStack.size() - 1);
	    // when the parent already holds children
	    if (tempMap.get(tempName) != null) {
		HashMap<String, Object> tempMap1 = (HashMap<String, Object>) tempMap.get(tempName);
		// An empty body means this is the parent's first child; existMap stays false and the
		// child's whole wrapper replaces the parent's body.
		if (tempMap1.size() > 0) {
		    existMap = true;
		    if (!tempMap1.containsKey(elementName)) { // if the current object does not exist, simply put the popMap into it
			tempMap1.put(elementName, popMap.get(elementName));
		    } else { // if it exists, if the root object of tempMap1 is an ArrayList, then added it to it, otherwise, to wrap
			     // this children objects by an ArrayList accommodate with similar objects
			Object tempObj = tempMap1.get(elementName);
			// A repeated child name turns the single value into a list. For example
			// <a><b/><b/></a> gives a -> {b: [ {...}, {...} ]}.
			if (!(tempObj instanceof ArrayList<?>)) { // add object as arrayList
			    ArrayList<Object> tempList = new ArrayList<Object>();
			    tempList.add(tempObj);
			    if (tempObj instanceof HashMap<?, ?>) {
				tempList.add(popMap.get(elementName));
			    } else if (tempObj instanceof String) {
				// elementText was set to null when the first sibling closed, so this adds only
				// text read since then.
				tempList.add(elementText);
			    }
			    tempMap1.remove(elementName);
			    tempMap1.put(elementName, tempList);
			} else {
			    ArrayList<Object> tempList = (ArrayList<Object>) tempObj;
			    // The list always has at least two entries here, so this check always passes.
			    if (tempList.size() > 0) {
				tempList.add(popMap.get(elementName));// add object in the arrayList
				tempMap1.remove(elementName);
				tempMap1.put(elementName, tempList);
			    }

			}
		    }
		}

	    }

	    if (!existMap)
		tempMap.put(tempName, popMap); // if no similar objects are found, one after another in order

	    // result follows whichever map was touched last; after the root closes it holds the root's
	    // wrapper.
	    result = tempMap;
	}
	elementText = null;
    }

    // when the start of a tag has been reached
    private void handleStartTag() {
	elementName = parser.getName();
	currentTag = elementName;

	HashMap<String, Object> tempMap = new HashMap<String, Object>();
	// Each element is a one-entry map from its name to its body, with attributes under
	// "attributes" and text under "char".
	tempMap.put(elementName, new HashMap<String, Object>());
	nameStack.push(elementName);
	if (parser.getAttributeCount() > 0) {
	    HashMap<String, String> attributeMap = new HashMap<String, String>();
	    for (int i = 0; i < parser.getAttributeCount(); i++) {
		String key = parser.getAttributeName(i);
		String value = parser.getAttributeValue(i);
		attributeMap.put(key, value);
	    }
	    ((HashMap<String, Object>) tempMap.get(elementName)).put("attributes", attributeMap);
	}
	// currentMap always points at the element opened most recently, and handleText and handleCData
	// read from it.
	currentMap = tempMap;
	result = currentMap;
	nodeStack.push(currentMap);
    }

}
