/*
 * Writes values of type T, singly or as a list, through an XmlPull XmlSerializer and reads them
 * back from an XmlPullParser; I/O and parse failures surface as checked exceptions.
 */
package ch.soltelin.sense.common.transport.tools;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface CustomXMLSerializer<T> {

    public void writeObject(T arg, XmlSerializer serializer) throws IOException;

    public void writeList(List<T> args, XmlSerializer serializer) throws IOException;

    public T readObject(XmlPullParser parser) throws IOException, XmlPullParserException;

    public List<T> readList(XmlPullParser parser) throws IOException, XmlPullParserException;
}
