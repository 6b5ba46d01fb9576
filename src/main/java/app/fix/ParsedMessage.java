/*
 * Holds one quote-server message: its type code and its tag-to-value fields.
 */
package app.fix;

import java.util.Map;

public class ParsedMessage {
	String msgType;
	Map fields;

	ParsedMessage(String msgType, Map fields){
		this.msgType = msgType;
		this.fields = fields;
	}

	String getField(String tag){
		return fields == null ? null : (String)fields.get(tag);
	}
}
