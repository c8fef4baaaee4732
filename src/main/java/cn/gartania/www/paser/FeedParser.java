package cn.gartania.www.paser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Runs FeedParserHandler over a feed. The parser is namespace-aware because the handler matches
 * elements by localName.
 */
public class FeedParser {
	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	private static final FeedParser defaultParser = new FeedParser();

	public static FeedParser getDefault() {
		return defaultParser;
	}

	public void parse(InputStream in, FeedParserListener listener)
			throws ParserConfigurationException, SAXException, IOException {
		// A new factory and parser for each call, so concurrent parses never share a parser.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, new FeedParserHandler(listener));
	}
}
