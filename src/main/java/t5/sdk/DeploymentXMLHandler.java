/*
 * Reads deployment settings from an XML document, parsed by SAX, into static fields of Deployment.
 * startElement clears a text buffer and turns on text collection, characters appends each chunk
 * while collection is on, and endElement turns collection off. endElement then matches the
 * element's local name, case-insensitively, against a chain of decoded names to choose which
 * Deployment field gets the text. Numeric settings are parsed with Integer.decode, and time
 * settings are multiplied by 1000. One element also carries the icon size as attributes, which
 * startElement reads. A value that fails to parse leaves its field unchanged.
 */
package t5.sdk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the deployment settings into Deployment.
 * 
 */
final class DeploymentXMLHandler extends DefaultHandler {

	/**
	 * True only between a start tag and the next end tag, so whitespace after a closing tag is not
	 * collected.
	 */
	private boolean m_expectingText = false;
	/**
	 * Holds the text gathered for the current element. It starts null, and each startElement
	 * resets it to an empty buffer.
	 */
	private String m_elementText = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Cleared first so that text arriving after this end tag, before the next start tag, is
		// ignored.
		m_expectingText = false;

		// Only the first matching branch runs, and an element name that matches no branch is
		// ignored.
		try {
			// Application deployment information and configuration
			if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.SDKVersion = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.UBAppID = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.channelID = Integer.decode(m_elementText);
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.campaign = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.deploymentID = Integer.decode(m_elementText);
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.serverURI = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.purchaseRequestWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.authenticatePurchaseWS = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.purchaseRequestUpdateWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.developerID = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				// The text is multiplied by 1000, so 5 becomes 5000. Values above 2147483 overflow
				// int and wrap.
				Deployment.processingTime = (Integer.decode(m_elementText) * 1000);
				// The configured value is also kept in originalProcessingTime, which is set only
				// here.
				Deployment.originalProcessingTime = Deployment.processingTime;
			} else if (localName.equalsIgnoreCase("")) {
				Deployment.SAK = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.UIDialogueText = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.processingTimeIntervals = (Integer.decode(m_elementText) * 1000);
				Deployment.originalProcessingTimeInterval = Deployment.processingTimeIntervals;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.billOptionsAvailableWS = m_elementText;
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.tierInfoRequestWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {				
				// Text equal to the decoded string gives true. Otherwise Boolean.valueOf gives
				// true only for "true" in any letter case, so any other text gives false.
				Deployment.useDialogueUI = m_elementText.equals(QueuedPurchaseRequestUpdate.decode("")) ? true : Boolean.valueOf(m_elementText);
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.readMTProcessingTime = (Integer.decode(m_elementText) * 1000);
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.bearerSwitchProcessingTime = (Integer.decode(m_elementText) * 1000);
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.httpAttempts = Integer.decode(m_elementText);
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.scaleIconToMaxSizeIfSmaller = m_elementText.equals(T5Buyer.decode("")) ? true : Boolean.valueOf(m_elementText);
			} else if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
				Deployment.forceDebug = m_elementText.equals(T5Buyer.decode("")) ? true : Boolean.valueOf(m_elementText);
			}
		} catch (Exception e) {
			// Leave the current deployment value unchanged
			m_expectingText = false;
			// Reached when a branch throws, for example Integer.decode on "abc"; the field
			// assignment never happened. DefaultHandler's endElement does nothing.
			super.endElement(uri, localName, qName);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Consume Text between elements
		m_expectingText = true;
		// Without this reset, the first += would append to null and produce text starting with
		// "null". It also drops any text a parent element had gathered before this child started.
		m_elementText = "";

		if (localName.equalsIgnoreCase(QueuedPurchaseRequestUpdate.decode(""))) {
			try {
				// Height is assigned before width is parsed, so a bad or missing width leaves a
				// new height with the old width. getValue returns null for a missing attribute,
				// and parseInt then throws.
				Deployment.iconMaxHeight = Integer.parseInt(attributes.getValue(T5Buyer.decode("")));
				Deployment.iconMaxWidth = Integer.parseInt(attributes.getValue(QueuedPurchaseRequestUpdate.decode("")));
			} catch (Exception e) {
				// Icon size stays unset
			}
		}

		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		// SAX may split one element's text over several calls, so the chunks are appended rather
		// than assigned.
		if (m_expectingText) {
			// Consume the element text, which may arrive in several chunks
			m_elementText += new String(ch, start, length);
		}
		super.characters(ch, start, length);
	}
}
