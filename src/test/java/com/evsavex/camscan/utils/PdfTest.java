/*
 * Drives export end to end. DocPage's out menu item builds newPDF.pdf from the document's pages
 * and shows a Choose dialog, whose positive button then shares or views the file. PDFSettings and
 * PDFsize pick the direction and paper used by the next export. PdfPacker is called directly to
 * check its page-size options and return codes. Each PDF is checked by reading its MediaBox
 * entries as text, so sizes are compared in points with small tolerances.
 */
package com.evsavex.camscan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavex.camscan.DocPage;
import com.evsavex.camscan.Fixtures;
import com.evsavex.camscan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17, 18 and 20: export with share or open, the PDF settings, and PdfPacker's options. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Fixtures.root();
        // The PDFSettings choices are static fields, so they are reset here or one test's paper
        // choice would shape another test's export.
        PDFSettings.size = null;
        PDFSettings.selectedDirectionIndex = 0;
        String doc = "{\"docname\":\"Pages\",\"docthumb\":\"\",\"files\":[";
        int[][] sizes = {{200, 100}, {100, 200}, {150, 150}};
        for (int i = 0; i < sizes.length; i++) {
            // The three blue pages are 200x100, 100x200 and 150x150, listed in that order as one
            // document.
            String page = Fixtures.jpeg(new File(root, i + "_img.jpg"), sizes[i][0], sizes[i][1], Color.BLUE);
            doc += (i > 0 ? "," : "") + "{\"filename\":\"" + page + "\",\"srcname\":\"\"}";
        }
        Fixtures.config(root, doc + "]}");
    }

    /** The width and height of each page, in the order of the file. */
    static List<float[]> pages(File pdf) throws Exception {
        // Each match is one page box with origin 0.0 0.0: group 1 is the width, group 2 the
        // height, read in file order.
        Matcher box = Pattern.compile("/MediaBox \\[0\\.0 0\\.0 ([\\d.]+) ([\\d.]+)\\]").matcher(Fixtures.read(pdf));
        List<float[]> pages = new ArrayList<float[]>();
        while (box.find()) {
            pages.add(new float[]{Float.parseFloat(box.group(1)), Float.parseFloat(box.group(2))});
        }
        return pages;
    }

    private DocPage open() {
        return Robolectric.buildActivity(DocPage.class, new Intent().putExtra("docIndex", 0)).setup().get();
    }

    /** Menu out, then the Choose dialog once the worker is done. */
    private AlertDialog export(final DocPage page) throws Exception {
        Fixtures.menu(page, R.id.doc_toolbar, R.id.out);
        // The worker counts as done once the page's status flag is set and the latest dialog is no
        // longer the progress one, which is then taken as Choose.
        Fixtures.await(() -> page.status && ShadowDialog.getLatestDialog() != page.progress);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choose.isShowing());
        return choose;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    @Test
    public void exportWritesThePagesInOrderThenSharesOrOpens() throws Exception {
        DocPage page = open();
        confirm(export(page));
        List<float[]> pages = pages(new File(root, "newPDF.pdf"));
        assertEquals(3, pages.size());
        // With no paper chosen, each page is 595 wide and its height follows the image: 200x100
        // gives 595*100/200 = 297.5, 100x200 gives 1190, and 150x150 gives 595.
        float[] heights = {297.5f, 1190f, 595f};
        for (int i = 0; i < 3; i++) {
            assertEquals(595f, pages.get(i)[0], 0.1f);
            assertEquals(heights[i], pages.get(i)[1], 0.5f);
        }
        // The default choice shares: an ACTION_SEND of application/pdf, wrapped in a chooser, with
        // the file's Uri as the stream.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(new File(root, "newPDF.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        AlertDialog choose = export(page);
        // Picking item 1 makes the positive button open the file with ACTION_VIEW instead.
        choose.getListView().performItemClick(null, 1, 1);
        confirm(choose);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.fromFile(new File(root, "newPDF.pdf")), view.getData());

        // With activity checks on, starting an intent that nothing resolves throws, and export
        // reports it with a toast. One toast in total shows that the earlier share and view raised
        // none.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        confirm(export(page));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aFailedExportAfterAGoodOneClosesTheProgressAndOffersNoPdf() throws Exception {
        final DocPage page = open();
        // The first export is cancelled, then the config is made unreadable so the second worker
        // fails.
        export(page).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Fixtures.config(root, "not a document");
        Fixtures.menu(page, R.id.doc_toolbar, R.id.out);
        Fixtures.await(() -> !page.progress.isShowing());
        // The progress dialog closes and is still the latest dialog, so no Choose dialog was
        // offered.
        assertTrue(ShadowDialog.getLatestDialog() == page.progress);
    }

    @Test
    public void settingsChooseDirectionAndPaperForTheNextExport() throws Exception {
        DocPage page = open();
        Fixtures.menu(page, R.id.doc_toolbar, R.id.pdf_settings);
        PDFSettings settings = Robolectric.buildActivity(PDFSettings.class, shadowOf(page).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.txt1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Choosing item 2 in the direction dialog puts that item's text in the dir label.
        assertEquals(settings.dirItem[2], ((TextView) settings.findViewById(R.id.dir)).getText().toString());

        settings.findViewById(R.id.txt2).performClick();
        ShadowActivity.IntentForResult forSize = shadowOf(settings).getNextStartedActivityForResult();
        PDFsize sizes = Robolectric.buildActivity(PDFsize.class, forSize.intent).setup().get();
        ListView list = (ListView) sizes.findViewById(R.id.size_list);
        list.performItemClick(null, 0, 0);
        // Clicking row 0 and then row 4 leaves only row 4 checked, so the list keeps a single
        // paper choice.
        list.performItemClick(null, 4, 4);
        assertTrue(((CheckBox) list.getAdapter().getView(4, null, list).findViewById(R.id.size_checkbox)).isChecked());
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.size_checkbox)).isChecked());
        sizes.findViewById(R.id.confirm).performClick();
        // The result is handed over by hand, since these activities were built separately and
        // Robolectric does not route it between them.
        shadowOf(settings).receiveResult(forSize.intent, shadowOf(sizes).getResultCode(), shadowOf(sizes).getResultIntent());
        TextView label = (TextView) settings.findViewById(R.id.size);
        assertEquals("B5 17.6cm*25.0cm", label.getText().toString());

        settings.findViewById(R.id.txt2).performClick();
        forSize = shadowOf(settings).getNextStartedActivityForResult();
        sizes = Robolectric.buildActivity(PDFsize.class, forSize.intent).setup().get();
        // Back closes the size list with RESULT_CANCELED, and the label keeps the B5 choice.
        sizes.findViewById(R.id.back_to_setting).performClick();
        assertTrue(sizes.isFinishing());
        shadowOf(settings).receiveResult(forSize.intent, shadowOf(sizes).getResultCode(), shadowOf(sizes).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sizes).getResultCode());
        assertEquals("B5 17.6cm*25.0cm", label.getText().toString());
        settings.findViewById(R.id.back_to_page).performClick();
        assertTrue(settings.isFinishing());

        // The PDF is written before the Choose dialog shows, so its sizes can be read without
        // confirming.
        export(page);
        List<float[]> pages = pages(new File(root, "newPDF.pdf"));
        // With direction item 2 and B5, the first page is 25*72/2.54 ≈ 708.7 points wide. Its
        // height is half that, following the 200x100 image.
        assertEquals(25.0f * 72 / 2.54f, pages.get(0)[0], 0.1f);
        assertEquals(25.0f * 72 / 2.54f / 2, pages.get(0)[1], 0.5f);
    }

    private PdfPacker packer(int option, int... sizes) throws Exception {
        PdfPacker packer = new PdfPacker();
        packer.setPageSize(600, 842);
        packer.setPageSizeOpt(option);
        // Sizes come as width and height pairs, and each image is named after the even index. The
        // first is p0.jpg, which the later packer in the same test reuses.
        for (int i = 0; i < sizes.length; i += 2) {
            packer.addImage(Fixtures.jpeg(new File(root, "p" + i + ".jpg"), sizes[i], sizes[i + 1], Color.GREEN));
        }
        return packer;
    }

    @Test
    public void fixStacksImagesOnFixedPagesAndGivesATallOneItsOwn() throws Exception {
        File pdf = new File(root, "fix.pdf");
        // Five images give a return of 5 but only four pages. Every page keeps the set 600x842
        // size instead of following an image.
        assertEquals(5, packer(PdfPacker.PAGE_SIZE_OPT_FIX, 600, 300, 600, 300, 600, 400, 300, 1000, 600, 100).generatePdfFile(pdf.getPath()));
        List<float[]> pages = pages(pdf);
        assertEquals(4, pages.size());
        for (float[] size : pages) {
            assertEquals(600f, size[0], 0.1f);
            assertEquals(842f, size[1], 0.1f);
        }
        PdfPacker missingFirst = new PdfPacker();
        missingFirst.setPageSizeOpt(PdfPacker.PAGE_SIZE_OPT_FIX);
        missingFirst.addImage(new File(root, "gone.jpg").getPath());
        missingFirst.addImage(new File(root, "p0.jpg").getPath());
        // The unreadable first path is skipped, so only p0.jpg counts; this works with no
        // setPageSize call.
        assertEquals(1, missingFirst.generatePdfFile(pdf.getPath()));
    }

    @Test
    public void scaleGivesEachImageAWholePage() throws Exception {
        File pdf = new File(root, "scale.pdf");
        assertEquals(2, packer(PdfPacker.PAGE_SIZE_OPT_SCALE, 100, 300, 300, 100).generatePdfFile(pdf.getPath()));
        List<float[]> pages = pages(pdf);
        assertEquals(2, pages.size());
        // Each image gets a page of its own, and the second page takes the set height of 842.
        assertEquals(842f, pages.get(1)[1], 0.1f);
    }

    @Test
    public void errorReturns() throws Exception {
        File pdf = new File(root, "err.pdf");
        PdfPacker missing = packer(PdfPacker.PAGE_SIZE_OPT_AUTO, 100, 200);
        missing.addImage(new File(root, "gone.jpg").getPath());
        // The return counts the images written, so the missing path leaves one image on one page.
        assertEquals(1, missing.generatePdfFile(pdf.getPath()));
        assertEquals(1, pages(pdf).size());

        // An empty packer returns 0 and creates no file.
        assertEquals(0, new PdfPacker().generatePdfFile(new File(root, "none.pdf").getPath()));
        assertFalse(new File(root, "none.pdf").exists());
        PdfPacker noWidth = packer(PdfPacker.PAGE_SIZE_OPT_AUTO, 100, 200);
        noWidth.setPageSize(0, 842);
        // A zero page width returns PAGE_SIZE_ERROR. An output path under a directory that does
        // not exist returns -1.
        assertEquals(PdfPacker.PAGE_SIZE_ERROR, noWidth.generatePdfFile(pdf.getPath()));
        assertEquals(-1, packer(PdfPacker.PAGE_SIZE_OPT_AUTO, 100, 200).generatePdfFile(new File(root, "no/such/dir.pdf").getPath()));
    }
}
