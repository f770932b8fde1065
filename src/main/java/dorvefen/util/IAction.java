/*
 * Declares one callback that maps an element plus an extra argument to a result object.
 */
package dorvefen.util;

public interface IAction
{
  Object operate( Object element, Object arg );
}
