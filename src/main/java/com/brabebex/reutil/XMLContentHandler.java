/*
 * SAX handler that fills one OrderInfo from an order XML document. startDocument creates the
 * OrderInfo, so getOrderInfo returns null before parsing starts. startElement copies attributes of
 * known elements and records the current element name; characters adds text to the matching field;
 * endElement clears the name.
 */
package com.brabebex.reutil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
	private OrderInfo mOrderInfo;
	// 记录下当前SAX正在遍历哪个节点
	private String tagName = null;
	// 当前节点已读到的文本（SAX 可能分几段送来）
	private StringBuilder text = new StringBuilder();

	public OrderInfo getOrderInfo() {
		return mOrderInfo;
	}

	@Override
	public void startDocument() throws SAXException {
		mOrderInfo = new OrderInfo();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * 当遇到开始标记时调用,可以得到开始标签名称以及表签属性的值
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Matching uses localName, which SAX fills only when the parser is namespace-aware.
		// Otherwise it can be empty and no branch matches.
		if (localName.equals("cupMobile")) {
			mOrderInfo.setcupMobile_type(atts.getValue("type"));
		}else if (localName.equals("transaction")) {
			mOrderInfo.setType(atts.getValue("type"));
		} else if (localName.equals("order")) {
			mOrderInfo.setOrderId(atts.getValue("id"));
		} else if (localName.equals("terminal")) {
			mOrderInfo.setTerminal_Id(atts.getValue("id"));
		} else if (localName.equals("merchant")) {
			mOrderInfo.setMerchantName(atts.getValue("name"));
			mOrderInfo.setMerchant_Id(atts.getValue("id"));
		}
		tagName = localName;
		// The text buffer is cleared so each element's text starts fresh.
		text.setLength(0);
	}

	/**
	 * 遇到结束标记的时候回调用这个方法
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("senderSignature")) {
		}
		// Clearing the name means parent text that follows a child's end tag is ignored.
		tagName = null;
	}

	/**
	 * 获取标签中的文本数据
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tagName != null) {
			// SAX may deliver text in chunks, so the buffer collects them and the field is set
			// again to the full text each time: chunks "12" and "34" set "12", then "1234".
			String data = text.append(ch, start, length).toString();
			if (tagName.equals("submitTime")) {
				mOrderInfo.setDate(data);
			} else if (tagName.equals("order")) {
				mOrderInfo.setOrderName(data);
			} else if (tagName.equals("transAmount")) {
				mOrderInfo.setTransAmount(data);
			} else if (tagName.equals("senderSignature")) {
				mOrderInfo.setSenderSignature(data);
			} else if (tagName.equals("chargepaysign")) {
				mOrderInfo.setChargepaySign(data);
			} else if (tagName.equals("chargepaycode")) {
				mOrderInfo.setChargepayCode(data);
			}

		}
	}
}
