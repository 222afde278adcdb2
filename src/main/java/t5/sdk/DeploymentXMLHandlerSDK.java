/*
 * Reads SDK deployment settings from SAX events, mostly into static fields of DeploymentSDK.
 * startElement resets the text buffer, characters appends chunks, and endElement maps the local
 * name to a field, the same way the other deployment handler works. Two settings, httpAttempts and
 * forceDebug, are written into Deployment instead. A parse failure leaves the target field
 * unchanged.
 */
package t5.sdk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class DeploymentXMLHandlerSDK extends DefaultHandler {

	private boolean m_expectingText = false;
	private String m_elementText = null;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		//Consume the element text, which may arrive in several chunks
		if (m_expectingText) {
			// Chunks are appended because one element's text may arrive in several calls.
			// Appending happens only between a start tag and the next end tag.
			m_elementText += new String(ch, start, length);
		}
        super.characters(ch, start, length);
    }

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		//Consume Text between elements
        m_expectingText = true;
        // Resetting to an empty buffer keeps the first append from producing text that starts with
        // "null".
        m_elementText = "";
        super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		// Turning collection off first keeps text after the closing tag out of the buffer.
		m_expectingText = false;
		
		try 
		{
			// Application deployment information and configuration
			if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.SDKVersion = m_elementText;          
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				DeploymentSDK.UBAppID = m_elementText;       
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.channelID = Integer.decode(m_elementText);          
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				DeploymentSDK.campaign = m_elementText;              
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.deploymentID = Integer.decode(m_elementText);
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				DeploymentSDK.serverURI = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.authenticatePurchaseWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				DeploymentSDK.authenticatePurchaseWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.developerID = m_elementText;
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				// Multiplied by 1000, so a text of 3 gives 3000. Integer.decode also accepts hex
				// such as 0x10, which gives 16000.
				DeploymentSDK.processingTimeIntervals = (Integer.decode(m_elementText) * 1000); 
			} else if (localName.equalsIgnoreCase("")) { 
				DeploymentSDK.SAK = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.processingTimeIntervalMax = (Integer.decode(m_elementText) * 1000); 
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) { 
				DeploymentSDK.billOptionsAvailableWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) { 
				DeploymentSDK.tierInfoRequestWS = m_elementText;
			} else if (localName.equalsIgnoreCase(T5BillOptionTypes.decode(""))) {
				// This branch and the next write to Deployment, not DeploymentSDK, so they change
				// the same values the other handler sets.
				Deployment.httpAttempts = Integer.decode(m_elementText);
			} else if (localName.equalsIgnoreCase(T5Buyer.decode(""))) {
				Deployment.forceDebug = m_elementText.equals(T5BillOptionTypes.decode("")) ? true : Boolean.valueOf(m_elementText);
			}
		}
		
		catch(Exception e)
		{
			//Leave the current deployment value unchanged
			m_expectingText = false;
			// Reached when Integer.decode or another step throws, before the assignment happens.
			// DefaultHandler's endElement does nothing.
			super.endElement(uri, localName, qName);
		}
	}
}
