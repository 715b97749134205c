package com.draterio.scanit10.cloud;

import com.draterio.apputils.CloudResource;

/**
 * Data to store a blob which has been converted from a Blob to a String and Base64 encoded.
 * 
 *
 */
public class Blob extends CloudResource {
	/**
	 * The first three fields match, in order, the three parts of a signature reference key.
	 */
	public int captureSessionId;
	public int captureSessionLineNo;
	public int blobId;
	public String contentType;
	public int mediaItemId;
	/**
	 * Base64 text; SignatureActivity decodes it with Base64.DEFAULT.
	 */
	public String blob;
}
