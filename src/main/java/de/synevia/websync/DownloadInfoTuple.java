package de.synevia.websync;

/**
 * One download: the URL to fetch and where to store it. The folder is joined to the filename
 * without a separator, so it has to end with one.
 */
public class DownloadInfoTuple {

	private String url;
	private String folder;
	private String filename;

	public DownloadInfoTuple(String url, String folder, String filename){
		this.url = url;
		this.folder = folder;
		this.filename = filename;
	}

	public String getUrl(){
		return url;
	}

	public String getFolder(){
		return folder;
	}

	public String getFilename(){
		return filename;
	}
}
