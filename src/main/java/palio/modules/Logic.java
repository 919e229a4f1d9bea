package palio.modules;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import evvotix.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Implements logic operations and comparisons whose results are predictable.
 *
 */

public class Logic extends Module {

   /**
    * Constructs a module instance
    */
   public Logic(Instance instance, Properties parameters) { super(instance, parameters); }
   private static final String VERSION = "1.0.5";
   /**
    * Returns the fixed VERSION constant; the static initializer above registers this class with
    * ModuleManager under the name "logic" once, when the class is first initialized.
    */
   public String getVersion() { return VERSION; }
   static { ModuleManager.registerModule("logic", Logic.class, 2); }

   @PalioMethod(predictable=true)
   public static Boolean or(Boolean l1, Boolean l2) {
      // Both arguments are unboxed, so a null Boolean throws NullPointerException; the result is
      // FALSE only when both are false.
      return (!l1.booleanValue() && !l2.booleanValue())?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean or(Object[] booleans) {
      // Stops at the first TRUE, so later elements are never cast; an element before that which is
      // not a Boolean throws ClassCastException, and a null element throws NullPointerException on
      // unboxing.
      for(int i=0; i< booleans.length; i++) { if((Boolean) booleans[i]) return Boolean.TRUE; }
      // Reached when no element is true, including an empty array, which therefore gives FALSE.
      return Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean and(Boolean l1, Boolean l2) {
      return (l1.booleanValue() && l2.booleanValue())?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean and(Object[] booleans) {
      // Stops at the first FALSE; the same cast and unboxing rules as the array form of or apply
      // to the elements checked.
      for(int i=0; i< booleans.length; i++) { if(!((Boolean) booleans[i])) return Boolean.FALSE; }
      // Reached when every element is true, so an empty array gives TRUE.
      return Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean not(Boolean l1) {
      return (l1.booleanValue())?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean xor(Boolean l1, Boolean l2) {
      // TRUE exactly when the two values differ, e.g. (true,false) gives TRUE and (true,true)
      // gives FALSE.
      return (((!l1.booleanValue() && l2.booleanValue())||(l1.booleanValue() && !l2.booleanValue()))?Boolean.TRUE:Boolean.FALSE);
   }

   @PalioMethod(predictable=true)
   public static Boolean xor(Object[] booleans) {
      // tmp holds the running result and _tmp the current element; with an empty array the loop
      // never runs and tmp stays false.
      boolean tmp=false;
      boolean _tmp=false;
      // The first element seeds tmp and each later true element flips it, so the result is TRUE
      // when an odd number are true; [true,false,true] gives true, true, false, so FALSE. Every
      // element is cast, so all must be non-null Booleans.
      for(int i=0; i< booleans.length; i++) { _tmp=((Boolean) booleans[i]).booleanValue(); tmp=(i==0)?_tmp:((!tmp && _tmp)||(tmp && !_tmp)); }
      if(tmp) return Boolean.TRUE;
      return Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Long bitwiseAnd(Long l1, Long l2) {
      // Works on all 64 bits: 12 & 10 gives 8.
      return new Long(l1.longValue()&l2.longValue());
   }

   @PalioMethod(predictable=true)
   public static Long bitwiseOr(Long l1, Long l2) {
      // 12 | 10 gives 14.
      return new Long(l1.longValue()|l2.longValue());
   }

   @PalioMethod(predictable=true)
   public static Long bitwiseXor(Long l1, Long l2) {
      // 12 ^ 10 gives 6.
      return new Long(l1.longValue()^l2.longValue());
   }

   @PalioMethod(predictable=true)
   public static Long bitwiseNot(Long l1) {
      // Two's complement inversion: ~5 gives -6 and ~0 gives -1.
      return new Long(~l1.longValue());
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(Long l1, Long l2) {
      // Null rule shared by the equals overloads: two nulls are equal, one null is unequal, so
      // these methods never throw on null input.
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // compareTo compares numeric values, so any equal pair of longs gives TRUE.
      return (l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(Long l1, BigDecimal l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // The Long passes through doubleValue before becoming an exact BigDecimal, so values beyond
      // 2^53 can round first: 9007199254740993 becomes 9007199254740992. compareTo ignores scale,
      // so 5 equals 5.00.
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(BigDecimal l1, Long l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // Same double conversion as the mirrored overload, applied to l2.
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(BigDecimal l1, BigDecimal l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // compareTo rather than BigDecimal.equals, so 2.0 and 2.00 count as equal here.
      return (l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(Long l1, Long l2) {
      // Inverse of the equals null rule: two nulls give FALSE, exactly one null gives TRUE.
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.compareTo(l2)!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(Long l1, BigDecimal l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      // Uses the same Long-to-double-to-BigDecimal conversion as equals, so both methods agree on
      // rounded values.
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(BigDecimal l1, Long l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(BigDecimal l1, BigDecimal l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.compareTo(l2)!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(String l1, String l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // compareTo returns zero only for identical character sequences, so the match is
      // case-sensitive.
      return (l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(byte[] l1, byte[] l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      }
      // Arrays.equals is TRUE when both arrays have the same length and the same byte at every
      // index.
      return (Arrays.equals(l1,l2))?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(Object val1, Object val2) {
      if(val2==null || val1==null) {
         if(val2==null && val1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      }
      // Delegates to val1's own equals, so the result depends on its class; a Long 1 and an
      // Integer 1 compare as FALSE.
      return (val1.equals(val2))?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(Object val1, Object val2) {
      // Negates the Object equals, so two nulls give FALSE and one null gives TRUE.
      return (!equals(val1,val2).booleanValue())?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(byte[] l1, byte[] l2) {
      // The byte[] parameters make Java pick the byte[] equals overload here, comparing contents
      // rather than references.
      return (equals(l1,l2).booleanValue())?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equalsIgnoreCase(String l1, String l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // compareToIgnoreCase folds case per character, so "ABC" and "abc" give TRUE.
      return (l1.compareToIgnoreCase(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(String l1, String l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.compareTo(l2)!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(Date l1, Date l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // Date compareTo compares millisecond time values.
      return (l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean equals(Boolean l1, Boolean l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.TRUE;
         return Boolean.FALSE;
      } 
      // Boolean.equals compares the wrapped values.
      return (l1.equals(l2))?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(Date l1, Date l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.compareTo(l2)!=0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean notEquals(Boolean l1, Boolean l2) {
      if(l2==null || l1==null) {
         if(l2==null && l1==null) return Boolean.FALSE;
         return Boolean.TRUE;
      } 
      return (l1.equals(l2))?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(Long l1, Long l2) {
      // The ordering methods have no null check; null in either argument throws
      // NullPointerException.
      return (l1.compareTo(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(Long l1, BigDecimal l2) {
      // Same double conversion of the Long as in equals, so very large longs are compared after
      // rounding.
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(BigDecimal l1, Long l2) {
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(BigDecimal l1, BigDecimal l2) {
      return (l1.compareTo(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(String l1, String l2) {
      // Orders by UTF-16 code units, so "B" is lesser than "a" because uppercase letters come
      // first.
      return (l1.compareTo(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserIgnoreCase(String l1, String l2) {
      // With case folded, lesserIgnoreCase("B","a") gives FALSE.
      return (l1.compareToIgnoreCase(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesser(Date l1, Date l2) {
      return (l1.compareTo(l2)<0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Long l1, Long l2) {
      // The condition reduces to compareTo > 0, so the result is TRUE when l1 <= l2; for 3 and 3
      // the first test holds, the second fails, giving TRUE.
      return (l1.compareTo(l2)>=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Long l1, BigDecimal l2) {
      // Builds the converted BigDecimal twice; both sides use the same double rounding.
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)>=0 && new BigDecimal(l1.doubleValue()).compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(BigDecimal l1, Long l2) {
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))>=0 && l1.compareTo(new BigDecimal(l2.doubleValue()))!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(BigDecimal l1, BigDecimal l2) {
      return (l1.compareTo(l2)>=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(String l1, String l2) {
      return (l1.compareTo(l2)>=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEqualsIgnoreCase(String l1, String l2) {
      // Case-folded, so ("abc","ABC") gives TRUE since they compare as equal.
      return (l1.compareToIgnoreCase(l2)>=0 && l1.compareToIgnoreCase(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean lesserOrEquals(Date l1, Date l2) {
      return (l1.compareTo(l2)>=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(Long l1, Long l2) {
      // TRUE only when compareTo is positive; equal values give FALSE.
      return (l1.compareTo(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(Long l1, BigDecimal l2) {
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(BigDecimal l1, Long l2) {
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(BigDecimal l1, BigDecimal l2) {
      return (l1.compareTo(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(String l1, String l2) {
      // Code-unit order makes "a" bigger than "B".
      return (l1.compareTo(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerIgnoreCase(String l1, String l2) {
      return (l1.compareToIgnoreCase(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean bigger(Date l1, Date l2) {
      return (l1.compareTo(l2)>0)?Boolean.TRUE:Boolean.FALSE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Long l1, Long l2) {
      // The condition reduces to compareTo < 0, so the result is TRUE when l1 >= l2: (4,3) and
      // (3,3) give TRUE, (2,3) gives FALSE.
      return (l1.compareTo(l2)<=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Long l1, BigDecimal l2) {
      // Same conversion of l1 through double as the other mixed overloads.
      return (new BigDecimal(l1.doubleValue()).compareTo(l2)<=0 && new BigDecimal(l1.doubleValue()).compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(BigDecimal l1, Long l2) {
      return (l1.compareTo(new BigDecimal(l2.doubleValue()))<=0 && l1.compareTo(new BigDecimal(l2.doubleValue()))!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(BigDecimal l1, BigDecimal l2) {
      return (l1.compareTo(l2)<=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(String l1, String l2) {
      return (l1.compareTo(l2)<=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEqualsIgnoreCase(String l1, String l2) {
      // Case-folded, so ("abc","ABC") gives TRUE.
      return (l1.compareToIgnoreCase(l2)<=0 && l1.compareToIgnoreCase(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

   @PalioMethod(predictable=true)
   public static Boolean biggerOrEquals(Date l1, Date l2) {
      // Compares millisecond times; equal instants give TRUE.
      return (l1.compareTo(l2)<=0 && l1.compareTo(l2)!=0)?Boolean.FALSE:Boolean.TRUE;
   }

}
