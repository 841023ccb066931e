package com.qualadex.Text2PDF;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the converters: keeps the streams and the page options, and closes both streams when
 * the conversion is finished and closeStreamsWhenComplete is set.
 */
public abstract class Converter {
	protected InputStream inStream;
	protected OutputStream outStream;
	protected boolean bHorizontal;
	protected String cabecera;
	protected boolean showMessages;
	protected boolean closeStreamsWhenComplete;

	public Converter(InputStream inStream, OutputStream outStream,
			boolean bHorizontal, String cabecera, boolean showMessages, boolean closeStreamsWhenComplete) {
		this.inStream = inStream;
		this.outStream = outStream;
		this.bHorizontal = bHorizontal;
		this.cabecera = cabecera;
		this.showMessages = showMessages;
		this.closeStreamsWhenComplete = closeStreamsWhenComplete;
	}

	public abstract void convert() throws Exception;

	public void finished() throws IOException {
		if (closeStreamsWhenComplete) {
			inStream.close();
			outStream.close();
		}
	}
}
