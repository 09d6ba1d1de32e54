/*
 * Wraps the S3 calls of S3AwImpl so that getInfo, both put forms and get are repeated after an
 * S3Exception, with a fixed pause between tries. Each override runs the same loop: call the parent
 * method and return on success. On an S3Exception it either sleeps and counts the attempt, or,
 * once the count reaches retryMax, logs at SEVERE and rethrows the last exception. Other
 * exceptions such as HttpException or IOException leave at once without a retry.
 */
package org.aw20.amazon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aw20.net.HttpException;

public class S3RetryImpl extends S3AwImpl {

    /**
     * Number of retries after the first failure: with retryMax of 3, a call that keeps failing
     * reaches the parent four times before its exception is rethrown.
     */
    private int retryMax;
    /**
     * Milliseconds slept before each retry; there is no pause before the first attempt or after
     * the last failure.
     */
    private long pauseBetweenRetries;

    /**
     * Both constructors store the same retry settings; this one also passes a host to the parent,
     * and the other leaves the host to the parent's own constructor.
     */
    public S3RetryImpl( String _accessKey, String _secretKey, String _host, int _retryMax, long _pauseBetweenRetriesMS ) {
        super( _accessKey, _secretKey, _host );
        retryMax = _retryMax;
        pauseBetweenRetries = _pauseBetweenRetriesMS;
    }

    public S3RetryImpl( String _accessKey, String _secretKey, int _retryMax, long _pauseBetweenRetriesMS ) {
        super( _accessKey, _secretKey );
        retryMax = _retryMax;
        pauseBetweenRetries = _pauseBetweenRetriesMS;
    }

    @Override
    public S3Result getInfo( String bucket, String key ) throws S3Exception {
        
        // Counts retried failures; if retryMax is zero or less, the first S3Exception is rethrown
        // at once.
        int attempts = 0;

        while ( true ) {
            try {

                return super.getInfo( bucket, key );

            } catch ( S3Exception e ) {
                if ( attempts < retryMax ) {
                    try {
                        // An interrupt during the pause is ignored, and the loop goes on to the
                        // next attempt.
                        Thread.sleep( pauseBetweenRetries );
                    } catch ( InterruptedException e1 ) {
                    }
                    attempts++;
                } else {
                    Logger.getLogger( S3RetryImpl.class.getName() ).log( Level.SEVERE, "Failed to get info after "+retryMax+" retries. Key:" + key );
                    throw e;
                }
            }
        }
    }


    @Override
    public boolean put( String bucket, String key, String mimeType, File inputFile, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException {

        // Checked once before the loop, so a missing file fails with FileNotFoundException and
        // never counts as an S3 failure.
        if ( !inputFile.exists() )
            throw new FileNotFoundException( inputFile.getAbsolutePath() + " does not exist" );

        int attempts = 0;

        FileInputStream fin = null;

        while ( true ) {
            try {

                // A fresh stream for each attempt means every retry sends the file from its first
                // byte without mark or reset.
                fin = new FileInputStream( inputFile );
                super.put( bucket, key, mimeType, inputFile.length(), fin, acl, metaData, storageClass );

                return true;

            } catch ( S3Exception e ) {
                if ( attempts < retryMax ) {
                    try {
                        Thread.sleep( pauseBetweenRetries );
                    } catch ( InterruptedException e1 ) {}
                    attempts++;
                } else {
                    Logger.getLogger( S3RetryImpl.class.getName() ).log( Level.SEVERE, "Failed to upload file after "+retryMax+" retries. Key:" + key );
                    throw e;
                }
            } finally {
                // Closes this attempt's stream whether the attempt succeeded or failed, before the
                // next attempt opens another; an error on close is dropped.
                if ( fin != null )
                    try {
                        fin.close();
                    } catch ( IOException e ) {}
            }
        }
    }


    @Override
    public boolean put( String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String, String> metaData, String storageClass ) throws S3Exception, HttpException, IOException {

        int attempts = 0;

        // Marked so that a retry can send the stream again from its first byte.
        if ( is.markSupported() )
            is.mark( Integer.MAX_VALUE );

        while ( true ) {
            try {

                super.put( bucket, key, mimeType, size, is, acl, metaData, storageClass );
                return true;

            } catch ( S3Exception e ) {
                // A stream that cannot go back to its start is not retried, as a retry would send
                // only what is left of it.
                if ( attempts < retryMax && is.markSupported() ) {
                    try {
                        Thread.sleep( pauseBetweenRetries );
                    } catch ( InterruptedException e1 ) {}
                    // Rewinds to the mark set before the loop so the next attempt sends the whole
                    // stream; an IOException from reset ends the method without further retries.
                    is.reset();
                    attempts++;
                } else {
                    Logger.getLogger( S3RetryImpl.class.getName() ).log( Level.SEVERE, "Failed to upload file after "+retryMax+" retries. Key:" + key );
                    throw e;
                }
            }
        }
    }


    @Override
    public S3Result get( String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range ) throws S3Exception, HttpException, IOException {

        int attempts = 0;

        while ( true ) {
            try {

                // The same outStream, eTag and range go to every attempt, and nothing here clears
                // what an earlier attempt wrote.
                return super.get( bucket, key, eTag, readTimeout, outStream, range );

            } catch ( S3Exception e ) {
                if ( attempts < retryMax ) {
                    try {
                        Thread.sleep( pauseBetweenRetries );
                    } catch ( InterruptedException e1 ) {}
                    attempts++;
                } else {
                    Logger.getLogger( S3RetryImpl.class.getName() ).log( Level.SEVERE, "Failed to download file after "+retryMax+" retries: " + key );
                    throw e;
                }
            }
        }
    }

}
