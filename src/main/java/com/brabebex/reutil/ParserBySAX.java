/*
 * Parses order XML from a Reader with a namespace-aware SAX parser, feeding events to
 * XMLContentHandler and returning its OrderInfo; any parser or handler exception is printed and
 * turned into null.
 */
package com.brabebex.reutil;

import org.xml.sax.InputSource;

import java.io.Reader;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX 解析订单返回的XML
 */
public class ParserBySAX {

	// 解析失败返回null
	public static OrderInfo parseXML(Reader reader) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// XMLContentHandler 按 localName 取节点
			factory.setNamespaceAware(true);
			XMLContentHandler handler = new XMLContentHandler();
			factory.newSAXParser().parse(new InputSource(reader), handler);
			return handler.getOrderInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
