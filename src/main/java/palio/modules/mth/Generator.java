package palio.modules.mth;

public abstract class Generator
{

  /**
   *  Wylicza kolejny element podrzucony przez podklasę.
   */
  protected abstract double next();

  public abstract String getName();

	/**
	 * @return Losowa wartość Boolean.
	 */
	public boolean nextBoolean()
	{
		double x = next();
		if(x < 0.5)
      return Boolean.TRUE.booleanValue();
    else
      return Boolean.FALSE.booleanValue();
	}

	/**
   * Wypełnia tablicę losowymi bajtami.
   */
	public void nextBytes(byte[] bytes)
	{
		for(int i = bytes.length-1 ; i >= 0 ; i--)
			bytes[i] = (byte)Math.floor(next()*256);
	}

	/**
   * @return Losowe liczby z przedziału <0;1>.
   */
	public double nextDouble()
	{
		return next();
	}

	/**
   * @return Losowe liczby z przedziału <0;1>.
   */
	public float nextFloat()
	{
		return (float)next();
	}

	/**
	 *  Funkcja zwraca liczby o rozkładzie normalnym.
	 *  Odchylenie wynosi 1, a średnia 0.
	 */
	public double nextGaussian()
	{
    return uniformToGaussian(0,1,next(),next());
	}

  /**
	 *  Zwraca liczby o rozkładzie normalnym o zadanej średniej i odchyleniu.
	 */
	public double nextGaussian(double mi, double sigma)
	{
    return uniformToGaussian(mi,sigma,next(),next());
	}

	public double nextExponential(double lambda)
	{
    return uniformToExponential(lambda,next());
	}

  /**
   * @return Losowe liczby całkowite z przedziału
   *             <i>Integer.MIN_VALUE; Integer.MAX_VALUE</i>
   */
	public int nextInt()
	{
		return (int)Math.floor(next()*65536*65536-2147483648D);
	}

  /**
   * @return Liczba losowa z przedziału <code>0; n-1</code>.
   *
   * @throws java.lang.IllegalArgumentException
   */
	public int nextInt(int n) throws IllegalArgumentException
	{
		if(n <= 0) throw new IllegalArgumentException("n must be positive");
		return (int)Math.floor(next()*n);
	}

  /**
   * @return Wartość losowa z zakresu  <i>- 2^63 ; 2^63 - 1</i>
   */
	public long nextLong()
	{
		return (long)Math.floor(next()*65536*65536*65536*65536-9.223372036854776E18);
	}

  /**
   * Mapuje dwie liczby równomernie rozłożone na liczbę o rozkładzie gausowym
   * @param mi Wartość średnia rozkładu gaussa
   * @param sigma Odchylenie standardowe rozkładu gaussa
   */
  public double uniformToGaussian(double mi, double sigma,double uniformNumber1, double uniformNumber2)
  {
   while(uniformNumber1==0)
    uniformNumber1 = next();
    return (Math.sqrt(-2*Math.log(uniformNumber1))*Math.cos(2*Math.PI*uniformNumber2)*sigma+mi);
  }

  public double uniformToExponential(double lambda, double uniformNumber)
  {
    while(uniformNumber==0)
      uniformNumber = next();
    return (-Math.log(uniformNumber)/lambda);
  }

}
