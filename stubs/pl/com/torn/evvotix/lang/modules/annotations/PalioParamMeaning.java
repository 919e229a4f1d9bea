// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.lang.modules.annotations;

/**
 * What a module function's parameter or result stands for (@PalioParam / @PalioMethod),
 * a hint for the designer's editor.
 */
public enum PalioParamMeaning {
	NO_MEANING,
	CONNECTOR_NAME,
	GLOBAL_OR_LOCAL_VARIABLE,
	LOCAL_VARIABLE,
	MEDIA_CODE,
	MEDIA_ID,
	MIME_TYPE,
	OBJECT_CODE,
	OBJECT_ID,
	PAGE_CODE,
	PAGE_ID,
	PRIV_CODE,
	PRIV_ID,
	ROLE_ID,
	ROLE_NAME
}
