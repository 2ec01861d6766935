/*
 * Unpacks a package whose text header lists entry names and sizes and is followed by the entries'
 * raw bytes back to back, into a directory named after the package. unpack allows one run at a
 * time through the static state, then runs the worker inline or on a new thread. run reads the
 * header text up to the binary-data marker, takes each entry's name and size from it, and copies
 * each entry's bytes, starting right after the header, to files through FileConnection or to
 * DataStore records, chosen by runningOnRms. Progress and completion go to the listener, and the
 * package is deleted only after a complete unpack.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/*
 * The vitamin file is read in two steps. First we
 * read the file information, which contains names
 * and filesizes of the contents. Knowing these, we
 * can read the contents parts as byte arrays.
 * Both methods of reading rely on the fact that
 * java.lang.String can be made from byte arrays.
 */

public final class Unpacker implements Runnable {


	/**
	 * A package is recognised when one of these names appears in its first decoded text.
	 */
	private static final String[] binaryHeaders = {
		"PhotoMate binary package",
		"Vitamin binary package"
	};

	/**
	 * Unpacks a binary package bundle from a path.
	 * @param path The path of the package to unpack
	 * @param unpackTo The path on the device to unpack to
	 * @param synchronous true to unpack on the calling thread, false for a separate thread
	 * @param callback The object to receive events
	 */
	public static final void unpack(String path, String unpackTo, boolean synchronous, DataStore callback){

		// A call made while an unpack is busy is dropped and the callback gets no event. run ends
		// by setting STATE_FINISHED rather than STATE_READY, and that also lets the next call
		// through.
		if(state == STATE_BUSY){
			System.out.println("Unpacker occupied. Ignoring call.");
			return;
		} else {
			state = STATE_BUSY;
		}

		// This entry point always uses MODE_PATH and deletes the package after a complete unpack.
		Unpacker fill = new Unpacker(path, unpackTo, MODE_PATH, true);
		fill.listener = callback;
		if(synchronous){
			fill.run();
		} else { // ASYNC 
			Thread streamer = new Thread(fill);
			streamer.start();
		}

	}

	private static final int STATE_READY = 1;
	private static final int STATE_BUSY = 2;
	private static final int STATE_FINISHED = 3;
	private static int state = STATE_READY;

	private static final int MODE_PATH = 1;
	private static final int MODE_BYTES = 4;
	private int mode = 0;

	private Unpacker( String unpackFrom, String unpackTo, int mode, boolean deleteAfterUnpack ) {

		this.path = unpackFrom;
		this.deleteAfter = deleteAfterUnpack;

		this.mode = mode;

		if(this.mode == MODE_PATH){
			String newDirName = unpackFrom.substring(unpackFrom.lastIndexOf('/')+1, unpackFrom.length());
			if(newDirName.indexOf(".") != -1){
				newDirName = newDirName.substring(0, newDirName.indexOf(".") );
			}
			outputDir = unpackTo+newDirName;
		}

	}

	public final void run(){

		Log.log("Unpacker - run()");

		if(mode == MODE_PATH){

			// 0. Read file into String
			content = readContent(path);
			// An empty string means no recognised header or a read error, and then nothing is
			// unpacked. The header text's length is used as the offset where the first entry's
			// bytes begin.
			if(content.length() != 0){

				// 1. Find the series of "Filename" tokens
				entries = parseFileNames(content);

				// 2. Grab all filenames
				names = parseNames(entries);

				// 3. Grab all filesizes
				sizes = parseSizes(entries);

				// 4. Pick out appropriate block of String and store each submechanism
				extractPath(path, content.length(), sizes, names);
			}
			

		} else if (mode == MODE_BYTES){

			// Same steps as the path branch, but the header is decoded from bytes already in
			// memory and the entries are cut from those same bytes.
			try {

				byte[] inBytes = data;
				if(inBytes != null){

					// 0. Read bytes into String
					content = extractHeader(inBytes);
					if(content.length() != 0){

						// 1. Find the series of "Filename" tokens
						entries = parseFileNames(content);

						// 2. Grab all filenames
						names = parseNames(entries);

						// 3. Grab all filesizes
						sizes = parseSizes(entries);

						// 4. Pick out appropriate block of String and store each submechanism
						extractBytes(inBytes, content.length(), sizes, names);
					}
				}


			} catch(Exception e){
				e.printStackTrace();
			}

		}

		// A package that was not unpacked is kept
		if(deleteAfter && unpacked){
			DataStore fac = DataStore.getInstance();
			fac.deleteFile(path);
		}

		Log.log("Unpacker done");

		// Final step. Restore state.
		mode = 0;
		state = STATE_FINISHED;

		System.gc();

	}

	private String path;
	private String outputDir;
	private byte[] data;
	private boolean deleteAfter;
	private boolean unpacked;

	private String content, entries[];
	private String names[];
	private int sizes[];

	private DataStore listener;


	/**
	 * Both readers return only the header text through the marker, or an empty string.
	 */
	private String readContent(String path){

		if(MusicMate.getInstance().runningOnRms){
			return readStoredText(path);
		} else {
			return readFileText(path);
		}

	}

	private static String readFileText(String path){

		String contentBuffer = "";

		int bestLength = 1024;
		byte[] buffer = new byte[bestLength];

		InputStream is = null;
		try {

			FileConnection fc = (FileConnection)Connector.open(path);
			is = fc.openInputStream();
			fc.close();

			fc = null;

			boolean headerMatch = false;

			// Only this first read of up to 1024 bytes is checked for a package name. On an empty
			// file read returns -1, and Math.max turns that into an empty chunk.
			int readBytes = is.read(buffer);
			String firstChunk = new String(buffer, 0, Math.max(readBytes, 0));

			for(int b=0; b<binaryHeaders.length; b++){
				if(firstChunk.indexOf(binaryHeaders[b]) != -1){
					headerMatch = true;
					break;
				}
			}

			if(headerMatch){

				contentBuffer = contentBuffer + firstChunk;
				// The kept text ends just after the marker and its trailing ' | ', so its length
				// is where the file bytes start. If the marker is not in the first chunk, further
				// 1024-byte reads are appended until it appears or the stream ends.
				if(contentBuffer.indexOf("<-Binary data follows-> | ") != -1){
					contentBuffer = contentBuffer.substring(0, contentBuffer.indexOf("<-Binary data follows-> | ")+"<-Binary data follows-> | ".length());
				} else {

					while(readBytes != -1){

						readBytes = is.read(buffer);
						if(readBytes == -1) break;
						contentBuffer = contentBuffer + new String(buffer, 0, readBytes);

						if(contentBuffer.indexOf("<-Binary data follows-> | ") != -1){
							contentBuffer = contentBuffer.substring(0, contentBuffer.indexOf("<-Binary data follows-> | ")+"<-Binary data follows-> | ".length());
							break;
						}
					}
				}	
			}
			is.close();

		} catch(Exception e){
			e.printStackTrace();
			try { is.close(); } catch(Exception f){}
		}

		return contentBuffer;

	}

	private static String readStoredText(String path){

		String contentBuffer = "";
		DataStore factory = DataStore.getInstance();

		int progressPosition = 0;

		int bestLength = 1024;
		byte[] testBuffer = new byte[0];

		try {
			// The whole package is loaded at once. If that fails, testBuffer stays empty, no
			// header matches and an empty string is returned.
			testBuffer = factory.readFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] buffer = new byte[bestLength];

		try {

			boolean headerMatch = false;

			// A package shorter than the buffer leaves the rest of it empty
			for(int t=0; t<buffer.length && t<testBuffer.length; t++){
				buffer[t] = testBuffer[progressPosition];
				progressPosition++;
			}
			String firstChunk = new String(buffer);

			for(int b=0; b<binaryHeaders.length; b++){
				if(firstChunk.indexOf(binaryHeaders[b]) != -1){
					headerMatch = true;
					break;
				}
			}

			if(headerMatch){

				contentBuffer = contentBuffer + firstChunk;
				boolean found = false;
				
				if(contentBuffer.indexOf("<-Binary data follows-> | ") != -1){
					contentBuffer = contentBuffer.substring(0, contentBuffer.indexOf("<-Binary data follows-> | ")+"<-Binary data follows-> | ".length());
					found = true;
				} 

				// Further full chunks are appended until the marker appears. contentBuffer is
				// built from consecutive chunks from the start, so the marker index found in it is
				// used to cut the same prefix from s, the whole package decoded at once.
				while(progressPosition < testBuffer.length && !found){

					if(testBuffer.length - progressPosition >= bestLength){
						for(int u=0; u<bestLength; u++){
							buffer[u] = testBuffer[ (progressPosition + u) ];
						}
						progressPosition = progressPosition + bestLength;

						contentBuffer = contentBuffer + new String(buffer);
						String s = new String(testBuffer);
						
						if(contentBuffer.indexOf("<-Binary data follows-> | ") != -1){
							contentBuffer = s.substring(0, contentBuffer.indexOf("<-Binary data follows-> | ")+"<-Binary data follows-> | ".length());
							found = true;
							break;
						}
					} else {
						// The remaining part is shorter than a full chunk
						bestLength = testBuffer.length - progressPosition;
					}
				}

			}

			System.gc();

		} catch(Exception e){
			e.printStackTrace();
		}

		return contentBuffer;

	}


	/**
	 * Decodes the whole bundle and returns its text through the marker, or an empty string when
	 * there is no package name or no marker.
	 */
	private static String extractHeader(byte[] bundle){

		String contentBuffer = new String(bundle);
		String headerBlock = "";

		boolean headerMatch = false;

		for(int b=0; b<binaryHeaders.length; b++){
			if(contentBuffer.indexOf(binaryHeaders[b]) != -1){
				headerMatch = true;
				break;
			}
		}

		if(headerMatch){

			int firstBlockBorder = contentBuffer.indexOf("<-Binary data follows-> | ");
			if(firstBlockBorder != -1){
				headerBlock = contentBuffer.substring(0, firstBlockBorder+"<-Binary data follows-> | ".length());
			}
		}
		return headerBlock;
	}

	/**
	 * The header must contain the file-information marker, or indexOf gives -1 and substring
	 * throws. Splitting at each 'Filename: ' leaves the text before the first entry as piece 0,
	 * which is dropped, so each output holds one entry such as 'a.mp3, Size: 120 | '.
	 */
	private static String[] parseFileNames(String data){

		String fileInfo = data.substring(data.indexOf("<-File information follows-> | "), data.length());

		String fileEntries[] = TextUtils.splitString(fileInfo, "Filename: ");
		String output[] = new String[fileEntries.length-1];

		for(int d=1; d<fileEntries.length; d++){
			output[d-1] = fileEntries[d];
		}

		return output;
	}

	// Grab all filenames
	private static String[] parseNames(String[] filenames){

		// The name is the entry text up to its first comma, trimmed: 'a.mp3, Size: 120 | ' gives
		// 'a.mp3'.
		String[] names = new String[filenames.length];

		for(int n=0; n<filenames.length; n++){
			String[] thePart = TextUtils.splitString(filenames[n], ",");

			String fileName = thePart[0].trim();
			names[n] = fileName;
		}

		return names;

	}

	// Grab all filesizes
	private static int[] parseSizes(String[] filenames){

		int[] sizes = new int[filenames.length];

		for(int n=0; n<filenames.length; n++){
			// The size is the number between 'Size: ' and the next ' |' in the text after the
			// first comma: ' Size: 120 | ' gives 120.
			String[] thePart = TextUtils.splitString(filenames[n], ",");
			String filesize = thePart[1].trim();

			String filesizeString = filesize.substring(filesize.indexOf("Size: ")+"Size: ".length());
			filesizeString = filesizeString.substring(0, filesizeString.indexOf(" |"));
			int filesizeNumber = Integer.parseInt(filesizeString.trim());

			sizes[n] = filesizeNumber;
		}

		return sizes;

	}


	private void extractBytes(byte[] in, int offset, int[] sizes, String[] names){

		filesWritten = 0;

		if(MusicMate.getInstance().runningOnRms){
			writeFilesToStore(in, offset, sizes, names);
		} else {
			writeFilesToDisk(in, offset, sizes, names);
		}


	}

	private void writeFilesToDisk(byte[] in, int offset, int[] sizes, String[] names){

		try {

			// Make the directory first
			FileConnection fc = (FileConnection)Connector.open(outputDir);
			// A plain file with the directory's name is deleted and replaced by a directory; an
			// existing directory is reused as it is.
			if(fc.exists()){
				if(!fc.isDirectory()){
					fc.delete();
					fc.mkdir();
				}
			} else {
				fc.mkdir();
			}
			fc.close();

			// Fill the directory with files
			String file_name = "";
			// Entries lie back to back from offset in listed order, so each one starts at offset
			// plus the earlier sizes: offset 200 with sizes 120 and 8 gives bytes 200–319 and
			// 320–327.
			int readBytes = offset;
			totalFiles = names.length;

			for(int s=0; s<names.length; s++){

				// A rejected name still moves readBytes past its bytes, so later entries stay
				// aligned. It counts in totalFiles but not in filesWritten.
				if(!isWithinOutputDir(names[s])){
					readBytes += sizes[s];
					continue;
				}

				file_name = outputDir + "/" + names[s];
				byte[] file = new byte[sizes[s]];

				for(int b=0; b<sizes[s]; b++){
					file[b] = in[readBytes];
					readBytes++;
				}

				fc = (FileConnection)Connector.open(file_name);
				if(fc.exists()){
					fc.delete();
				}
				fc.create();
				OutputStream os = fc.openOutputStream();
				fc.close();

				os.write(file);
				os.close();

				filesWritten ++;
				listener.notifyListener(this, "UnpackUpdate");
				

			}

			// unpacked is set and UnpackFinished is sent only after the loop ends. An exception
			// skips both, so run keeps the package.
			unpacked = true;
			listener.notifyListener(this, "UnpackFinished");

		} catch (Exception e){
			e.printStackTrace();
		}

		System.gc();

	}

	/**
	 * Walks the entries the same way as writeFilesToDisk, but stores each one as a DataStore
	 * record named outputDir/name and creates no directory.
	 */
	private void writeFilesToStore(byte[] in, int offset, int[] sizes, String[] names){

		DataStore factory = DataStore.getInstance();

		String file_name = "";
		int readBytes = offset;
		totalFiles = names.length;

		for(int s=0; s<names.length; s++){

			if(!isWithinOutputDir(names[s])){
				readBytes += sizes[s];
				continue;
			}

			file_name = outputDir + "/" + names[s];
			byte[] file = new byte[sizes[s]];

			for(int b=0; b<sizes[s]; b++){
				file[b] = in[readBytes];
				readBytes++;
			}

			factory.store(file_name, file, true);

			filesWritten ++;
			listener.notifyListener(this, "UnpackUpdate");

		}

		unpacked = true;
		listener.notifyListener(this, "UnpackFinished");

	}


	private void extractPath(String path, int offset, int[] sizes, String[] names){

		filesWritten = 0;

		if(MusicMate.getInstance().runningOnRms){
			extractPathToStore(path, offset, sizes, names);
		} else {
			extractPathToDisk(path, offset, sizes, names);
		}


	}


	/**
	 * Reads the whole package through DataStore, then cuts the entries out as writeFilesToDisk
	 * does. If the read fails, allbytes stays empty, the first non-empty entry throws inside the
	 * try and no UnpackFinished is sent.
	 */
	private void extractPathToDisk(String path, int offset, int[] sizes, String[] names){

		DataStore factory = DataStore.getInstance();

		// Hit the file API and retrieve the whole thing
		// in bytes, then extract piece-wise as byte arrays

		byte allbytes[] = new byte[0];
		try {
			allbytes = factory.readFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Make the directory first
		try {

			FileConnection file_system = (FileConnection)Connector.open(outputDir);
			if(file_system.exists()){
				if(!file_system.isDirectory()){
					file_system.delete();
					file_system.mkdir();
				}
			} else {
				file_system.mkdir();
			}
			file_system.close();

			// Fill the directory with files
			String file_name = "";
			int readBytes = offset;
			totalFiles = names.length;

			for(int s=0; s<names.length; s++){

				if(!isWithinOutputDir(names[s])){
					readBytes += sizes[s];
					continue;
				}

				file_name = outputDir + "/" + names[s];
				byte[] file = new byte[sizes[s]];

				for(int b=0; b<sizes[s]; b++){
					file[b] = allbytes[readBytes];
					readBytes++;
				}

				file_system = (FileConnection)Connector.open(file_name);
				if(file_system.exists()){
					file_system.delete();
				}
				file_system.create();
				OutputStream os = file_system.openOutputStream();
				file_system.close();

				os.write(file);
				os.close();

				filesWritten ++;
				listener.notifyListener(this, "UnpackUpdate");

			}

			unpacked = true;
			listener.notifyListener(this, "UnpackFinished");

		} catch (Exception e){
			e.printStackTrace();
		}

		System.gc();

	}

	/**
	 * DataStore counterpart of extractPathToDisk: entries are cut from the fully read package and
	 * saved as records named outputDir/name.
	 */
	private void extractPathToStore(String path, int offset, int[] sizes, String[] names){

		DataStore factory = DataStore.getInstance();

		// Hit the file API and retrieve the whole thing
		// in bytes, then extract piece-wise as byte arrays

		byte allbytes[] = new byte[0];
		try {
			allbytes = factory.readFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fill the directory with files
		String file_name = "";
		int readBytes = offset;
		totalFiles = names.length;

		for(int s=0; s<names.length; s++){

			if(!isWithinOutputDir(names[s])){
				readBytes += sizes[s];
				continue;
			}

			file_name = outputDir + "/" + names[s];
			byte[] file = new byte[sizes[s]];

			for(int b=0; b<sizes[s]; b++){
				file[b] = allbytes[readBytes];
				readBytes++;
			}

			factory.store(file_name, file, true);

			filesWritten ++;
			fireEvent("UnpackUpdate");

		}

		unpacked = true;
		listener.notifyListener(this, "UnpackFinished");

		System.gc();

	}

	private void fireEvent(String typeOfEvent){
		listener.notifyListener(this, typeOfEvent);
	}

	/**
	 * Rejects empty names, names starting with either slash, and any segment, split at either
	 * slash, that is '..' or a percent-encoded form of it in any case. 'sub/../x' and 'a\%2E%2E'
	 * fail; 'a/b.txt' passes.
	 */
	private static boolean isWithinOutputDir(String name){
		if(name.length() == 0 || name.charAt(0) == '/' || name.charAt(0) == '\\') return false;
		int start = 0;
		// Letting i reach name.length() checks the last segment too, which has no slash after it.
		for(int i=0; i<=name.length(); i++){
			if(i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\'){
				String part = name.substring(start, i).toLowerCase();
				if(part.equals("..") || part.equals("%2e%2e") || part.equals(".%2e") || part.equals("%2e.")) return false;
				start = i+1;
			}
		}
		return true;
	}


	private int filesWritten;
	private double totalFiles;

	/**
	 * Divides written files by all listed entries, so skipped names keep it below 1. Before
	 * totalFiles is set it is 0.0, and 0 / 0.0 gives NaN.
	 */
	public final double getProgress(){
		return filesWritten / totalFiles;
	}


}
