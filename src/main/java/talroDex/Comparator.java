/*
 * Declares a single two-object test, isGreater, for implementations to define.
 */
package talroDex;

public interface Comparator 
{
 boolean isGreater(Object first, Object second);
}
