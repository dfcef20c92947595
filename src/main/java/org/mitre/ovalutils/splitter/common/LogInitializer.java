package org.mitre.ovalutils.splitter.common;

import java.io.File;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Initializes log system using the passed in log config file
 *
 */
public class LogInitializer {

    public static void initLogger(String logConfigFile) throws Exception {        
        File configFile = (logConfigFile == null) ? null : new File(logConfigFile);
        // A missing or unnamed config file is reported on stderr instead of thrown, so startup
        // continues.
        if(configFile != null && configFile.exists()) {
            DOMConfigurator.configure(logConfigFile);
        } else {
            System.err.println("Error initializing logging system. Could not find log config file: " + logConfigFile);
        }
    }
}
