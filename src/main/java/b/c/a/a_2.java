package b.c.a;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser under the short names KmlTrackLoader calls; each hands on to kXML 2.
 */
public final class a_2 extends KXmlParser {

	public final void a(InputStream is, String encoding) throws XmlPullParserException {
		setInput(is, encoding);
	}

	public final int d() throws XmlPullParserException, java.io.IOException {
		return next();
	}

	public final String c() {
		return getName();
	}

	public final String b() {
		return getText();
	}

	public final String a(String namespace, String name) {
		return getAttributeValue(namespace, name);
	}

	public final int e() {
		return getAttributeCount();
	}

	public final String b(int index) {
		return getAttributeName(index);
	}

	public final String a(int index) {
		return getAttributeValue(index);
	}
}
