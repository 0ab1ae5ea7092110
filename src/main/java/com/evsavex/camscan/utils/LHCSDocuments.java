/*
 * Keeps an ordered list of documents, each with a name, a thumbnail and an ordered list of files
 * holding a filename and a srcname, as one JSON tree under the key "documents". The index values
 * that the add methods return are array positions, so they shift whenever a remove or move method
 * runs. toJSONString serialises the tree and fromString rebuilds an instance from that text.
 */
package com.evsavex.camscan.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LHCSDocuments
{
	protected JSONObject jsdocs = new JSONObject();

	public LHCSDocuments() throws JSONException {
		jsdocs.put("documents",new JSONArray());
	}

	/**
	 * Appends at the end and returns the new position; for example, adding to a tree with two
	 * documents returns 2.
	 */
	public int newDocument(String docname,String docthumb) throws JSONException {
		JSONObject jsdoc = new JSONObject();
		jsdoc.put("docname",docname);
		jsdoc.put("docthumb",docthumb);
		JSONArray jsfiles = new JSONArray();
		jsdoc.put("files",jsfiles);
		JSONArray jsdocarr = jsdocs.getJSONArray("documents");
		jsdocarr.put(jsdoc);
		return jsdocarr.length()-1;
	}
	
	/**
	 * docindex must name an existing document, or getJSONObject throws JSONException; the return
	 * value is the file's new position within that document.
	 */
	public int newFile(int docindex,String filename,String srcname) throws JSONException {
		JSONObject jsobj = new JSONObject();
		jsobj.put("filename",filename);
		jsobj.put("srcname",srcname);
		JSONArray jsfiles = jsdocs.getJSONArray("documents").getJSONObject(docindex).getJSONArray("files");
		jsfiles.put(jsobj);
		return jsfiles.length()-1;
	}
	
	public JSONObject getDocument(int docindex) throws JSONException {
		JSONArray jsdocarr = (JSONArray) jsdocs.get("documents");
		return jsdocarr.getJSONObject(docindex);
	}
	
	public JSONObject getFile(int docindex,int findex) throws JSONException {
		return jsdocs.getJSONArray("documents").getJSONObject(docindex).getJSONArray("files").getJSONObject(findex);
	}
	/**
	 * Rebuilds the files array without position findex and stores it back, so every later file
	 * moves down one index. It returns the removed object, or null when findex is out of range, in
	 * which case the list is copied unchanged.
	 */
	public JSONObject removeFile(int docindex,int findex) throws JSONException {
		JSONArray files = jsdocs.getJSONArray("documents").getJSONObject(docindex).getJSONArray("files");
		JSONArray newfiles = new JSONArray();
		JSONObject retobj = null;
		for(int i=0; i<files.length(); i++) {
			if(i==findex) {
				retobj = files.getJSONObject(i);
			} else {
				newfiles.put(files.get(i));
			}
		}
		jsdocs.getJSONArray("documents").getJSONObject(docindex).put("files",newfiles);
		return retobj;
	}
	/**
	 * Works like removeFile on the top-level array, and later documents shift down one index.
	 */
	public JSONObject removeDocument(int docindex) throws JSONException {
		JSONArray documents = jsdocs.getJSONArray("documents");
		JSONArray newdocuments = new JSONArray();
		JSONObject retobj = null;
		for(int i=0; i<documents.length(); i++) {
			if(i==docindex) {
				retobj = documents.getJSONObject(i);
			} else {
				newdocuments.put(documents.get(i));
			}
		}
		jsdocs.put("documents",newdocuments);
		return retobj;
	}
	/**
	 * Swaps the document with the one at docindex+1 and returns its new index. Valid input runs
	 * from 0 to length-2; for example, with 3 documents, index 1 returns 2 and index 2 returns -1.
	 */
	public int docMoveUp(int docindex) throws JSONException {
		JSONArray documents = jsdocs.getJSONArray("documents");
		if(docindex<0 || docindex>=documents.length()-1) {
			return -1;
		}
		JSONObject tdoc = documents.getJSONObject(docindex);
		documents.put(docindex,documents.getJSONObject(docindex+1));
		documents.put(docindex+1,tdoc);
		return docindex+1;
	}
	/**
	 * Swaps the document with the one at docindex-1; valid input runs from 1 to length-1, and any
	 * other value returns -1 without a change.
	 */
	public int docMoveDown(int docindex) throws JSONException {
		JSONArray documents = jsdocs.getJSONArray("documents");
		if(docindex<1 || docindex>=documents.length()) {
			return -1;
		}
		JSONObject tdoc = documents.getJSONObject(docindex);
		documents.put(docindex,documents.getJSONObject(docindex-1));
		documents.put(docindex-1,tdoc);
		return docindex-1;
	}
	/**
	 * Returns -1 for a bad document index and -2 for a bad file index or for the last file;
	 * otherwise it swaps with fileindex+1 and returns that index.
	 */
	public int fileMoveUp(int docindex,int fileindex) throws JSONException {
		JSONArray documents = jsdocs.getJSONArray("documents");
		if(docindex<0 || docindex>=documents.length()) {
			return -1;
		}
		JSONArray files = documents.getJSONObject(docindex).getJSONArray("files");
		if(fileindex<0 || fileindex>=files.length()-1) {
			return -2;
		}
		JSONObject file = files.getJSONObject(fileindex);
		files.put(fileindex,files.getJSONObject(fileindex+1));
		files.put(fileindex+1,file);
		return fileindex+1;
	}
	/**
	 * Mirrors fileMoveUp, but swaps with fileindex-1, accepts indexes 1 to length-1 and returns
	 * the lower index.
	 */
	public int fileMoveDown(int docindex,int fileindex) throws JSONException {
		JSONArray documents = jsdocs.getJSONArray("documents");
		if(docindex<0 || docindex>=documents.length()) {
			return -1;
		}
		JSONArray files = documents.getJSONObject(docindex).getJSONArray("files");
		if(fileindex<1 || fileindex>=files.length()) {
			return -2;
		}
		JSONObject file = files.getJSONObject(fileindex);
		files.put(fileindex,files.getJSONObject(fileindex-1));
		files.put(fileindex-1,file);
		return fileindex-1;
	}

	/**
	 * The parsed object replaces the empty tree wholesale and is not checked for a "documents"
	 * key, so later calls throw JSONException if the text lacks it.
	 */
	public static LHCSDocuments fromString(String json) throws JSONException {
		JSONObject jsono = new JSONObject(json);
		LHCSDocuments retdoc = new LHCSDocuments();
		retdoc.jsdocs = jsono;
		return retdoc;
	}

	public String toJSONString() throws JSONException {
		return jsdocs.toString();
	}

	
}
