package org.aw20.collections;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;

import org.aw20.io.FileUtil;

/**
 * Queue held in memory up to capacity items. Overflow is written to ".page" files under the page
 * directory and read back when memory runs dry. All queue changes happen under the instance lock.
 */
public class ProducerConsumer {

    /**
     * Page files are named by counting up from the start time in milliseconds, so files from one
     * instance are numbered in write order.
     */
    private long filename = System.currentTimeMillis();
    private final File rootDir;
    private List<Object> queue;
    private final List<File> pagedFiles;
    private final int maxItems;

    private int statsProduced = 0;
    private int statsConsumed = 0;
    private int statsFileWritten = 0;
    private int statsFileRead = 0;

    public ProducerConsumer( File pageDirectory, int capacity ) {
        this( pageDirectory, capacity, true );
    }

    public ProducerConsumer( File pageDirectory, int capacity, boolean bReadPreviousFiles ) {
        rootDir = pageDirectory;

        if ( !rootDir.exists() )
            rootDir.mkdirs();

        maxItems = capacity;

        queue = new ArrayList<>( maxItems );
        pagedFiles = new ArrayList<>();

        // Fill the paged files list
        final String[] files = rootDir.list();
        if ( files != null ) {

            // Sorted so that the pages are read back in the order they were written
            Arrays.sort( files );

            // Pick up page files left from a previous run, or delete them
            for ( int x = 0; x < files.length; x++ )
                if ( files[x].endsWith(".page") ) {
                    // With bReadPreviousFiles false, leftover pages are deleted and their items
                    // dropped.
                    if ( bReadPreviousFiles ) {
                        pagedFiles.add( new File( rootDir, files[x] ) );
                    } else {
                        new File( rootDir, files[x] ).delete();
                    }
                }
        }
    }

    // Adds the object to the queue, paging the queue to disk when it exceeds capacity
    public void onProduce( final Object obj ) throws IOException {

        synchronized( this ) {
            statsProduced++;

            queue.add( obj );

            // If we are now too full, page the queue out to disk.
            if ( queue.size() > maxItems )
                pageQueueToDisk();
        }
    }

    /**
     * The whole in-memory queue, including the item just added, goes into one file. With capacity
     * 100, the 101st produce writes 101 items and leaves memory empty.
     */
    private void pageQueueToDisk() throws IOException {
        final List<Object> queueToPage = queue;
        queue = new ArrayList<>( maxItems );

        // Write the queueToPage to disk to read back in later. Names that pages from an earlier
        // run still hold are skipped, so those pages are not overwritten.
        File pageFile;
        do {
            pageFile = new File( rootDir, ( filename++ )+".page" );
        } while ( pageFile.exists() );
        FileUtil.saveClass( pageFile, queueToPage );
        pagedFiles.add( pageFile );

        // Cleared only after saveClass has written the list; clearing first would write an empty
        // page.
        queueToPage.clear();

        statsFileWritten++;
    }

    /**
     * Remaining items are saved as a page, so a later instance built with bReadPreviousFiles true
     * picks them up.
     */
    public synchronized void onClose() throws IOException  {
        // Make sure we have written any cached data to disk.
        if ( queue.size() > 0 )
            pageQueueToDisk();
    }


    /**
     * Memory is drained before any page is loaded. Returns null when nothing is available. A null
     * that was produced is discarded rather than returned.
     */
    public Object onConsume() {

        synchronized( this ) {

            if ( queue.size() > 0 ) {
                // Remove the item from the head
                final Object obj = queue.remove(0);

                if ( obj != null ) {

                    statsConsumed++;

                    return obj;
                }
            }

            if ( pagedFiles.size() > 0 ) {

                readDiskToQueue();

                if ( queue.size() > 0 ) {
                    // Remove the item from the head
                    final Object obj = queue.remove(0);

                    if ( obj != null ) {

                        statsConsumed++;

                        return obj;
                    }
                }
            }

            return null;
        }
    }

    // Put an object back on the head of the queue.
    public void unConsume( final Object _obj ) {
        synchronized( this ) {
            queue.add( 0, _obj );
            // Update the consumed number to be accurate.
            statsConsumed--;
        }
    }


    // Read the oldest page file from disk into the to be consumed queue.
    private void readDiskToQueue() {

        if ( pagedFiles.size() == 0 )
            return;

        // Load in the file
        final File pageFile = pagedFiles.get(0);

        List list;
        try {
            list = (List) FileUtil.loadClass( pageFile );
        } catch ( ClassNotFoundException | IOException | DataFormatException e ) {
            // A page that fails to load is still removed, deleted and counted as read, so its
            // items are lost.
            list = null;
        }

        statsFileRead++;

        if ( list != null ) {
            queue.addAll( list );
        }

        // Remove the item from the head
        pagedFiles.remove( 0 );

        // Delete the file from disk
        pageFile.delete();
    }

    /**
     * Counts only in-memory items, not those waiting in page files.
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Counts every page as maxItems, though an overflow page holds maxItems+1 and a page from
     * onClose may hold fewer. With capacity 100, 2 pages and 5 in memory give 205.
     */
    public int getApproxQueueSize() {
        return queue.size() + ( pagedFiles.size() * maxItems );
    }

    @Override
    public String toString() {
        return "[Queue="+queue.size()+"; produced="+statsProduced+"; consumed="+statsConsumed+"; filesWritten="+statsFileWritten+"; filesRead="+statsFileRead+"; filesWaiting="+pagedFiles.size()+"]";
    }

    public int getStatsProduced() {
        return statsProduced;
    }

    public int getStatsConsumed() {
        return statsConsumed;
    }

    public int getStatsFileWritten() {
        return statsFileWritten;
    }

    public int getStatsFileRead() {
        return statsFileRead;
    }

}
