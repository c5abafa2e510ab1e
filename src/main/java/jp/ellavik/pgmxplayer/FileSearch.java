/*
 * Walks directory trees for files whose extension is pgmx or mkv, ignoring case, and whose name
 * contains a pattern. execute runs the walk on the calling thread. The status methods and abort
 * synchronize on _lock, so another thread can poll or cancel while it runs. Directory links are
 * resolved through the native readlink, so each real directory is entered at most once. An aborted
 * search yields null.
 */
package jp.ellavik.pgmxplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class FileSearch {
	static {
		// Supplies the native readlink implementation.
		System.loadLibrary("PGMXPlayerCore");
	}
	/**
	 * The start target is at depth 0, so directories at depths 0 through 9 are listed and any at
	 * depth 10 are not.
	 */
	private final int MaxNestCount = 10;
	private class Worker{
		/**
		 * files collects the matches, dirs holds the start targets and the resolved real paths
		 * already entered, and linkpaths caches each resolved link path.
		 */
		public ArrayList<File> files = new ArrayList<File>();
		public ArrayList<String> dirs = new ArrayList<String>();
		public HashMap<String, String> linkpaths = new HashMap<String, String>(); 
	}
	
	
	public interface ProgressCallback{
		void progress(String targetPath);
	}
	
	private Object _lock = new Object();
	public boolean isRunning(){
		synchronized(_lock){
			return _running;
		}
	}
	public boolean isRequestedAbort(){
		synchronized(_lock){
			return _requestedAbort;
		}
	}
	public ArrayList<File> getResult(){
		synchronized(_lock){
			return _result;
		}
	}
	public void clearResult(){
		synchronized(_lock){
			// While a search runs this does nothing, so a running search's state is never reset.
			if (_running)
				return;
			_result = null;
			_requestedAbort = false;
		}
	}
	
	private ArrayList<File> _result = null;
	private boolean _running = false;
	private boolean _requestedAbort = false;
	
	
	/**
	 * Returns null at once if a search is already running, and null after the walk if abort was
	 * requested; otherwise it returns the list, which getResult then also returns.
	 */
	public ArrayList<File> execute(Iterable<String> startTargets, String patternText, ProgressCallback progress){
		synchronized(_lock){
			if (_running)
				return null;
			_running = true;
			_requestedAbort = false;
			_result = null;
		}
		
		try{
			Worker worker = new Worker();
			for (String target : startTargets){
				// A target already visited under an earlier one is not listed again.
				if (target != null && !worker.dirs.contains(target)) {
					worker.dirs.add(target);
					executeInternal(new File(target), patternText, 0, worker, progress);
				}
			}
			synchronized(_lock){
				// An abort discards the partial list.
				if (_requestedAbort)
					worker.files = null;
				_result = worker.files;
				_running = false;
				return worker.files;
			}
		}
		catch(Exception ex){
			// On failure the search is marked aborted and no longer running, so the next execute
			// can start again.
			synchronized(_lock){
				_running = false;
			}
			abort();
			throw ex;
		}
	}
		
	private void executeInternal(File targetFile, String patternText, int nestCount, Worker worker, ProgressCallback progress){
		// The abort flag is checked on entry and before each entry, so a cancel takes effect at
		// the next directory or file.
		if (isRequestedAbort())
			return;
		if (targetFile == null)
			return;
		if (!targetFile.isDirectory())
			return;
		if (nestCount >= MaxNestCount)
			return;
        
		// Receives each directory's path as its listing starts.
		if (progress != null)
			progress.progress(targetFile.getAbsolutePath());

		//ファイル一覧を取得
        File[] files = targetFile.listFiles(); 
        // listFiles gives null when the directory cannot be read.
        if (files == null)
        	return;
        
        //ループ
		for (File file : files) {
			if (isRequestedAbort())
				return;
            if (file.isDirectory()) {
            	//ディレクトリ処理
				String linkPath = file.getAbsolutePath();
            	String realPath = null;
            	// A link path resolved earlier in this search reuses its cached real path.
            	if (worker.linkpaths.containsKey(linkPath))
            		realPath = worker.linkpaths.get(linkPath);
            	else{
    				realPath = getRealPath(linkPath, worker);
    				if ((realPath != null) && (linkPath != realPath)){
    					worker.linkpaths.put(linkPath, realPath);
    				}
    				else{
    					//既にわかっているのリンクのパスを使う
        				for (Map.Entry<String, String> entry : worker.linkpaths.entrySet()) {
    						// When this path is not itself a link, a known link prefix is swapped
    						// for its target, so a directory reached through a link maps to its
    						// real location. The prefix must end at a separator, so a sibling
    						// whose name only begins with the link's name is not mapped.
    						if (linkPath.indexOf(entry.getKey() + File.separator) == 0){
    							realPath = entry.getValue() + linkPath.substring(entry.getKey().length());
    							break;
    						}
        				}
    				}
            	}
            	if (realPath == null)
            		continue;
            	boolean skip = false;
				// Comparing real paths means a link loop or two links to one directory are walked
				// only once.
				for (String data : worker.dirs) {
					if (realPath.equals(data)) {
						skip = true;
						break;
					}
				}
				if (!skip) {
					worker.dirs.add(realPath);
					executeInternal(file, patternText, nestCount+1, worker, progress);
				}
            } else {
            	//ファイル処理
				String filename = file.getName();
				String extension = getExtension(filename);
				if (extension == null)
					continue;
				// Case is ignored, so "Show.PGMX" passes. Only text after the last dot counts, so
				// "a.pgmx.bak" fails.
				if ((0 != extension.compareToIgnoreCase("pgmx")) && (0 != extension.compareToIgnoreCase("mkv")))
					continue;
				// A null or empty pattern matches every name; otherwise the match is a
				// case-insensitive substring test.
				if (!(patternText == null || (patternText.length() == 0) || filename.toLowerCase().contains(patternText.toLowerCase())))
					continue;
				worker.files.add(file);
            }
		}
	}
	private static String getExtension(String fname) {
		if (fname == null)
			return null;
		int point = fname.lastIndexOf(".");
		// A name without a dot gives null and is skipped; "name." gives "", which matches neither
		// extension.
		return (point != -1) ? fname.substring(point + 1): null;
	}
	public void abort(){
		synchronized(_lock){
			_requestedAbort = true;
		}
	}

	
	/**
	 * Follows the chain of links until readlink returns null or the same string, then returns the
	 * last path reached. Null is returned only when path is null from the start.
	 */
	private static String getRealPath(String path, Worker worker){
		while(path != null){
			String readPath = readlink(path);
			if (readPath == null)
				return path;
			if (path == readPath)
				return path;
			path = readPath;
		}
		return null;
	}
	private static native String readlink(String path);
}
