/*
 * Renders the whole input text as one justified paragraph of 8.5-point Courier on A4 pages,
 * rotated for landscape. HeaderFooterPageEvent draws the cabecera and page numbers on each page.
 * The stream and option fields come from the Converter superclass.
 */
package com.qualadex.Text2PDF;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class TextToPdfConverter extends Converter {


	public TextToPdfConverter(InputStream inStream, OutputStream outStream,
			boolean bHorizontal, String cabecera, boolean showMessages, boolean closeStreamsWhenComplete) {
		super(inStream, outStream, bHorizontal, cabecera, showMessages, closeStreamsWhenComplete);
	}

	@Override
	public void convert() throws Exception {
		Document pdfDoc;
		if (bHorizontal)
		{
			pdfDoc = new Document(PageSize.A4.rotate());
		}
		else
			pdfDoc = new Document(PageSize.A4);
		PdfWriter pdfwr = PdfWriter.getInstance(pdfDoc, outStream);
		pdfwr.setPdfVersion(PdfWriter.PDF_VERSION_1_7);
		HeaderFooterPageEvent event = new HeaderFooterPageEvent();
		event.cabecera = cabecera;
		event.bHorizontal = bHorizontal;
		// Registered before open, so the first page gets its header too.
		pdfwr.setPageEvent(event);
		pdfDoc.open();

		BaseFont courier = BaseFont.createFont("Courier", BaseFont.CP1252, true);
		Font myfont = new Font(courier);
		myfont.setStyle(Font.NORMAL);
		myfont.setSize(8.5f);
		// Leading blank lines keep page one's text below the header; the event adds them for later
		// pages.
		pdfDoc.add(new Paragraph("\n\n"));
		// Reads the entire input into memory using the platform default charset.
		String strText = IOUtils.toString(inStream);
		if (strText != null) {
			Paragraph para = new Paragraph(strText, myfont);
			para.setAlignment(Element.ALIGN_JUSTIFIED);
			pdfDoc.add(para);
		}
		pdfDoc.close();
		pdfwr.close();
	}
}
