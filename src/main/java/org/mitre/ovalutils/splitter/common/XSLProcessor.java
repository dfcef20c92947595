/*
 * Runs a Saxon XSLT transform by turning the XML, XSL and output files and a parameter map into a
 * Saxon command-line argument array, after checking that both input files exist.
 */
package org.mitre.ovalutils.splitter.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Transform;

/**
 * Process simple XSLT transforms
 *
 */
public class XSLProcessor {
    
    /**
     * Runs Saxon with a built command line. It throws FileNotFoundException if either the XML file
     * or the XSL file is missing.
     */
    public void process(File xmlFile, File xslFile, File outputFile, Map<String,Object> params) 
    throws Exception {
      
        // The output file is not checked, since -o only names where the result goes.
        if(xmlFile.exists() && xslFile.exists()) {
            Transform saxonTransform = new Transform();
            List<String> args = new ArrayList<String>();
            args.add("-s:" + xmlFile.getCanonicalPath());
            args.add("-xsl:" + xslFile.getCanonicalPath());
            args.add("-o:" + outputFile.getCanonicalPath());
            
            if(params != null) {
                for(String key: params.keySet()) {
                    // Each entry becomes a name=value stylesheet parameter, for example
                    // paramSplitLevel=tests; a null value throws NullPointerException here.
                    String value = params.get(key).toString();
                    args.add(key + "=" + value);
                }
            }
            saxonTransform.doTransform(args.toArray(new String[0]), this.getClass().getPackage().getName());
        } else {
            // When both files are missing, the message names the XML file.
            throw new FileNotFoundException("File does not exist: " + (xmlFile.exists() ? xslFile : xmlFile));
        }
    }
}
