/*
 * Appends text lines to three files in the app's internal files directory, and lets warning and
 * location lines be read back out. The constructor resolves the three files into static fields
 * that every instance shares, and creates the tick file if it is absent. The other methods rely on
 * those fields, so an instance must be constructed before they are used. Each write opens its file
 * in append mode for that one call. getContent reads all non-empty lines and then truncates the
 * file, so each stored line is returned once.
 */
package com.veltevex.utils;

import com.veltevex.entity.EntityType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileLogger {
    private static Logger logger = org.apache.log4j.Logger.getLogger(FileLogger.class);
    private static final String WARNING_FILE = "warnings.txt";
    private static final String LOCATION_FILE = "locations.txt";
    private static final String TIME_TICK_FILE = "demo.txt";
    private static File warnings;
    private static File locations;
    private static File timeTick;

    public FileLogger() {
        File dir = StorageUtils.getFileLocation();
        warnings = new File(dir, WARNING_FILE);
        locations = new File(dir, LOCATION_FILE);
        timeTick = new File(dir, TIME_TICK_FILE);
        // Only the tick file is created up front; the warning and location files appear on their
        // first append, and getContent returns an empty list while they do not exist.
        if (!timeTick.exists()) {
            try {
                timeTick.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types other than WARNING and LOCATION are dropped without writing anything.
     */
    public void print(String text, EntityType type) {
        if(type == EntityType.WARNING){
            writeToFile(warnings,text);
        } else if(type == EntityType.LOCATION){
            writeToFile(locations,text);
        }
    }

    public void writeTick(String text){
        writeToFile(timeTick,text);
    }

    public void writeToFile(File file,String text){
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            // The true flag appends instead of overwriting; a fresh writer chain is opened and
            // closed for every line, so nothing stays buffered between calls.
            fileWriter = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            printWriter = new PrintWriter(bufferedWriter);
            printWriter.println(text);
        } catch (IOException e) {
            logger.debug("ERROR", e);
        }finally {
            // Closing the outermost writer first flushes the buffered line through to the file;
            // the later closes then find the inner writers already closed and do nothing.
            close(printWriter);
            close(bufferedWriter);
            close(fileWriter);
        }
    }

    public List<String> getContent(EntityType type) {
        List<String> list;
        if(type == EntityType.LOCATION){
            list = getContent(locations);
            clearFile(locations);
        } else if(type == EntityType.WARNING){
            list = getContent(warnings);
            clearFile(warnings);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }

    private void clearFile(File file) {
        FileWriter fileWriter = null;
        PrintWriter printWriter = null;
        try{
            // Opening a FileWriter without the append flag truncates the file to zero length,
            // which empties it.
            fileWriter = new FileWriter(file);
            printWriter = new PrintWriter(fileWriter);
        } catch (IOException e) {
            logger.debug("ERROR",e);
        } finally {
            close(printWriter);
            close(fileWriter);
        }
    }

    private List<String> getContent(File file){
        List<String> list = new ArrayList<>();
        if(file.exists()){
            BufferedReader reader = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                reader = new BufferedReader(fileReader);
                String buff;
                while ((buff = reader.readLine()) != null){
                    // Blank lines, such as a trailing empty line, are skipped and never returned.
                    if(!buff.isEmpty()) {
                        list.add(buff);
                    }
                }
            } catch (IOException e) {
                logger.debug("ERROR",e);
            } finally {
                close(reader);
                close(fileReader);
            }
        }
        return list;
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logger.debug(e);
            }
        }
    }
}
