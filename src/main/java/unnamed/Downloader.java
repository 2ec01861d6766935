/*
 * Fetches a URL on a background thread into memory and, when a store path is given, saves the
 * bytes through DataStore, reporting each stage as a named event to a DataStore listener. start
 * builds the worker, sets its listener, starts the thread and records the worker in a shared table
 * keyed by source URL, and run removes it from that table at the end. run goes through connecting
 * with redirect handling, opening the stream, a free-space check and chunked reading. Each step
 * runs only if no earlier step failed and cancel has not been called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Downloads a URL on its own thread, optionally stores the
 * result and reports progress to a listener.
 */



public final class Downloader implements Runnable {

	/**
	 * Shared by all downloads and keyed by source URL; the first constructor call creates it, so
	 * start constructs a worker before it touches the table.
	 */
	private static Hashtable activeDownloads;

	public static Downloader start(String source, String target, DataStore observer){

		Log.log( new StringBuffer()
                .append( "DOWNLOADING: " )
                .append( source )
                .append( ", " )
                .append( target )
                .toString() );

		Downloader worker = new Downloader(source, target);
		// The listener must be set before the thread starts, because run fires events through it
		// and fireEvent does not check for null.
		worker.listener = observer;
		Thread streamer = new Thread(worker);
		streamer.setPriority(Thread.MIN_PRIORITY + 2);
		streamer.start();
		activeDownloads.put(source, worker);

		return worker;

	}

	public DataStore listener;

	private String url;
	private String storePath;
	private int totalSize, downloadedBytes;
	private byte[] data;
	private int bufferSize = 512;
	private boolean cancelled, failed;


	private Downloader(String url, String storePath){

		if(activeDownloads == null) activeDownloads = new Hashtable();

		this.url = url;
		this.storePath = storePath;

		cancelled = false;
		failed = false;

	}


	public final void run(){

		HttpConnection conn = null;
		InputStream streamFromServer = null;
		ByteArrayOutputStream storeIt = null;
		totalSize = 0;
		downloadedBytes = 0;
		data = null;
		DataStore factory = DataStore.getInstance();

		if(!cancelled && !failed){
			try {
				conn = openConnection(url);
				fireEvent("ConnectionEstablished");
			} catch (Exception e){
				failed = true;
				fireEvent("ConnectionError");
			}
		}

		if(!cancelled && !failed){
			try {
				streamFromServer = openStream(conn);
				// getLength returns -1 when the server sends no length, and the free-space check
				// and the read loop treat that as unknown.
				totalSize = (int)conn.getLength();
				fireEvent("StreamOpened");
			} catch (Exception e){
				e.printStackTrace();
				failed = true;
				fireEvent("ConnectionError");
			}
		}

		if(!cancelled && !failed){
			try {

				storeIt = new ByteArrayOutputStream();

				// Test free space first
				long freeSpace = factory.getFreeSpace(storePath);

				// Only 90% of free space counts, and it must exceed twice the size. With 1000
				// bytes free, 900 counts, so a 450-byte file fails (900 <= 900) and a 449-byte
				// file passes. An unknown size of -1 doubles to -2, so it passes whenever free
				// space is zero or more.
				long expandedSize = (freeSpace*9)/10;

				Log.log("FREE: "+expandedSize+", TARGET:"+totalSize);

				if(expandedSize <= totalSize * 2 ){
					// File system insufficient
					failed = true;
					this.fireEvent("FilesystemFull");
				}


				// A length of -1 is unknown: the stream is read to its end
				while ((downloadedBytes < totalSize || totalSize == -1) && !failed){

					if (!this.cancelled && !failed){
						byte[] b = readChunk(streamFromServer);
						downloadedBytes += b.length;
						storeIt.write(b);
						fireEvent("DownloadUpdate");
					}

					else {
						fireEvent("DownloadStopped");
						break;
					}

				}

				if(!cancelled && !failed){
					data = storeIt.toByteArray();
					if(storePath != null){
						factory.store(storePath, data, true);
					}
					fireEvent("DownloadFinished");
				}


			} catch (Exception e){
				failed = true;
				fireEvent("DownloadError");
				e.printStackTrace();
			}
		}

		// Each close has its own try, so a member that was never opened (still null) or a close
		// that fails does not skip the others or the table removal.
		try { conn.close(); } catch(Exception e){}
		try { streamFromServer.close(); } catch(Exception e){}
		try { storeIt.close(); } catch(Exception e){}

		activeDownloads.remove(url);

		System.gc();

	}


	private void fireEvent(String typeOfEvent){
		listener.notifyListener(this, typeOfEvent);
	}

	public final void cancel(){
		cancelled = true;
	}

	public final double getProgress(){
		// Example: 256 of 1024 bytes gives 0.25; an unknown (-1) or zero length gives 0.
		return totalSize > 0 ? (double)downloadedBytes / (double)totalSize : 0;
	}


	/**
	 * Sets POST on the new connection, ignoring any failure, and waits 250 ms before asking for
	 * the status. Each non-OK reply goes to followRedirect, which closes the connection and
	 * returns a new one, and the fifth such call ends in the exception. On any exception the
	 * current connection is closed before the exception is rethrown.
	 */
	private HttpConnection openConnection(String url) throws Exception {

		HttpConnection conn = null;

		try {
			conn = (HttpConnection)Connector.open(url);
			try { conn = usePost(conn); } catch(Exception e){}

			Thread.sleep(250);

			int tries = 0;
			while(conn.getResponseCode() != HttpConnection.HTTP_OK){
				conn = followRedirect(url, conn);
				if(++tries == 5){
					// Circular redirects? Throw an exception..
					throw new ConnectionNotFoundException();
				}
			}

			return conn;

		} catch (Exception e){
			try {
				conn.close();
			} catch(Exception f){}
			throw e;
		}
	}

	private static HttpConnection followRedirect(String url, HttpConnection conn) throws Exception {

		HttpConnection retval = null;

		int statusCode = conn.getResponseCode();
		String realURL;

		if(statusCode == HttpConnection.HTTP_MOVED_PERM
				|| statusCode == HttpConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpConnection.HTTP_TEMP_REDIRECT){

			String newLocation = conn.getHeaderField("Location");
			conn.close();
			realURL = newLocation;

		} else {
			conn.close();
			realURL = url;
		}

		retval = (HttpConnection)Connector.open(realURL);
		retval.setRequestMethod(HttpConnection.GET);
		
		String hostName = retval.getHost();

		statusCode = retval.getResponseCode();
		if(statusCode != HttpConnection.HTTP_OK && retval.getHeaderField("Location") != null && hostName != null){
			String location = retval.getHeaderField("Location");
			String origin = retval.getProtocol() + "://" + hostName + ":" + retval.getPort();
			String target = location.indexOf("://") != -1 ? location : origin + location;
			retval.close();
			retval = (HttpConnection)Connector.open(target);
			retval.setRequestMethod(HttpConnection.GET);
		}

		return retval;

	}

	private static HttpConnection usePost(HttpConnection conn) throws Exception {
		conn.setRequestMethod(HttpConnection.POST);
		return conn;
	}

	private static InputStream openStream(HttpConnection conn) throws Exception {

		InputStream is = null;

		try {

			is = conn.openInputStream();
				

		} catch(Exception f){
			try { is.close(); } catch(Exception g){}
			throw f;
		}

		return is;

	}

	/**
	 * Returns an array sized to the bytes actually read, so run can add its length directly. If a
	 * stream of known length ends early, read returns -1 and new byte[-1] throws, which run
	 * reports as DownloadError.
	 */
	private byte[] readChunk(InputStream in) throws Exception {

		byte[] tempbuffer = new byte[bufferSize];
		int len = in.read(tempbuffer);
		if(len == -1 && totalSize == -1){
			// The end of a stream of unknown length: now its length is known
			totalSize = downloadedBytes;
			len = 0;
		}

		byte[] buffer = new byte[len];
		for(int b=0; b<len; b++) buffer[b] = tempbuffer[b];

		return buffer;

	}


}
