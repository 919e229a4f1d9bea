package palio.modules.forum;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;

public class BBCode {
	/**
	 * Keyed by tag id, so process() applies the rules in ascending id order, and each rule works
	 * on the output of the rules before it.
	 */
	private TreeMap rules = new TreeMap();	
	
	//konstruktor, ladowanie listy regul
	public BBCode(Instance instance) throws PalioException {
		// Columns are read by position as id, tag, html, use_option, special, which is the layout
		// the Rule constructor expects.
		List rulesList = instance.getDataConnector().read("select id, tag, html, use_option, special from f_bb_tags");
		Iterator it = rulesList.iterator();
		Object bbdata[];
		while(it.hasNext()){
			bbdata = (Object[]) it.next();
			rules.put(bbdata[0], new Rule(bbdata));
		}
	}
	
	/**
	 * Zwraca tekst po zastosowaniu reguly BB-Code
	 * @param text
	 * @return String
	 */
	public String process(String text){
		String tmp = text;
		Rule r;
		Iterator it = rules.values().iterator();
		while(it.hasNext()){
			r = (Rule)it.next();
			tmp = r.apply(tmp);
		}
		return tmp;
	}
	
	/**
	 * Dodaje nowy tag bb_code i zwraca jego id
	 * @param connector
	 * @param tag tag
	 * @param useOption czy tag uzywa opcji [...=option]?
	 * @param HTML html Jesli uzywajac opcji w tagu, to opcja ma byc w html jako {option}, zawartosc tagu jako {content}
	 * @param special czy tag "specjalny", np. list, czy generalny
	 * @return Long
	 * @throws PalioException
	 */
	public Long addBBTag(SQLConnectable connector, String tag, Boolean useOption, String HTML, String special) throws PalioException{
		// A null id makes save() take a new id from the sequence and insert a row; the rule is
		// then registered under that id.
		Rule r = new Rule(new Object[] { null, tag, HTML, useOption.booleanValue() ? "Y" : "N", special});
		Long id = r.save(connector);
		rules.put(id, r);
		return id;
	}
	/**
	 * Edytuje tag bb_code. Jesli niepoprawne id, nie dziala
	 * @param connector
	 * @param id id
	 * @param tag tag
	 * @param useOption czy tag uzywa opcji [...=option]?
	 * @param HTML html  Jesli uzywajac opcji w tagu, to opcja ma byc w html jako {option}, zawartosc tagu jako {content}
	 * @param special czy tag "specjalny", np. list, czy generalny
	 * @throws PalioException
	 */
	public void editBBTag(SQLConnectable connector, Long id, String tag, Boolean useOption, String HTML, String special) throws PalioException{
		// An unknown id changes nothing and writes nothing; a known rule is taken out and put back
		// under the same id once it is saved.
		Rule r = (Rule)rules.remove(id);
		if(r!=null){
			r.tag = tag;
			r.html = HTML;
			r.useOption = useOption.booleanValue();
			if(r.useOption){
				// quoteReplacement escapes any $ or \ in the html, so only the placeholders become
				// group references. For example, <a href="{option}">{content}</a> becomes <a
				// href="$1">$2</a>.
				r.html_tmp = Matcher.quoteReplacement(r.html).replaceAll("\\{option\\}", "\\$1");
				r.html_tmp = r.html_tmp.replaceAll("\\{content\\}", "\\$2");
			}
			else
				r.html_tmp = Matcher.quoteReplacement(r.html).replaceAll("\\{content\\}", "\\$1");
			// The pattern must be rebuilt because it embeds the tag, which may have changed.
			r.makePattern();
			r.special = special;
			r.save(connector);
			rules.put(id, r);
		}
	}
	
	/**
	 * Zwraca liste tagow: id, tag, czy uzywa opcji, html (w przypadku escapeHtml=true z escapowanym html), special
	 * @param escapeHTML
	 * @return LinkedList
	 */
	public LinkedList getBBTags(Boolean escapeHTML){
		LinkedList list = new LinkedList();
		Rule r;
		Iterator it = rules.values().iterator();
		while(it.hasNext()){
			r = (Rule)it.next();
			// Row layout is id, tag, useOption, html, special; with escaping, only < and > are
			// replaced.
			Object[] tmp = new Object[] {r.id, r.tag, new Boolean(r.useOption), 
					escapeHTML.booleanValue() ? r.html.replaceAll("<", "&lt;").replaceAll(">", "&gt;") : r.html,
					r.special};
			list.add(tmp);
		}
		return list;
	}
	
	/**
	 * Zwraca dane tagu o podanym id: id, tag, czy uzywa opcji, html, special
	 * @param id
	 * @param escapeHTML
	 * @return Object[] lub null jesli bledny identyfikator
	 */
	public Object[] getBBTag(Long id, Boolean escapeHTML){
		Rule r = (Rule) rules.get(id);
		if(r!=null){
			return new Object[] {r.id, r.tag, new Boolean(r.useOption), 
					escapeHTML.booleanValue() ? r.html.replaceAll("<", "&lt;").replaceAll(">", "&gt;") : r.html,
					r.special};
		}
		return null;
	}

	class Rule {
		private String tag, html, html_tmp;
		private String special;
		private Long id;
		private boolean useOption;
		private java.util.regex.Pattern pattern;
		
		public Rule(Object[] data){
			this.id = (Long) data[0];
			this.special = (String) data[4];
			this.tag = (String) data[1];
			this.html = (String) data[2];
			// The use_option column holds "Y" or "N"; anything other than "Y" means no option.
			if(data[3].equals("Y")){
				useOption = true;
				html_tmp = Matcher.quoteReplacement(html).replaceAll("\\{option\\}", "\\$1");
				html_tmp = html_tmp.replaceAll("\\{content\\}", "\\$2");
			}
			else {
				useOption = false;
				html_tmp = Matcher.quoteReplacement(html).replaceAll("\\{content\\}", "\\$1");
			}
			makePattern();
		}
		
		private void makePattern(){
			String regex;
			// DOTALL lets the content and option span line breaks. The lazy groups end at the
			// first closing tag that follows.
			if(this.useOption)
				regex = "\\["+tag+"=(.*?)\\](.*?)\\[/"+tag+"\\]";
			else
				regex = "\\["+tag+"\\](.*?)\\[/"+tag+"\\]";
			pattern = java.util.regex.Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
		}
		
		public String apply(String text){
			Matcher m = pattern.matcher(text);
			// For list tags, [*] is turned into <li> only inside matched list spans, before the
			// tag itself is replaced.
			if(special!=null && special.equals("list")){
				// matcher positions refer to the original text, so track the length change
				int shift = 0;
				while(m.find()){
					int s = m.start() + shift;
					int e = m.end() + shift;
					String tmp = text.substring(s, e).replaceAll("\\[\\*\\]", "<li>");
					text = text.substring(0, s) + tmp + 
							text.substring(e, text.length());
					// Each [*] (3 chars) becomes <li> (4 chars), so a list with two items moves
					// the later match positions by +2.
					shift += tmp.length() - (e - s);
				}
				// A fresh matcher is needed because the old one still points at the text as it was
				// before the edits.
				m = pattern.matcher(text);
			}
			return m.replaceAll(html_tmp);
		}
		

		
		/**
		 * Zapisuje, zwraca id zapisanego obiektu
		 * @param connector
		 * @return Long
		 * @throws PalioException
		 */
		public Long save(SQLConnectable connector) throws PalioException{
			// A null id means a new row: take the next value from f_bb_tags_s and insert;
			// otherwise update the row with that id.
			if(id==null){
				id = connector.getSequence("f_bb_tags_s");
				connector.write("INSERT INTO f_bb_tags (id, tag, html, use_option, special) VALUES (?,?,?,?,?)", 
						new Object[] {id, tag, html, (useOption?"Y":"N"), special});
			} else {
				connector.write("UPDATE f_bb_tags set tag=?, html=?, use_option=?, special=? WHERE id =?", 
						new Object[] {tag, html, (useOption?"Y":"N"), special, id});
			}
			return id;
		}
		
	}
}
