/*
 * Draws a running header as each PDF page starts: the cabecera text at top left and the page
 * number at top right, in 10-point Courier. TextToPdfConverter sets both fields before it opens
 * the document.
 */
package com.qualadex.Text2PDF;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;

public class HeaderFooterPageEvent extends PdfPageEventHelper {
	String cabecera;
	boolean bHorizontal;

	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		BaseFont courier = null;
		try {
			courier = BaseFont.createFont("Courier", BaseFont.CP1252, true);
		} catch (DocumentException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Font myfont = new Font(courier);
		myfont.setStyle(Font.NORMAL);
		myfont.setSize(10);
		// Coordinates are points from the bottom-left corner. Landscape A4 is 842 by 595, so y 550
		// is near the top and x 780 is near the right edge. Portrait A4 is 595 by 842, hence y 800
		// and x 550.
		if (bHorizontal)
		{
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_LEFT, new Phrase(cabecera, myfont), 35,550,0);
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_RIGHT,
					new Phrase(String.valueOf(document.getPageNumber()), myfont), 780,550, 0);
		}
		else
		{
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_LEFT, new Phrase(cabecera, myfont), 35,800,0);
			ColumnText.showTextAligned(writer.getDirectContent(),
					Element.ALIGN_RIGHT,
					new Phrase(String.valueOf(document.getPageNumber()), myfont), 550,800, 0);
		}
		
		// Page one gets its two blank lines from convert; later pages get them here, so body text
		// starts below the header.
		if (document.getPageNumber() > 1)
		{
			try {
				document.add(new Paragraph("\n\n"));
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
}
