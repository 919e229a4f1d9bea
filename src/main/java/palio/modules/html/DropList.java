package palio.modules.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Constants;
import palio.PalioException;

/**
 * Tag Drop List w formularzu<br>
 *
 */
public class DropList extends FormTag implements palio.Constants 
{	
	private Object value = "0";
	private LinkedList optionList = new LinkedList();
	private String onChange;
	private Object firstObjectValue;
	private String firstObjectName;

	/**
	* Wypisuje znacznik select z opcjami<br>
	*/	
	@Override
	public void doBody( PrintWriter out, HashMap params ) throws IOException, PalioException
	{
		out.write ("<select");
		out.write ( FormBuilder.printTag( "name", name ) );
		out.write ( FormBuilder.printClass( params, cssClass, notNull ) );
		out.write ( FormBuilder.printTag( "id", id, name ) );
		out.write ( FormBuilder.printTag( "onchange", onChange ) );
		if ( additionalCode != null )
			out.write ( " " + additionalCode );
		out.write (">");
		Iterator it = optionList.iterator(); 
		while ( it.hasNext() ) 
		{
			Object[] temp = (Object[]) it.next();
			out.write ("\n<option");
			out.write ( FormBuilder.printTag( "value", temp[0] ) );
			// equals is type-sensitive: a Long 5 does not select a String "5" option.
			if ( value != null && temp[0].equals( value ) )
				out.write(" selected");
			out.write (">");
			// A null label prints as "null".
			out.write( String.valueOf( temp[1] ) );
			out.write ("</option>");
		}
		out.write ("\n</select>");
		out.write( FormBuilder.printNull( params, notNull ) );
	}
	
	/**
	* Wypisuje kod JavaScript sprawdzajacy wymagalnosc pola<br>
	*/		
	@Override
	public void doValidation( PrintWriter out ) throws IOException,PalioException
	{
		if ( notNull )
		{
			out.write ("\nif (");
			out.write( FormBuilder.getFieldJS( name ) );
			// Required means the submitted value must differ from the placeholder's value. That
			// value is inserted via toString into a single-quoted script literal.
			out.write(".value=='"+ firstObjectValue + "') error+=\"\\n- ");
			out.write( FormBuilder.getTranslation( "JSV.NotNullSel" ) );
			out.write( " " );
			out.write( label != null ? label : "" );
			out.write( "\";" );
		}
	}
	
	/**
	* Zwraca kod używany do sprawdzania czy pole nie jest puste<br>
	*/	
	@Override
	public String checkNull() throws IOException,PalioException
	{
		return FormBuilder.getFieldJS( name ) + ".value=='"+ firstObjectValue + "'";
	}	
	
	/**
	 * Konstruktor<br>
	 * @param name - nazwa pola
	 * @param value - wartosc (zaznaczona)
	 * @param id - id
	 * @param cssClass css class
	 * @param notNull - nie moze byc pusta
	 * @param onChange onChange
	 * @param label - etykieta
	 * @param options kolekcja opcji w postaci tablic {wartosc, nazwa}
	 * @param additionalCode String z dodatkowym kodem
	 * @param firstObjectName nazwa pierwszego elementu listy drop list
	 * @param firstObjectValue wartosc pierwszego elementu listy drop list
	 */
	public DropList( String name, Object value, String id, String cssClass,
			boolean notNull, String onChange, String label, Collection options,
			String additionalCode, String firstObjectName, Object firstObjectValue  ) 
	{
		super( name, id, cssClass, notNull, label, additionalCode );		
		this.value = value;
		this.onChange = onChange;
		// With no value, an optional list preselects LONG_ZERO, which is also the default
		// placeholder value. A required list preselects nothing, so the browser shows the
		// placeholder.
		if ( value == null )
		{
			if ( !notNull )
				this.value = LONG_ZERO;
			else
				this.value = null;
		}
		if ( firstObjectName == null ) 
			this.firstObjectName = "------";
		else 
			this.firstObjectName = firstObjectName;
		if ( firstObjectValue == null )
			this.firstObjectValue = LONG_ZERO;
		else
			this.firstObjectValue = firstObjectValue;

		// The placeholder is always the first option. Every element of options must be an Object[]
		// {value, label}, because doBody casts each one and reads indexes 0 and 1.
		Object[] temp = {this.firstObjectValue,this.firstObjectName};
		optionList.add(temp);
		// options must not be null.
		Iterator it = options.iterator();
		while ( it.hasNext() )
			optionList.add( it.next() );
	}
	
	public static void main( String[] args )
	{
		System.out.println( "Test DropListy:\n" );
		LinkedList opts = new LinkedList();
		for ( int i = 1; i < 5; i++ )
			opts.add( new Object[] { new Long( i ), "" + i } );
		DropList dropList = new DropList( "test", new Long( 5 ), "tst", "input", true,
				null, "Hello", opts, null, null, new Long( 20 ) );
		try
		{
			PrintWriter pw = new PrintWriter( System.out );
			dropList.doBody( pw, new HashMap<String,String>() );
			dropList.doValidation( pw );
			pw.flush();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
	}
}
