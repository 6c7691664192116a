/*
 * Loads a model by parsing a file with the JDK DOM parser, copying the DOM tree into XmlElement
 * nodes and handing the root to a fresh XmlToModel translator; saving runs the reverse path from a
 * ModelToXml translator through a DOM document to an indented UTF-8 file. Subclasses supply the
 * two translators and a postProcess step that runs after each load. After a successful load or
 * save the file name is recorded on models that can hold one.
 */
package com.daldavia.general.xml.persistency;

import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.model.NameKeyWithFileNameModel;
import com.daldavia.general.xml.persistency.loader.ModelToXml;
import com.daldavia.general.xml.persistency.loader.XmlToModel;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes one model as one XML file. The translators are created per call.
 */
public abstract class XmlSimpleFilePersistency<T> implements InternationalizedStringConf
{
    protected abstract ModelToXml<T> createModelToXmlTranslator();

    protected abstract XmlToModel<T> createXmlToModelTranslator();

    protected abstract void postProcess(T result);

    public T loadModelFromXml(String fileName) throws IOException, ParserConfigurationException, SAXException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
        // Attributes, comments and processing instructions are dropped in the conversion, so
        // translators see only names, text and child elements.
        T result = createXmlToModelTranslator().build(toXmlElement(doc.getDocumentElement()));
        // postProcess runs before the file name is set, so it sees the model without it.
        postProcess(result);
        setFileName(result, fileName);
        return result;
    }

    public void saveXmlConfigurationFile(T model, String fileName) throws IOException, TransformerException {
        XmlElement root = createModelToXmlTranslator().build(model);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(toDomElement(doc, root));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level on transformers that honour this key.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // the folder may not exist yet (e.g. the xml folder of faceDetections.xml)
            File file = new File(fileName).toPath().toAbsolutePath().normalize().toFile();
            // Because the path was made absolute, getParentFile is not null even for a bare file
            // name; mkdirs does nothing when the folder is already there.
            file.getParentFile().mkdirs();
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (ParserConfigurationException ex) {
            // Wrapped so that builder and writer failures reach callers as the same checked
            // exception type.
            throw new TransformerException(ex);
        }
        // Reached only after the file is written; a failed transform leaves the model's file name
        // unchanged.
        setFileName(model, fileName);
    }

    protected void setFileName(T model, String fileName) {
        if (model instanceof NameKeyWithFileNameModel)
            ((NameKeyWithFileNameModel) model).setFileName(fileName);
    }

    protected XmlElement toXmlElement(Element elem) {
        XmlElement result = new XmlElement(elem.getTagName());
        StringBuilder text = new StringBuilder();
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Child elements recurse; text and CDATA pieces are concatenated, so "a<b/>c" gives
            // the text "ac" and one child b.
            if (node.getNodeType() == Node.ELEMENT_NODE)
                result.addChild(toXmlElement((Element) node));
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(node.getNodeValue());
        }
        // An element with no text gets "" rather than null, and blanks and newlines left by
        // indentation are trimmed away.
        result.setText(text.toString().trim());
        return result;
    }

    protected Element toDomElement(Document doc, XmlElement xe) {
        Element result = doc.createElement(xe.getName());
        // Null text adds no text node; text is set before the children are appended, since
        // setTextContent replaces any existing children.
        if (xe.getText() != null)
            result.setTextContent(xe.getText());
        for (XmlElement child : xe.getAllChildren())
            result.appendChild(toDomElement(doc, child));
        return result;
    }
}
