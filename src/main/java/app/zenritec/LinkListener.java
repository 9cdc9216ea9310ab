/*
 * Callback contract that receives one PDF link area to act on.
 */
package app.zenritec;

import app.pdf.render.PdfLinkArea;

public interface LinkListener {

    void handle(PdfLinkArea linkArea);

}
