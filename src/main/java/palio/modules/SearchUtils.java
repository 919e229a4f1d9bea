/*
 * Provides two search helpers for a registered module: the Levenshtein edit distance between two
 * strings, and Daitch–Mokotoff soundex codes for a word. dmSoundex lowercases its input and folds
 * Polish letters to ASCII. It splits the text into name parts at '/' and '(', then codes each part
 * by repeatedly taking the first newrules row whose pattern prefixes the remaining text. Patterns
 * listed in xnewruleslist double the code branches, so alternative pronunciations get codes of
 * their own. Codes are padded to six digits, deduplicated across parts and returned as an array.
 */
package palio.modules;

import java.util.Properties;

import evvotix.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/** Modu³ ten zawiera procedury przydatne przy wyszukiwaniu. 
*/

public class SearchUtils extends Module {

	private static final String VERSION = "1.0.1";

	/**
	 * Runs once when the class loads and registers it with ModuleManager under the name
	 * "searchutils".
	 */
	static
	{
			ModuleManager.registerModule("searchutils", SearchUtils.class, 2);
	}

	  /**
	   * Parallel to letters: the lowercase Polish letter at index i is replaced by the ASCII
	   * letter at the same index, so both arrays must keep the same length and order.
	   */
	  private static String[] lettersPL = new String[]	{"\u0105","\u0107","\u0119",
				  								"\u0142","\u0144","\u00f3","\u015b","\u017a","\u017c"};
	  private static String[] letters = new String[]	{"a","c","e",
				  								"l","n","o","s","z","z"};
	  /**
	   * When the text left after a matched pattern starts with one of these letters, the row's
	   * before-vowel code (column 2) is used instead of column 3.
	   */
	  private static String vowels = "aeiouy";


	  /**
	   * Each row is {pattern, code at word start, code before a vowel, other code}, and "999"
	   * means no code. The first prefix match wins, so a longer pattern must come before any
	   * pattern that is its prefix, as in "schtsch" before "sch" before "s". Every letter a–z has
	   * a single-letter row, so each pass consumes at least one character.
	   */
	  private static String newrules[][] =
	  {
				  {"schtsch", "2", "4", "4"},
				  {"schtsh",  "2", "4", "4"},
				  {"schtch",  "2", "4", "4"},
				  {"shtch",   "2", "4", "4"},
				  {"shtsh",   "2", "4", "4"},
				  {"stsch",   "2", "4", "4"},
				  {"ttsch",   "4", "4", "4"},
				  {"zhdzh",   "2", "4", "4"},
				  {"shch",    "2", "4", "4"},
				  {"scht",    "2", "43", "43"},
				  {"schd",    "2", "43", "43"},
				  {"stch",    "2", "4", "4"},
				  {"strz",    "2", "4", "4"},
				  {"strs",    "2", "4", "4"},
				  {"stsh",    "2", "4", "4"},
				  {"szcz",    "2", "4", "4"},
				  {"szcs",    "2", "4", "4"},
				  {"ttch",    "4", "4", "4"},
				  {"tsch",    "4", "4", "4"},
				  {"ttsz",    "4", "4", "4"},
				  {"zdzh",    "2", "4", "4"},
				  {"zsch",    "4", "4", "4"},
				  {"chs",     "5", "54", "54"},
				  {"csz",     "4", "4", "4"},
				  {"czs",     "4", "4", "4"},
				  {"drz",     "4", "4", "4"},
				  {"drs",     "4", "4", "4"},
				  {"dsh",     "4", "4", "4"},
				  {"dsz",     "4", "4", "4"},
				  {"dzh",     "4", "4", "4"},
				  {"dzs",     "4", "4", "4"},
				  {"sch",     "4", "4", "4"},
				  {"sht",     "2", "43", "43"},
				  {"szt",     "2", "43", "43"},
				  {"shd",     "2", "43", "43"},
				  {"szd",     "2", "43", "43"},
				  {"tch",     "4", "4", "4"},
				  {"trz",     "4", "4", "4"},
				  {"trs",     "4", "4", "4"},
				  {"tsh",     "4", "4", "4"},
				  {"tts",     "4", "4", "4"},
				  {"ttz",     "4", "4", "4"},
				  {"tzs",     "4", "4", "4"},
				  {"tsz",     "4", "4", "4"},
				  {"zdz",     "2", "4", "4"},
				  {"zhd",     "2", "43", "43"},
				  {"zsh",     "4", "4", "4"},
				  {"ai",      "0", "1", "999"},
				  {"aj",      "0", "1", "999"},
				  {"ay",      "0", "1", "999"},
				  {"au",      "0", "7", "999"},
				  {"cz",      "4", "4", "4"},
				  {"cs",      "4", "4", "4"},
				  {"ds",      "4", "4", "4"},
				  {"dz",      "4", "4", "4"},
				  {"dt",      "3", "3", "3"},
				  {"ei",      "0", "1", "999"},
				  {"ej",      "0", "1", "999"},
				  {"ey",      "0", "1", "999"},
				  {"eu",      "1", "1", "999"},
				  {"ia",      "1", "999", "999"},
				  {"ie",      "1", "999", "999"},
				  {"io",      "1", "999", "999"},
				  {"iu",      "1", "999", "999"},
				  {"ks",      "5", "54", "54"},
				  {"kh",      "5", "5", "5"},
				  {"mn",      "66", "66", "66"},
				  {"nm",      "66", "66", "66"},
				  {"oi",      "0", "1", "999"},
				  {"oj",      "0", "1", "999"},
				  {"oy",      "0", "1", "999"},
				  {"pf",      "7", "7", "7"},
				  {"ph",      "7", "7", "7"},
				  {"sh",      "4", "4", "4"},
				  {"sc",      "2", "4", "4"},
				  {"st",      "2", "43", "43"},
				  {"sd",      "2", "43", "43"},
				  {"sz",      "4", "4", "4"},
				  {"th",      "3", "3", "3"},
				  {"ts",      "4", "4", "4"},
				  {"tc",      "4", "4", "4"},
				  {"tz",      "4", "4", "4"},
				  {"ui",      "0", "1", "999"},
				  {"uj",      "0", "1", "999"},
				  {"uy",      "0", "1", "999"},
				  {"ue",      "0", "1", "999"},
				  {"zd",      "2", "43", "43"},
				  {"zh",      "4", "4", "4"},
				  {"zs",      "4", "4", "4"},
				  {"rz",      "4", "4", "4"},
				  {"ch",      "5", "5", "5"},
				  {"ck",      "5", "5", "5"},
				  {"fb",      "7", "7", "7"},
				  {"a",       "0", "999", "999"},
				  {"b",       "7", "7", "7"},
				  {"d",       "3", "3", "3"},
				  {"e",       "0", "999", "999"},
				  {"f",       "7", "7", "7"},
				  {"g",       "5", "5", "5"},
				  {"h",       "5", "5", "999"},
				  {"i",       "0", "999", "999"},
				  {"k",       "5", "5", "5"},
				  {"l",       "8", "8", "8"},
				  {"m",       "6", "6", "6"},
				  {"n",       "6", "6", "6"},
				  {"o",       "0", "999", "999"},
				  {"p",       "7", "7", "7"},
				  {"q",       "5", "5", "5"},
				  {"r",       "9", "9", "9"},
				  {"s",       "4", "4", "4"},
				  {"t",       "3", "3", "3"},
				  {"u",       "0", "999", "999"},
				  {"v",       "7", "7", "7"},
				  {"w",       "7", "7", "7"},
				  {"x",       "5", "54", "54"},
				  {"y",       "1", "999", "999"},
				  {"z",       "4", "4", "4"},
				  {"c",       "5", "5", "5"},
				  {"j",       "1", "999", "999"}};

	  /**
	   * Alternative codes, in the same column layout, for patterns that split the code into
	   * branches; row order must match the pattern order in xnewruleslist.
	   */
	  private static String xnewrules[][] =
	  {
				  {"rz",      "94", "94", "94"},
				  {"ch",      "4", "4", "4"},
				  {"ck",      "45", "45", "45"},
				  {"c",       "4", "4", "4"},
				  {"j",       "4", "4", "4"}};

	  /**
	   * Patterns are wrapped in '!' so a lookup matches whole patterns only, and the row index is
	   * the match offset divided by 3: "!ch!" sits at 3 giving row 1, and the doubled "!!" puts
	   * "!j!" at 12 giving row 4.
	   */
	  private static String xnewruleslist = "!rz!ch!ck!c!!j!";

	/**
	  *Konstruktor
	  *@param instance Instancja magazynu
	  */
	public SearchUtils(Instance instance, Properties parameters)
	{
		super( instance, parameters );
	}

	/**
	  *Zwraca aktualn± wersjê modu³u SearchUtils
	  *@return Wersja modu³u
	  */
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * Returns the smallest of three ints, used for one edit-distance cell.
	 */
	@PalioMethod(predictable=true)
	private static int min(int a, int b, int c) 
	{
		if (a<b) if (a<c) return a; else return c;
		else if (b<c) return b; else return c;
	}
	
	
	/** Funkcja liczy odleg³o¶æ Levenshteina. 
	*/
	@PalioMethod(predictable=true)
	public static Long levenshtein(String s, String t)
	{
		int cost;
		int n = s.length ();
		int m = t.length ();
		// With one string empty, the distance is the length of the other; a null argument throws
		// NullPointerException at length().
		if (n == 0) return new Long(m);
		if (m == 0) return new Long(n);

		// d[i][j] holds the distance between the first i chars of s and the first j chars of t, so
		// the table needs (n+1)×(m+1) ints.
		int[][] d = new int [n+1][m+1];

		// Turning a prefix into an empty string costs one deletion per char, which fills the first
		// column and row.
		for (int i=0; i<=n; i++)
			d [i][0] = i;
		for (int j=0; j<=m; j++)
			d [0][j] = j;
		for (int i=1; i<=n; i++)
		{
			char s_i = s.charAt (i - 1);
			for (int j=1; j<=m; j++)
			{
				char t_j = t.charAt (j - 1);
				if (s_i == t_j) cost = 0; else cost = 1;
				// Takes the cheapest of deletion, insertion and substitution (free when chars
				// match); for "kot" and "kat" only the middle char differs, giving 1.
				d [i][j] = min (d [i-1][j] + 1, d [i][j-1] + 1, d [i-1][j-1] + cost);
			}
		}
		return new Long(d [n][m]);
	}

	/**
	  * Funkcja daje kody soundex Daitcha-Mokotoffa dla zadanego slowa
	*/
	@PalioMethod(predictable=true)
	 public static Object[] dmSoundex( String MyStr ) {
		  String dm,dm3;
		  int dim_dm2;
		  String[] dm2;
		  String[] lastdm;
		  int first;

		  MyStr = MyStr.toLowerCase();

		  // replaceAll takes a regex, but these single letters have no special meaning in a
		  // pattern, so each is replaced literally.
		  for (int i = 0; i < lettersPL.length; i++)
			    MyStr = MyStr.replaceAll(lettersPL[i],letters[i]);

		  // Collects the codes of all name parts, separated by spaces.
		  dm3 = "";

		  String MyStr3,xr1;
		  int xr;
		  MyStr3 = MyStr;

		  while ( MyStr3.length() > 0 )
		  {
				int i,LenMyStr3;
				MyStr = "";

				LenMyStr3 = MyStr3.length();

				// Keeps only a–z and stops at the first '/' or '('. Everything after the separator
				// is left in MyStr3 for the next pass, so "kowal/nowak" is coded as "kowal" and
				// then "nowak".
				for (i = 0; i < MyStr3.length(); i++ )
					  if ( ( MyStr3.charAt(i) < 'a' || MyStr3.charAt(i) > 'z' ) && MyStr3.charAt(i) != '/')
					  {
								if ( MyStr3.charAt(i) == '(' )
								{
								  // w nawiasach s± s³ow zapisane dodatkowe nazwiska
									MyStr3 = MyStr3.substring(i+1);
									break;
								}
					  } else
					  if ( MyStr3.charAt(i) == '/' )
					  {
								// wybieramy dalsz± czê¶æ s³owa rozdzielon± przez /
								MyStr3 = MyStr3.substring(i+1);
								break;
					  }
					  else
										MyStr = MyStr + MyStr3.charAt(i);

				// No separator was found, so this is the last part.
				if ( i == LenMyStr3 )
					  MyStr3 = "";

				dm = "";

				boolean allblank = true;
				for ( int k = 0; k < MyStr.length(); k++)
					  if ( MyStr.charAt(k) != ' ')
					  {
								allblank = false;
								break;
					  }

				// Only a–z chars are collected, so this skips a part that gathered no letters,
				// such as "//".
				if ( allblank )
					  continue;

				// dm2 holds the code branches and dim_dm2 counts the active ones. lastdm holds the
				// code most recently appended per branch, so a repeated code is written once.
				// first marks the start of a part.
				dim_dm2 = 1;
				dm2 = new String[16];
				dm2[0] = "";
				first = 1;
				lastdm = new String[16];
				lastdm[0] = "";

				while ( MyStr.length() > 0 )
				{
				for (i = 0; i < newrules.length; i++)
					  if ( MyStr.length() >= newrules[i][0].length() && MyStr.substring(0, newrules[i][0].length()).equals(newrules[i][0]))
					  {
								xr1 = "!"+newrules[i][0]+"!";
								// For a branching pattern, every branch is copied into the upper
								// half, and both arrays grow once 16 slots are too few; the lower
								// half then takes the newrules code and the upper half the
								// xnewrules code.
								if ( xnewruleslist.indexOf(xr1) != -1 )
								{
									  xr = ( xnewruleslist.indexOf(xr1) / 3 );
									  if ( 2 * dim_dm2 > dm2.length )
									  {
												String[] grown = new String[2 * dim_dm2];
												System.arraycopy(dm2, 0, grown, 0, dim_dm2);
												dm2 = grown;
												grown = new String[2 * dim_dm2];
												System.arraycopy(lastdm, 0, grown, 0, dim_dm2);
												lastdm = grown;
									  }
									  for (int dmm = dim_dm2; dmm < ( 2 * dim_dm2 ); dmm++)
									  {
												dm2[dmm] = dm2[dmm-dim_dm2];
												lastdm[dmm] = lastdm[dmm-dim_dm2];
									  }
									  dim_dm2 = 2 * dim_dm2;
								} else xr = -1;

								dm = dm + "_" + newrules[i][0];
								// Drops the matched pattern from the front of the text still to be
								// coded.
								if ( MyStr.length() > newrules[i][0].length() )
									  MyStr = MyStr.substring(newrules[i][0].length());
								else MyStr = "";

								// At the start of a part, column 1 is used, and branch 1 gets the
								// alternative start code; break restarts the row scan on the
								// remaining text.
								if ( first == 1 )
								{
									  dm2[0] = newrules[i][1];
									  first = 0;
									  lastdm[0] = newrules[i][1];

									  if ( xr >= 0 )
									  {
												dm2[1] = xnewrules[xr][1];
												lastdm[1] = xnewrules[xr][1];
									  }
									  break;
								}

								// dmnumber is the size of the lower half of the branches; with one
								// branch it is 1.
								int dmnumber = 1;
								if ( dim_dm2 > 1 )
									  dmnumber = dim_dm2 / 2;

								// Before a vowel, column 2 is appended unless it is "999" or
								// equals the branch's last code. A skipped code clears lastdm only
								// when column 3 is also "999", as for vowels, so "n" then "a" then
								// "n" writes 6 twice.
								if ( MyStr.length() > 0 && vowels.indexOf(MyStr.charAt(0)) != -1 )
								{
									  for (int ii = 0; ii < dmnumber; ii = ii + 1)
									  {
												if ( newrules[i][2].equals("999") || newrules[i][2].equals(lastdm[ii]) )
												{
													  if ( newrules[i][3].equals("999") )
															lastdm[ii] = "";
												} else {
													  lastdm[ii] = newrules[i][2];
													  dm2[ii] = dm2[ii] + newrules[i][2];
												}
									  }
									  if ( dim_dm2 > 1 )
									  {
												for (int ii = dmnumber; ii < dim_dm2; ii = ii + 1)
												{
													  // In the upper half, the xnewrules code takes
													  // precedence; a branching pattern whose alternative
													  // is skipped adds no newrules code there.
													  if ( xr >= 0 && !xnewrules[xr][2].equals("999") && !xnewrules[xr][2].equals(lastdm[ii]) ) {
															lastdm[ii] = xnewrules[xr][2];
															dm2[ii] = dm2[ii] + xnewrules[xr][2];
													  } else {
														if ( xr >= 0 || newrules[i][2].equals("999") || newrules[i][2].equals(lastdm[ii]))
														{
															if ( newrules[i][3].equals("999") )
																  lastdm[ii] = "";
														} else {
															  lastdm[ii] = newrules[i][2];
															  dm2[ii] = dm2[ii] + newrules[i][2];
														}
													  }
												}
									  }
									  break;
								}

								// Not before a vowel, so column 3 is used, under the same repeat
								// rule.
								for (int ii = 0; ii < dmnumber; ii = ii + 1)
								{
									  if ( newrules[i][3].equals("999") || newrules[i][3].equals(lastdm[ii]) )
									  {
												if ( newrules[i][3].equals("999") )
													  lastdm[ii] = "";
									  } else {
												lastdm[ii] = newrules[i][3];
												dm2[ii] = dm2[ii] + newrules[i][3];
									  }
								}
								if ( dim_dm2 > 1 )
								{
									  for (int ii = dmnumber; ii < dim_dm2; ii = ii + 1)
									  {
												if ( xr >= 0 && !xnewrules[xr][3].equals("999") && !xnewrules[xr][3].equals(lastdm[ii]) )
												{
													  lastdm[ii] = xnewrules[xr][3];
													  dm2[ii] = dm2[ii] + xnewrules[xr][3];
												} else {
													  if ( xr < 0 && !newrules[i][3].equals("999") && !newrules[i][3].equals(lastdm[ii]) )
													  {
															lastdm[ii] = newrules[i][3];
															dm2[ii] = dm2[ii] + newrules[i][3];
													  } else {
															if ( newrules[i][3].equals("999") )
															lastdm[ii] = "";
													  }
												}
									   }
								}
								// One pattern is applied per pass; the while loop then rescans
								// newrules from the top.
								break;
					  }
				} // while 

				dm = "";
				for (int ii = 0; ii < dim_dm2; ii = ii + 1)
				{
					 // Pads or cuts each branch to six chars, so "0964" becomes "096400"; codes
					 // already produced by this part or earlier parts are dropped.
					 dm2[ii] = (dm2[ii] + "000000").substring(0,6);
					 if ( ii == 0 && dm.indexOf(dm2[ii]) == -1 && dm3.indexOf(dm2[ii]) == -1 )
							dm = dm2[ii];
					 else if ( dm.indexOf(dm2[ii]) == -1 && dm3.indexOf(dm2[ii]) == -1 )
							if ( dm.length() > 0 )
								  dm = dm + " " + dm2[ii];
							else
								  dm = dm2[ii];
				}
				// Joins this part's codes to the running result unless the same text is already
				// there; an empty dm is found at offset 0 and is never appended.
				if ( dm3.length() > 0 && dm3.indexOf(dm) == -1 )
					  dm3 = dm3 + " " + dm;
				else if ( dm.length() > 0 )
					  dm3 = dm;
		  }

		  dm = dm3;
		  // With no codes at all, splitting "" yields one empty string.
		  return dm.split(" ");
	 }

	 /**
	  * Demonstration: prints codes for two spellings of a name and their edit distance, then codes
	  * every string returned by Text.permutation for both rule sets.
	  */
	 public static void main( String[] args ) {
	 	String str1 = "Einstein";
	 	String str2 = "Ajnsztajn";

		Object c1[] = dmSoundex(str1);
		Object c2[] = dmSoundex(str2);

	 	System.out.println(str1 + ":"); for (int i=0; i<c1.length; i++) System.out.println(c1[i]);
	 	System.out.println(str2 + ":"); for (int i=0; i<c2.length; i++) System.out.println(c2[i]);

	 	System.out.println("Levenshtein");
	 	System.out.println( levenshtein( str1, str2 ).toString());

	 	str2 = "Einstein";

	 	System.out.println("Porównanie");
		c2 = dmSoundex(str2); System.out.print(str2 + " ");
	 	for (int i=0; i<c2.length; i++) System.out.print(c2[i] + " ");
	 	System.out.println("");

	 	Object[] ob = {str2};

	 	Object[] permed = Text.permutation( ob, Text.defaultPermRules1 );

	 	for (int i=0; i<permed.length; i++)
	 	{ System.out.print( permed[i] + " ");
		  // Elements returned by Text.permutation are cast to String before coding.
		  Object[] p1 = dmSoundex((String) permed[i]);
		  for (int j=0; j<p1.length; j++) System.out.print(p1[j] + " ");
	 	  System.out.println("");
	 	  }

	 	permed = Text.permutation( ob, Text.defaultPermRules2 );

	 	for (int i=0; i<permed.length; i++)
	 	{ System.out.print( permed[i] + " ");
		  Object[] p1 = dmSoundex((String) permed[i]);
		  for (int j=0; j<p1.length; j++) System.out.print(p1[j] + " ");
	 	  System.out.println("");
	 	}
	 }

}
