/*
 * Reads the search configuration XML from a Spring Resource and turns its root element into a
 * Configuration, which is always an ESConfiguration. The base class holds a logger named after the
 * runtime subclass. The static build method borrows that logger from the object it created to
 * report which file was read.
 */
package com.zalneno.web.common.search;

import com.zalneno.web.common.search.elasticsearch.ESConfiguration;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public abstract class Configuration {

    protected final Logger log = LogManager.getLogger(this.getClass());

    protected Configuration(final Element searchNode) {
    }

    protected Logger getLog() {
        return log;
    }

    public static Configuration build(final Resource config) throws IOException, DocumentException {
        final SAXReader reader = new SAXReader();
        try {
            // Turning off external entities stops the parser from pulling in outside content named
            // by the document. A parser that rejects these feature names throws SAXException,
            // which is ignored so reading still goes ahead.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features, read with its defaults
        }
        final Document searchConfigXml;
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream in = config.getInputStream()) {
            searchConfigXml = reader.read(in);
        }
        final Element searchRootElement = searchConfigXml.getRootElement();

        // Used only in the log line below; the engine chosen does not depend on the file contents.
        final String searchEngineType = "Elasticsearch";
        final Configuration result = new ESConfiguration(searchRootElement);

        final Logger log = result.getLog();
        if (log.isInfoEnabled()) {
            log.info("read configuration of {}, creating search engine of {}", config.getFilename(), searchEngineType);
        }

        return result;
    }

}
