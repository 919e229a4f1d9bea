/*
 * Renders a date-time form field as a row of separate text inputs, one per date part, and emits
 * JavaScript that checks them on the client. The stored format string drives both output paths:
 * doBody walks it to print inputs and literal separators in the order given, and checkNull walks
 * it the same way to build an all-empty test. doValidation combines that test with a checkFormDate
 * call that receives the bounds, the raw format and the label. The constructor fixes all state, so
 * render and validation calls may come in any order.
 */
package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import palio.Constants;
import palio.PalioException;

/**
 * Pole wejściowe do wprowadzania dat w obiektach FormBuilder
 * 
 */
public class DateField extends  FormTag 
{
	/**
	 * Set only when a date was passed in; the input writers read it only while isDate is true, so
	 * it stays null otherwise.
	 */
	Calendar value;
	Date before;
	Date after;
	/**
	 * Built from the format with every "&nbsp;" removed, and used only to print the after/before
	 * bounds in the validation script.
	 */
	DateFormat dateFormat;
	/**
	 * Kept raw, entities included, because doBody copies entities into the HTML and doValidation
	 * passes it unchanged to checkFormDate.
	 */
	String stringDateFormat;
	boolean isDate;
	String onBlur;
	String onFocus;
	
	/**
	* Wypisuje pole dnia miesiąca<br>
	*/	
	private void doDay( PrintWriter out, HashMap params ) 
	{
		// Input names are the field name plus a suffix, such as "_day", so the part inputs are
		// told apart by that suffix.
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_day" ) );
		if ( isDate )
		{
			int tmp = value.get( Calendar.DAY_OF_MONTH );
			// Day values are zero-padded to two digits, so 7 becomes "07" and 12 stays "12".
			String day = ( tmp > 9 ) ? "" + tmp : "0" + tmp;
			out.write ( FormBuilder.printTag( "value", String.valueOf( day ) ) );
		}					
		out.write ( FormBuilder.printClass( params, cssClass + "-day", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", Constants.LONG_TWO ) );
		if ( additionalCode != null )
			out.write ( " " + additionalCode );
		out.write (">");
	}
	
	/**
	* Wypisuje pole miesiąca roku<br>
	*/	
	private void doMon( PrintWriter out, HashMap params )
	{
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_mon" ) );
		if ( isDate )
		{
			// Calendar.MONTH counts from zero, so one is added: January is 0 and is shown as "01".
			int tmp = value.get( Calendar.MONTH ) + 1;
			String mon = ( tmp > 9 ) ? "" + tmp : "0" + tmp;
			out.write ( FormBuilder.printTag( "value", mon ) );
		}
		out.write ( FormBuilder.printClass( params, cssClass + "-mon", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", Constants.LONG_TWO ) );
		if ( additionalCode != null )
			out.write ( " " + additionalCode );
		out.write (">");		
	}	
	
	/**
	* Wypisuje pole roku<br>
	*/		
	private void doYear( PrintWriter out, HashMap params )
	{
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_year" ) );
		// Unlike day and month, the year, hour, minute and second values are not padded, so 5
		// minutes is shown as "5".
		if ( isDate )
			out.write ( FormBuilder.printTag( "value", "" + value.get( Calendar.YEAR ) ) );
		out.write ( FormBuilder.printClass( params, cssClass + "-year", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", new Long( 4 ) ) );
		// The blur and focus handlers go on the year, hour, minute and second inputs only, never
		// on the day or month inputs.
		if ( onBlur != null )
		{
			out.write (" onblur=\"");
			out.write ( onBlur );
			out.write ("\"");
		}
		if ( onFocus != null )
		{
			out.write (" onfocus=\"");
			out.write ( onFocus );
			out.write ("\"");
		}
		if ( additionalCode != null )
			out.write (" " + additionalCode);		
		out.write (">");			
	}	
	
	/**
	* Wypisuje pole godziny<br>
	*/				
	private void doHour( PrintWriter out, HashMap params )
	{
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_hour" ) );
		if ( isDate )
			out.write ( FormBuilder.printTag( "value", "" + value.get( Calendar.HOUR_OF_DAY ) ) );
		out.write ( FormBuilder.printClass( params, cssClass + "-hour", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", Constants.LONG_TWO ) );
		if ( onBlur != null )
		{
			out.write (" onblur=\"");
			out.write ( onBlur );
			out.write ("\"");
		}
		if ( onFocus != null )
		{
			out.write (" onfocus=\"");
			out.write ( onFocus );
			out.write ("\"");
		}			
		if ( additionalCode != null )
			out.write (" " + additionalCode);
		out.write (">");			
	}
	
	/**
	* Wypisuje pole minut<br>
	*/	
	private void doMinutes( PrintWriter out, HashMap params )
	{
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_minutes" ) );
		if ( isDate )
			out.write ( FormBuilder.printTag( "value", "" + value.get( Calendar.MINUTE ) ) );
		out.write ( FormBuilder.printClass( params, cssClass + "-minutes", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", Constants.LONG_TWO ) );
		if ( onBlur != null )
		{
			out.write (" onblur=\"");
			out.write ( onBlur );
			out.write ("\"");
		}
		if ( onFocus != null )
		{
			out.write (" onfocus=\"");
			out.write ( onFocus );
			out.write ("\"");
		}
		if ( additionalCode != null )
			out.write (" " + additionalCode);
		out.write (">");			
	}
	
	/**
	* Wypisuje pole sekund<br>
	*/	
	private void doSecs( PrintWriter out, HashMap params )
	{
		out.write ("<input");
		out.write ( FormBuilder.printTag( "type", "text" ) );
		out.write ( FormBuilder.printTag( "name", name+"_secs" ) );
		if ( isDate )
			out.write ( FormBuilder.printTag( "value", String.valueOf( value.get( Calendar.SECOND ) ) ) );
		out.write ( FormBuilder.printClass( params, cssClass + "-secs", notNull ) );
		out.write ( FormBuilder.printTag( "maxlength", Constants.LONG_TWO ) );
		if ( onBlur != null )
		{
			out.write (" onblur=\"");
			out.write ( onBlur );
			out.write ("\"");
		}
		if ( onFocus != null )
		{
			out.write (" onfocus=\"");
			out.write ( onFocus );
			out.write ("\"");
		}
		if ( additionalCode != null )
			out.write (" " + additionalCode);
		out.write (">");			
	}	
	
	/**
	* Wypisuje pola daty w kolejności podanej w formacie<br>
	*/	
	@Override
	public void doBody( PrintWriter out, HashMap params ) throws IOException, PalioException 
	{
		char temp = ' ';
		char ch;
		CharacterIterator it = new StringCharacterIterator( this.stringDateFormat );
		// A character is handled only when it differs from the one before, so a run such as "yyyy"
		// yields one year input, and "--" yields a single '-'.
		for ( ch = it.first(); ch != CharacterIterator.DONE; ch = it.next() )
			if ( temp != ch )
				switch ( temp = ch ) 
				{
					case 'y' : doYear( out, params ); break;
					case 'M' : doMon( out, params ); break;
					case 'd' : doDay( out, params ); break;
					case 'h' : doHour( out, params ); break;
					case 'm' : doMinutes( out, params ); break;
					case 's' : doSecs( out, params ); break;
					// An entity such as "&nbsp;" is written character by character through its
					// closing ';'. temp stays '&', so the character after the entity is compared
					// against '&'.
					case '&' : 
						// encja HTML przepisywana do znaku ';'
						out.write( ch );
						do
						{
							ch = it.next();
							out.write( ch );
						}
						while ( ch != ';' );
						break;						
					// Any other character is written as a literal separator. For "MM-dd-yyyy
					// hh:mm" the output is month, '-', day, '-', year, ' ', hour, ':', minutes.
					default  : out.write( temp ); break;
				}
		out.write( FormBuilder.printNull( params, notNull ) );
	}

	/**
	* Zwraca kod sprawdzający wymagalność i poprawność pola<br>
	* np. "if(f.nazwa_day.value == \"\")..."
	*/	
	@Override
	public void doValidation( PrintWriter out ) throws IOException, PalioException 
	{
		// For a required field the emitted script is "if <all parts empty> error+=...; else", so
		// the checkFormDate call that follows runs only when at least one part holds text.
		if ( notNull ) 
		{
			out.write ( "\nif " );
			out.write ( checkNull() );
			out.write( " error+=\"\\n- " );
			out.write ( FormBuilder.getTranslation( "JSV.Field" ) );
			out.write( " " );
			out.write( label != null ? label : "" );
			out.write( " " );
			out.write( FormBuilder.getTranslation( "JSV.NotNull" ) );
			out.write( "\";\nelse" );
		}
		else
			out.write( "\n" );
		out.write( " error+=checkFormDate(form,'" );
		out.write( name );
		out.write( "'," );
		// A missing bound is passed as an empty string literal, so checkFormDate always receives
		// six arguments.
		if ( after != null )
		{
			out.write ("\"");
			out.write ( dateFormat.format( after ) );
			out.write ("\"");
		}
		else
			out.write ("\"\"");
		out.write( "," );
		if ( before != null )
		{
			out.write ("\"");
			out.write ( dateFormat.format( before ) );
			out.write ("\"");
		}
		else
			out.write ("\"\"");
		out.write( ",\"" );
		out.write( this.stringDateFormat );
		out.write( "\",\"" );
		out.write( label != null ? label : "" );
		out.write( "\")" );
	}
	
	/**
	 * Constructor kompletny<br>
	 * @param name - unikalna nazwa obiektu
	 * @param value - wyświetlaną datę
	 * @param after - sprawdzana data, nie może być wcześniejsza niż parametr
	 * @param before - sprawdzana data, nie może być późniejsza niż parametr
	 * @param id - unikalny id znacznika używany w arkuszach stylów
	 * @param cssClass - klasa CSS znacznika używana w arkuszach stylów
	 * @param onBlur - treść programu JavaScript uruchamiana po utraceniu focusu przez pole pola
	 * @param onFocus - treść programu JavaScript uruchamiana w momencie uzyskania focusu przez pole pola
	 * @param notNull - nie może być NULL-em
	 * @param label - etykieta dla jasnego opisu pola
	 * @param stringDateFormat - string z formatem daty
	 * @param additionalCode String z dodatkowym kodem
	 */
	public DateField( String name, Date value, Date after, Date before, String id, String cssClass, 
			boolean notNull, String onBlur, String onFocus, String label, String stringDateFormat,
			String additionalCode ) 
	{
		super( name, id, cssClass, notNull, label, additionalCode );
		this.stringDateFormat = stringDateFormat;
		// stringDateFormat must not be null, since replaceAll is called on it here.
		this.dateFormat = new java.text.SimpleDateFormat( stringDateFormat.replaceAll( "&nbsp;", "" ) );
		this.onBlur = onBlur;
		this.onFocus = onFocus;
		// A null value leaves isDate false, so every part input is rendered without a value
		// attribute.
		isDate = ( value != null );
		if ( isDate ) 
		{
			// Calendar.getInstance uses the default time zone, so the parts shown follow that
			// zone.
			this.value = Calendar.getInstance();
			this.value.setTime( value );
		}
		this.after = after;
		this.before = before;
	}

	/**
	* Zwraca kod używany do sprawdzania czy pole nie jest puste<br>
	*/		
	@Override
	public String checkNull() throws PalioException, IOException 
	{
		char temp = ' ';
		char ch;
		boolean first = true;
		CharacterIterator it = new StringCharacterIterator( stringDateFormat );
		StringBuilder strb = new StringBuilder();
		// This loop uses the same run-collapsing as doBody, so each run of letters adds one
		// empty-check. Separators fall through without output.
		for ( ch = it.first(); ch != CharacterIterator.DONE; ch = it.next() )
			if ( temp != ch )
				switch ( temp = ch ) 
				{
					case 'y' : 
					{
						// Checks are joined with "&&", so the result is true only when every part
						// input is empty. "dd.MM" gives "((day check)&&(month check))".
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_year" ) + ".value==\"\")" );
						break;
					} 
					case 'M' : 
					{
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_mon" ) + ".value==\"\")" );
						break;
					}				
					case 'd' : 
					{
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_day" ) + ".value==\"\")" );
						break;
					}				
					case 'h' : 
					{
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_hour" ) + ".value==\"\")" );
						break;
					}				
					case 'm' : 
					{
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_minutes" ) + ".value==\"\")" );
						break;
					}				
					case 's' : 
					{
						if ( !first )
							strb.append( "&&" );
						else 
							first = false;
						strb.append( "(" + FormBuilder.getFieldJS( name+"_secs" ) + ".value==\"\")" );
						break;
					}
					case '&' :
					{
						// encja HTML pomijana do znaku ';'
						do
						{
							ch = it.next();
						}
						while ( ch != ';' && ch != CharacterIterator.DONE );
						// The entity is skipped up to ';', or to the end of the string if no ';'
						// follows. temp is set to that last character so that scanning resumes
						// right after it.
						temp = ch;
						break;
					}
				}
		// If the format has no field letters, the result is "()".
		return "(" + strb.toString() + ")";
	}

	/**
	* Metoda testowa<br>
	*/	
	public static void main( String[] args ) 
	{
		// The current time is used as the value and as both bounds, and the field is required, so
		// this prints the inputs and the full validation branch.
		DateField dF = new DateField( "test", new Date(), new Date(), new Date(), null, 
				null, true, null, null, null, "MM-dd-yyyy hh:mm", null );
		PrintWriter out = new PrintWriter( System.out );
		try
		{
			dF.doBody( out, new HashMap<String,Object>() );
			dF.doValidation( out );
			out.flush();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

}
