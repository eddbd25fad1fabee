/*
 * Opens the PDF viewer with an intent that carries a title and a URL under the media base. It
 * checks the action bar title and waits for the progress view to hide. It then reads the file
 * written to the cache directory and checks that the home button finishes the screen.
 */
package com.obralia.template.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obralia.template.AppTestCase;
import com.obralia.template.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/**
 * An open_link row with a PDF: the viewer downloads the document under its title. (Its
 * pages are drawn by the platform's PdfRenderer, which has no native side under Robolectric.)
 */
public class ViewPDFActivityTest extends AppTestCase {

    @Test
    public void downloadsTheDocumentUnderItsTitleAndUpFinishes() throws Exception {
        Intent intent = new Intent().putExtra("title", "Menu (PDF)").putExtra("url", Connector.API_MEDIA + "/media/docs/menu.pdf");
        ViewPDFActivity activity = Robolectric.buildActivity(ViewPDFActivity.class, intent).setup().get();
        assertEquals("Menu (PDF)", activity.getSupportActionBar().getTitle());
        // The progress view going to GONE is the only sign the test waits on for the download to
        // end.
        waitUntil(() -> activity.findViewById(R.id.pdfProgress).getVisibility() == View.GONE);
        // The document is always written to the cache directory under this fixed name, whatever
        // the title.
        byte[] pdf = Files.readAllBytes(new File(activity.getCacheDir(), "view_pdf.pdf").toPath());
        // ISO-8859-1 maps each byte to exactly one character, so the first four bytes compare
        // directly with the PDF signature.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));

        // The home item is the action bar's up button, and clicking it must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
