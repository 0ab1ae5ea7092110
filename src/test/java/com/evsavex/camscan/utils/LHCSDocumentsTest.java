/*
 * Exercises LHCSDocuments through its public calls. Documents are appended with newDocument,
 * reordered with docMoveUp and docMoveDown, removed, then written with toJSONString and parsed
 * back with fromString. Files inside one document are added, moved and removed by index in the
 * same way. The helper names joins the docnames in stored order, so one string shows the order
 * after each step.
 */
package com.evsavex.camscan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 19: documents and files kept by index, moved and removed, and the JSON read and written. */
public class LHCSDocumentsTest {
    /**
     * The count comes straight from the jsdocs field's "documents" array, so it reflects what is
     * stored.
     */
    private static String names(LHCSDocuments docs) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < docs.jsdocs.getJSONArray("documents").length(); i++) {
            names.append(docs.getDocument(i).getString("docname"));
        }
        return names.toString();
    }

    @Test
    public void documentsAreAddedMovedRemovedAndWritten() throws Exception {
        LHCSDocuments docs = new LHCSDocuments();
        // Each newDocument returns the index it was appended at: 0, 1, 2.
        assertEquals(0, docs.newDocument("A", "a_thumb.jpg"));
        assertEquals(1, docs.newDocument("B", "b_thumb.jpg"));
        assertEquals(2, docs.newDocument("C", "c_thumb.jpg"));
        // Moving up goes toward the end: A at 0 swaps with B and returns its new index 1, giving
        // BAC.
        assertEquals(1, docs.docMoveUp(0));
        assertEquals("BAC", names(docs));
        // The last index cannot move up, so -1 comes back and the order stays; moving C down from
        // 2 returns 1, giving BCA.
        assertEquals(-1, docs.docMoveUp(2));
        assertEquals(1, docs.docMoveDown(2));
        assertEquals("BCA", names(docs));
        assertEquals(-1, docs.docMoveDown(0));
        // removeDocument returns the removed object, and null for an index past the end.
        assertEquals("C", docs.removeDocument(1).getString("docname"));
        assertNull(docs.removeDocument(5));
        assertEquals("BA", names(LHCSDocuments.fromString(docs.toJSONString())));
    }

    @Test
    public void filesAreAddedMovedAndRemoved() throws Exception {
        LHCSDocuments docs = LHCSDocuments.fromString("{\"documents\":[{\"docname\":\"A\",\"docthumb\":\"t\",\"files\":[]}]}");
        assertEquals(0, docs.newFile(0, "1_img.jpg", "1_src.jpg"));
        assertEquals(1, docs.newFile(0, "2_img.jpg", "2_src.jpg"));
        // fileMoveUp(0, 0) moves file 0 of document 0 to index 1. A file that cannot move gives
        // -2, and a document index out of range (3 or -1) gives -1.
        assertEquals(1, docs.fileMoveUp(0, 0));
        assertEquals("2_img.jpg", docs.getFile(0, 0).getString("filename"));
        assertEquals(-2, docs.fileMoveUp(0, 1));
        assertEquals(-1, docs.fileMoveUp(3, 0));
        assertEquals(0, docs.fileMoveDown(0, 1));
        assertEquals(-2, docs.fileMoveDown(0, 0));
        assertEquals(-1, docs.fileMoveDown(-1, 1));
        assertEquals("1_src.jpg", docs.removeFile(0, 0).getString("srcname"));
        assertNull(docs.removeFile(0, 4));
        assertEquals("2_img.jpg", docs.getFile(0, 0).getString("filename"));
    }
}
