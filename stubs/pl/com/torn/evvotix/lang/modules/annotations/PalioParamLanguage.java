// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.modules.annotations;

/**
 * Language of the text a module function takes or returns (@PalioParam / @PalioMethod),
 * a hint for the designer's editor.
 */
public enum PalioParamLanguage {
	NO_LANGUAGE,
	HTML,
	JAVA_SCRIPT,
	SQL
}
