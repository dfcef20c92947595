package org.mitre.ovalutils.splitter.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Abstract base class for extracting content from an input document
 * by applying an XSL transformation.
 *
 */
public abstract class AbsExtractor {
    /**
     * These default to empty strings, but the constructor stores whatever it is given, including
     * null. getFile returns null for both null and empty paths.
     */
    private String idToExtract  = "";  
    private String inputPath = "";
    private String xslPath = "";
    
    /**
     * Subclasses supply the destination path and the stylesheet parameters. Both are read again on
     * every extraction call, so they may change between calls.
     */
    public abstract String getOutputPath();
    public abstract Map<String, Object> getXslParameters();
   
    public AbsExtractor(String pathToInput, String pathToXsl, String idToExtract) {
        this.idToExtract = idToExtract;
        this.inputPath = pathToInput; 
        this.xslPath = pathToXsl;
    }
    
    /**
     * Sets the file path to the input document
     * @param path 
     */
    protected void setInputPath(String path) {
        this.inputPath = path;
    }
 
    /**
     * Sets the file path the xsl file
     * @param path 
     */
    protected void setXslPath(String path) {
        this.xslPath = path;
    }

    /**
     * Sets the id to extract from the input file
     * @param id 
     */
    protected void setId(String id) {
        this.idToExtract = id;
    }
    
    /**
     * Gets the id to extract from the input file
     */
    public String getId() {
        return this.idToExtract;
    }
    
    /**
     * Gets the file path to the xsl file
     */
    public String getXslPath() {
        return this.xslPath;
    }
   
    /**
     * Gets the file path to the input file
     */
    public String getInputPath()  {
        return this.inputPath;
    }

    /**
     * Creates a file object from the file path
     * @param path
     * @return  reference to a file object, or null if unable to retrieve file
     */
    protected File getFile(String path)  {
        File file = null;
    
        // A null or empty path gives null instead of a File, so callers test for null rather than
        // catch an exception.
        if(path != null && !path.isEmpty()) {  
            file = new File(path);
        }     
        return file; 
    }

    /**
     * Gets the file object reference to the input file
     * @return  reference to a file object, or null if unable to retrieve file
     */
    public File getInputFile() {
        return getFile(this.inputPath);
    }
    
    /**
     * Gets the file object reference to the xsl file
     * @return  reference to a file object, or null if unable to retrieve file
     */
    public File getXslFile() {
        return getFile(this.xslPath);
    }

    /**
     * Gets the file object reference to the output file
     * @return  reference to a file object, or null if unable to retrieve file
     */
    public File getOutputFile() {
        return getFile(getOutputPath());
    }
    
    /**
     * Creates a file reader for the passed in file object
     * @param file
     * @return  reference to a file reader object, or null if unable to retrieve file reader
     */
    protected Reader getReader(File file) throws FileNotFoundException {
        Reader reader = null;
      
        // Returns null unless the file exists and is readable. FileReader can still throw
        // FileNotFoundException if the file changes between this check and the open.
        if(file != null && file.exists() && file.canRead()) {
            reader = new FileReader(file); 
        }     
        return reader; 
    }

    /**
     * Gets a reader of the input file
     * @return  reference to a file reader object, or null if unable to retrieve file reader
     */
    public Reader getInputFileReader() throws FileNotFoundException {
        return getReader(getInputFile());
    }
  
    /**
     * Gets a reader for the xsl file
     * @return  reference to a file reader object, or null if unable to retrieve file reader
     */
    public Reader getXslReader() throws FileNotFoundException {
        return getReader(getXslFile());
    }

    /**
     * Creates file writer for the passed in file object
     * @param file
     * @return reference to a file writer, or null if not able to write to file
     */
    protected Writer getWriter(File file) throws IOException {        
        Writer writer = null;
        
        // Only an existing, writable file gets a writer. A missing output file gives null and is
        // not created here.
        if(file != null && file.exists() && file.canWrite()) {
            writer = new FileWriter(file);
        }
        return writer; 
    }
    
    /**
     * Creates file writer to the output file
     * @return reference to a file writer, or null if not able to write to file
     */
    public Writer getOutputWriter() throws IOException {        
        return getWriter(getOutputFile());
    }
    
    /**
     * Copies file from source to dest, overwriting
     * @param source
     * @param dest
     * @throws Exception 
     */
    private void copyFile(File source, File dest) throws Exception {
        // Opening dest truncates it, so an existing output file is overwritten, not appended to.
        try(FileInputStream inStream = new FileInputStream(source);
            FileOutputStream outStream = new FileOutputStream(dest)) {
            int buf;
            
            // Copies one byte per read call until read returns -1 at end of stream.
            while((buf = inStream.read()) != -1) {
                outStream.write(buf);
            }
        }
    }

    /**
     * Performs extraction (similar to doExtract), but transforms into a temporary
     * file and copies it to the file named by the getOutputPath() api method
     */
    public void doExtractByCode() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        // The transform writes to this temp file, and the output file is written only by the copy
        // after process returns. If process writes nothing, the empty temp file is what gets
        // copied. The temp file is deleted when the program exits.
        File tmp = File.createTempFile("extractor", null);
        tmp.deleteOnExit();
        File input = getInputFile();
        File output = getOutputFile();
        File xslFile = getXslFile();
        Map<String,Object> parameters = getXslParameters();
       
        // A null file here means its path was null or empty. Existence is checked later, in
        // XSLProcessor, which throws for a missing file.
        if(processor != null && xslFile != null && input != null && output != null) {
            processor.process(input, xslFile, tmp, parameters);
            copyFile(tmp, output);
        } else {
            throw new Exception("Unable to apply XSL transformation");
        }
    }
   
    /**
     * Performs extraction by applying the xsl file to the input file with the
     * xsl parameters; the direct result goes to a temporary output file
     */
    public void doExtract() throws Exception {
        XSLProcessor processor = new XSLProcessor();
        // The transform result goes only to this temp file, which is deleted when the program
        // exits.
        File tmp = File.createTempFile("extractor", null);
        tmp.deleteOnExit();
        File input = getInputFile();
        File xslFile = getXslFile();
        Map<String,Object> parameters = getXslParameters();
       
        if(processor != null && xslFile != null && input != null) {
            processor.process(input, xslFile, tmp, parameters);
        } else {
            throw new Exception("Unable to apply XSL transformation");
        }
    }
}
