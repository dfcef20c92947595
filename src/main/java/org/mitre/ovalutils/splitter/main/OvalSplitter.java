package org.mitre.ovalutils.splitter.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.apache.log4j.Logger;
import org.mitre.ovalutils.splitter.common.AbsExtractor;
import org.mitre.ovalutils.splitter.common.LogInitializer;
import org.xml.sax.InputSource;

/**
 * Extracts a single item from an OVAL document using the item's identifier attribute,
 * or splits the document by a given level.
 *
 */
public class OvalSplitter extends AbsExtractor {

    private static Logger logger = Logger.getLogger(OvalSplitter.class.getPackage().getName());
    
    private final static int EXIT_SUCCESS = 0;
    private final static int EXIT_FAILURE = 1;
    
    private static String inputFile = "";
    private static String outputFile = "";
    private static String outputDir  = "";
    private static String idToExtract = "";
    private static String ovalXslPath = "";
    private static String splitLevel = "";

    /**
     * Resolved against the working directory. If the file is missing, initProperties throws and
     * main prints the stack trace and exits with status 1.
     */
    private static String propsFile = "oval_splitter.properties";
    private static Properties appProps = new Properties();

    private static boolean doValidate = true;
    private static boolean doSplit = false;
    
    /**
     * All run state is in static fields set by main and processCommandLine. The paths given here
     * are null and are set before each extraction.
     */
    public OvalSplitter() {
        super(null, null, null);
    }
    
    /**
     * Initialize application properties
     * @throws Exception 
     */
    private static void initProperties() throws Exception {
        FileInputStream inProps = new FileInputStream(propsFile);
        appProps.load(inProps);
        inProps.close();    
    }
    
    /**
     * Initialize log4j subsystem
     * @throws Exception 
     */
    private static void initLogger() throws Exception {
        LogInitializer.initLogger(appProps.getProperty("log.config.file"));
    }
    
    /**
     * Retrieves the output directory.
     * Default value, if one is not found, is "output"
     */
    private static void getOutputDirectory() {
        // A file: URI under the working directory, as -o gives, so that the stylesheet does not
        // resolve it against its temp output. Overwritten when -o is given, because
        // processCommandLine runs after this.
        outputDir = new File(appProps.getProperty("oval.output.dir", "output")).toURI().toString();
    }

    /**
     * Retrieves the Xsl file path for extracting an item from a document.
     * Default value, if one is not found, is "xsl/extract.item.by.id.xsl"
     */
    private static void getXslFilePath() {
        ovalXslPath = appProps.getProperty("oval.xsl.file", "xsl/extract.item.by.id.xsl");
    }
    
    /**
     * Extracts an item from, or splits, the input file and writes the results to the output dir
     */
    private void process() throws Exception {
        logger.info("OVAL Document: " + inputFile);
        logger.info("XSL File: " + ovalXslPath);
        
        if(doSplit) {
            logger.info("Splitting document by " + splitLevel + " to " + outputDir);
        } else {
            logger.info("Extracting by item id: " + idToExtract + " to " + outputDir);
        }
        
        setInputPath(inputFile);
        setXslPath(ovalXslPath);
        doExtract();
    }
    
    /**
     * Performs extraction (similar to process), but evaluates the items to split
     * in code and extracts each one into its own file
     */
    private void processByCode() throws Exception {
        File f = new File(inputFile);
        SAXSource source = null;
        
        if(f.exists()) {
            InputSource is = new InputSource(f.toURI().toString());
            source = new SAXSource(is);  
                    
            if(doSplit) {
                // Extract every item found at the split level
                logger.info("Splitting  by " + splitLevel + " to " + outputDir);

                Configuration config = new Configuration();
                config.buildDocument(source);
                XPathEvaluator evaluator = new XPathEvaluator(config);
                XPathExpression expression = evaluator.createExpression("//*:" + splitLevel + "/*/@id");
                List results = expression.evaluate(source);
                for(Object o: results) {
                    NodeInfo nodeInfo = (NodeInfo)o;
                    // idToExtract is shared static state, reused for each item. getXslParameters
                    // and the output file name therefore use the current id.
                    idToExtract = nodeInfo.getStringValue();
                    doSingleExtract();
                }
            } else {
                // Extract the single requested item
                doSingleExtract();
            }
        } else {
            throw new FileNotFoundException("File does not exist: " +  inputFile);
        }
    }
  
    /**
     * Extracts a single OVAL item by oval id 
     */
    private void doSingleExtract() throws Exception {
        // Colons become dots, so an id "a:b:1" is written as "a.b.1.xml" in outputDir.
        outputFile = outputDir + File.separator + idToExtract.replaceAll(":", ".") + ".xml";
        logger.info("Extracting oval id " + idToExtract + " to " + outputFile);
        setInputPath(inputFile);
        setXslPath(ovalXslPath);
        doExtractByCode();
    }
    
    @Override
    public String getOutputPath() { return outputFile;  }
    
    @Override
    public Map<String, Object> getXslParameters() {
        Map<String,Object> params = new HashMap<String,Object>();
        // Keys go to Saxon as name=value arguments, so they must match the stylesheet's parameter
        // names.
        params.put("paramOvalId",     idToExtract);
        params.put("paramOutputDir",  outputDir);
        params.put("paramSplitLevel", splitLevel);
        return params;        
    }
    
    /**
     * Prints program usage
     */
    private static void usage() {
        System.out.print(
            "OVAL Document Splitter\n" +
            "Usage: > [options] \n\n" +
                "Options:\n" +
                "\t-m [item|split]" +
                " This specifies the mode on whether to extract a single item from or split the document.\n" + 
                "\t-f <filename> This specifies the OVAL document to import.\n" +
                "\t-o <direcotry> This specifies the directory name to save results (optional).\n" +
                "\t-id <ovalid> This specifies the oval id of the item to extract (required when -m=item).\n" +
                "\t-l [definitions|tests|objects|states|variables] This specifies how to split the document. (required when -m=split)\n" +
                "\t-h usage\n\n" 
        );             
    }
    
    /**
     * Processes command line args
     * @param args
     * @throws Exception 
     */
    private static void processCommandLine(String[] args) throws Exception {        
       String arg = null;
        String val = null;
        boolean success = true;
        boolean hasInputFile = false;
        boolean hasOutputDir = false;
        
        for(int i = 0; i < args.length; i++) {
            arg = args[i];
            val = "";
            // Every option, including -h, takes the next argument as its value. An option in last
            // position gets "".
            if(args.length > i + 1) {
                val = args[++i];
            }
            
            if(arg.equalsIgnoreCase("-h")) {
                usage();
                System.exit(EXIT_SUCCESS);
            } else if(arg.equalsIgnoreCase("-m")) {
                if(val.equalsIgnoreCase("item")) {
                    doSplit = false;
                } else if (val.equalsIgnoreCase("split")) {
                    doSplit = true;
                } else {
                    success = false;
                }
            } else if(arg.equalsIgnoreCase("-f")) {
                inputFile = val;
                hasInputFile = true;
            } else if(arg.equalsIgnoreCase("-o")) {
                // mkdir creates only the last directory level, and its result is ignored.
                // outputDir then holds a file: URI, as the setting's default does.
                File f = new File(val);
                f.mkdir();
                outputDir = f.toURI().toString();
                hasOutputDir = true;
            } else if(arg.equalsIgnoreCase("-id")) {
                idToExtract = val;
            } else if(arg.equalsIgnoreCase("-l")) {
                if(val.equalsIgnoreCase("definitions") ||
                   val.equalsIgnoreCase("tests") ||
                   val.equalsIgnoreCase("objects") ||
                   val.equalsIgnoreCase("states") ||
                   val.equalsIgnoreCase("variables") )
                {
                    splitLevel = val;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        }
        
        // Exits with status 1 after usage if any option is unknown or badly valued, if -f is
        // missing or empty, or if the mode's required -l or -id is absent.
        if(!success || !hasInputFile || inputFile.isEmpty() ||
            (doSplit && splitLevel.isEmpty()) ||
            (!doSplit && idToExtract.isEmpty()) || 
             hasOutputDir && outputDir.isEmpty()) {
            usage();
            System.exit(EXIT_FAILURE);
        }
    } 
    
    /**
     * Starts the OVAL splitting process
     * @param args 
     */
    public static void main(String[] args) {
        try {            
            // Properties must load first, because the log config file name and the defaults come
            // from them. Defaults are read before the command line so that -o can override them.
            initProperties();
            initLogger();

            getOutputDirectory();    
            getXslFilePath();
            processCommandLine(args);
            OvalSplitter splitter = new OvalSplitter();
            // Runs process, which uses doExtract. processByCode is not called from here.
            splitter.process();
        } catch(Exception ex) {
            ex.printStackTrace();
            System.exit(EXIT_FAILURE);
        }
    }
}
