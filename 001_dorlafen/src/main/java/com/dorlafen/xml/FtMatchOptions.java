/*
 * Collects full-text match options, where an int option of 0 and a null reference both mean unset.
 * Each setter accepts a first value and rejects a later conflicting one with err:FTST0019.
 * mergeFrom layers another option set on top of this one by calling those setters for every field
 * that the other set has set.
 */
package com.dorlafen.xml;

public class FtMatchOptions {
	protected String language;
	protected int wildcards;
	protected FtThesaurusOption thesaurus;
	protected int stemming;
	protected int diacritics;
	protected NodePair stopWords;
	protected int caseSensitivity;
	protected com.dorlafen.xml.FtExtensionOption extension;
	/**
	 * A failing field is not rolled back: if setStemming throws, language, wildcards and thesaurus
	 * are already merged. Example: this.wildcards=1 merged with mo.wildcards=2 throws, while
	 * mo.wildcards=0 leaves the 1 in place.
	 */
	protected void mergeFrom(FtMatchOptions mo) throws QueryException {
		if(mo.language!=null) {
			setLanguage(mo.language);
		}
		if(mo.wildcards!=0) {
			setWildcards(mo.wildcards);
		}
		if(mo.thesaurus!=null) {
			setThesaurus(mo.thesaurus);
		}
		if(mo.stemming!=0) {
			setStemming(mo.stemming);
		}
		if(mo.diacritics!=0) {
			setDiacritics(mo.diacritics);
		}
		if(mo.stopWords!=null) {
			setStopWords(mo.stopWords);
		}
		if(mo.caseSensitivity!=0) {
			setCaseSensitivity(mo.caseSensitivity);
		}
		if(mo.extension!=null) {
			setExtension(mo.extension);
		}
	}
	public void setLanguage(String newVal) throws QueryException {
		// Only "en" passes; null also fails here with err:FTST0009, before the conflict check
		// runs.
		if(!"en".equals(newVal)) {
			throw new QueryException(
				2,
				"err:FTST0009",
				"Full text for "+newVal+" doesn't be supported now");			
		}
		if(language!=null && !language.equals(newVal)) {
			throw new QueryException(
				2,
				"err:FTST0019",
				language + " and "+newVal+" are conflicting language match options");
		}
		language = newVal;
	}
	public void setWildcards(int newVal)
		throws QueryException {
		// Setting the same non-zero value again is allowed, and only a different one conflicts.
		if(wildcards!=0 && wildcards!=newVal) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"'wildcards' and 'no wildcards' are conflicting match options");
		}
		wildcards=newVal;
	}
	public void setThesaurus(FtThesaurusOption newVal) throws QueryException {
		// Unlike the int options, a second thesaurus is rejected even when it is the same object.
		if(thesaurus!=null) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"'FTThesaurusOption can't be defined more than one time");
		}
		thesaurus = newVal;
	}
	public void setStemming(int newVal)
		throws QueryException {
		if(stemming!=0 && stemming!=newVal) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"'stemming' and 'no stemming' are conflicting match options");
		}
		stemming=newVal;
	}
	public void setDiacritics(int newVal)
		throws QueryException {
		if(diacritics!=0 && newVal!=diacritics) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"'diacritics insensitive' and "
				+"'diacritics sensitive' are conflicting match options");
		}
		diacritics = newVal;
	}
	public void setStopWords(NodePair newVal)
		throws QueryException {
		// As with thesaurus, any second stop-word setting is rejected.
		if(stopWords!=null) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"'FTStopWordOption can't be defined more than one time");
		}
		stopWords = newVal;
	}
	public void setCaseSensitivity(int newVal)
		throws QueryException {
		if(caseSensitivity!=0 && caseSensitivity!=newVal) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"conflicting full text case options");
		}
		caseSensitivity = newVal;
	}
	public void setExtension(com.dorlafen.xml.FtExtensionOption newVal)
		throws QueryException {
		if(extension!=null) {
			throw new QueryException(
				2,
				"err:FTST0019",
				"conflicting full text extension options");
		}
		extension=newVal;
	}
}
