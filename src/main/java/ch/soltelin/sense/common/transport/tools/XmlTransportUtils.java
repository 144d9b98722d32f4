/*
 * Both methods give out the XML parser or serializer of a transport by casting it to
 * DelegatingTransport.
 */
package ch.soltelin.sense.common.transport.tools;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import unnamed.DelegatingTransport;

/**
 * Gives the custom XML serializers the parser and serializer of a transport.
 */
@SuppressWarnings("deprecation")
public class XmlTransportUtils {

	public static XmlPullParser getXmlPullParser(TransportModule module) {
		// Any other TransportModule implementation makes the cast throw ClassCastException.
		return ((DelegatingTransport) module).getXmlPullParser();
	}

	public static XmlSerializer getXmlSerializer(TransportModule module) {
		return ((DelegatingTransport) module).getXmlSerializer();
	}
}
