/*
 * Wraps web and e-mail addresses found in text in HTML anchor tags and returns the rewritten
 * string. Both methods step from match to match and skip any match whose preceding text places it
 * inside a tag or an href anchor. Each kept match is widened over a fixed set of address
 * characters and replaced by an anchor, and the search resumes after that anchor so it is not
 * matched again.
 */
package palio.modules.cms;

public class CMSUtil {
    
    public static String createUrlLinks(String text, Long maxLinkLength) {
        
        char c, prev_c;
        int opening_tag, closing_tag, ahref_open, ahref_close;
        int pos,start;
        int len = text.length();
        int pos_http = text.indexOf("http://");
        int pos_www = text.indexOf("www.");
        // find first
        if((pos_http != -1) && ((pos_www == -1) || (pos_http < pos_www))) {
            pos = pos_http; pos_www = -2;
        }
        else {
            pos = pos_www; pos_http = -2;
        }
        while(pos != -1) {
            // check if urls is with in html tag, href... </a> or not
            start = pos;
            opening_tag = text.substring(0, pos).lastIndexOf("<");
            closing_tag = text.substring(0, pos).lastIndexOf(">");
            ahref_open = text.substring(0, pos).lastIndexOf("href=");
            ahref_close = text.substring(0, pos).lastIndexOf("</a>");
            if( (closing_tag > opening_tag || opening_tag == -1) && !( ahref_open != -1 && (opening_tag < ahref_open && ahref_open < closing_tag)
                && ahref_close < opening_tag  ) ) {
                // find start and end of url
                // increment pos by length of found string
                if(pos_www == -2) pos += 7; else pos += 4;
                prev_c = ' ';
                c = ' ';
                // Reading past the end yields a space, which ends the loop, as does any character
                // outside the set or a dot right after another dot.
                do {
                    prev_c = c;
                    if(pos<len) c = text.charAt(pos++); else { c = ' '; pos++; }
                }
                while(
                      (pos<=len) && 
                      (((c>='a') && (c<='z')) ||      // a - z
                       ((c>='A') && (c<='Z')) ||      // A - Z
                       ((c>='0') && (c<='9')) ||      // 0 - 9
                        (c=='.' && prev_c!='.') ||    // '.' isn't allowed multiple times in a row
                        (c=='-')||(c=='_')||(c=='+')||(c=='|')|| // other valid characters
                        (c=='/')||(c=='~')||(c=='&')||(c=='#')||
                        (c=='@')||(c=='!')||(c=='$')||(c=='%')||
                        (c=='^')||(c=='?')||(c=='=')||(c==',')||(c==';')
                       )
                     );
                if(prev_c=='.') pos--; 
                pos--;
                // create html hyperlink and replace in text
                String address = text.substring(start,pos);
                String goTo = address;
                if(pos_http == -2) address = "http://" + address;
                if((maxLinkLength != null) && (address.length() > maxLinkLength.intValue())) {
                    // Keeps the first maxLinkLength - 10 characters and the last 7 around an
                    // escaped ellipsis, so maxLinkLength must be at least 10; a limit of 20 on a
                    // 30-character address shows 10 characters, the ellipsis, then 7.
                    goTo = address.substring(0, maxLinkLength.intValue() - 10) + "&nbsp;...&nbsp;" + address.substring(address.length() - 7, address.length());
                }
                if( ((pos_www != -2) && (goTo.length() > 4)) || ((pos_http != -2) && (goTo.length() > 7)) ) {
                    String link = "<a href=\""+address+"\">"+goTo+"</a>";
                    text = text.substring(0,start) + link + text.substring(pos,text.length());
                    // search again after the inserted link
                    pos_http = text.indexOf("http://",start+link.length());
                    pos_www = text.indexOf("www.",start+link.length());
                    // update len
                    len = text.length();
                    if((pos_www != -1) && (pos_www < pos_http)) pos_http = -1;
                } else {
                    pos_www = text.indexOf("www.",start+1);
                    pos_http = text.indexOf("http://",start+1);
                }
            }
            else {              
                pos_www = text.indexOf("www.", start+1);
                pos_http = text.indexOf("http://", start+1);
            }
            // find next url
            if((pos_http > -1) && ((pos_www < 0) || (pos_http < pos_www))) { 
                pos = pos_http; pos_www = -2; 
            }
            else {
                pos = pos_www; pos_http = -2; 
            }
        }
        return text;
    }
    
    public static String createEmailLinks(String text) {
        
        char c, prev_c;
        int opening_tag, closing_tag, ahref_open, ahref_close;
        int pos,start;
        int len = text.length();
        
        pos = text.indexOf("@");
        while(pos != -1) {
            // check if email is with in html tag, href... </a> or not
            start = pos;
            opening_tag = text.substring(0, pos).lastIndexOf("<");
            closing_tag = text.substring(0, pos).lastIndexOf(">");
            ahref_open = text.substring(0, pos).lastIndexOf("href=");
            ahref_close = text.substring(0, pos).lastIndexOf("</a>");
            if( (closing_tag > opening_tag || opening_tag == -1) && 
                !( ahref_open != -1 && (opening_tag < ahref_open && ahref_open < closing_tag) && ahref_close < opening_tag  ) ) {
                // find start and end of email
                pos++;
                prev_c = ' ';
                c = ' ';
                do {
                    prev_c = c;
                    if(pos < len) c = text.charAt(pos++); else { c = ' '; pos++; }
                }
                while(
                      (pos <= len) && 
                      (((c>='a') && (c<='z')) ||      // a - z
                       ((c>='A') && (c<='Z')) ||      // A - Z
                       ((c>='0') && (c<='9')) ||      // 0 - 9
                        (c=='.' && prev_c!='.') ||    // '.' isn't allowed multiple times in a row
                        (c=='-')||(c=='_')||(c=='+')||(c=='|')|| // other valid characters
                        (c=='/')||(c=='~')||(c=='&')||(c=='#')||
                        (c=='@')||(c=='!')||(c=='$')||(c=='%')||
                        (c=='^')
                       )
                     );
                if(prev_c=='.') pos--; 
                pos--; 
                // check before @
                if(start > 0) { start--; c = text.charAt(start); }
                prev_c = ' ';
                // Walks left from the character before '@'; prev_c holds the character to its
                // right, so two adjacent dots stop the scan.
                while(  (start > 0) && 
                        (    ((c>='a') && (c<='z')) ||      // a - z
                             ((c>='A') && (c<='Z')) ||      // A - Z
                             ((c>='0') && (c<='9')) ||      // 0 - 9
                              (c=='.' && prev_c!='.') ||    // '.' isn't allowed multiple times in a row
                              (c=='-')||(c=='_')||(c=='+')||(c=='|')||    // other valid characters
                              (c=='/')||(c=='~')||(c=='&')||(c=='#')||
                              (c=='@')||(c=='!')||(c=='$')||(c=='%')||
                              (c=='^')
                        )
                     )  {
                  prev_c = c;
                  start--;
                  c = text.charAt(start);
                }
                // A scan that stopped on a disallowed character steps past it and past a leading
                // dot; a scan that reached index 0 keeps the first character unless it is a dot.
                if(start > 0) { start++; if( prev_c=='.' ) start++; }
                else { if(c=='.') start++; }
                // create html hyperlink and replace in text
                String address = text.substring(start,pos);
                String link = "<a href=\"mailto:"+address+"\">"+address+"</a>";
                text = text.substring(0,start) + link + text.substring(pos,text.length());
                // update pos and len
                pos = text.indexOf("@",start+link.length());
                len = text.length();
            }
            else {              
                pos = text.indexOf("@", start+1);
            }
        }
        return text;
    }
}
