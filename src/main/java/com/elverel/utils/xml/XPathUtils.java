package com.elverel.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads values out of XML documents with known XPath expressions.
 */
public final class XPathUtils {

    /** The expressions, each selecting text nodes. */
    public enum ExpressionType {
        /** The certificates a SAML identity provider signs with. */
        IDP_SIGNING_CERTIFICATE("//*[local-name()='IDPSSODescriptor']/*[local-name()='KeyDescriptor'][not(@use) or @use='signing']"
                + "//*[local-name()='X509Certificate']/text()"),
        /** The certificates a SAML identity provider encrypts with. */
        IDP_ENCRYPTION_CERTIFICATE("//*[local-name()='IDPSSODescriptor']/*[local-name()='KeyDescriptor'][@use='encryption']"
                + "//*[local-name()='X509Certificate']/text()");

        /**
         * The expressions match on local-name(), so any namespace prefix works; a KeyDescriptor
         * without a use attribute counts as a signing key.
         */
        private final String m_expression;

        ExpressionType(String expression) {
            m_expression = expression;
        }
    }

    private XPathUtils() {
    }

    /**
     * @param stream the XML document; document type declarations are refused
     * @param expressionType what to select
     * @param type List for the trimmed texts of every node selected, String for the first one's
     * @return the value
     * @throws IOException when the document cannot be read or parsed
     */
    public static <T> T getXPathValueFromStream(InputStream stream, ExpressionType expressionType, Class<T> type)
            throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing keeps local-name() giving the name without its prefix.
            factory.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail, so no DTD or external entity is fetched or expanded;
            // the failure surfaces as an IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Also caps parser limits such as entity expansion.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().parse(stream);
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(expressionType.m_expression, document, XPathConstants.NODESET);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Trim drops only surrounding whitespace; line breaks inside a certificate's text
                // stay.
                values.add(nodes.item(i).getNodeValue().trim());
            }
            // Any List type receives every value; any other type gets the first value or null when
            // nothing matched.
            if (List.class.isAssignableFrom(type)) {
                return type.cast(values);
            }
            // A type other than String or List fails this cast, which is reported as an
            // IOException.
            return type.cast(values.isEmpty() ? null : values.get(0));
        } catch (IOException e) {
            // Rethrown as is so read errors are not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the XML document", e);
        }
    }
}
