package palio.modules;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Properties;

import evvotix.modules.PalioMethod;

import org.apache.commons.lang.reflect.MethodUtils;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.modules.core.Module;
import palio.modules.mth.Generator;
import palio.modules.mth.RandomMZT;
import palio.modules.mth.RandomQuantis;
import palio.modules.mth.RandomQuantis2;

/**
 * Mathematical module<br/>
 * Contains basic number operations for BigDecimal and Long objects like: add, subtract, divide, multiply, remainder, decrement, increment etc.
 * Provides also hardware random generator for BigDecimal, Long, String etc.
 *
 */
@SuppressWarnings("serial")
public class Mth extends Module
{
	private final static String VERSION = "1.3.0";

	/**
	 * Assigned only in the static initializer below, and never null after it completes.
	 */
	public static Generator generator;

	private static final Class<?>[] generatorClasses;

	public static final BigDecimal ZeroBigDecimal;

	static
	{
		ModuleManager.registerModule("mth", Mth.class, 2);
		// The array order is the order of preference. The first class whose isDeviceDetected
		// returns true is instantiated, and the search stops there.
		generatorClasses = new Class<?>[] {
			RandomQuantis2.class,
			RandomQuantis.class,
			RandomMZT.class,
		};

		// the first generator whose device is detected wins
		for (Class<?> generatorClass: generatorClasses)
			try
			{
				// A null or non-Boolean answer makes this cast throw. The Throwable handler below
				// treats that as "not detected" and moves on to the next class.
				if ((Boolean) MethodUtils.invokeStaticMethod(generatorClass, "isDeviceDetected", null))
				{
					generator = (Generator) generatorClass.newInstance();
					Logger.debug("Generator " + generatorClass.getName() + " detected");
					break;
				}
			}
			catch(NoSuchMethodException ex)
			{
				// A class without isDeviceDetected or a default constructor is logged as fatal,
				// but the loop still goes on to the next class.
				Logger.fatal("Generator class must contain public default constructor and public static method isDeviceDetected", ex);
			}
			catch(Throwable ex)
			{
				Logger.debug("Error while detecting generator " + generatorClass.getName() + " ... trying next one", ex);
			}
		// This fallback means generator is never null once class initialisation ends, so the
		// generate methods use it without a check. RandomMZT is also used here when its own
		// detection failed or threw.
		if (generator == null)
			generator = new RandomMZT();
		// ZeroBigDecimal has scale 0, so a null operand in add or subtract keeps the other
		// operand's scale: add(null, 2.50) gives 2.50.
		ZeroBigDecimal = new BigDecimal(0);
	}

	public Mth(Instance instance, Properties parameters)
	{
		super(instance, parameters);
	}

	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * Increments value stored in variable by 1.<br/> Works only with variables of type Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 1<br/>
	 * $a = $a increment<br/>
	 * $yields 2
	 * </code>
	 *
	 * @param paramName name of the variable
	 */
	@PalioMethod(predictable = true)
	public static void increment(String paramName)
	{
		Current current = Instance.getCurrent();
		// An unset variable fails with NullPointerException on unboxing, and a BigDecimal variable
		// fails with ClassCastException. Long.MAX_VALUE wraps to Long.MIN_VALUE.
		Long value = (Long) current.getUniversalParam(paramName);
		current.setUniversalParam(paramName, new Long(value + 1L));
	}

	/**
	 * Decrement value stored in variable by 1.<br/> Works only with variables of type Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 2<br/>
	 * $a = $a decrement<br/>
	 * $yields 1
	 * </code>
	 *
	 * @param paramName name of the variable
	 */
	@PalioMethod(predictable = true)
	public static void decrement(String paramName)
	{
		Current current = Instance.getCurrent();
		// This fails in the same ways as increment. Long.MIN_VALUE wraps to Long.MAX_VALUE.
		Long value = (Long) current.getUniversalParam(paramName);
		current.setUniversalParam(paramName, new Long(value - 1L));
	}

	/**
	 * Adds number to value of the variable and saves result in the same variable.<br/>
	 *
	 * <b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $a = $a addSelf $b<br/>
	 * $yield 7
	 * </code>
	 *
	 * @param paramName name of the variable
	 * @param number number to add
	 */
	@PalioMethod(predictable = true)
	public static void addSelf(String paramName, Long number)
	{
		// A null number leaves the variable untouched.
		if (number != null)
		{
			Current current = Instance.getCurrent();
			Object value = current.getUniversalParam(paramName);
			// The stored type is kept: a Long stays Long and a BigDecimal stays BigDecimal. An
			// unset variable falls through to the exception.
			if (value instanceof Long)
				current.setUniversalParam(paramName, new Long(((Long) value).longValue() + number.longValue()));
			else if (value instanceof BigDecimal)
				current.setUniversalParam(paramName, ((BigDecimal) value).add(new BigDecimal(number.longValue())));
			else
				throw new RuntimeException("Variable " + paramName + " is not Long or BigDecimal type");
		}
	}

	/**
	 * Adds number to value of the variable and saves result in the same variable.<br/>
	 *
	 * <b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.5<br/>
	 * <br/>
	 * $a = $a addSelf $b<br/>
	 * $yield 7.5
	 * </code>
	 *
	 * @param paramName name of the variable
	 * @param number number to add
	 */
	@PalioMethod(predictable = true)
	public static void addSelf(String paramName, BigDecimal number)
	{
		if (number != null)
		{
			Current current = Instance.getCurrent();
			// Only BigDecimal variables are accepted. A Long variable fails with
			// ClassCastException, not the RuntimeException of the Long overload, and an unset one
			// with NullPointerException.
			BigDecimal value = (BigDecimal) current.getUniversalParam(paramName);
			current.setUniversalParam(paramName, value.add(number));
		}
	}

	/**
	 * Subtracts number from value of the variable and saves result in the same variable. Works only with variables of type Long and BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $a = $a subtractSelf $b<br/>
	 * $yield 3
	 * </code>
	 *
	 * @param paramName name of the variable
	 * @param number number to subtract
	 */
	@PalioMethod(predictable = true)
	public static void subtractSelf(String paramName, Long number)
	{
		if (number != null)
		{
			Current current = Instance.getCurrent();
			Object value = current.getUniversalParam(paramName);
			// The stored type is kept, and an unset variable throws as in addSelf.
			if (value instanceof Long)
				current.setUniversalParam(paramName, new Long(((Long) value).longValue() - number.longValue()));
			else if (value instanceof BigDecimal)
				current.setUniversalParam(paramName, ((BigDecimal) value).subtract(new BigDecimal(number.longValue())));
			else
				throw new RuntimeException("Variable " + paramName + " is not Long or BigDecimal type");
		}
	}

	/**
	 * Subtracts number from value of the variable and saves result in the same variable. Works only with variables of type BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.5<br/>
	 * <br/>
	 * $a = $a subtractSelf $b<br/>
	 * $yield 2.5
	 * </code>
	 *
	 * @param paramName name of the variable
	 * @param number number to subtract
	 */
	@PalioMethod(predictable = true)
	public static void subtractSelf(String paramName, BigDecimal number)
	{
		if (number != null)
		{
			Current current = Instance.getCurrent();
			// Only BigDecimal variables are accepted here. A Long variable fails with
			// ClassCastException.
			BigDecimal value = (BigDecimal) current.getUniversalParam(paramName);
			current.setUniversalParam(paramName, value.subtract(number));
		}
	}

	/**
	 * Negates number.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * $b = $a.subtract<br/>
	 * $yields -5
	 * </code>
	 *
	 * @param number number
	 */
	@PalioMethod(predictable = true)
	public static Long subtract(Long number)
	{
		// Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE.
		return number != null ? new Long(-number.longValue()) : null;
	}

	/**
	 * Returns negated number.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * $b = $a.subtract<br/>
	 * $yields -5.0
	 * </code>
	 *
	 * @param number number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal subtract(BigDecimal number)
	{
		return number != null ? number.negate() : null;
	}

	/**
	 * Returns sum of two Longs.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.add $b<br/>
	 * $yields 7
	 * </code>
	 *
	 * @param first first long
	 * @param second second long
	 */
	@PalioMethod(predictable = true)
	public static Long add(Long first, Long second)
	{
		// Nulls count as zero, so add never returns null, whereas multiply and divide return null
		// for a null operand. Overflow wraps silently.
		if (first == null)
			first = Constants.LONG_ZERO;
		if (second == null)
			second = Constants.LONG_ZERO;
		return new Long(first.longValue() + second.longValue());
	}

	/**
	 * Returns sum of two BigDecimals.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.5<br/>
	 * <br/>
	 * $c = $a.add $b<br/>
	 * $yields 7.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal add(BigDecimal first, BigDecimal second)
	{
		if (first == null)
			first = ZeroBigDecimal;
		if (second == null)
			second = ZeroBigDecimal;
		return first.add(second);
	}

	/**
	 * Returns sum of BigDecimal and Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.add $b<br/>
	 * $yields 7.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal add(BigDecimal first, Long second)
	{
		if (first == null)
			first = ZeroBigDecimal;
		if (second == null)
			second = Constants.LONG_ZERO;
		return first.add(new BigDecimal(second.longValue()));
	}

	/**
	 * Returns sum of Long and BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as BigDecimal 2.5<br/>
	 * <br/>
	 * $c = $a.add $b<br/>
	 * $yields 7.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal add(Long first, BigDecimal second)
	{
		if (first == null)
			first = Constants.LONG_ZERO;
		if (second == null)
			second = ZeroBigDecimal;
		return new BigDecimal(first.longValue()).add(second);
	}

	/**
	 * Returns Date with added seconds.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Date now<br/>
	 * $a = $a.add 60<br/>
	 * $yields datetime, that is one minute future
	 * </code>
	 *
	 * @param date date
	 * @param seconds seconds to add
	 */
	@PalioMethod(predictable = true)
	public static Date add(Date date, Long seconds)
	{
		// The seconds are converted to milliseconds, so 60 adds 60000 ms. A null date gives null,
		// but a null seconds throws NullPointerException.
		return date != null ? new Date(date.getTime() + seconds.longValue() * 1000L) : null;
	}

	/**
	 * Returns Date with added seconds. Needed for commutativity.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Date now<br/>
	 * $a = 60.add $a<br/>
	 * $yields datetime, that is one minute future
	 * </code>
	 *
	 * @param seconds seconds to add
	 * @param date date
	 */
	@PalioMethod(predictable = true)
	public static Date add(Long seconds, Date date)
	{
		// Same conversion as add(Date, Long). A null seconds throws only when date is non-null.
		return date != null ? new Date(date.getTime() + seconds.longValue() * 1000L) : null;
	}

	/**
	 * Returns second number subtracted from first.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.subtract $b<br/>
	 * $yields 3
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long subtract(Long first, Long second)
	{
		// Nulls count as zero, as in add: subtract(null, 3) gives -3.
		if (first == null)
			first = Constants.LONG_ZERO;
		if (second == null)
			second = Constants.LONG_ZERO;
		return new Long(first.longValue() - second.longValue());
	}

	/**
	 * Returns second number subtracted from first.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.subtract $b<br/>
	 * $yields 3.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal subtract(BigDecimal first, BigDecimal second)
	{
		if (first == null)
			first = ZeroBigDecimal;
		if (second == null)
			second = ZeroBigDecimal;
		return first.subtract(second);
	}

	/**
	 * Returns Long subtracted from BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.subtract $b<br/>
	 * $yields 3.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal subtract(BigDecimal first, Long second)
	{
		if (first == null)
			first = ZeroBigDecimal;
		if (second == null)
			second = Constants.LONG_ZERO;
		return first.subtract(new BigDecimal(second.longValue()));
	}

	/**
	 * Returns BigDecimal subtracted from Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.subtract $b<br/>
	 * $yields 3.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal subtract(Long first, BigDecimal second)
	{
		if (first == null)
			first = Constants.LONG_ZERO;
		if (second == null)
			second = ZeroBigDecimal;
		return new BigDecimal(first.longValue()).subtract(second);
	}

	/**
	 * Returns amount of second, that correspond between two date.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Date now<br/>
	 * sleep 500<br/>
	 * set $b as Date now<br/>
	 * $duration = $b.subtract $a<br/>
	 * $yields 0
	 * </code>
	 *
	 * @param first date
	 * @param second date
	 */
	@PalioMethod(predictable = true)
	public static Long subtract(Date first, Date second)
	{
		// Integer division truncates toward zero: 1500 ms gives 1, -1500 ms gives -1 and 500 ms
		// gives 0. The result is positive when first is later. A null date on either side gives
		// null.
		return first != null && second != null ? new Long((first.getTime() - second.getTime()) / 1000L) : null;
	}

	/**
	 * Returns Date with subtracted seconds.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Date now<br/>
	 * $a = $a.subtract 60<br/>
	 * $yields datetime, that is one minute past
	 * </code>
	 *
	 * @param date date
	 * @param seconds number of seconds to subtract
	 */
	@PalioMethod(predictable = true)
	public static Date subtract(Date date, Long seconds)
	{
		// The seconds are converted to milliseconds before subtracting: 60 removes 60000 ms. A
		// null seconds throws NullPointerException.
		return date != null ? new Date(date.getTime() - seconds.longValue() * 1000L) : null;
	}

	/**
	 * Returns product of two Longs.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.multiply $b<br/>
	 * $yields 10
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long multiply(Long first, Long second)
	{
		// Any null operand gives null. The product wraps on overflow without an error.
		return first != null && second != null ? new Long(first.longValue() * second.longValue()) : null;
	}

	/**
	 * Returns product of two BigDecimals.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.multiply $b<br/>
	 * $yields 10.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal multiply(BigDecimal first, BigDecimal second)
	{
		return first != null && second != null ? first.multiply(second) : null;
	}

	/**
	 * Returns product of two BigDecimals.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.multiply $b 6<br/>
	 * $yields 10.000000
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 * @param scale scale
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal multiply(BigDecimal first, BigDecimal second, Long scale)
	{
		// setScale fixes the scale after multiplying, so 5.0 * 2.0 = 10.00 becomes 10.000000 at
		// scale 6. HALF_EVEN rounds 2.345 to 2.34 at scale 2. A null scale throws only when both
		// numbers are non-null.
		return first != null && second != null ? first.multiply(second).setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
	}

	/**
	 * Returns product of BigDecimal and Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.multiply $b<br/>
	 * $yields 10.0
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal multiply(BigDecimal first, Long second)
	{
		return first != null && second != null ? first.multiply(new BigDecimal(second.longValue())) : null;
	}

	/**
	 * Returns product of Long and BigDecimal.<br/>
	 *
	 * <br/><b>Example:<br/>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $b.multiply $a<br/>
	 * $yields 10.0
	 * </b>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal multiply(Long first, BigDecimal second)
	{
		return first != null && second != null ? new BigDecimal(first.longValue()).multiply(second) : null;
	}

	/**
	 * Returns BigDecimal[a / b]
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.divide $b<br/>
	 * $yields 2.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(Long first, Long second)
	{
		// DECIMAL128 caps the result at 34 significant digits with HALF_EVEN, so 1 / 3 returns
		// 0.333... instead of throwing for a non-terminating quotient. Exact quotients stay exact:
		// 5 / 2 = 2.5. A zero divisor throws ArithmeticException.
		return first != null && second != null ? new BigDecimal(first.longValue()).divide(new BigDecimal(second.longValue()), MathContext.DECIMAL128) : null;
	}

	/**
	 * Returns BigDecimal[a / b]
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as Long 5<br/>
	 * <br/>
	 * set $b as Long 2<br/>
	 * <br/>
	 * $c = $a.divide $b 2<br/>
	 * $yields 2.50
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 * @param scale scale
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(Long first, Long second, Long scale)
	{
		// The result has a fixed scale with HALF_EVEN rounding: 5 / 2 at scale 0 gives 2 and 7 / 2
		// gives 4. A null scale throws only when both numbers are non-null.
		return first != null && second != null ? new BigDecimal(first.longValue()).divide(
			new BigDecimal(second.longValue()),
			scale.intValue(),
			RoundingMode.HALF_EVEN)
		: null;
	}

	/**
	 *
	 * Returns BigDecimal[a / b]
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.divide $b<br/>
	 * $yields 2.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(BigDecimal first, BigDecimal second)
	{
		// Same 34-digit HALF_EVEN context as the Long overload. A zero divisor throws
		// ArithmeticException.
		return first != null && second != null ? first.divide(second, MathContext.DECIMAL128) : null;
	}

	/**
	 * Returns BigDecimal[a / b]
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as BigDecimal 5.0<br/>
	 * <br/>
	 * set $b as BigDecimal 2.0<br/>
	 * <br/>
	 * $c = $a.divide $b 10<br/>
	 * $yields 2.5000000000
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 * @param scale scale
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(BigDecimal first, BigDecimal second, Long scale)
	{
		// Fixed scale with HALF_EVEN: 1.0 / 3 at scale 2 gives 0.33. A zero divisor throws
		// ArithmeticException.
		return first != null && second != null ? first.divide(second, scale.intValue(), RoundingMode.HALF_EVEN) : null;
	}

	/**
	 * Returns BigDecimal[BigDecimal / Long].<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5.0<br/>
	 * <br/>
	 * set $b as 2<br/>
	 * <br/>
	 * $c = $a.divide $b<br/>
	 * $yields 2.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(BigDecimal first, Long second)
	{
		return first != null && second != null ? first.divide(new BigDecimal(second.longValue()), MathContext.DECIMAL128) : null;
	}

	/**
	 * Returns BigDecimal[BigDecimal / Long].<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5.0<br/>
	 * <br/>
	 * set $b as 2<br/>
	 * <br/>
	 * $c = $a.divide $b 1<br/>
	 * $yields 2.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 * @param scale scale
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(BigDecimal first, Long second, Long scale)
	{
		return first != null && second != null ? first
			.divide(
				new BigDecimal(second.longValue()),
				scale.intValue(),
				RoundingMode.HALF_EVEN)
			: null;
	}

	/**
	 * Returns BigDecimal[Long / BigDecimal].<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5<br/>
	 * <br/>
	 * set $b as 2.0<br/>
	 * <br/>
	 * $c = $a.divide $b<br/>
	 * $yields 2.5
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(Long first, BigDecimal second)
	{
		return first != null && second != null ? new BigDecimal(first.longValue()).divide(second, MathContext.DECIMAL128)
			: null;
	}

	/**
	 * Returns BigDecimal[Long / BigDecimal].<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5<br/>
	 * <br/>
	 * set $b as 2.0<br/>
	 * <br/>
	 * $c = $a.divide $b 2<br/>
	 * $yields 2.50
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 * @param scale scale
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal divide(Long first, BigDecimal second, Long scale)
	{
		return first != null && second != null
			? new BigDecimal(first.longValue()).divide(second, scale.intValue(), RoundingMode.HALF_EVEN)
			: null;
	}

	/**
	 * Returns remainder of division Long by Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5<br/>
	 * <br/>
	 * set $c as 4<br/>
	 * <br/>
	 * $d = $a.remainder $c<br/>
	 * $yields 1
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long remainder(Long first, Long second)
	{
		// The sign follows the dividend: -5 % 4 = -1. A zero divisor throws ArithmeticException,
		// unlike the double-based overloads.
		return first != null && second != null ? new Long(first.longValue() % second.longValue()) : null;
	}

	/**
	 * Returns remainder of division Long by BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5<br/>
	 * <br/>
	 * set $c as 4.0<br/>
	 * <br/>
	 * $d = $a.remainder $c<br/>
	 * $yields 1
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long remainder(Long first, BigDecimal second)
	{
		// The remainder is taken in double and the cast drops the fraction: 5 % 4.5 = 0.5 becomes
		// 0. A zero divisor gives NaN, which casts to 0 instead of throwing. Magnitudes above 2^53
		// are not exact.
		return first != null && second != null ? new Long((long) (first.longValue() % second.doubleValue())) : null;
	}

	/**
	 * Returns remainder of division BigDecimal by Long.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5.0<br/>
	 * <br/>
	 * set $c as 4<br/>
	 * <br/>
	 * $d = $a.remainder $c<br/>
	 * $yields 1
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long remainder(BigDecimal first, Long second)
	{
		// Same double path: 5.5 % 4 = 1.5 becomes 1, a zero divisor yields 0, and magnitudes above
		// 2^53 are not exact.
		return first != null && second != null ? new Long((long) (first.doubleValue() % second.longValue())) : null;
	}

	/**
	 * Returns remainder of division BigDecimal by BigDecimal.<br/>
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * set $a as 5.0<br/>
	 * <br/>
	 * set $c as 4.0<br/>
	 * <br/>
	 * $d = $a.remainder $c<br/>
	 * $yields 1
	 * </code>
	 *
	 * @param first first number
	 * @param second second number
	 */
	@PalioMethod(predictable = true)
	public static Long remainder(BigDecimal first, BigDecimal second)
	{
		// Same double path as the mixed overloads, so 5.5 % 2.5 = 0.5 becomes 0 and a zero divisor
		// yields 0.
		return first != null && second != null ? new Long((long) (first.doubleValue() % second.doubleValue())) : null;
	}

	/**
	 * Generates random boolean number.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateBoolean
	 * </code>
	 */
	public static Boolean generateBoolean()
	{
		return generator.nextBoolean();
	}

	/**
	 * Generates random integer number.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateInt
	 * </code>
	 */
	public static Long generateInt()
	{
		return new Long(generator.nextInt());
	}

	/**
	 * Generates random integer number.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateInt 128
	 * </code>
	 */
	public static Long generateInt(Long maxValue)
	{
		long max = maxValue.longValue();
		// Bounds above the int range are clamped, so 5000000000 becomes Integer.MAX_VALUE. Smaller
		// values, including zero and negatives, are passed to the generator unchanged.
		return new Long(generator.nextInt(max < Integer.MAX_VALUE ? (int) max : Integer.MAX_VALUE));
	}

	/**
	 * Generates random long number.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateLong
	 * </code>
	 */
	public static Long generateLong()
	{
		return new Long(generator.nextLong());
	}

	/**
	 * Generates random large decimal number [0.0, 1.0].
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateBigDecimal
	 * </code>
	 */
	public static BigDecimal generateBigDecimal()
	{
		// new BigDecimal(double) keeps the full binary expansion, so 0.1 would become
		// 0.1000000000000000055511151231257827021181583404541015625. A NaN or infinite double
		// throws NumberFormatException.
		return new BigDecimal(generator.nextDouble());
	}

	/**
	 * Generates random large decimal number drawn according to standard Gaussian (normal distribution) with mi = 0.0, sigma = 1.0.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateGaussian
	 * </code>
	 */
	public static BigDecimal generateGaussian()
	{
		return new BigDecimal(generator.nextGaussian());
	}

	/**
	 * Generates random large decimal number drawn according to standard Gaussian (normal distribution) with mi, sigma.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateGaussian 0.0, 5.0
	 * </code>
	 */
	public static BigDecimal generateGaussian(BigDecimal mi, BigDecimal sigma)
	{
		// mi and sigma must be non-null. They are passed on as doubles.
		return new BigDecimal(generator.nextGaussian(mi.doubleValue(), sigma.doubleValue()));
	}

	/**
	 * Generates random large decimal number drawn according to exponential distribution with lambda.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generateExponential 5.0
	 * </code>
	 */
	public static BigDecimal generateExponential(BigDecimal lambda)
	{
		return new BigDecimal(generator.nextExponential(lambda.doubleValue()));
	}

	/**
	 * Generates random string containing decimal digits.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $a = generate 10
	 * </code>
	 */
	public static String generate(Long length)
	{
		StringBuilder result = new StringBuilder();
		// A length of zero or less yields an empty string. A null length throws
		// NullPointerException when unboxed.
		for (int i = 0; i < length; i++)
			result.append(generator.nextInt(10));
		return result.toString();
	}

	/**
	 * Rounds given number to integer.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $b = numberToRound.round
	 * $yields rounded number
	 * </code>
	 *
	 * Default is the same as [numberToRound + 0.5].floor
	 *
	 */
	@PalioMethod(predictable = true)
	public static Long round(BigDecimal val)
	{
		// Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2. Unlike
		// ceil and floor, a null val throws NullPointerException.
		return new Long(Math.round(val.doubleValue()));
	}

	/**
	 * Round to smallest larger or equal number.
	 *
	 * <br/><b>Example:<br/>
	 * $d = numberToRound.ceil<br/>
	 * $yields ceiled number
	 * </b>
	 */
	@PalioMethod(predictable = true)
	public static Long ceil(BigDecimal val)
	{
		// This goes through double. Values beyond the long range saturate to Long.MAX_VALUE or
		// Long.MIN_VALUE, and magnitudes above 2^53 are not exact.
		return val == null ? null : new Long((long) Math.ceil(val.doubleValue()));
	}

	/**
	 * Round to greatest smaller or equal number.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 * $d = numberToRound.floor <br/>
	 * $yields floored number
	 * </code>
	 */
	@PalioMethod(predictable = true)
	public static Long floor(BigDecimal val)
	{
		return val == null ? null : new Long((long) Math.floor(val.doubleValue()));
	}

	/**
	 * Power of base by exponent
	 *
	 * @param base base
	 * @param exponent exponent
	 */
	@PalioMethod(predictable = true)
	public static Long pow(Long base, Long exponent)
	{
		// The power is computed in double and then truncated: 2^-1 = 0.5 gives 0, and 2^64
		// saturates to Long.MAX_VALUE. Results above 2^53 are not exact, and a null argument
		// throws NullPointerException.
		return Double.valueOf(Math.pow(base.longValue(), exponent.longValue())).longValue();
	}

	/**
	 * Square root.
	 *
	 * <br/><b>Example:</b><br/>
	 * <code>
	 *  $d = numberToRoot.sqrt <br/>
	 * $yields root of the number
	 * </code>
	 *
	 * @param val number
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal sqrt(BigDecimal val)
	{
		// valueOf goes through Double.toString, so 2 gives 1.4142135623730951, not the long binary
		// expansion. A negative input yields NaN, which throws NumberFormatException.
		return val == null ? null : BigDecimal.valueOf(Math.sqrt(val.doubleValue()));
	}

	/**
	 * Absolute value of a number.
	 *
	 * <b>Example:<br/>
	 * $d = number.abs<br/>
	 * $yields absolute value of the given number</b>
	 */
	@PalioMethod(predictable = true)
	public static BigDecimal abs(BigDecimal val)
	{
		return val == null ? null : val.abs();
	}

	/**
	 * Sine trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $sin = $radians.sin</b>
	 *
	 * @param val radians
	 */
	@PalioMethod(predictable = true)
	public BigDecimal sin(BigDecimal val)
	{
		// The double result is converted exactly, so it carries the full binary expansion. A null
		// val throws NullPointerException.
		return new BigDecimal(Math.sin(val.doubleValue()));
	}

	/**
	 * Cosine trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $cos = $radians.cos</b>
	 *
	 * @param val radians
	 */
	@PalioMethod(predictable = true)
	public BigDecimal cos(BigDecimal val)
	{
		return new BigDecimal(Math.cos(val.doubleValue()));
	}

	/**
	 * Arc sine trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $asin = $value.asin</b>
	 *
	 * @param val sine value
	 */
	@PalioMethod(predictable = true)
	public BigDecimal asin(BigDecimal val)
	{
		// An argument outside [-1, 1] gives NaN, and the BigDecimal constructor then throws
		// NumberFormatException. The same holds for acos.
		return new BigDecimal(Math.asin(val.doubleValue()));
	}

	/**
	 * Arc cosine trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $acos = $value.acos</b>
	 *
	 * @param val cosine value
	 */
	@PalioMethod(predictable = true)
	public BigDecimal acos(BigDecimal val)
	{
		return new BigDecimal(Math.acos(val.doubleValue()));
	}

	/**
	 * Tangent trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $tan = $radians.tan</b>
	 *
	 * @param val radians
	 */
	@PalioMethod(predictable = true)
	public BigDecimal tan(BigDecimal val)
	{
		return new BigDecimal(Math.tan(val.doubleValue()));
	}

	/**
	 * Arc tangent trigonometrical function.
	 *
	 * <b>Example:<br/>
	 * $atan = $value.atan</b>
	 *
	 * @param val tangent value
	 */
	@PalioMethod(predictable = true)
	public BigDecimal atan(BigDecimal val)
	{
		return new BigDecimal(Math.atan(val.doubleValue()));
	}

	/**
	 * This returns the name of the generator chosen during class initialisation.
	 */
	public static String getGeneratorName()
	{
		return generator.getName();
	}
}
