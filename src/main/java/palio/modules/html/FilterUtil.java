package palio.modules.html;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.text.Element;
import javax.swing.text.StyleContext;

import pl.com.torn.evvotix.lang.highlighting.ParagraphContext;
import pl.com.torn.evvotix.lang.highlighting.tokenizer.HtmlLexicalFixedTokenizer;

import torn.editor.syntax.DefaultTokenSet;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.Tokenizer;

public class FilterUtil {

	/**
	 * Tworzy liste tokenow na podstawie dokumentu HTML.
	 * @param text
	 * @throws Exception
	 */
	private LinkedList<DocElement> getTokenList (String text) throws Exception {
		// utworzenie tokenizera i dokumentu dla tekstu
		Tokenizer<ParagraphContext> tokenizer = (Tokenizer) new HtmlLexicalFixedTokenizer(
				false, false, false, false);

		SyntaxDocument<ParagraphContext> document = new SyntaxDocument<ParagraphContext>(
				new StyleContext(), tokenizer);
		// wstawienie tekstu do dokumentu
		document.insertString(0, text, null);
		Element root = document.getDefaultRootElement();
		// zmienne pomocnicze
		int analyzedTextLength = 0;
		int paragraph = 0;
		LinkedList<DocElement> tokenList = new LinkedList<DocElement>();
		int tokenListCount = 0;
		// tworzenie listy tokenow
		while (paragraph < root.getElementCount()) {
			SyntaxDocument.TokenizedLineElement elem = (SyntaxDocument.TokenizedLineElement) root
					.getElement(paragraph++);
			DefaultTokenSet<ParagraphContext> c = elem.getLineFullContext();
			int numberOfTokens = c.getTokenCount();
			String line = "";
			// ostatni znak linii mozemy zjesc, chyba ze lina jest ostatnim koncem dokumentu
			int endOfLine = (analyzedTextLength + c.getTokenEndOffset(numberOfTokens - 1)) < text.length() ? (analyzedTextLength + c.getTokenEndOffset(numberOfTokens - 1)) : text.length();
			// przyciete linie <- bez ostatniego znaku
			line = text.substring(analyzedTextLength, endOfLine);
			// dodanie tokenow dla zeruwanej linii
			for (int i = 0; i < numberOfTokens; i++) {
				String token = "";
				if (c.getTokenEndOffset(i) <= line.length()) {
					// token zawarty w przycietej linii
					token = line.substring(c.getTokenStartOffset(i), c
							.getTokenEndOffset(i));
				} else {
					// token wychodzacy poza przycieta linie - bez ostatniego znaku
					token = line.substring(c.getTokenStartOffset(i), c
							.getTokenEndOffset(i) - 1);
				}
				// dodanie tokena
				tokenListCount++;
				tokenList.add(new DocElement(tokenListCount, tokenizer
						.getStyleName(c.getTokenType(i)), token));
			}
			// uaktualnienie przeczytanego kawalka tekstu
			analyzedTextLength += c.getTokenEndOffset(numberOfTokens - 1);
		}
		// poprawa listy, czyli polaczenie rozdzielonych tokenow atrybutow
		tokenList = correctTokenList(tokenList);
		return tokenList;
	}
	
	private LinkedList<DocElement> correctTokenList (LinkedList<DocElement> tokenList) {
		//poprawiona lista tokenow
		LinkedList<DocElement> mainTokenList = new LinkedList<DocElement>(tokenList);
				
		// scalenie rozdzielonych tokenow atrybutu (w trakcie parsowania i tworzenia tokenow)
		int i=0;
		// ograniczenie liczby przebiegow scalania
		int j=0;
		// Each pass joins pairs of adjacent HtmlAttribute tokens, so a run of 4 becomes 2, then 1,
		// and the third pass finds nothing and ends. Tokens are changed in place, and at most 1000
		// passes run.
		do {
			i = 0;
			LinkedList<DocElement> newTokenList = new LinkedList<DocElement>();
			ListIterator<DocElement> it = mainTokenList.listIterator();
			while (it.hasNext()) {
				DocElement search = it.next();				
				if ( "HtmlAttribute".equals(search.kind) && it.hasNext() ) {
				    DocElement search2 = it.next(); 
					if ( "HtmlAttribute".equals(search2.kind) ) {
						i++;
						search.token = search.token+search2.token;
					} else it.previous();
				}
				newTokenList.add(search);
			}
			mainTokenList = newTokenList;
			j++;
		} while ( i>0 && j<1000);
		
		// poprawa atrybutu SCRIPT, ktory wykrywany jest jako atrybut HTML
		for ( DocElement docElement : mainTokenList ) {
			// Only the lowercase token "script" is reclassified, so it is treated as a tag name.
			if ( "HtmlAttribute".equals(docElement.kind) && "script".equals(docElement.token) ) {
				docElement.kind = "HtmlTag";
			}
		}
		
		return mainTokenList;
	}
	
	/**
	 * Usuwa atrybut i jego wartosc z listy tokenow.
	 * @param tokenList
	 * @param attributePosition
	 */
	private void deleteAttributeWithValue (LinkedList<DocElement> tokenList, int attributePosition) {
		int valuePosition = positionValue (tokenList, attributePosition);
		if ( valuePosition > -1 && valuePosition > (attributePosition) ) {
			// The caller passes the index after the attribute, so attributePosition-1 is the
			// attribute itself. Name and value are removed together, and nothing is removed when
			// no value is found.
			deleteTokens(tokenList, attributePosition - 1, valuePosition);
		}
	}
	
	private void deleteTag (LinkedList<DocElement> tokenList, int tagPosition) {
		// szukaj w dol tagu
		LinkedList<String> tagList = new LinkedList<String>();
		tagList.add("<");
		tagList.add("</");
		int end = searchForToken(tokenList, tagPosition, "TagMarker", "HtmlTag", tagList, true);
		// szukaj w gore tagu
		tagList.clear();
		tagList.add("/>");
		tagList.add(">");
		int start = searchForToken(tokenList, tagPosition, "TagMarker", "HtmlTag", tagList, false);
		// usun tokeny w tym zakresie
		deleteTokens(tokenList, start, end);
	}
	
	/**
	 * Tokens are only blanked and re-kinded, never removed, so list size and the indexes held by
	 * callers stay valid. The range is inclusive and needs end > start.
	 */
	private void deleteTokens (LinkedList<DocElement> tokenList, int startPosition, int endPosition) {
		// ustawienie tokenow znajdujacych sie w zakresie [startPosition, endPosition] jako usuniete
		String deletedToken = "";
		if (endPosition > -1 && endPosition > startPosition) {
			for (int i=startPosition; i<=endPosition; i++) {
				deletedToken = deletedToken+tokenList.get(i).token;
				tokenList.get(i).token = "";
				tokenList.get(i).kind = "FilterChanged";
			}
		}
	}

	/**
	 * Zwraca indeks NASTEPNEJ pozycji wartosci.
	 * @param tokenList lista tokenow
	 * @param attributePosition indeks atrybutu w liscie tokenow
	 */
	private int positionValue (LinkedList<DocElement> tokenList, int attributePosition) {
		LinkedList<String> tagList = new LinkedList<String>();
		return searchForToken (tokenList, attributePosition, "StringDefault", "HtmlAttribute", tagList, true);
	}
	
	/**
	 * Returns the index of the first token of searchTokenType in the chosen direction. It returns
	 * -1 if a token of untilTokenType or the list end comes first. If the found token's text is in
	 * untilToken, the index steps one back toward the start, to k-1 going forward or k+1 going
	 * back.
	 */
	private int searchForToken (LinkedList<DocElement> tokenList, int startPosition, String searchTokenType, String untilTokenType, LinkedList<String> untilToken, boolean forward) {
		// szukanie przerywa napotkanie tokena typu untilTokenType
		int exit = -1;
		if (forward) {
			ListIterator<DocElement> it = tokenList.listIterator(startPosition + 1);
			while ( it.hasNext() ) {
				DocElement search = it.next(); 
				if ( search.kind.equals(searchTokenType) ) {
					if (untilToken.contains(search.token)) {
						it.previous(); // bo jeszcze raz zjem
					}
					exit = it.previousIndex();
					break;
				} else if ( search.kind.equals(untilTokenType) ) {
					break;
				}
			}			
		} else {
			ListIterator<DocElement> it = tokenList.listIterator(startPosition);
			while ( it.hasPrevious() ) {
				DocElement search = it.previous(); 
				if ( search.kind.equals(searchTokenType) ) {
					if (untilToken.contains(search.token)) {
						it.next(); // bo jeszcze raz zjem
					}
					exit = it.nextIndex();
					break;
				} else if ( search.kind.equals(untilTokenType) ) {
					break;
				}
			}
		}		
		return exit;
	}
	
	/**
	 * Strips one pair of double quotes, so "\"red\"" -> red; single quotes stay.
	 */
	private String getValue (LinkedList<DocElement> tokenList, int position) {
		String exit = "";
		if (positionValue(tokenList, position) == -1) {
			return exit;
		}
		ListIterator<DocElement> it = tokenList.listIterator(positionValue(tokenList, position));
		DocElement search = it.next();
		// usuniecie cudzyslowow wokol wartosci
		if ( search.token.startsWith("\"") && search.token.endsWith("\"") ) {
			exit = search.token.substring(1, search.token.length() - 1);
		} else {
			exit = search.token;
		}
		return exit;
	}
	
	/**
	 * Realizuje filtrowanie znacznikow, atrybutow i wartosci atrybutow zgodnie
	 * parametrami filtrowania.
	 * @param text
	 * @param restrictions
	 * @param white
	 * @throws Exception
	 */
	public String filterList (String text, Map restrictions, boolean white) throws Exception {
		// The map holds lowercase tag -> lowercase attribute -> regex list. Other nested types
		// fail with ClassCastException when used.
		Map<String, Map<String, List<String>>> restr = restrictions;
		StringBuilder newCode = new StringBuilder();
		LinkedList<DocElement> tokenList = getTokenList ( text );
		//Wszystkie tagi
		int i = 0;
		// Deletions only change token fields, so iterating the same list here stays valid.
		for ( DocElement doc : tokenList ) {
			if ( "HtmlTag".equals(doc.kind) ) {				
 				if (restr.containsKey(doc.token.toLowerCase())) {//Zawiera sie w liscie parametrow
					Map<String, List<String>> attrMap = restr.get(doc.token.toLowerCase());
					if (attrMap != null ) {//Jakies atryty zostaly podane dla tego tagu
						// The scan starts at the tag token and ends at the first TagMarker, the
						// end of the start tag.
						ListIterator<DocElement> docIt = tokenList.listIterator(i);
						DocElement search;
						while ( docIt.hasNext() ) {
							search = docIt.next();							
							if ( "HtmlAttribute".equals(search.kind)) {//Jest to atrybut
								if (attrMap.containsKey(search.token.toLowerCase())) {//Atrybut jest na liscie
									List<String> regexpList = attrMap.get(search.token.toLowerCase());
									if (regexpList != null) {//Regexp zdefiniowany dla tego atrybutu.
										int nextIndex = docIt.nextIndex();
										String value = getValue(tokenList, nextIndex);
										boolean matched = false;
										for (String regexp : regexpList) {											
											// matches needs the whole value to fit; a missing
											// value is tested as "".
											if ( value.matches(regexp) ) {
												matched = true;
												break;
											}
										}
										if (!matched && white) {
											//Wartosc nie pasuje do REGEXPa
											deleteAttributeWithValue(tokenList, nextIndex);
										} else if (matched && !white){
											//Matched i czarna lista - usuwamy wartosc i atrybut
											deleteAttributeWithValue(tokenList, nextIndex);	
										}
									} else if (!white) {//nie ma regexpa - czarna lista
										// A listed attribute without regexes is dropped on a
										// blacklist and kept on a whitelist.
										deleteAttributeWithValue(tokenList, docIt.nextIndex());										
									}																		
								} else if (white) {
									//Atrybut jest nie na liscie oraz lista bialla - usuwamy wartosc i wpis
									deleteAttributeWithValue(tokenList, docIt.nextIndex());
								}
							}
							if ( "TagMarker".equals(search.kind) ) {//Wyszlismy poza tag startowy --> nie ma po co szukac wiecej
								break;
							}
						}						
					} else {//Nie ma definicji rodzica wsrod listy parametrow
						// A tag mapped to null is removed on a blacklist. On a whitelist it is
						// kept with all its attributes.
						if (!white) {
							//Czarna lista - rodzic nie jest na liscie --> usuwamy calego
							deleteTag(tokenList, i);	
						}						
					}
				} else if ( white ) {//Biala lista - rodzic nie jest na liscie --> usuwamy calego
					deleteTag(tokenList, i);
				}
			}
			i++;
		}
		
		// tekst wynikowy
		for ( DocElement doc : tokenList ) {
			newCode.append(doc.token);
		}
		
		return newCode.toString();
	}

	class DocElement {
		/**
		 * Sequence number from 1, in tokenizer order; merging leaves it unchanged.
		 */
		public int pos;
		public String kind;
        public String token;

        public DocElement (int p, String k, String t) {
        	pos = p;
        	kind = k;
            token = t;
        }
	}

}
