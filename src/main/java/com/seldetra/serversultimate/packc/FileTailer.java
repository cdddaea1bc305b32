/*
 * Polls a file on its own thread and hands each new line to every registered listener, much like
 * following a log. run starts either at offset 0 or at the current end of the file. On each pass
 * it compares the file length with the saved offset: it reads on from the offset when the file
 * grew, and starts again from 0 when the file shrank. stopTailing only clears the running flag, so
 * the loop ends after the pass and sleep it is in.
 */
package com.seldetra.serversultimate.packc;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FileTailer extends Thread {
	private File file;
	private long pollIntervalMs = 5000;
    private boolean fromStart = false;
    private boolean running = false;
    /**
     * Raw set of LineListener. A listener added twice is called only once, and calls follow
     * hash-set order, not the order of registration.
     */
    private Set listeners = new HashSet();

	public FileTailer(File file, long pollIntervalMs, boolean fromStart) {
		this.file = file;
		this.pollIntervalMs = pollIntervalMs;
        this.fromStart = fromStart;
	}
    
    public void addListener(LineListener l) {
        listeners.add(l);
    }
    
    @Override
    public void run() {
        long filePointer;
        
        if (fromStart) {
            filePointer = 0;
        } else {
            // The length is read before the existence check. A missing file gives length 0, and
            // run then returns just below.
            filePointer = file.length();
        }
        
        try {
            if (!file.exists())
                return;
            
            running = true;
            // File must exist before the reader will be created
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            
            while (running) {
                try {

                    // Compare the length of the file to the file pointer
                    long fileLength = file.length();
                    if (fileLength < filePointer) {
                        // The file got shorter: it was rotated or truncated - make a new reader
                        raf = new RandomAccessFile(file, "r");
                        filePointer = 0;
                    }
                    
                    if (fileLength > filePointer) {
                        // There is more content to read
                        raf.seek(filePointer);
                        String line = raf.readLine();
                        while (line != null) {
                            this.dispatchLine(line);
                            line = raf.readLine();
                        }
                        // Saves the offset just past the last line read, so the next pass resumes
                        // there. For example, if 20 bytes were appended to a 100-byte file, the
                        // offset moves from 100 to 120.
                        filePointer = raf.getFilePointer();
                    }
                    
                    // Sleep to avoid consuming the CPU
                    Thread.sleep(pollIntervalMs);
                    
                } catch (Exception e) {
                }
            }
            
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on the tailer thread, once per line, in the set's iteration order.
     */
    protected void dispatchLine(String newLine) {
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            LineListener l = (LineListener) i.next();
            l.onLine(newLine);
        }
    }
    
    public void stopTailing() {
        running = false;
    }
    
    public interface LineListener {
        public abstract void onLine(String theLine);
    }
}
