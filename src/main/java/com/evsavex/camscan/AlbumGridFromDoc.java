package com.evsavex.camscan;

/**
 * The same picker, opened from a document: confirm adds the picked photos to that document.
 */
public class AlbumGridFromDoc extends AlbumGridFromMain {
    @Override
    protected Class<?> confirmTarget() {
        return DocPage.class;
    }
}
