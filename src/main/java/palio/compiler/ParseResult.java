package palio.compiler;

/**
 * The result of parsing operation.
 * Contains <code>result</code> object and <code>end</code> position (end is the first position, which was not
 * parsed).
 */
public final class ParseResult
{
    public final int end;
    public final Object result;

    public ParseResult(Object result, int end)
    {
       this.result = result;
       this.end = end;
    }
  
}
