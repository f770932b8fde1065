/*
 * Pairs an entity with a counter that starts at zero and increases by one per incr call.
 */
package dorvefen.nlp.common;

public class Counter<T>
{
  private T entity;
  private int count = 0;
  
  public Counter(T entity)
  {
    this.entity = entity;
  }
  
  public T getEntity()
  {
    return this.entity;
  }
  
  public int getCount()
  {
    return this.count;
  }
  
  public void incr()
  {
    this.count += 1;
  }
}
