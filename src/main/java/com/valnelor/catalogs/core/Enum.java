/*
 * Groups three enums, SizeType, ImageType and DownloadStatus, that map their constants to small
 * short codes and back. Each constant stores its code, and getValue and toShort both return it.
 * fromShort turns a code back into its constant and returns null for a code that matches none, so
 * callers need to handle null.
 */
package com.valnelor.catalogs.core;

public class Enum {
	public enum SizeType
	{
		thumb((short)1),
		full((short)2);
		
	    private final short value;
	    
	    private SizeType(short value)
	    {
	        this.value = value;
	    }

	    public short getValue()
	    {
	        return value;
	    }

	    /**
	     * Example: fromShort(2) gives full, and fromShort(0) gives null.
	     */
	    public static SizeType fromShort(short value)
	    {
	        switch (value)
	        {
	            case 1:
	                return thumb;
	            case 2:
	                return full;
	        }

	        return null;
	    }
	    
	    public short toShort()
	    {
	        switch (this)
	        {
	            case thumb:
	                return (short) 1;
	                
	            case full:
	                return (short) 2;
	        }
	        
	        return -1;
	    }
	}
	
	public enum ImageType
	{
		document((short)1),
		page((short)2);
		
	    private final short value;
	    
	    private ImageType(short value)
	    {
	        this.value = value;
	    }

	    public short getValue()
	    {
	        return value;
	    }

	    public static ImageType fromShort(short value)
	    {
	        switch (value)
	        {
	            case 1:
	                return document;
	            case 2:
	                return page;
	        }

	        return null;
	    }
	    
	    public short toShort()
	    {
	        switch (this)
	        {
	            case document:
	                return (short) 1;
	                
	            case page:
	                return (short) 2;
	        }
	        
	        return -1;
	    }
	}
	
	/**
	 * Tracks a thumbnail's download. The adapters start a download only from not_downloaded and
	 * set downloading while it runs. A success moves the status to downloaded, and a failure moves
	 * it back to not_downloaded.
	 */
	public enum DownloadStatus
	{
		not_downloaded((short)1),
		downloading((short)2),
		downloaded((short)3);
		
	    private final short value;
	    
	    private DownloadStatus(short value)
	    {
	        this.value = value;
	    }

	    public short getValue()
	    {
	        return value;
	    }

	    /**
	     * Codes 1, 2 and 3 map to not_downloaded, downloading and downloaded; any other code gives
	     * null.
	     */
	    public static DownloadStatus fromShort(short value)
	    {
	        switch (value)
	        {
	            case 1:
	                return not_downloaded;
	                
	            case 2:
	                return downloading;
	                
	            case 3:
	                return downloaded;
	        }

	        return null;
	    }
	    
	    public short toShort()
	    {
	        switch (this)
	        {
	            case not_downloaded:
	                return (short) 1;
	                
	            case downloading:
	                return (short) 2;
	                
	            case downloaded:
	                return (short) 3;
	        }
	        
	        return -1;
	    }
	}
}
