/*
 * SAXException that handlers throw to halt parsing on exit or logout.
 */
package XML;

import org.xml.sax.SAXException;

public class StopSAXException extends SAXException {
	private static final long serialVersionUID = -5541185034962264946L;
	
	public StopSAXException(String arg) {
		super(arg);
	}
}
