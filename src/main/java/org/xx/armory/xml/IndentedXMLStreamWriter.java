/*
 * Adds line breaks and indentation to the XML written through a wrapped XMLStreamWriter,
 * inheriting all of that behaviour from the txw2 IndentingXMLStreamWriter.
 */
package org.xx.armory.xml;

import javax.xml.stream.XMLStreamWriter;

import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

/**
 * 输出带缩进和换行的XML的{@link XMLStreamWriter}，包装另一个{@link XMLStreamWriter}。
 */
public class IndentedXMLStreamWriter extends IndentingXMLStreamWriter {
    /**
     * 创建一个此类的实例。
     *
     * @param writer
     *         被包装的{@link XMLStreamWriter}。
     */
    public IndentedXMLStreamWriter(XMLStreamWriter writer) {
        super(writer);
    }
}
